package com.inet.report;

public class Group implements ReferenceHolder, java.io.Serializable
{
    Group( ReportRenderer r ) { }  Group( ReportRenderer r, ReferenceHolder h ) { }  Group( Field f, ReportRenderer r ) { }
}
