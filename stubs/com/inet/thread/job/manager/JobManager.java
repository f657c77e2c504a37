// SKELETON
package com.inet.thread.job.manager;

public class JobManager {
}
