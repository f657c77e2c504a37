package com.inet.report;

// SKEL
public class JavaBean extends Element {
}
