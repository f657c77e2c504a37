package com.inet.report.database.coredata;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A source of recorded report data (core data): the rows that a report instance received, replayed instead of the
 * database.
 */
public interface CoreDataSource
{
    /**
     * Passes the recorded rows of a report to a collector.
     *
     * @param engine the engine of the report
     * @param fetchTables the table sources to read
     * @param collector receives the rows
     * @throws ReportException if the data can not be read
     */
    void fetchData( Engine engine, FetchTables fetchTables, DataCollector collector ) throws ReportException;

    /**
     * Returns the recorded columns of a table.
     *
     * @param tableName the database identifier of the table
     * @return the columns, empty if none were recorded
     * @throws IOException if the data can not be read
     */
    @Nonnull
    List<ColumnInfo> getColumns( String tableName ) throws IOException;

    /**
     * Releases the files of the source.
     */
    void close();
}
