// SKELETON
package com.inet.thread;

public class SessionLocator {
}
