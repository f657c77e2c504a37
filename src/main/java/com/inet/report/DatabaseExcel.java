package com.inet.report;

import com.inet.report.database.SimpleResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Support the DBType MS-Excel.
 * 
 */
public class DatabaseExcel extends Database
{

    /**
     * Returns a list of available TableSources.
     * 
     * @param datasource a JDBC datasource configuration.
     * @param tablenamepattern The pattern that identifies the table/view.
     * @return A {@link java.sql.ResultSet} containing a list of table infos.
     * @throws SQLException If the database fails or no connection is available or
     *             if the user has insufficient privileges.
     * @throws ReportException If the prompts can not be applied in an parameterized report
     */
    @Override
    protected ResultSet getTables( Datasource datasource, String tablenamepattern ) throws SQLException, ReportException
    {
        ResultSet rs = super.getTables( datasource, tablenamepattern );
        SimpleResultSet rsn = new SimpleResultSet( rs );
        // In the JDBC getTables layout, column index 3 is TABLE_TYPE. The rows are changed on rsn,
        // which is the object returned.
        List<Object[]> rows = rsn.getAllRows();
        for( int i = 0; i < rows.size(); i++ )
        {
            // TABLE_TYPE is always "TABLE" for Excel
            rows.get( i )[3] = "TABLE";
        }
        return rsn;
    }

}
