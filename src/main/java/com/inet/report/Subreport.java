package com.inet.report;

// SKEL
public class Subreport extends Element {
}
