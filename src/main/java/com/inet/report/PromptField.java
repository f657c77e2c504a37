package com.inet.report;

public class PromptField extends Field
{
    PromptField( ReportRenderer r ) { }
}
