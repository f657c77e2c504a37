package com.inet.report;

import com.inet.report.database.SimpleResultSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Supports the database Informix. Stored procedure columns without a name get a generated name.
 */
public class DatabaseInformix extends Database
{
    /**
     * Returns the name of the database, the schema and the table.
     *
     * @param s The source identifier.
     * @return The parsed name.
     */
    @Override
    protected String[] parseSourceName( String s )
    {
        // "db@srv:own.tab" gives "db", "own", "tab". "db:own.tab" gives the same parts. "own.tab"
        // gives null, "own", "tab".
        String[] names = new String[3]; // catalog, schema, db_source 
        names[0] = null;
        int index = s.indexOf( "@" );
        if( index != -1 )
        {
            names[0] = s.substring( 0, index );
        }
        index = s.indexOf( ":" );
        if( index != -1 && names[0] == null )
        {
            names[0] = s.substring( 0, index );
        }
        int firstpoint = ( names[0] == null ) ? 0 : index;
        names[1] = null; // schema
        int nextIndex = s.indexOf( "." );
        if( nextIndex != -1 && nextIndex > firstpoint )
        {
            names[1] = s.substring( firstpoint == 0 ? firstpoint : firstpoint + 1, nextIndex );
        }
        names[2] = null; // source (table/proc)
        // Without a dot, nextIndex is -1, so the whole string becomes the source name.
        if( s.length() > nextIndex )
        {
            names[2] = s.substring( nextIndex + 1 );
        }
        return names;
    }

