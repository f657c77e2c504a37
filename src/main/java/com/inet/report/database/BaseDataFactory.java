package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base implementation of an {@link DataFactory}.
 * <p>
 * This implementation provides some standard methods that might be needed by all {@link DataFactory}s that are not
 * result set based.<br>
 * But you can implement all {@link DataFactory} methods on your own if you want to.
 */
@PublicApi
public abstract class BaseDataFactory implements DataFactory
{
    /**
     * Each instance starts with the default configuration until setConfiguration replaces it.
     * getColumns uses it to split source names.
     */
    private DatabaseConfiguration configuration = DatabaseConfiguration.getDefault();

    /**
     * This creates a new {@link DataFactory} handler that can be connected to a specific {@link Datasource}.
     * <p>
     * Use {@link Engine#addDataFactory(DataFactory)} to connect it to the {@link Engine}.
     * </p>
     */
    protected BaseDataFactory()
    {
        super();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation returns "false".
     */
    @Override
    public boolean getReportDataPerInstance()
    {
        // Returning false means the data is fetched once or cached, not fetched again for every
        // report instance.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseConfiguration getConfiguration()
    {
        return this.configuration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConfiguration( @Nonnull DatabaseConfiguration configuration )
    {
        this.configuration = configuration;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation fetch the requested fields by {@link TableSource#getDatabaseFields()} and call
     * {@link #getTableSourceData(TableSource, List)}.
     */
    @Override
    public TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
    {
        List<DatabaseField> reportFields = new ArrayList<>();
        // Only fields with at least one reference holder are requested, so fields the report does
        // not use are not fetched.
        for( DatabaseField field : ts.getDatabaseFields() ){
            if( field.getReferenceHolderCount() > 0 ){
                reportFields.add( field );
            }
        }
        return getTableSourceData( ts, reportFields );
    }

    /**
     * Get the table data of a {@link TableSource}.
     *
     * @param ts the {@link TableSource}
     * @param reportFields the fields that the {@link TableSource} data is needed
     * @return the {@link TableData}
     * @throws ReportException if the data can not be fetched
     * @see #getTableSourceData(TableSource)
     */
    protected TableData getTableSourceData( @Nonnull TableSource ts, @Nonnull List<DatabaseField> reportFields )
                    throws ReportException
    {
        // Subclasses that keep the inherited getTableSourceData(TableSource) or fetchData must
        // override this. The base always throws with error code 0.
        throw new ReportException( "You need to implement getTableSourceData", 0 );
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation uses {@link #getColumns(Datasource, String, String, String, int)} after
     * {@link DatabaseUtils#parseSourceName(DatabaseConfiguration, String)}.
     */
    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException
    {
        // The array holds catalog, schema and table in that order. Catalog and schema may be null
        // when the identifier has fewer parts.
        String[] source = DatabaseUtils.parseSourceName( getConfiguration(), ts.getDatabaseIdentifier() );
        return getColumns( ts.getDatasource(), source[0], source[1], source[2], ts.getType() );
    }

    /**
     * Get columns of a {@link TableSource} or {@link CommandSource}. Commands do not support catalog or schema.
     *
     * @param datasource Datasource to query data on
     * @param catalog onEscape of a database (may be null)
     * @param schemaName database schema (may be null)
     * @param tableName name of the desired table
     * @param type the source type like {@link TableSource#NORMAL}
     * @return the collection of dataset columns (at least 0 elements)
     * @throws ReportException SQL query encountered an error
     */
    @Nonnull
    protected List<ColumnInfo> getColumns( @Nonnull Datasource datasource, String catalog, String schemaName,
            String tableName, int type ) throws ReportException
    {
        // Subclasses that keep the inherited getColumns(TableSource) must override this.
        throw new ReportException( "You need to implement getColumns", 0 );
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation call {@link #getTableSourceData(TableSource)} for every {@link TableSource} of
     * {@link FetchTables#getTableSources()}.
     */
    @Override
    public void fetchData( Engine engine, FetchTables fetchTables, DataCollector collector ) throws ReportException
    {
        // Each table source is fetched separately and handed over unjoined. An exception stops the
        // loop, and data added for earlier sources stays in the collector.
        for( TableSource ts : fetchTables.getTableSources() ){
            collector.addUnjoinedData( ts, getTableSourceData( ts ) );
        }

    }

}
