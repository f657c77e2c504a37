// SKELETON
package com.inet.thread;

public abstract class BaseRunnableSession {
}
