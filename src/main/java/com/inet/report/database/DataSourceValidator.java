package com.inet.report.database;

import com.inet.annotations.InternalApi;
import com.inet.report.Datasource;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.pool.PoolConnection;

import java.sql.Connection;
import java.sql.SQLWarning;

/**
 * The validator to validate a {@link DataSourceConfiguration}
 *
 */
@InternalApi
public class DataSourceValidator
{

    /**
     * Validate the given datasource
     *
     * @param dataSourceConfiguration the datasource to validate
     * @return the possible warning messages of the validation
     * @throws ClassNotFoundException if class to be initialized is not found
     * @throws InstantiationException if class instantiation fails
     * @throws IllegalAccessException if security restrictions prevents quering system properties
     * @throws ReportException .
     */
    public static SQLWarning validate( DataSourceConfiguration dataSourceConfiguration )
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, ReportException
    {
        try {
            SQLWarning warning = null;
            // A fresh empty engine supplies a datasource to apply the configuration to, so the
            // check does not change any open report.
            Datasource datasource = RDC.createEmptyEngine( "java" ).getDatabaseTables().getDatasource( 0 );
            datasource.setDataSourceConfiguration( dataSourceConfiguration );
            try (Connection connection = datasource.getConnection()) {
                if( connection != null ){
                    // getWarnings returns the head of the warning chain. Only that chain is
                    // returned, and it is null when the driver reported nothing.
                    SQLWarning w = connection.getWarnings();
                    if( w != null ){
                        warning = w;
                    }
                }
                DataFactory dataFactory = datasource.getDataFactory();
                if( connection == null ){
                    // without a JDBC connection the data factory is used for the check
                    dataFactory.getTableSourceInfos( datasource, null );
                }
                // The cast assumes the datasource hands out a PoolConnection. Any other type fails
                // here and is reported as a ReportException. The native connection is closed
                // before try-with-resources closes the wrapper.
                if( connection != null ) {
                    ((PoolConnection) connection).closeNativeConnection();
                }
            }
            return warning;
        } catch( Exception e ) {
            // Every exception, including the declared checked ones, leaves this method wrapped in
            // a ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }
}
