package com.inet.report.rowsource;

/**
 * Thrown when the engine was stopped while the summaries of a report are calculated.
 */
public class SummaryStoppedException extends EngineStoppedException
{
}
