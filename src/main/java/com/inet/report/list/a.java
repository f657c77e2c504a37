package com.inet.report.list;

// SKEL
public class a  {
}
