package com.inet.report;

// SKEL
public interface CrossTabChangeListener  {
}
