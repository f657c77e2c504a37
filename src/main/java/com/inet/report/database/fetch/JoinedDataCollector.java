package com.inet.report.database.fetch;

/**
 * A collector that takes the data of single tables as well as data that a data factory has already joined over
 * several tables. The report data handler provides the implementation that builds the rows of the report.
 */
public abstract class JoinedDataCollector implements DataCollector
{
}
