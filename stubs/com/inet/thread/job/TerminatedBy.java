// SKELETON
package com.inet.thread.job;

public class TerminatedBy {
}
