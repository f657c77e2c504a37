package com.inet.report;

public class GroupField extends Field
{
    GroupField( ReportRenderer r ) { }  GroupField( ReportRenderer r, Group g ) { }
}
