package com.inet.report.rowsource;

/**
 * Thrown when the engine was stopped while the data of a report is fetched.
 */
public class FetchStoppedException extends EngineStoppedException
{
}
