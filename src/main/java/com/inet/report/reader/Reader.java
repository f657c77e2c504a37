package com.inet.report.reader;

// SKEL
public interface Reader {
}
