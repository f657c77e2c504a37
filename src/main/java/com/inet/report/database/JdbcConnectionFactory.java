package com.inet.report.database;

import com.inet.annotations.InternalApi;
import com.inet.report.Datasource;
import com.inet.report.ReportException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Nonnull;

/**
 * Interface to provide a {@link Connection} for a {@link Datasource}.
 * <p>
 * This interface is used in "demo/test" cases only, to provides a different {@link Connection} as straight JDBC.
 */
@InternalApi
public interface JdbcConnectionFactory
{
    /**
     * Create a {@link Connection} for a {@link Datasource}.
     *
     * @param ds the {@link Datasource} for the connection
     * @return the {@link Connection}
     * @throws SQLException if there is a warning or an error
     * @throws ReportException if the {@link Connection} could not be created
     */
    @Nonnull
    Connection getConnection( Datasource ds ) throws SQLException, ReportException;
}
