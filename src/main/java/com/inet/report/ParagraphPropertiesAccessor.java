package com.inet.report;

// SKEL
public class ParagraphPropertiesAccessor  {
}
