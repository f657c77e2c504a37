package com.inet.report.pool;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Interface for all Objects managing Pools for JDBC-Connections
 *
 */
@InternalApi
public interface ConnectionPool
{
    /**
     * gets a PooledConnection
     *
     * @param driver the JDBC-Driver
     * @param url the JDBC URL
     * @param properties Properties for the JDBC-Connection
     * @return the wrapped Connection
     * @exception SQLException problem with JDBC
     * @exception ReportException problem with Report
     */
    PoolConnection getConnection( String driver, String url, Properties properties ) throws SQLException, ReportException;

    /**
     * shutdown the Pool freeing ressources and cleanup
     */
    void shutdown();
}
