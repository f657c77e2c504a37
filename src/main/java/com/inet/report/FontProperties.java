package com.inet.report;

// SKEL
public interface FontProperties  {
}
