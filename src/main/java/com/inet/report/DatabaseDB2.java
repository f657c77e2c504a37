package com.inet.report;

import com.inet.lib.util.StringFunctions;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.SimpleResultSet;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Supports the database DB2. The column labels are read from the system catalog of the database.
 */
public class DatabaseDB2 extends Database
{
    /**
     * the concat operation for addition
     *
     * @return the concat operation
     */
    @Override
    public String getAddOp()
    {
        // Surrounded by spaces so the keyword can sit directly between two operands.
        return " concat ";
    }

    /**
     * concat two different objects in SQL. They are separated by "concat".
     *
     * @param o1 the first object
     * @param o2 the second object
     * @return the concatenated string
     */
    @Override
    public String sqlConcat( Object o1, Object o2 )
    {
        // Only string operands are joined with concat; sqlConcat("a", "b") gives "a concat b".
        // Other operands use the Database default. The operands are appended as given, so quoting
        // is up to the caller.
        if( o1 instanceof String || o2 instanceof String )
        {
            StringBuilder sql = new StringBuilder( 40 );
            sql.append( o1 );
            sql.append( " concat " );
            sql.append( o2 );
            return sql.toString();
        }
        return super.sqlConcat( o1, o2 );
    }

    /**
     * Convert data to string.
     *
     * @param sql the data
     * @return the new sql code
     */
    @Override
    public String convertToString( String sql )
    {
        StringBuilder newsql = new StringBuilder();
        // convertToString("X") yields "char(X)".
        newsql.append( "char" );
        newsql.append( "(" );
        newsql.append( sql );
        newsql.append( ")" );
        return newsql.toString();
    }

    /**
     * Convert data to number.
     *
     * @param sql the data
     * @return the new sql code
     */
    @Override
    public String convertToInt( String sql )
    {
        StringBuilder newsql = new StringBuilder();
        // convertToInt("X") yields "int( X)".
        newsql.append( "int" );
        newsql.append( "( " );
        newsql.append( sql );
        newsql.append( ")" );
        return newsql.toString();
    }

    /**
     * Convert data to number.
     *
     * @param sql the data
     * @return the new sql code
     */
    @Override
    public String convertToDouble( String sql )
    {
        StringBuilder newsql = new StringBuilder();
        // convertToDouble("X") yields "double( X)".
        newsql.append( "double" );
        newsql.append( "( " );
        newsql.append( sql );
        newsql.append( ")" );
        return newsql.toString();
    }

    /**
     * Convert data to date.
     *
     * @param date data
     * @return new sql code
     * @throws ReportException If the string can not be converted
     */
    @Override
    public String convertToDate( String date ) throws ReportException
    {
        StringBuilder sql = new StringBuilder();
        // convertToDate("X") yields "date( X )".
        sql.append( "date" );
        sql.append( "( " );
        sql.append( date );
        sql.append( " )" );
        return sql.toString();
    }

