package com.inet.report;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

/**
 * Special Database implementation for oracle databases.
 * The identifiers are converted to upper case strings, if useQuoteLowerCase is not set.
 */
public class DatabaseOracle extends Database
{

    /**
     * Oracle type for the TIMESTAMP WITH TIME ZONE datatype.
     */
    public static final int TYPE_TIMESTAMP_WITH_TIME_ZONE = -101;

    /**
     * Oracle type for the TIMESTAMP WITH LOCAL TIME ZONE datatype.
     */
    public static final int TYPE_TIMESTAMP_WITH_LOCAL_TIME_ZONE = -102;

    /**
     * Check if the identifer must be converted to upper-case.
     * {@inheritDoc}
     */
    @Override
    protected String getSqlIdentifier( Datasource ds, String identifer, boolean isNotQualified )
    {
        // When lower-case quoting is configured the identifier keeps its case. Otherwise it is
        // upper-cased first, because Oracle stores unquoted identifiers in upper case and a
        // mixed-case name would not match once quoted.
        if( getConfiguration().isUseQuoteLowerCase() )
        {
            return super.getSqlIdentifier( ds, identifer, isNotQualified );
        }
        else
        {
            return super.getSqlIdentifier( ds, upperCaseIdentifier( identifer ), isNotQualified );
        }
    }

