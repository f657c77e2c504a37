// SKELETON
package com.inet.thread;

public class ServerLock {
}