    /**
     * Convert data to date.
     *
     * @param year year
     * @param month month
     * @param day day
     * @return new sql code
     * @throws ReportException If the string can not be converted
     */
    @Override
    public String convertToDate( String year, String month, String day ) throws ReportException
    {
        // Always throws with code 150; building a date from parts is not offered for this
        // database.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * Convert data to time.
     *
     * @param hour hour
     * @param minute minute
     * @param sec second
     * @return new sql code
     * @throws ReportException If the string can not be converted
     */
    @Override
    public String convertToTime( String hour, String minute, String sec ) throws ReportException
    {
        // Always throws with code 150, like the other part-based conversions.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * Convert data to time.
     *
     * @param time the data
     * @return new sql code
     * @throws ReportException If the string can not be converted
     */
    @Override
    public String convertToTime( String time ) throws ReportException
    {
        // Always throws with code 150.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * Convert data to timestamp.
     *
     * @param year year
     * @param month month
     * @param day day
     * @param hour hour
     * @param minute minute
     * @param sec second
     * @return new sql code
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String sec ) 
    {
        // The result has the form timestamp(char(Y) concat '-' concat char(M) concat '-' concat
        // char(D) concat '-' concat char(h) concat '.' concat char(m) concat '.' concat char(s)).
        // Each part goes through char() as given, without padding.
        StringBuilder sql = new StringBuilder();
        sql.append( "timestamp" );
        sql.append( "(" );
        sql.append( "char" );
        sql.append( "(" );
        sql.append( year );
        sql.append( ") concat " );
        sql.append( "'" );
        sql.append( "-" );
        sql.append( "' concat char(" );
        sql.append( month );
        sql.append( ") concat " );
        sql.append( "'" );
        sql.append( "-" );
        sql.append( "' concat char(" );
        sql.append( day );
        sql.append( ") concat " );
        sql.append( "'" );
        sql.append( "-" );
        sql.append( "' concat char(" );
        sql.append( hour );
        sql.append( ") concat " );
        sql.append( "'" );
        sql.append( "." );
        sql.append( "' concat char(" );
        sql.append( minute );
        sql.append( ") concat " );
        sql.append( "'" );
        sql.append( "." );
        sql.append( "' concat char(" );
        sql.append( sec );
        sql.append( ")" );
        sql.append( ")" );
        return sql.toString();
    }

    /**
     * Get the maximum table/column alias length for DB2
     *
     * @return the maximum table/column alias length for DB2, which is 128
     */
    @Override
    public int getMaxAliasNameLength()
    {
        // Used as the upper bound for the length of generated table and column aliases.
        return 128;
    }

    /**
     * Find out the column description (labels) from the meta data.
     *
     * @param ts the table
     */
    @Override
    protected void findColumnLabels( TableSource ts )
    {
        try
        {
            // The connection is opened before the type check. try-with-resources closes it on the
            // early return as well.
            try( Connection connection = ts.getDatasource().getConnection() )
            {
                // Only sources of type 1 get labels.
                if( ts.getType() != 1 )
                {
                    return; // no labels for table expression
                }

                String source = ts.getDatabaseIdentifier();
                String schema = "";
                // The schema is taken up to the first dot, the table after the last dot. "A.B.C"
                // gives schema "A" and table "C".
                if( source.indexOf( '.' ) != -1 )
                {
                    schema = source.substring( 0, source.indexOf( '.' ) );
                    source = source.substring( source.lastIndexOf( '.' ) + 1, source.length() );
                }
                // the schema is not used to get the comments
                if( schema.length() == 0 )
                {
                    ts.getDatasource().getUsername();
                }
                // Only the table name filters the catalog query, so same-named tables in other
                // schemas also return rows. Single quotes are doubled, so O'X becomes O''X.
                ResultSet rsDB2Labels = DatabaseUtils.executeQuery( connection.createStatement(), "SELECT TABNAME,COLNAME,REMARKS FROM SYSCAT.COLUMNS WHERE TABNAME =  '"
                    + source.replace( "'", "''" ) + "'", null );
                SimpleResultSet resultSupport = new SimpleResultSet( rsDB2Labels );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "search column labels TABNAME\t\tCOLUMN_NAME\t\tCOMMENTS" );
                }
                while( resultSupport.next() )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( resultSupport.getString( 1 ) + "\t\t" + resultSupport.getString( 2 ) + "\t\t" + resultSupport.getString( 3 ) );
                    }
                    // Catalog rows whose column has no matching field are ignored.
                    DatabaseField field = ts.getDatabaseField( resultSupport.getString( 2 ) );
                    if( field != null )
                    {
                        field.setColumnLabel( resultSupport.getString( 3 ) );
                    }
                }
            }
        }
        catch( Exception e )
        {
            // fetching column labels should not be a blocker
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
    }

    /**
     * Returns the name of a column
     *
     * @param colName the original name returned by JDBC
     * @param label the SQL alias for the column or null
     * @param jdbcVersion the JDBC version
     * @param ts the uses TableSource
     * @param columnIdx the column index inside the ResultSet
     * @return the name of the column
     */
    @Override
    protected String getColumnName( String colName, String label, int jdbcVersion, TableSource ts, int columnIdx )
    {
        // The alias is preferred only from JDBC version 4 on and only when it is not empty.
        // Otherwise the JDBC column name is used.
        boolean firstColumn = jdbcVersion >= 4;
        if( firstColumn && !StringFunctions.isEmpty( label ) )
        {
            return label;
        }
        return colName;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unused" )
    @Override
    public String toSQL92( String function, Field param ) throws ReportException
    {
        // DAYOFMONTH is renamed to DAY before delegating; all other function names pass through
        // unchanged.
        if( "DAYOFMONTH".equals( function ) )
        {
            function = "DAY";
        }

        return super.toSQL92( function, param );
    }
}
