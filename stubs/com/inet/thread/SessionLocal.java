// SKELETON
package com.inet.thread;

public class SessionLocal {
}
