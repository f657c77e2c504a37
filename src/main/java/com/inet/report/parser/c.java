package com.inet.report.parser;

// SKEL
public interface c  {
}
