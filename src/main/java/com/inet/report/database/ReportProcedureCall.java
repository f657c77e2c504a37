package com.inet.report.database;

import com.inet.report.DatasourceAccessor;
import com.inet.report.TableSource;

import java.sql.Connection;

/**
 * The call of a stored procedure to read the columns of its result, with the prompt values of the report.
 */
class ReportProcedureCall extends ProcedureResultSetBuilder
{
    /**
     * Creates the call.
     *
     * @param factory the data factory
     * @param connection the connection
     * @param tableSource the table source of the procedure
     */
    ReportProcedureCall( JdbcData factory, Connection connection, TableSource tableSource )
    {
        super( factory, connection, tableSource );
        setPromptFields( DatasourceAccessor.getPromptFields( tableSource ) );
    }
}
