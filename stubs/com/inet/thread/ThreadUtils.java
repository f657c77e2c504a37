// SKELETON
package com.inet.thread;

public class ThreadUtils {
}
