package com.inet.report;

public class GroupImpl extends Group
{
    GroupImpl( ReportRenderer r, CrossTab c ) { super( r ); }
}
