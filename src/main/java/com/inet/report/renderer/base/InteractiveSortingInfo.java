package com.inet.report.renderer.base;

/**
 * TODO
 */
public class InteractiveSortingInfo {
}
