package com.inet.report;

// SKEL
public interface ReferenceHolder  {
}