    /**
     * Convert the identifer to upper-case.
     * {@inheritDoc}
     */
    @Override
    public String convertIdentifier( Datasource ds, String identifer )
    {
        // Follows the same case rule as getSqlIdentifier, so converted names and emitted SQL
        // identifiers always agree in case.
        if( getConfiguration().isUseQuoteLowerCase() )
        {
            return super.convertIdentifier( ds, identifer );
        }
        else
        {
            return super.convertIdentifier( ds, upperCaseIdentifier( identifer ) );
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getAddOp()
    {
        return "||";
    }

    /** {@inheritDoc} */
    @Override
    public String sqlConcat( Object f1, Object f2 )
    {
        // The operands are joined with the || operator only if at least one of them is a String.
        // For example, "A" and 5 give A||5. All other combinations use the base implementation.
        if( f1 instanceof String || f2 instanceof String )
        {
            return f1 + "||" + f2;
        }
        return super.sqlConcat( f1, f2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSourceNameWithChange( TableSource ts, boolean escapeEverything )
    {
        Datasource datasource = ts.getDatasource();
        // names holds catalog, schema and table at indices 0, 1 and 2. They are already
        // upper-cased unless lower-case quoting is on.
        String[] names = parseSourceName( ts.getDatabaseIdentifier() );
        StringBuilder buffer = new StringBuilder();
        // When datasource.hasSchema() holds, the datasource schema replaces the schema part of the name.
        // The same applies to hasCatalog() and the catalog part.
        if( datasource.hasSchema() )
        {
            names[1] = datasource.getSchema();
        }
        if( datasource.hasCatalog() )
        {
            names[0] = datasource.getCatalog();
        }
        // Parts are written as schema, then catalog, then table, and each part is followed by a
        // dot. Null or whitespace-only parts are skipped. For example, schema HR with no catalog
        // and table EMP gives HR.EMP.
        if( names[1] != null && names[1].trim().length() != 0 )
        {
            buffer.append( names[1] );
            if( buffer.length() > 0 )
            {
                buffer.append( '.' );
            }
        }
        if( names[0] != null && names[0].trim().length() != 0 )
        {
            buffer.append( names[0] );
            if( buffer.length() > 0 )
            {
                buffer.append( '.' );
            }
        }
        buffer.append( names[2] );
        // The joined name goes through getSqlIdentifier again. A schema or catalog taken from the
        // datasource is therefore upper-cased too, unless lower-case quoting is on.
        return getSqlIdentifier( datasource, buffer.toString(), escapeEverything );
    }

    /**
     * Split the fully qualified source name and return the result as an array of strings. The elements of the array
     * are <table>: <catlog> <schema> <table>.
     * 
     * @param sourceName the fully qualified source for splitting
     * @return the split items.
     */
    @Override
    protected String[] parseSourceName( String sourceName )
    {
        String[] items = super.parseSourceName( sourceName );
        // All three parts are upper-cased so that metadata lookups and cache keys match Oracle's
        // dictionary names. Null parts stay null.
        if( !getConfiguration().isUseQuoteLowerCase() )
        {
            // to upper
            items[0] = upperCaseIdentifier( items[0] );
            items[1] = upperCaseIdentifier( items[1] );
            items[2] = upperCaseIdentifier( items[2] );
        }
        return items;
    }

    /**
     * Find out what kind of TableSource is buffered there
     * 
     * @param ts the TableSource to check
     * @param parameters List to add the parameters of a procedure
     * @param useMetaDataCache true, if a cached result may be used
     * @return true ts is a procedure
     * @throws SQLException if a database access error occurs
     * @throws ReportException if the connection can't be created
     */
    @Override
    protected boolean scanSourceType( TableSource ts, ParameterList parameters, boolean useMetaDataCache )
        throws SQLException, ReportException
    {
        boolean isProcedure = false;
        Datasource ds = ts.getDatasource();
        DatabaseTables dbt = ds.getEngine().getDatabaseTables();

        String[] nameparts = parseSourceName( ts.getDatabaseIdentifier() );
        if( ds.hasSchema() )
        {
            nameparts[1] = ds.getSchema();
        }
        // Null parts become empty strings only for the metadata calls. For JDBC, an empty catalog
        // or schema means "without one", whereas null would drop that filter. nameparts itself
        // keeps the nulls, which the fully qualified check further down depends on.
        String catName = nameparts[0] == null ? "" : nameparts[0];
        String schemaName = nameparts[1] == null ? "" : nameparts[1];

        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "catalog, schema, proc:" + catName + ", " + schemaName + ", " + nameparts[2] + "  "
                                + getClass() );
        }

        // check if there is an entry in the metadatacache
        com.inet.report.database.metadata.ProcedureCacheKey key = null;
        com.inet.report.database.metadata.ProcedureCacheEntry value = null;
        // The cache is consulted only while caching is enabled. If an entry exists but
        // useMetaDataCache is false, the source is scanned again. Because value is then non-null,
        // the fresh result is not written back to the cache.
        if( metadataCacheEnabled.get() )
        {
            key = com.inet.report.database.metadata.ProcedureCacheKey.create( ts.getDatasource(), nameparts[0], nameparts[1], nameparts[2] );
            value = procedureMetadataCache.get( key );
            if( value != null )
            {
                if( useMetaDataCache )
                {
                    parameters.load( value.getParameters() );
                    return value.isProcedure();
                }
            }
        }
        // On a cache hit the parameters are loaded instead. Here they are rebuilt from scratch, so
        // stale entries from an earlier scan never remain.
        parameters.clear();
        try (Connection con = ds.getConnection())
        {
            DatabaseMetaData dbmd = con.getMetaData();
            // sourceType starts as a procedure (4). Only a name without a catalog part is looked
            // up as a table or view, so a name with a catalog stays a procedure candidate.
            boolean needsParameters = true;
            // source type: 1 - table, 2 - view, 4 - procedure
            int sourceType = 4;
            // it may be time consuming !!!
            if( catName.isEmpty() )
            {
                try
                {
                    ResultSet rs = dbmd.getTables( catName, schemaName, nameparts[2], null );
                    if( rs.next() )
                    {
                        // 4 - TABLE_TYPE
                        String type = rs.getString( 4 );
                        // Only the first matching row decides. Every type except VIEW counts as a
                        // table, including a null type.
                        if( type == null )
                        {
                            sourceType = 1;
                        }
                        else if( type.equals( "TABLE" ) )
                        {
                            sourceType = 1;
                        }
                        else if( type.equals( "VIEW" ) )
                        {
                            sourceType = 2;
                        }
                        else if( type.equals( "SYSTEM TABLE" ) )
                        {
                            sourceType = 1;
                        }
                        else
                        // or "SYSTEM VIEW" or "GLOBAL TEMPORARY", "LOCAL TEMPORARY", "ALIAS", "SYNONYM"
                        {
                            sourceType = 1;
                        }
                    }
                    rs.close();
                }
                catch( SQLException e )
                {
                    // A failed table lookup is recorded as an engine error and the scan continues.
                    // sourceType then stays 4 and the procedure checks still run.
                    dbt.getReport().getEngine().setErrorMsg( e.getMessage() );
                    BaseUtils.printStackTrace( e );
                }
            }
            // Tables (1) skip all procedure checks, so the method returns false for them.
            if( sourceType > 1 )
            {
                try
                {
                    ResultSet rs = dbmd.getProcedureColumns( catName, schemaName, nameparts[2], null );

                    needsParameters = !scanSourceTypeParameters( con, null, schemaName, rs, parameters );

                    rs.close();
                    // A procedure with resolved parameters, or a view whose procedure columns
                    // contain inputs, is a procedure. The increment turns 4 into 5 and 2 into 3,
                    // so the fallback below no longer applies.
                    if( (sourceType == 4 && !needsParameters)
                        || (sourceType == 2 && parameters.getInputCount() > 0) )
                    {
                        isProcedure = true;
                        sourceType++;
                    }
                    else if( needsParameters && sourceType == 4 )
                    {
                        // check if there is a procedure with the same name
                        // check procedure, it may be time consuming !!!
                        try
                        {
                            ResultSet procedures = dbmd.getProcedures( catName, schemaName, nameparts[2] );
                            if( !procedures.next() )
                            {
                                isProcedure = false;
                            }
                            procedures.close();
                        }
                        catch( Throwable _e )
                        {
                            BaseUtils.printStackTrace( _e );
                        }
                    }
                }
                catch( Throwable e )
                {
                    if( sourceType == 4 )
                    {
                        isProcedure = false;
                    }
                    dbt.getReport().getEngine().setErrorMsg( e.getMessage() );
                    BaseUtils.printStackTrace( e );
                }
                // Fallback when nothing proved a procedure: a name whose three parts are all
                // non-empty, or one with a non-blank catalog, is still treated as a procedure.
                if( sourceType == 4 && !isProcedure )
                {
                    // a fully qualified name or a given catalog is treated as a procedure
                    boolean overLoadEx = true;
                    for( int i = 0; i < nameparts.length; i += 1 )
                    {
                        if( nameparts[i] == null || nameparts[i].length() == 0 )
                        {
                            overLoadEx = false;
                            break;
                        }
                    }
                    if( overLoadEx )
                    {
                        isProcedure = true;
                    }
                    else if( (catName.trim().length() > 0) )
                    {
                        isProcedure = true;
                    }
                }
            }
        }
        // cache the parameterList
        if( metadataCacheEnabled.get() )
        {
            // An entry is added only when none existed. A clone of the parameter list is stored,
            // not the caller's list itself.
            if( value == null )
            {
                value = new com.inet.report.database.metadata.ProcedureCacheEntry( isProcedure, parameters.clone() );
                procedureMetadataCache.put( key, value );
            }
        }
        return isProcedure;
    }

    @Override
    protected ResultSet getTables( Datasource ds, String ts ) throws SQLException, ReportException
    {
        // The ts argument is not used. Tables of every schema visible to the connection are
        // listed.
        try (Connection connection = ds.getConnection())
        {
            DatabaseMetaData metaData = connection.getMetaData();
            return copy( metaData.getTables( null, "%", "%", null ) );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected ResultSet getProcedures( Datasource ds, String ts ) throws SQLException, ReportException
    {
        try (Connection connection = ds.getConnection())
        {
            DatabaseMetaData metaData = connection.getMetaData();
            return copy( metaData.getProcedures( null, "%", "%" ) );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected ResultSet getProcedureColumns( Datasource ds, String catalog, String schema, String spName )
        throws SQLException, ReportException
    {
        try (Connection con = ds.getConnection())
        {
            DatabaseMetaData dmd = con.getMetaData();
            // A null catalog becomes "", which matches only procedures without a catalog. A null
            // schema or name becomes the "%" wildcard, and the column pattern "%" returns every
            // column.
            if( catalog == null )
            {
                catalog = "";
            }
            return copy( dmd.getProcedureColumns( catalog, wildcardIfNull( schema ), wildcardIfNull( spName ), "%" ) );
        }
    }

    /**
     * @param schema may be null
     * @return the given value or the wildcard "%" if it is null
     */
    private String wildcardIfNull( String schema )
    {
        if( schema == null )
        {
            return "%";
        }
        return schema;
    }

    /**
     * Checks if java.sql.Types of a column is one of the cursor types.
     * 
     * @param type one of the types defined within {@link Types} class
     * @return true if its a cursor
     */
    @Override
    public boolean isCursor( int type )
    {
        // -10 is the Oracle cursor type
        return type == -10 || type == Types.OTHER;
    }

    /**
     * Create the right cursor-type in the result
     * 
     * @param type one of the types defined within {@link Types} class
     * @return the java.sql.Types
     */
    @Override
    protected int getCursorType( int type )
    {
        // Oracle cursor type
        return -10;
    }

    /**
     * Converts the identifier to upper case while keeping the character 'ß' unchanged.
     * 
     * @param fullIdentifier the identifier, may be null
     * @return the upper case identifier
     */
    private String upperCaseIdentifier( String fullIdentifier )
    {
        if( fullIdentifier != null )
        {
            // toUpperCase turns 'ß' into the two letters "SS", which would change the identifier
            // and its length. 'ß' is swapped for '=' first and restored afterwards, so "straße"
            // becomes "STRAßE" and not "STRASSE".
            char marker = '=';
            char beta = 'ß';

            // The swap is safe only if the identifier contains no '='. Otherwise a real '=' would
            // come back as 'ß', so in that case 'ß' is allowed to become "SS".
            if( fullIdentifier.indexOf( marker ) < 0 )
            { // the marker can protect the ß from the upper case conversion
                fullIdentifier = fullIdentifier.replace( beta, marker )

                              .toUpperCase( Locale.US )

                              .replace( marker, beta );
            }
            else
            {
                // Locale.US keeps the result independent of the default locale, for example the
                // Turkish dotted and dotless i.
                fullIdentifier = fullIdentifier.toUpperCase( Locale.US );
            }
        }
        return fullIdentifier;
    }

    /**
     * @see com.inet.report.Database#getMaxAliasNameLength()
     */
    @Override
    public int getMaxAliasNameLength()
    {
        // Oracle identifiers are limited to 30 characters
        return 30;
    }

    /**
     * Convert a string variable year, month and day in an object specific format.
     * 
     * @param year variable name of an integer field
     * @param month variable name of an integer field
     * @param day variable name of an integer field
     * @return a database specific SQL expression
     */
    @Override
    public String convertToDate( String year, String month, String day )
    {
        // - Oracle to_date example: select to_date('1993/01/26','yyyy/mm/dd') from dual
        return "to_date(" + year + "||'/'||" + month + "||'/'||" + day + ",'YYYY/mm/dd')";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate( String dateStr ) throws ReportException
    {
        throw new ReportException( "Not Executable on Database.", -150 );
    }


    /**
     * Convert a string variable hour, minute and second in an object specific format.
     * 
     * @param hour variable name of an integer field
     * @param minute variable name of an integer field
     * @param sec variable name of an integer field
     * @return a database specific SQL expression
     */
    @Override
    public String convertToTime( String hour, String minute, String sec )
    {
        // - Oracle to_date example: select to_date('1970-01-01 15/34/56','yyyy-mm-dd HH24/MI/SS') from dual
        return "to_date('1970-01-01 '||" + hour + "||'/'||" + minute + "||'/'||" + sec
            + ",'yyyy-mm-dd HH24/MI/SS')";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime( String timeStr ) throws ReportException
    {
        // timeStr must yield text in the form HH24/MI/SS. The date part is fixed at 1970-01-01, so
        // only the time of day is meaningful.
        return "to_date('1970-01-01 '||" + timeStr + ",'yyyy-mm-dd HH24/MI/SS')";
    }


    /**
     * Convert a string variable year, month, day, hour, minute and second in an object specific format.
     * 
     * @param year variable name of an integer field
     * @param month variable name of an integer field
     * @param day variable name of an integer field
     * @param hour variable name of an integer field
     * @param minute variable name of an integer field
     * @param sec variable name of an integer field
     * @return a database specific SQL expression
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String sec )
    {
        // - Oracle to_date example: select to_date('1970-01-01 15/34/56','yyyy-mm-dd HH24/MI/SS') from dual
        return "to_date(" + year + "||'/'||" + month + "||'/'||" + day + "|| ' ' || " + hour + "||'/'||" + minute + "||'/'||" + sec
            + ",'YYYY/mm/dd HH24/MI/SS')";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToString( String paraField ) throws ReportException
    {
        return "to_char(" + paraField + ")";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String convertModOperation( String first, String second )
    {
        // Oracle uses the mod function instead of an infix modulo operator.
        return "mod(" + first + "," + second + ")";
    }

    /**
     * This class leaves column labels untouched. DatabaseOracleWithCommentAsAlias fills them from
     * column comments.
     */
    @Override
    protected void findColumnLabels( TableSource ts )
    {
    }
    
    @Override
    public String getColumnName( String sColumn, String sColumnLabel, int index, TableSource ts, int precision )
    {
        return super.getColumnName( sColumn, sColumnLabel, index, ts, precision);
    }
}
