package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.report.Database;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;
import com.inet.report.database.sql.SqlSyntax;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Interface for table data fetching and table metadata.
 * <p>
 * Default implementations: {@link ResultSetFactory}, {@link Database}
 */
@PublicApi
public interface DataFactory extends Serializable
{

    /**
     * This method is called if the report data is requested for every report instance.
     * <p>
     * If the report data is requested for every instance then there is no data cache needed. So you can omit the fetch
     * with much more effort, because you can not cache the data in a list or arrays. This is useful for results with
     * 100k rows or more.<br>
     * If <code>true</code> is returned here and no data cache was used then you do not need to store the connection and
     * do not need to call close().
     *
     * @return <code>true</code> If the data may need to fetched multiple times<br>
     *         <code>false</code> If the data needs to fetch only once or uses a data cache
     */
    boolean getReportDataPerInstance();

    /**
     * Get the table data of a {@link TableSource}.
     *
     * @param ts the {@link TableSource}
     * @return the {@link TableData}
     * @throws ReportException
     *             if the data can not be fetched
     */
    @Nonnull
    TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException;

    /**
     * Get a {@link Map} that includes all {@link TableSourceInfo} of a {@link Datasource}.
     *
     * @param ds {@link Datasource} dataSource to query data on
     * @param catalog onEscape of a database (may be null)
     * @return all {@link TableSourceInfo} of the database
     * @throws ReportException
     *             if the data can not be fetched
     */
    @Nonnull
    Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog ) throws ReportException;

    /**
     * Get columns of a {@link TableSource}.
     *
     * @param ts not null
     * @return the collection of dataset columns (at least 0 entries)
     * @throws ReportException
     *             SQL query encountered an error
     */
    @Nonnull
    List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException;

    /**
     * Sets the {@link DatabaseConfiguration} for this {@link DataFactory}.
     *
     * @param configuration the {@link DatabaseConfiguration}
     */
    void setConfiguration( @Nonnull DatabaseConfiguration configuration );

    /**
     * Gets the {@link DatabaseConfiguration} of this {@link DataFactory}.
     *
     * @return {@link DatabaseConfiguration}
     */
    DatabaseConfiguration getConfiguration();

    /**
     * Fetch the data for the report using {@link FetchTables#getTableSources()} and record them with
     * {@link DataCollector}.
     *
     * @param engine the {@link Engine}
     * @param fetchTables information about the data that are needed
     * @param collector {@link DataCollector}
     * @throws ReportException
     *             If there is an error occurred
     */
    void fetchData( @Nonnull Engine engine, @Nonnull FetchTables fetchTables, @Nonnull DataCollector collector )
            throws ReportException;

    /**
     * Get the version of the {@link DataFactory}.
     *
     * @return the version, not <code>null</code> <br>
     *         (empty string if no version is known)
     */
    @Nonnull
    default String getVersion()
    {
        // Never null. The empty string signals an unknown version, so overriding implementations
        // must keep returning a non-null value.
        return "";
    }

    /**
     * Returns {@code true} if the {@link DataFactory} supports handling call and and insert queries.
     * 
     * @return if the {@link DataFactory} supports handling commands.
     */
    default boolean supportsCommands()
    {
        // By default a factory does not handle call or insert commands. JdbcData overrides this to
        // return true.
        return false;
    }

    /**
     * Get the {@link SqlSyntax} to be used with this database type.
     * 
     * @return default database sql syntax
     */
    default SqlSyntax getSqlSyntax()
    {
        // A new Database instance is created on every call and serves as the generic SQL syntax.
        // Factories with another dialect override this.
        return new Database();
    }

}
