package com.inet.report;

// SKEL
public class InteractiveSorting extends Element {
}
