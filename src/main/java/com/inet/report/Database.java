package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.JdbcData;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.rowsource.RowSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data factory for JDBC databases. It lists the tables, views and procedures of a connection, reads the columns and
 * data of table sources and translates formula expressions to SQL with the escape functions of JDBC. The subclasses
 * adapt the SQL to a specific database.
 */
@PublicApi
public class Database extends JdbcData implements SqlSyntax
{
    /** Whether the metadata of procedures is cached. */
    protected static final ConfigValue<Boolean>                                                 metadataCacheEnabled = new ConfigValue<>( ConfigKey.METADATACACHE_ENABLED );

    /** The cache of procedure metadata, by catalog, schema and name. */
    protected static final Map<com.inet.report.database.metadata.ProcedureCacheKey, com.inet.report.database.metadata.ProcedureCacheEntry> procedureMetadataCache = new ConcurrentHashMap<>();

    /** Whether the server keeps unquoted names in lower case or in upper case, as its driver tells. */
    private boolean                                                                             storesLowerCase, storesUpperCase;

    /**
     * Creates the data factory with the default configuration.
     */
    public Database()
    {
        super();
    }

    /**
     * Logs the database product and the driver of a connection.
     *
     * @param metaData the metadata of the connection
     * @param quiet true to log nothing
     * @param logDriver true to log the driver name and version too
     * @throws SQLException if the metadata can not be read
     */
    public static void initFromMetaData( DatabaseMetaData metaData, boolean quiet, boolean logDriver ) throws SQLException
    {
        // When quiet or info logging is off, the metadata is not queried at all.
        if( quiet || !BaseUtils.isInfo() ) {
            return;
        }
        BaseUtils.info( "Database: " + metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion() );
        if( logDriver ) {
            BaseUtils.info( "Driver: " + metaData.getDriverName() + " " + metaData.getDriverVersion() );
        }
    }

    /**
     * Applies the settings that the driver reports to the configuration of this factory. Values that the user has set
     * are kept.
     *
     * @param metaData the metadata of the connection
     * @param quote true to take the identifier quote string of the driver and the case in which it keeps unquoted names
     * @param sql92 true to take the SQL92 join support of the driver
     * @throws SQLException if the metadata can not be read
     */
    protected void applyDriverSettings( DatabaseMetaData metaData, boolean quote, boolean sql92 ) throws SQLException
    {
        if( quote ) {
            String q = metaData.getIdentifierQuoteString();
            // A null or blank quote string is stored as empty, which turns off quoting in
            // quotePart.
            getConfiguration().setIdentifierQuoteString( q == null || q.trim().length() == 0 ? "" : q, false );
            // The case flags change only when quote is true; needQuote reads them.
            storesLowerCase = metaData.storesLowerCaseIdentifiers();
            storesUpperCase = metaData.storesUpperCaseIdentifiers();
        }
        if( sql92 ) {
            boolean supported;
            try {
                // Both ANSI92 entry level and outer joins are needed; a driver that throws here is
                // taken as supporting them.
                supported = metaData.supportsANSI92EntryLevelSQL() && metaData.supportsOuterJoins();
            } catch( SQLException e ) {
                supported = true;
            }
            getConfiguration().setUseSQL92syntax( supported, true, false );
        }
    }

    /**
     * Reads the identifier quote string of the driver into the configuration.
     *
     * @param datasource the data source to connect
     * @throws SQLException if the metadata can not be read
     * @throws ReportException if no connection can be opened
     */
    protected void scanIdentifierQuoteString( Datasource datasource ) throws SQLException, ReportException
    {
        // The connection is closed after reading; without a connection nothing is changed.
        try( Connection connection = datasource.getConnection() ) {
            if( connection != null ) {
                applyDriverSettings( connection.getMetaData(), true, true );
            }
        }
    }

    /**
     * Returns the quote string for identifiers.
     *
     * @return the quote string, may be empty
     */
    public String getIdentifierQuoteString()
    {
        return getConfiguration().getIdentifierQuoteString();
    }

    /**
     * Returns the maximum length of table and column aliases.
     *
     * @return the length
     */
    public int getMaxAliasNameLength()
    {
        // A fixed limit that subclasses may override for their database.
        return 30;
    }

