package com.inet.report;

import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This class can be used to set the data at runtime instead using a database connection.
 */
public class DatabaseSetData extends BaseDataFactory
{

    /**
     * Keyed by the exact alias string. Setting an alias again replaces its earlier result set.
     */
    private final HashMap<String,ResultSet> dataByAlias = new HashMap<>();

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Map<String, TableSourceInfo> getTableSourceInfos( Datasource ds, String catalog ) throws ReportException
    {
        // No table sources are listed here; data exists only for aliases passed to setData.
        return new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableData getTableSourceData( TableSource tsource ) throws ReportException
    {
        // The database identifier must equal an alias given to setData, or DataNotSetForTable is
        // thrown.
        String identifier = tsource.getDatabaseIdentifier();
        ResultSet rs = dataByAlias.get( identifier );
        if( rs != null )
        {
            return new TableData( rs );
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.DataNotSetForTable, identifier );
    }

    /**
     * Define the result set for a table source specified by an alias.
     *
     * @param alias The alias of the table source of the report to set the data for
     * @param rs The ResultSet to use for the table source.
     */
    public void setData( String alias, ResultSet rs )
    {
        dataByAlias.put( alias, rs );
    }

    /**
     * Define the result set for a table source specified by an alias.
     *
     * @param alias The alias of the table source of the report to set the data for
     * @param columnNames The names of the column
     * @param data An array of rows with data. Each array in this array must have the length of the columnNames.
     */
    public void setData( String alias, String[] columnNames, Object[][] data )
    {
        SimpleResultSet srs = new SimpleResultSet( columnNames );
        // Rows are added as given, without checking their length against columnNames.
        srs.getAllRows().addAll( Arrays.asList( data ) );
        setData( alias, srs );
    }
}
