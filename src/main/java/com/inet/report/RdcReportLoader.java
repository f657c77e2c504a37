package com.inet.report;

// SKEL
public class RdcReportLoader  {
}
