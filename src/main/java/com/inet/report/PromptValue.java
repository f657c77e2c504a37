package com.inet.report;

public class PromptValue extends Field
{

}
