// SKELETON
package com.inet.thread.job;

public interface Job {
}
