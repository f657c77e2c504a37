package com.inet.report;

public class SortField extends Field implements ReferenceHolder
{
    SortField( ReportRenderer r ) { }
}
