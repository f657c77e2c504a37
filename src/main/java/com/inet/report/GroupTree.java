package com.inet.report;

public class GroupTree implements java.io.Serializable
{

}