    /**
     * Returns the operator that concatenates strings.
     *
     * @return the operator
     */
    public String getAddOp()
    {
        // Used by sqlConcat and so by all concatenations built here.
        return "+";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public SqlSyntax getSqlSyntax()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsCommands()
    {
        return true;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // metadata

    /**
     * Copies a metadata result into memory and closes it, so it outlives its connection.
     *
     * @param rs the result
     * @return the copy
     * @throws SQLException if reading fails
     */
    protected static ResultSet copy( ResultSet rs ) throws SQLException
    {
        try {
            // The source result set is closed even when copying fails.
            return new SimpleResultSet( rs );
        } finally {
            rs.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTables( Datasource ds, String catalog ) throws SQLException, ReportException
    {
        try( Connection connection = ds.getConnection() ) {
            if( connection == null ) {
                // Without a connection an empty result with the getTables column names is
                // returned, so callers can read it the same way.
                return new SimpleResultSet( new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE" } );
            }
            // A null schema does not narrow the search, so all schemas are listed.
            String schema = ds.hasSchema() ? ds.getSchema() : null;
            // copy runs before try-with-resources closes the connection, so the copy is complete.
            return copy( connection.getMetaData().getTables( catalog, schema, "%", new String[] { "TABLE", "VIEW", "SYSTEM TABLE" } ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getProcedures( Datasource ds, String catalog ) throws SQLException, ReportException
    {
        try( Connection connection = ds.getConnection() ) {
            if( connection == null ) {
                return new SimpleResultSet( new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME" } );
            }
            String schema = ds.hasSchema() ? ds.getSchema() : null;
            return copy( connection.getMetaData().getProcedures( catalog, schema, "%" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getProcedureColumns( Datasource ds, String catalog, String schemaPattern, String procedureNamePattern )
        throws SQLException, ReportException
    {
        try( Connection connection = ds.getConnection() ) {
            return copy( connection.getMetaData().getProcedureColumns( catalog, schemaPattern, procedureNamePattern, null ) );
        }
    }

    /**
     * Finds out whether a table source is a stored procedure and reads its parameters.
     *
     * @param ts the table source
     * @param parameters receives the parameters of a procedure
     * @param useMetaDataCache true if a cached result may be used
     * @return true if the table source is a procedure
     * @throws SQLException if the metadata can not be read
     * @throws ReportException if no connection can be opened
     */
    protected boolean scanSourceType( TableSource ts, ParameterList parameters, boolean useMetaDataCache ) throws SQLException, ReportException
    {
        Datasource ds = ts.getDatasource();
        // The parts are catalog, schema and name; a catalog or schema set on the data source
        // replaces the parsed one.
        String[] names = parseSourceName( ts.getDatabaseIdentifier() );
        if( ds.hasSchema() ) {
            names[1] = ds.getSchema();
        }
        if( ds.hasCatalog() ) {
            names[0] = ds.getCatalog();
        }
        com.inet.report.database.metadata.ProcedureCacheKey key = null;
        // The key stays null when caching is off, so nothing is stored below.
        if( metadataCacheEnabled.get().booleanValue() ) {
            key = com.inet.report.database.metadata.ProcedureCacheKey.create( ds, names[0], names[1], names[2] );
            com.inet.report.database.metadata.ProcedureCacheEntry value = procedureMetadataCache.get( key );
            // A cached entry is used only when the caller allows it; otherwise the scan runs and,
            // once it finishes, replaces the entry.
            if( value != null && useMetaDataCache ) {
                parameters.load( value.getParameters() );
                return value.isProcedure();
            }
        }
        // Cleared so parameters of an earlier scan do not mix with this one.
        parameters.clear();
        boolean isProcedure = false;
        try( Connection con = ds.getConnection() ) {
            if( con == null ) {
                // Without a connection the result is false and nothing is cached.
                return false;
            }
            DatabaseMetaData dbmd = con.getMetaData();
            boolean isTable;
            // Null types match every type; a name found as a table is never checked as a
            // procedure.
            try( ResultSet rs = dbmd.getTables( names[0], names[1], names[2], null ) ) {
                isTable = rs.next();
            }
            if( !isTable ) {
                try( ResultSet procedures = dbmd.getProcedures( names[0], names[1], names[2] ) ) {
                    isProcedure = procedures.next();
                }
                if( isProcedure ) {
                    try( ResultSet rs = dbmd.getProcedureColumns( names[0], names[1], names[2], null ) ) {
                        // A null procedure name reads every returned row; the schema is used only
                        // for the log.
                        scanSourceTypeParameters( con, null, names[1], rs, parameters );
                    }
                }
            }
        }
        if( key != null ) {
            // The cache is static and shared by all instances; a concurrent scan of the same key
            // may overwrite this entry.
            procedureMetadataCache.put( key, new com.inet.report.database.metadata.ProcedureCacheEntry( isProcedure, parameters.clone() ) );
        }
        return isProcedure;
    }

    /**
     * Reads the parameters of a procedure from the result of {@link DatabaseMetaData#getProcedureColumns}.
     *
     * @param con the connection
     * @param procedureName only rows of this procedure are read, null for all rows
     * @param schema the schema of the procedure, for the log
     * @param rs the procedure columns
     * @param plist receives the parameters
     * @return true if at least one row was read
     * @throws SQLException if reading fails
     */
    protected boolean scanSourceTypeParameters( Connection con, String procedureName, String schema, ResultSet rs, ParameterList plist )
        throws SQLException
    {
        boolean found = false;
        while( rs.next() ) {
            // Column 3 of getProcedureColumns is PROCEDURE_NAME; the match ignores case.
            if( procedureName != null && !procedureName.equalsIgnoreCase( rs.getString( 3 ) ) ) {
                continue;
            }
            found = true;
            scanSourceTypeParameterSingle( rs, plist );
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "procedure parameters in schema " + schema + ": " + plist.getInputCount() + " inputs" );
        }
        return found;
    }

    /**
     * Reads one row of {@link DatabaseMetaData#getProcedureColumns} into the parameter list.
     *
     * @param rs the row
     * @param plist receives the parameter
     * @throws SQLException if reading fails
     */
    protected void scanSourceTypeParameterSingle( ResultSet rs, ParameterList plist ) throws SQLException
    {
        // getProcedureColumns columns: 4 COLUMN_NAME, 5 COLUMN_TYPE (the mode), 6 DATA_TYPE, 10
        // SCALE.
        String paramName = rs.getString( 4 );
        int mode = rs.getInt( 5 );
        int dataType = rs.getInt( 6 );
        int decimalDigits = rs.getInt( 10 );
        plist.addParameter( paramName, mode, dataType, decimalDigits, isCursor( dataType ) );
    }

    /**
     * Returns whether a SQL type is a cursor (a result set returned by a procedure parameter).
     *
     * @param type the SQL type
     * @return true for a cursor
     */
    public boolean isCursor( int type )
    {
        // REF counts as a cursor as well as REF_CURSOR.
        return type == Types.REF_CURSOR || type == Types.REF;
    }

    /**
     * Returns the SQL type with which a cursor parameter is registered.
     *
     * @param type the SQL type of the parameter
     * @return the type to register
     */
    protected int getCursorType( int type )
    {
        // Both cursor types are registered as REF_CURSOR; other types stay unchanged.
        return type == Types.REF || type == Types.REF_CURSOR ? Types.REF_CURSOR : type;
    }

    /**
     * Reads the labels (remarks) of the columns of a table source. This implementation reads the REMARKS of
     * {@link DatabaseMetaData#getColumns} and sets them as column labels.
     *
     * @param ts the table source
     * @throws ReportException if no connection can be opened
     */
    protected void findColumnLabels( TableSource ts ) throws ReportException
    {
        Datasource ds = ts.getDatasource();
        String[] names = parseSourceName( ts.getDatabaseIdentifier() );
        try( Connection con = ds.getConnection() ) {
            if( con == null ) {
                return;
            }
            try( ResultSet rs = con.getMetaData().getColumns( names[0], names[1], names[2], null ) ) {
                while( rs.next() ) {
                    // getColumns column 12 is REMARKS and column 4 COLUMN_NAME; empty remarks
                    // leave the label unchanged.
                    String remarks = rs.getString( 12 );
                    if( remarks != null && remarks.length() > 0 ) {
                        DatabaseField field = ts.getDatabaseField( rs.getString( 4 ) );
                        if( field != null ) {
                            field.setColumnLabel( remarks );
                        }
                    }
                }
            }
        } catch( SQLException e ) {
            // Errors are only logged at debug level; the labels then stay as they were.
            BaseUtils.debug( e );
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // names

    /**
     * Splits a qualified name into catalog, schema and name.
     *
     * @param s the qualified name
     * @return an array of 3 parts, missing parts are null
     */
    protected String[] parseSourceName( String s )
    {
        return DatabaseUtils.parseSourceName( getConfiguration(), s );
    }

    /**
     * Returns whether a part of an identifier must be quoted: if it holds other characters than letters, digits and
     * underscores, or letters that the server would fold to the other case.
     *
     * @param idPart the part
     * @return true if it must be quoted
     */
    protected boolean needQuote( String idPart )
    {
        // Null or empty parts are never quoted.
        if( idPart == null || idPart.length() == 0 ) {
            return false;
        }
        // With escape-everything set, every non-empty part is quoted.
        if( getConfiguration().isUseEscapeEverything() ) {
            return true;
        }
        // Example: "1st" is quoted, "_tmp" is not.
        if( !Character.isLetter( idPart.charAt( 0 ) ) && idPart.charAt( 0 ) != '_' ) {
            return true;
        }
        for( int i = 0; i < idPart.length(); i++ ) {
            char c = idPart.charAt( i );
            if( !Character.isLetterOrDigit( c ) && c != '_' ) {
                return true;
            }
            // Example: with upper-case storage "Name" is quoted because of its lower-case letters.
            if( ( getConfiguration().isUseQuoteLowerCase() || storesUpperCase ) && Character.isLowerCase( c ) ) {
                return true;
            }
            // Example: with lower-case storage "Name" is quoted because of the "N".
            if( storesLowerCase && Character.isUpperCase( c ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quotes a part of an identifier if needed.
     *
     * @param idPart the part
     * @return the part for the SQL
     */
    private String quotePart( String idPart )
    {
        String quote = getIdentifierQuoteString();
        // A part that already starts with the quote is left as it is; idPart must not be null.
        if( quote == null || quote.length() == 0 || idPart.startsWith( quote ) || !needQuote( idPart ) ) {
            return idPart;
        }
        return quote + idPart + quote;
    }

    /**
     * Returns an identifier for the SQL: each dot separated part is quoted if needed.
     *
     * @param ds the data source, may be null
     * @param identifier the identifier, e.g. "Customers.Name"
     * @param metaData true if the identifier is a single name (no parts)
     * @return the SQL identifier
     */
    protected String getSqlIdentifier( Datasource ds, String identifier, boolean metaData )
    {
        if( identifier == null ) {
            return null;
        }
        if( metaData ) {
            return quotePart( identifier );
        }
        StringBuilder sb = new StringBuilder();
        String quote = getIdentifierQuoteString();
        int start = 0;
        boolean inQuote = false;
        // The loop runs to length inclusive, so the last part is emitted at i == length.
        for( int i = 0; i <= identifier.length(); i++ ) {
            // The quote toggles inQuote, so a dot inside quotes does not split. Example: dbo."a.b"
            // splits into dbo and "a.b".
            if( i < identifier.length() && quote != null && quote.length() > 0 && identifier.startsWith( quote, i ) ) {
                inQuote = !inQuote;
                continue;
            }
            if( i == identifier.length() || ( identifier.charAt( i ) == '.' && !inQuote ) ) {
                if( sb.length() > 0 ) {
                    sb.append( '.' );
                }
                sb.append( quotePart( identifier.substring( start, i ) ) );
                start = i + 1;
            }
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertIdentifier( Datasource ds, String identifier )
    {
        return getSqlIdentifier( ds, identifier, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSourceNameWithChange( TableSource ts, boolean escapeEverything )
    {
        Datasource ds = ts.getDatasource();
        String[] names = parseSourceName( ts.getDatabaseIdentifier() );
        // A catalog or schema set on the data source replaces the parsed one.
        if( ds != null && ds.hasCatalog() ) {
            names[0] = ds.getCatalog();
        }
        if( ds != null && ds.hasSchema() ) {
            names[1] = ds.getSchema();
        }
        StringBuilder sb = new StringBuilder();
        String quote = getIdentifierQuoteString();
        for( String part : names ) {
            // Missing parts are skipped, so a plain name gets no leading dots.
            if( part == null || part.length() == 0 ) {
                continue;
            }
            if( sb.length() > 0 ) {
                sb.append( '.' );
            }
            // escapeEverything quotes each part unless it already starts with the quote.
            if( escapeEverything && quote != null && quote.length() > 0 && !part.startsWith( quote ) ) {
                sb.append( quote ).append( part ).append( quote );
            } else {
                sb.append( quotePart( part ) );
            }
        }
        return sb.toString();
    }

    /**
     * Returns the value type of an SQL expression: a query that selects the expression from the table sources of the
     * data source without rows is prepared and its metadata read.
     *
     * @param tables the tables of the report
     * @param ds the data source
     * @param sqlExpression the expression
     * @param connection an open connection to the data source
     * @return the field value type, e.g. {@link Field#NUMBER}
     * @throws SQLException if the expression is not valid
     * @throws ReportException if the fields of the report can not be read
     */
    int getSqlExpressionType( DatabaseTables tables, Datasource ds, String sqlExpression, Connection connection ) throws SQLException, ReportException
    {
        // Builds SELECT expression FROM each table source with its alias, comma separated; the
        // query is then changed to return no rows, so only its metadata is read.
        StringBuilder sql = new StringBuilder( "SELECT " ).append( toSqlExpression( ds, sqlExpression ) );
        String aliasToken = getConfiguration().getAliasToken();
        for( int i = 0; i < ds.getTableSourceCount(); i++ ) {
            TableSource ts = ds.getTableSource( i );
            sql.append( i == 0 ? " FROM " : ", " ).append( getSourceNameWithChange( ts, false ) ).append( ' ' );
            // A configured alias token is written between the source name and its alias.
            if( aliasToken != null && aliasToken.length() > 0 ) {
                sql.append( aliasToken ).append( ' ' );
            }
            sql.append( getSqlIdentifier( ds, ts.getAlias(), true ) );
        }
        String query = DatabaseTables.changeWhereToNoRows( sql.toString() );
        try( java.sql.Statement st = connection.createStatement(); ResultSet rs = DatabaseUtils.executeQuery( st, query, null ) ) {
            // Only the type of the single selected column is mapped.
            return DatabaseTables.mapSqlTypeToCCType( rs.getMetaData().getColumnType( 1 ) );
        }
    }

    /**
     * Returns an SQL expression with its field references, such as {Orders.Amount}, replaced by the SQL names of the
     * columns.
     *
     * @param ds the data source
     * @param sqlExpression the expression of an SQL expression field
     * @return the expression for the database
     * @throws ReportException if the fields of the report can not be read
     */
    String toSqlExpression( Datasource ds, String sqlExpression ) throws ReportException
    {
        StringBuilder sql = new StringBuilder();
        int start = 0;
        int close;
        // Each {name} up to the next } is replaced; an unmatched { ends the loop and the rest is
        // copied unchanged. Example: "{Orders.Amount} * 2" becomes Orders.Amount * 2, quoted as
        // needed.
        for( int open = sqlExpression.indexOf( '{' ); open >= 0 && ( close = sqlExpression.indexOf( '}', open ) ) > 0; open = sqlExpression.indexOf( '{', start ) ) {
            DatabaseField field = ds.getEngine().getFields().getDatabaseField( sqlExpression.substring( open + 1, close ) );
            // Names that are not database fields keep their braces.
            sql.append( sqlExpression, start, open ).append( field != null ? convertIdentifier( ds, field.getName() ) : sqlExpression.substring( open, close + 1 ) );
            start = close + 1;
        }
        return sql.append( sqlExpression.substring( start ) ).toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getColumnName( String name, String label, int jdbcVersion, TableSource ts, int columnIdx )
    {
        return super.getColumnName( name, label, jdbcVersion, ts, columnIdx );
    }

    // ---------------------------------------------------------------------------------------------------------------
    // data

    /**
     * Sets a result set as the data of a report.
     *
     * @param rs the result set
     * @param renderer the report
     * @throws ReportException if the data can not be read
     */
    public void setResultSet( ResultSet rs, ReportRenderer<?> renderer ) throws ReportException
    {
        try {
            ReportDataHandler handler = renderer.getDataHandler();
            java.sql.ResultSetMetaData md = rs.getMetaData();
            String[] columns = new String[md.getColumnCount()];
            for( int i = 0; i < columns.length; i++ ) {
                String label = md.getColumnLabel( i + 1 );
                // The label is preferred; a null or empty one falls back to the column name. JDBC
                // columns are 1-based.
                columns[i] = label != null && label.length() > 0 ? label : md.getColumnName( i + 1 );
            }
            handler.setColumns( columns );
            RowSource rowSource = BufferRowSources.createRowSourceFromResultSet( rs, renderer, null );
            handler.setOriginalRowSource( rowSource );
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Closes the statements of a report that were left open after fetching the data.
     *
     * @param tables the tables of the report
     */
    public static void releaseResultSets( DatabaseTables tables )
    {
        ReportRenderer<?> renderer = tables.getReport();
        // The statement is closed once; clearing it makes later calls skip it.
        if( renderer != null && renderer.statement != null ) {
            try {
                renderer.statement.close();
            } catch( SQLException e ) {
                BaseUtils.debug( e );
            }
            renderer.statement = null;
        }
    }

    /**
     * Returns whether a field must be read although no element shows it: fields of the record selection, the groups
     * and the sort fields.
     *
     * @param field the field
     * @param renderer the report
     * @return true if the field is required
     * @throws ReportException if the references can not be read
     */
    public static boolean isFieldRequired( DatabaseField field, ReportRenderer<?> renderer ) throws ReportException
    {
        if( field.isUsed() ) {
            return true;
        }
        for( int i = 0; i < renderer.getGroupCount(); i++ ) {
            // Fields are compared by identity.
            if( renderer.getGroup( i ).getField() == field ) {
                return true;
            }
        }
        return isSorted( field, renderer );
    }

    /**
     * Returns whether a sort field sorts by the field or by a formula that refers to it.
     *
     * @param field the field
     * @param renderer the report
     * @return true if the records are sorted by the field
     */
    private static boolean isSorted( Field field, ReportRenderer<?> renderer )
    {
        for( int i = 0; renderer.sortFields != null && i < renderer.sortFields.length; i++ ) {
            if( renderer.sortFields[i].getField() == field ) {
                return true;
            }
        }
        for( ReferenceHolder holder : field.getReferenceHolders() ) {
            // Follows formulas that reference the field, so sorting by a formula built on the
            // field counts too.
            if( holder instanceof FormulaField && isSorted( (FormulaField)holder, renderer ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether a field is used in the record selection formula.
     *
     * @param field the field
     * @param selection the record selection formula, may be null
     * @return true if the formula references the field
     */
    public static boolean isFilteredColumn( DatabaseField field, @Nullable FormulaField selection )
    {
        if( selection == null ) {
            return false;
        }
        ReferenceHolder[] holders = field.getReferenceHolders();
        for( ReferenceHolder holder : holders ) {
            // Only a direct reference counts; a formula that the selection uses does not.
            if( holder == selection ) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // SQL syntax

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToString( String sql ) throws ReportException
    {
        // JDBC escape syntax, translated by the driver; subclasses replace it with native SQL.
        return "{fn CONVERT(" + sql + ",SQL_VARCHAR)}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToInt( String sql ) throws ReportException
    {
        return "{fn CONVERT(" + sql + ",SQL_INTEGER)}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDouble( String sql ) throws ReportException
    {
        return "{fn CONVERT(" + sql + ",SQL_DOUBLE)}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime( String sql ) throws ReportException
    {
        return "{fn CONVERT(" + sql + ",SQL_TIME)}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate( String sql ) throws ReportException
    {
        return "{fn CONVERT(" + sql + ",SQL_DATE)}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate( String year, String month, String day ) throws ReportException
    {
        if( isNumber( year ) && isNumber( month ) && isNumber( day ) ) {
            // The year is not padded. Example for time below: 9, 5, 30 becomes {t '09:05:30'}.
            return "{d '" + year + "-" + pad( month ) + "-" + pad( day ) + "'}";
        }
        // Non-literal arguments are joined as strings with dashes and then converted.
        return convertToDate( concat( year, "'-'", month, "'-'", day ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime( String hour, String minute, String sec ) throws ReportException
    {
        if( isNumber( hour ) && isNumber( minute ) && isNumber( sec ) ) {
            return "{t '" + pad( hour ) + ":" + pad( minute ) + ":" + pad( sec ) + "'}";
        }
        return convertToTime( concat( hour, "':'", minute, "':'", sec ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String sec )
        throws ReportException
    {
        if( isNumber( year ) && isNumber( month ) && isNumber( day ) && isNumber( hour ) && isNumber( minute ) && isNumber( sec ) ) {
            return "{ts '" + year + "-" + pad( month ) + "-" + pad( day ) + " " + pad( hour ) + ":" + pad( minute ) + ":" + pad( sec ) + "'}";
        }
        return "{fn CONVERT(" + concat( year, "'-'", month, "'-'", day, "' '", hour, "':'", minute, "':'", sec ) + ",SQL_TIMESTAMP)}";
    }

    /**
     * Returns whether an argument is a number literal.
     *
     * @param arg the SQL argument
     * @return true for digits only
     */
    private static boolean isNumber( String arg )
    {
        // Digits only after trimming; signed or decimal values take the conversion path.
        return arg != null && arg.trim().matches( "\\d+" );
    }

    /**
     * Pads a number literal to two digits.
     *
     * @param number the number literal
     * @return the padded literal
     */
    private static String pad( String number )
    {
        String n = number.trim();
        // Only one-digit literals are padded; "123" stays as it is.
        return n.length() < 2 ? "0" + n : n;
    }

    /**
     * Concatenates SQL expressions with {@link #sqlConcat(Object, Object)}; numbers are converted to strings first.
     *
     * @param parts the expressions and string literals
     * @return the SQL
     * @throws ReportException if a conversion is not supported
     */
    private String concat( String... parts ) throws ReportException
    {
        String result = null;
        for( String part : parts ) {
            // Parts starting with a quote are string literals kept as they are; all others are
            // converted to strings.
            String text = part.startsWith( "'" ) ? part : convertToString( part );
            // Concatenation nests from the left: ((a + b) + c).
            result = result == null ? text : sqlConcat( result, text );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertModOperation( String first, String second ) throws ReportException
    {
        return "{fn MOD(" + first + "," + second + ")}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertStringToSQLSyntax( String string, boolean functionParameter )
    {
        StringBuilder sb = new StringBuilder( string.length() + 2 );
        sb.append( '\'' );
        for( int i = 0; i < string.length(); i++ ) {
            char c = string.charAt( i );
            if( c == '\'' ) {
                // A single quote is doubled: it's becomes 'it''s'.
                sb.append( '\'' );
            }
            sb.append( c );
        }
        return sb.append( '\'' ).toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToBoolean( boolean b )
    {
        // A boolean is written as a comparison that is always true or always false.
        return b ? "(1=1)" : "(1=0)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToBoolean( String expr, boolean doNegate )
    {
        // Example: flag becomes (flag<>0), negated (flag=0).
        return doNegate ? "(" + expr + "=0)" : "(" + expr + "<>0)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String sqlConcat( Object o1, Object o2 )
    {
        return o1 + getAddOp() + o2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSQL92( String function, Field param ) throws ReportException
    {
        // Only database fields go through convertIdentifier; other fields are used by their name.
        String column = param instanceof DatabaseField ? convertIdentifier( null, param.getName() ) : param.getName();
        return "{fn " + function + "(" + column + ")}";
    }

    /**
     * Clears the cached procedure metadata, so the next scan reads the database again.
     */
    public void close()
    {
        // The cache is static, so this clears it for every instance.
        procedureMetadataCache.clear();
    }
}
