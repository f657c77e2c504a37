package com.inet.report;

/**
 * Supports the Database MySQL
 *
 */
public class DatabaseMysql extends Database
{
    /**
     * Construct a new empty DatabaseMysql instance.
     */
    public DatabaseMysql()
    {
        super();
    }

    /**
     * Returns the name of the database, the schema and the table.
     *
     * @param s The source identifier.
     * @return The parsed name. The catalog is always null.
     */
    @Override
    protected String[] parseSourceName( String s )
    {
        // the MySQL database scheme ist the database instance not like other an objekt for grouping tables
        String[] names = super.parseSourceName( s );
        // The catalog is always null, so the first part of a name is never sent as a catalog.
        names[0] = null;
        return names;
    }

    /**
     * Get the maximum table/column alias length for MySQL
     *
     * @return the maximum table/column alias length for MySQL, which is 200
     */
    @Override
    public int getMaxAliasNameLength()
    {
        // Used as the upper bound for the length of generated table and column aliases.
        return 200;
    }

    /**
     * concat two different objects in SQL. They are separated by " concat ()".
     *
     * @param o1 the first object
     * @param o2 the second object
     * @return the concatenated string
     */
    @Override
    public String sqlConcat( Object o1, Object o2 )
    {
        if( o1 instanceof String || o2 instanceof String )
        {
            // sqlConcat("a", "b") gives " concat(a,b)" with a leading space. Other operands use
            // the Database default.
            StringBuilder sql = new StringBuilder( 20 );
            sql.append( " concat(" );
            sql.append( o1 );
            sql.append( "," );
            sql.append( o2 );
            sql.append( ")" );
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
        // convertToString("X") yields "Concat(X)".
        newsql.append( "Concat" );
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
        // convertToInt("X") yields "Truncate( X,0)", which drops the fractional part.
        newsql.append( "Truncate" );
        newsql.append( "( " );
        newsql.append( sql );
        newsql.append( ",0)" );
        return newsql.toString();
    }


    /**
    * Return true if the quot is needed for the identifier.
    * 
    * @param identifier the identifier of the field
    * @return true if the quot is needed for the identifier
    */
   @Override
   protected boolean needQuote( String identifier )
   {
	   // identifiers containing '#' are quoted
	   if (identifier.indexOf( '#' ) > -1)
 	   {
 		  return true;
 	   }
 
	   return super.needQuote( identifier );
   }

    /**
     * Returns the name of a column
     *
     * @param name the original name returned by JDBC
     * @param label the SQL alias for the column or null
     * @param jdbcVersion the JDBC version
     * @param ts the uses TableSource
     * @param columnIdx the column index inside the ResultSet
     *
     * @return the name of the column
     */
    @Override
    protected String getColumnName( String name, String label, int jdbcVersion, TableSource ts, int columnIdx )
    {
        // For getTypeValue() values 2 and 3 with JDBC version 5 or higher, a non-blank alias wins over the
        // column name. Otherwise the Database default applies.
        if( ts.getTypeValue() == 3 || ts.getTypeValue() == 2 )
        {
            if( jdbcVersion >= 5 )
            {
                if( label != null && label.trim().length() > 0 )
                    return label;
            }
        }
        return super.getColumnName( name, label, jdbcVersion, ts, columnIdx );
    }


}
