package com.inet.report.database;

import com.inet.report.ParameterList;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.ae;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The call of a stored procedure to read the columns of its result, with the prompt values of the report.
 */
class a extends ProcedureResultSetBuilder
{
    /**
     * Creates the call.
     *
     * @param factory the data factory
     * @param connection the connection
     * @param tableSource the table source of the procedure
     */
    a( JdbcData factory, Connection connection, TableSource tableSource )
    {
        super( factory, connection, tableSource );
        setPromptFields( ae.getPromptFields( tableSource ) );
    }

    /**
     * Sets the parameters.
     *
     * @param parameters the parameters
     */
    void b( ParameterList parameters )
    {
        setParameterList( parameters );
    }

    /**
     * Limits the number of rows.
     *
     * @param rows the largest number of rows
     */
    void cG( int rows )
    {
        setMaxRows( rows );
    }

    /**
     * Returns the columns of the parameters.
     *
     * @return the columns
     */
    List<ColumnInfo> mN()
    {
        return getParameterColumns();
    }

    /**
     * Calls the procedure.
     *
     * @return the result
     * @throws SQLException if the call fails
     * @throws ReportException UnknownPrompt if an input parameter has no prompt
     */
    ResultSet mR() throws SQLException, ReportException
    {
        return execute();
    }
}
