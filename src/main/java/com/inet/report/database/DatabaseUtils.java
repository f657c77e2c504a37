package com.inet.report.database;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.Datasource;
import com.inet.report.DatasourceAccessor;
import com.inet.report.Engine;
import com.inet.report.ParameterApplier;
import com.inet.report.ReportDataHandler;
import com.inet.report.ReportException;
import com.inet.report.TableSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * This class give access to internal reportengine classes and methods.
 * <p>
 * only for Internal use!
 * </p>
 */
@InternalApi
public class DatabaseUtils
{
    /**
     * The timeout is read from the configuration on each query, so a changed value applies to the
     * next query.
     */
    private final static ConfigValue<Integer> queryTimeout = new ConfigValue<>( ConfigKey.QUERY_TIMEOUT );

    /**
     * Make sure JDBCDriver is used as ResultSet is used by default to support other drivers such as OLAP4J to fetch
     * data.
     *
     * @param factory The data factory.
     * @return true if possible to use JDBCDriver.
     */
    public static boolean useJdbcDriver( DataFactory factory )
    {
        // Only Database factories take the JDBC driver path. All other factories are served
        // through a ResultSet.
        return factory instanceof Database;
    }

    /**
     * Execute the query and do log it.
     *
     * @param st the statement
     * @param query the query
     * @param parameterValues {@link PreparedStatement} only, parameter values. Array or {@link ReportValue}.
     * @return the {@link ResultSet}
     * @throws SQLException If there was an error
     */
    @Nonnull
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "sql is internally created and not used from user input" )
    public static final ResultSet executeQuery( Statement st, String query, Object parameterValues ) throws SQLException
    {
        if( query != null && BaseUtils.isInfo() ) {
            BaseUtils.info( "Execute query:\n" + query );
        }

        int queryTimeoutLocal = queryTimeout.get();
        // A negative value leaves the driver default unchanged. By JDBC, 0 means no limit.
        if( queryTimeoutLocal >= 0 ) {
            try {
                // Some drivers do not support query timeouts. Any Throwable is ignored and the
                // query runs without one.
                st.setQueryTimeout( queryTimeoutLocal );
            } catch( Throwable e2 ) {
                // ignore, the timeout is optional
            }
        }

        // When parameter values are given, st must be a PreparedStatement that already has them
        // bound. The query text is then only logged, not passed to the driver.
        if( parameterValues != null ) {
            return ((PreparedStatement)st).executeQuery();
        }
        return st.executeQuery( query );
    }

    /**
     * Force to fetch the request data for the {@link Engine}.
     * <p>
     * To update the data of the {@link DatabaseTables} in the {@link Engine} use <code>fetchData</code> of a
     * {@link Database}, that creates a new interface that is not conflict with the <code>Engine</code>, in contrast of this
     * method.<br>
     * This will only refresh the cached data of a <code>Engine</code>, that is opened by a <code>RVector</code>.
     * </p>
     *
     * @param engine the {@link Engine}
     * @throws ReportException
     *             If there was an error
     */
    public static void getReportData( Engine engine ) throws ReportException
    {
        ParameterApplier.getEngineState( engine ).getDatabaseTables().loadData();
    }

    /**
     * Get the true data of a {@link Datasource} of AdHoc definition that does use the data of a List.
     * <p>
     * This do not use create a field in the {@link Engine}
     * </p>
     *
     * @param engine The {@link Engine}
     * @return The {@link ReportDataHandler}
     * @throws ReportException
     *             If there was an error
     */
    public static ReportDataHandler getAdHocData( Engine engine ) throws ReportException
    {
        return ParameterApplier.getAdHocData( engine );
    }

    /**
     * Split a "usual" full qualifier name into catalog, schema, table
     *
     * @param config the database configuration
     * @param qualifier the sql name, not null
     * @return array with catalog, schema, table (or null if not available)
     */
    public static String[] parseSourceName( DatabaseConfiguration config, String qualifier )
    {
        // With escape-everything the whole qualifier is the table name, and catalog and schema are
        // null. Otherwise the string splits at the last two dots: "cat.dbo.Orders" gives
        // {"cat","dbo","Orders"}, "a.b.c.d" gives {"a.b","c","d"}, and "Orders" gives
        // {null,null,"Orders"}. Dots inside quoted names are split as well.
        int index = config.isUseEscapeEverything() ? -1 : qualifier.lastIndexOf( '.' );
        String[] parts = new String[3];
        if( index >= 0 ) {
            parts[2] = qualifier.substring( index + 1 );
            qualifier = qualifier.substring( 0, index );
        } else {
            parts[2] = qualifier;
            qualifier = "";
        }
        index = qualifier.lastIndexOf( '.' );
        if( index >= 0 ) {
            parts[1] = qualifier.substring( index + 1 );
            qualifier = qualifier.substring( 0, index );
        } else {
            if( qualifier.length() > 0 ) {
                parts[1] = qualifier;
            } else {
                parts[1] = null;
            }
            qualifier = "";
        }

        if( qualifier.length() > 0 ) {
            parts[0] = qualifier;
        } else {
            parts[0] = null;
        }
        return parts;
    }

    /**
     * Get the Alias of a table
     *
     * @param ds the datasource
     * @param name the name of the table
     * @return the alias
     * @throws ReportException in case of an exception
     */
    public static String getTableAlias( Datasource ds, String name ) throws ReportException
    {
        return DatasourceAccessor.getTableAlias( ds, name );
    }

    /**
     * Return the type of table
     *
     * @param ts the table source
     * @return the type of table;
     */
    public static int getTypeIntern( TableSource ts )
    {
        return DatasourceAccessor.getTypeIntern( ts );
    }
}