    /**
     * Patch the ResultSet returned by getProcedureColumns().
     * <p>
     * Columns without a name get the name "(expression):" with the row number.
     *
     * @param datasource the datasource
     * @param catalog the catalog
     * @param schema the schema
     * @param pname the name of the stored procedure
     * @return the ResultSet with patched Column names
     * @throws SQLException on execution error
     * @throws ReportException If the column names can not be build
     */
    @Override
    public ResultSet getProcedureColumns( Datasource datasource, String catalog, String schema, String pname ) throws SQLException, ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DB] getProcedureColumns " + catalog + " " + schema + " " + pname );
        }
        ResultSet rs = super.getProcedureColumns( datasource, catalog, schema, pname );
        // A SimpleResultSet from the first call is taken as a failed lookup. The call is repeated
        // with null catalog and schema.
        if( rs instanceof SimpleResultSet )
        {
            BaseUtils.error( "[DB] getProcedureColumns exception occurs" );
            rs = super.getProcedureColumns( datasource, null, null, pname );
        }

        SimpleResultSet rsn = new SimpleResultSet( rs );

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "patch ResultSet of getProcedureColumns." );
        }

        // In the JDBC getProcedureColumns layout, index 3 is COLUMN_NAME.
        List<Object[]> rows = rsn.getAllRows();
        for( int i = 0; i < rows.size(); i++ )
        {
            Object[] row = rows.get( i );
            String colName = (String)row[3];
            if( BaseUtils.isDebug() )
            {
                if( colName == null )
                    BaseUtils.debug( "[DB] row name is null" );
                else
                    BaseUtils.debug( "[DB] row name:" + colName );
            }
            if( colName == null || colName.equals( "null" ) )
            {
                // The number is 1-based, so an unnamed third row becomes "(expression):3". A name
                // that is the text "null" is treated like a missing one.
                String newName = "(expression):" + ( i + 1 );
                row[3] = newName;
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "row " + rsn.getRow() + "  -> " + newName );
                }
            }
        }

        return rsn;
    }

    /**
     * IdentifierQuoteString setting allowed for Informix.
     *
     * {@inheritDoc}
     */
    @Override
    protected void scanIdentifierQuoteString( Datasource datasource ) throws SQLException, ReportException
    {
        try( Connection connection = datasource.getConnection() )
        {
            DatabaseMetaData metaData = connection.getMetaData();
            getConfiguration().getIdentifierQuoteString();
            String quote = metaData.getIdentifierQuoteString();
            if( quote == null || quote.trim().length() == 0 )
            {
                quote = "\"";
            }
            applyDriverSettings( metaData, true, true );
        }
    }

    /**
     * This code will replace all unreachable alias with a centrally counter name.
     *
     * {@inheritDoc}
     */
    @Override
    protected String getColumnName( String name, String label, int jdbcVersion, TableSource ts, int columnIdx )
    {
        // if name is empty, it might be a Stored procedure
        if( name == null || name.length() == 0 || name.equalsIgnoreCase( "(expression)" ) )
        {
            // A column index beyond the known columns gets a generated "(expression):" name. A
            // known index reuses the stored name, so names stay stable between scans.
            String columnname = null;
            TableSource nts = ts;
            if( nts.getColumnCount() <= columnIdx )
            {
                // there might be more distinct columns! not already defined or build!
                columnname = "(expression):" + columnIdx;
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "New Stored Procedure column \"" + name + "\" -> " + columnname );
                }
            }
            else
            {
                columnname = nts.getColumnName( columnIdx );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Stored Procedure column \"" + name + "\" -> " + columnname );
                }
            }
            name = columnname;
        }
        return name;
    }

    @Override
    public String getAddOp()
    {
        // No surrounding spaces, unlike the DB2 keyword form.
        return "||";
    }

    /**
     * concat two different objects in SQL. They are separated by "||".
     *
     * @param o1 the first object
     * @param o2 the second object
     * @return the concatenated string
     */
    @Override
    public String sqlConcat( Object o1, Object o2 )
    {
        // Only string operands are joined: sqlConcat("a", "b") gives "a||b". Other operands use
        // the Database default.
        if( o1 instanceof String || o2 instanceof String )
        {
            StringBuilder sql = new StringBuilder( 40 );
            sql.append( o1 );
            sql.append( "||" );
            sql.append( o2 );
            return sql.toString();
        }
        return super.sqlConcat( o1, o2 );
    }

    @Override
    public int getMaxAliasNameLength()
    {
        // Used as the upper bound for the length of generated table and column aliases.
        return 18;
    }

    /**
     * This method is to get the check whether the table source is a SP or a table provided by Informix.
     *
     * @param ts the table source
     * @param properties the parameter list
     * @param scanChgTblColumType flag to use the meta data cache
     * @return true it a SP is found
     * @throws SQLException If a database error occurs
     * @throws ReportException If the source type can not be scanned
     */
    @Override
    protected boolean scanSourceType( TableSource ts, ParameterList properties, boolean scanChgTblColumType ) throws SQLException, ReportException
    {
        boolean hasChg = super.scanSourceType( ts, properties, scanChgTblColumType );
        if( !hasChg )
        {
            // This marker matches the names generated in getProcedureColumns and getColumnName.
            // Any column carrying it also marks the source as a procedure.
            String detectNameText = "(expression):";
            for( int i = 0; i < ts.getColumnCount(); i++ )
            {
                if( ts.getColumnName( i ).indexOf( detectNameText ) > -1 )
                {
                    hasChg = true;
                    break;
                }
            }
        }
        if( hasChg )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DB] is a Informix SP" );
            }
        }
        return hasChg;
    }

    /**
     * Most time the schema is not needed, normally the owner of the datasource.
     *
     * {@inheritDoc}
     */
    @Override
    protected String getSourceNameWithChange( TableSource ts, boolean addUnknown )
    {
        Datasource datasource = ts.getDatasource();
        String name = ts.getDatabaseIdentifier();
        String[] nameParts = parseSourceName(name); // catalog, schema, db_source
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DB] getSourceNameWithChange catalog " + nameParts[0] + " schema " + nameParts[1] + " table " + nameParts[2] );
        }
        // The catalog is replaced only when the name already had one. The schema is replaced
        // whenever hasSchema() holds, even when the name had none. The parts give "db:own.t". Without a
        // catalog they give "own.t". A catalog without a schema gives "db:.t".
        if( datasource.hasSchema() || datasource.hasCatalog() )
        {
            StringBuilder newName = new StringBuilder();
            if( datasource.hasCatalog() )
            {
                if( nameParts[0] != null )
                {
                    nameParts[0] = datasource.getCatalog();
                }
            }
            if( datasource.hasSchema() )
            {
                nameParts[1] = datasource.getSchema();
            }
            if( nameParts[0] != null )
            {
                newName.append( nameParts[0] );
            }
            if( newName.length() > 0 )
            {
                newName.append( ':' );
            }
            if( nameParts[1] != null )
            {
                newName.append( nameParts[1] );
            }
            if( newName.length() > 0 )
            {
                newName.append( '.' );
            }
            newName.append( nameParts[2] );
            name = newName.toString();
        }
        else if( "informix".equalsIgnoreCase( nameParts[1] ) )
        {// the schema "informix" is kept in the name
        }
        else
        {
            // In every other case catalog and schema are dropped and only the source name remains.
            name = nameParts[2];
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DB] getSourceNameWithChange result: " + name );
        }
        return getSqlIdentifier( datasource, name, addUnknown );
    }
}
