package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.fetch.CycleDetector;
import com.inet.report.database.fetch.JoinedDataCollector;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.JoinRowSource;
import com.inet.report.rowsource.RowSource;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data sources, table sources and joins of a report. It reads the data of all used table sources, joins them and
 * hands the rows to the data handler of the report.
 */
@PublicApi
public class DatabaseTables implements Serializable
{
    /** Inner join: only rows with a partner on both sides. */
    public static final int          JOINTYPE_INNER       = 21;

    /** Right outer join: all rows of the target table. */
    public static final int          JOINTYPE_RIGHT_OUTER = 22;

    /** Left outer join: all rows of the source table. */
    public static final int          JOINTYPE_LEFT_OUTER  = 23;

    /** Full outer join: all rows of both tables. */
    public static final int          JOINTYPE_FULL_OUTER  = 24;

    /**
     * The order must follow the JOINTYPE constants: the name at index i parses to JOINTYPE_INNER +
     * i, so "leftOuter" gives 23.
     */
    private static final String[]    JOIN_NAMES           = { "inner", "rightOuter", "leftOuter", "fullOuter" };

    /**
     * The operator at index i parses to link type i + 1, so "=" gives 1 and ">=" gives 3.
     */
    private static final String[]    LINK_NAMES           = { "=", ">", ">=", "<", "<=", "!=" };

    private final ReportRenderer<?>  renderer;

    private final List<Datasource>   datasources          = new ArrayList<>();

    private final TablesourceList    tablesources         = new TablesourceList();

    private final Vector<Join>       joins                = new Vector<>();

    private boolean                  savePassword;

    /**
     * Creates the tables of a report.
     *
     * @param renderer the report
     */
    DatabaseTables( ReportRenderer<?> renderer )
    {
        this.renderer = renderer;
    }

    /**
     * Returns the report.
     *
     * @return the renderer
     */
    ReportRenderer<?> getReport()
    {
        return renderer;
    }

    /**
     * Sets whether the passwords of the data sources are written to the report file.
     *
     * @param savePassword true to write them
     */
    public void setSavePassword( boolean savePassword )
    {
        this.savePassword = savePassword;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // data sources

    /**
     * Returns whether the list only holds the default data source that nothing uses, which a configured data source
     * replaces.
     *
     * @return true if the default can be replaced
     */
    private boolean hasOnlyUnusedDefault()
    {
        // The default is created on demand by getDatasource(0), so it only counts as replaceable
        // while no table source uses it.
        return datasources.size() == 1 && datasources.get( 0 ).isDefaultConnection() && datasources.get( 0 ).getTableSourceCount() == 0;
    }

    /**
     * Adds a data source.
     *
     * @param ds the data source
     */
    public void addDatasource( @Nonnull Datasource ds )
    {
        // This keeps index 0 from holding an empty default once a configured data source is added.
        if( hasOnlyUnusedDefault() ) {
            datasources.clear();
        }
        datasources.add( ds );
    }

    /**
     * Creates a data source for a data source configuration and adds it.
     *
     * @param dataSourceConfigurationName the name of the configuration
     * @return the new data source
     */
    @Nonnull
    public Datasource createDatasource( String dataSourceConfigurationName )
    {
        Datasource ds = new Datasource( dataSourceConfigurationName, renderer.getEngine() );
        addDatasource( ds );
        return ds;
    }

    /**
     * Returns the number of data sources.
     *
     * @return the count, at least 1
     */
    public int getDatasourceCount()
    {
        // getDatasource(0) always yields a data source, so the count is never reported as 0.
        return Math.max( 1, datasources.size() );
    }

    /**
     * Returns a data source. The first data source always exists; an empty default one is created on demand.
     *
     * @param index the index
     * @return the data source
     */
    @Nonnull
    public Datasource getDatasource( int index )
    {
        // Only index 0 is created on demand; any other index past the end fails.
        if( index == 0 && datasources.isEmpty() ) {
            datasources.add( new Datasource( null, renderer.getEngine() ) );
        }
        return datasources.get( index );
    }

    /**
     * Returns the data source with the given configuration name.
     *
     * @param dataSourceConfigurationName the name
     * @return the data source or null
     */
    @Nullable
    public Datasource getDatasource( String dataSourceConfigurationName )
    {
        for( Datasource ds : datasources ) {
            if( ds.getDataSourceConfigurationName().equals( dataSourceConfigurationName ) ) {
                return ds;
            }
        }
        return null;
    }

    /**
     * Removes the data sources from the given index on that have no table source. The first data source stays.
     *
     * @param from the first index to check
     */
    public void disposeUnused( int from )
    {
        // The loop runs backwards so a removal does not shift the entries still to check. The
        // lower bound of 1 keeps the first data source.
        for( int i = datasources.size() - 1; i >= Math.max( 1, from ); i-- ) {
            if( datasources.get( i ).getTableSourceCount() == 0 ) {
                datasources.remove( i );
            }
        }
    }

    /**
     * Connects all data sources that have table sources: the data factory is created and a JDBC connection is opened
     * once to check the settings.
     *
     * @throws ReportException if a connection can not be opened
     */
    public void connect() throws ReportException
    {
        for( Datasource ds : datasources ) {
            if( ds.getTableSourceCount() == 0 ) {
                continue;
            }
            DataFactory factory = ds.getDataFactory();
            if( DatabaseUtils.useJdbcDriver( factory ) ) {
                // The connection is only a check and is closed at once. A null connection passes
                // here, while loadData rejects it.
                try( Connection con = ds.getConnection() ) {
                    if( con != null && BaseUtils.isDebug() ) {
                        BaseUtils.debug( "connected " + ds );
                    }
                } catch( SQLException e ) {
                    throw ReportExceptionFactory.createReportExceptionWithCause( e );
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // table sources

    /**
     * Returns all table sources of the report.
     *
     * @return the list
     */
    @Nonnull
    public TablesourceList getTablesources()
    {
        return tablesources;
    }

    /**
     * Returns the number of table sources.
     *
     * @return the count
     */
    public int getTableCount()
    {
        return tablesources.size();
    }

    /**
     * Returns the table source with an alias (ignoring case).
     *
     * @param alias the alias
     * @return the table source or null
     */
    @Nullable
    public TableSource getTablesource( String alias )
    {
        for( TableSource ts : tablesources ) {
            // Aliases match ignoring case, and the first match wins.
            if( ts.getAlias().equalsIgnoreCase( alias ) ) {
                return ts;
            }
        }
        return null;
    }

    /**
     * Returns whether a table source has this alias.
     *
     * @param alias the alias
     * @return true if it exists
     */
    public boolean containsAlias( String alias )
    {
        return getTablesource( alias ) != null;
    }

    /**
     * Returns the number of SQL command table sources.
     *
     * @return the count
     */
    public int getSqlAliasCount()
    {
        return getSqlAliasNames().length;
    }

    /**
     * Returns the aliases of the SQL command table sources.
     *
     * @return the aliases
     */
    @Nonnull
    public String[] getSqlAliasNames()
    {
        List<String> names = new ArrayList<>();
        for( TableSource ts : tablesources ) {
            if( ts.getSql() != null ) {
                names.add( ts.getAlias() );
            }
        }
        return names.toArray( new String[names.size()] );
    }

    /**
     * Returns a free alias for a table: the name of the table, with a number appended if the alias is already used.
     *
     * @param tableName the qualified name of the table
     * @param factory the data factory, limits the length of the alias
     * @return the alias
     */
    @Nonnull
    public String getTableAlias( String tableName, DataFactory factory )
    {
        // Only the part after the last dot is kept, e.g. "db.dbo.Orders" gives "Orders". A name
        // without a dot is used whole.
        String alias = tableName.substring( tableName.lastIndexOf( '.' ) + 1 );
        if( factory instanceof Database ) {
            int max = ( (Database)factory ).getMaxAliasNameLength();
            // Four characters are kept free for the "_" and a number of up to three digits, e.g.
            // with a maximum of 30 the alias is cut to 26 characters.
            if( max > 4 && alias.length() > max - 4 ) {
                alias = alias.substring( 0, max - 4 );
            }
        }
        String result = alias;
        // This tries "Orders", then "Orders_1", "Orders_2" and so on, until the alias is free.
        for( int i = 1; containsAlias( result ); i++ ) {
            result = alias + "_" + i;
        }
        return result;
    }

    /**
     * Adds a table source for an SQL command.
     *
     * @param sql the SQL
     * @param alias the alias of the new table source
     * @param ds the data source
     * @param readColumns true to read the columns from the database
     * @throws ReportException if the alias is used or the columns can not be read
     */
    public void addSqlQuery( String sql, String alias, Datasource ds, boolean readColumns ) throws ReportException
    {
        TableSource ts = ds.createTablesource( alias, alias );
        ts.setSql( sql );
        if( readColumns ) {
            try {
                ts.refresh();
            } catch( SQLException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
        }
    }

    /**
     * Returns all columns of all table sources.
     *
     * @return the columns
     */
    @Nonnull
    public DatabaseField[] getAllAvailableColumns()
    {
        List<DatabaseField> list = new ArrayList<>();
        for( TableSource ts : tablesources ) {
            for( DatabaseField field : ts.getDatabaseFields() ) {
                list.add( field );
            }
        }
        return list.toArray( new DatabaseField[list.size()] );
    }

    // ---------------------------------------------------------------------------------------------------------------
    // joins

    /**
     * Returns the joins.
     *
     * @return the joins, to add or remove joins
     */
    @Nonnull
    public Vector<Join> getJoins()
    {
        // getJoins, getJoinsEntries and getJoinList all return the same live vector, so changes to
        // it change the report.
        return joins;
    }

    /**
     * Returns the joins.
     *
     * @return the joins
     */
    @Nonnull
    public Vector<Join> getJoinsEntries()
    {
        return joins;
    }

    /**
     * Returns the joins.
     *
     * @return the joins
     */
    @Nonnull
    List<Join> getJoinList()
    {
        return joins;
    }

    /**
     * Returns whether the outer joins form a cycle, which gives no defined result.
     *
     * @return true if there is a cycle
     */
    public boolean joinsContainCycle()
    {
        return CycleDetector.containsUnidirectionalCycle( new CycleDetector.Graph<TableSource, Join>() {
            @Override
            public List<Join> getAllEdges()
            {
                return joins;
            }

            @Override
            public TableSource getSourceNode( Join edge )
            {
                return edge.getSourceTableSource();
            }

            @Override
            public TableSource getTargetNode( Join edge )
            {
                return edge.getTargetTableSource();
            }

            @Override
            public boolean isUnidirectional( Join edge )
            {
                // Only left and right outer joins count as one-way edges. Inner and full outer
                // joins are symmetric and cannot form a directed cycle.
                return edge.getJoinType() == JOINTYPE_LEFT_OUTER || edge.getJoinType() == JOINTYPE_RIGHT_OUTER;
            }
        } );
    }

    /**
     * Parses the join type of a report file: a number or a name such as "leftOuter".
     *
     * @param type the value
     * @return the join type, inner if null
     */
    public static int parseJoinType( String type )
    {
        // A null or empty value means an inner join.
        if( type == null || type.length() == 0 ) {
            return JOINTYPE_INNER;
        }
        try {
            // Numbers are returned as they are, without checking them against the JOINTYPE
            // constants.
            return Integer.parseInt( type.trim() );
        } catch( NumberFormatException e ) {
            for( int i = 0; i < JOIN_NAMES.length; i++ ) {
                // Names are trimmed and matched ignoring case, e.g. " LeftOuter " gives 23.
                if( JOIN_NAMES[i].equalsIgnoreCase( type.trim() ) ) {
                    return JOINTYPE_INNER + i;
                }
            }
            throw ValueExceptions.invalidValue( type, "join type", null );
        }
    }

    /**
     * Parses the link type of a join condition of a report file: a number or an operator such as "&gt;=".
     *
     * @param type the value
     * @return the link type, equal (1) if null
     */
    static int parseLinkType( String type )
    {
        if( type == null || type.length() == 0 ) {
            // 1 is the "=" link.
            return 1;
        }
        try {
            return Integer.parseInt( type.trim() );
        } catch( NumberFormatException e ) {
            for( int i = 0; i < LINK_NAMES.length; i++ ) {
                // Operators are compared exactly after trimming.
                if( LINK_NAMES[i].equals( type.trim() ) ) {
                    return i + 1;
                }
            }
            throw ValueExceptions.invalidValue( type, "link type", null );
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // SQL

    /**
     * Replaces the WHERE clause of an SQL statement with one that returns no rows, to read only the metadata.
     *
     * @param sql the SQL
     * @return the changed SQL
     */
    public static String changeWhereToNoRows( String sql )
    {
        if( sql == null ) {
            return null;
        }
        // Locale.ROOT keeps the keyword search from depending on the case rules of the default
        // locale.
        String upper = sql.toUpperCase( Locale.ROOT );
        if( !upper.trim().startsWith( "SELECT" ) ) {
            return sql;
        }
        // The last WHERE outside parentheses and quotes is taken, so a WHERE inside a subquery is
        // skipped.
        int where = lastKeyword( upper, "WHERE" );
        // The search starts at the WHERE, so a GROUP BY, ORDER BY or HAVING before it is not
        // treated as the tail.
        int tail = firstOf( upper, where < 0 ? 0 : where, "GROUP BY", "ORDER BY", "HAVING" );
        if( where >= 0 ) {
            // where + 5 skips the keyword. The old condition is kept inside parentheses so an OR
            // in it cannot cancel the 1=0. E.g. "SELECT a FROM t WHERE x=1 OR y=2 ORDER BY a"
            // becomes "SELECT a FROM t WHERE 1=0 AND (x=1 OR y=2) ORDER BY a".
            String condition = sql.substring( where + 5, tail < 0 ? sql.length() : tail );
            return sql.substring( 0, where ) + "WHERE 1=0 AND (" + condition.trim() + ")" + ( tail < 0 ? "" : " " + sql.substring( tail ) );
        }
        if( tail >= 0 ) {
            // E.g. "SELECT a FROM t GROUP BY a" becomes "SELECT a FROM t WHERE 1=0 GROUP BY a".
            // The head keeps its space before GROUP.
            return sql.substring( 0, tail ) + "WHERE 1=0 " + sql.substring( tail );
        }
        // E.g. "SELECT a FROM t" becomes "SELECT a FROM t WHERE 1=0".
        return sql + " WHERE 1=0";
    }

    /**
     * Returns the position of the last keyword outside of parentheses and quotes.
     *
     * @param upper the SQL in upper case
     * @param keyword the keyword
     * @return the position or -1
     */
    private static int lastKeyword( String upper, String keyword )
    {
        int found = -1;
        int depth = 0;
        boolean quoted = false;
        for( int i = 0; i < upper.length(); i++ ) {
            char c = upper.charAt( i );
            // Each quote flips the state, so an escaped '' flips twice and the string stays
            // quoted. Parentheses and keywords inside literals are ignored.
            if( c == '\'' ) {
                quoted = !quoted;
            } else if( !quoted && c == '(' ) {
                depth++;
            } else if( !quoted && c == ')' ) {
                depth--;
            } else if( !quoted && depth == 0 && upper.startsWith( keyword, i ) && ( i == 0 || !Character.isLetterOrDigit( upper.charAt( i - 1 ) ) )
                && ( i + keyword.length() == upper.length() || !Character.isLetterOrDigit( upper.charAt( i + keyword.length() ) ) ) ) {
                // The position is overwritten on every match, so the last one wins.
                found = i;
            }
        }
        return found;
    }

    /**
     * Returns the position of the first of some keywords after a position.
     *
     * @param upper the SQL in upper case
     * @param from the start
     * @param keywords the keywords
     * @return the position or -1
     */
    private static int firstOf( String upper, int from, String... keywords )
    {
        int result = -1;
        for( String keyword : keywords ) {
            // For each keyword its last top-level position is used. Among those at or after from,
            // the smallest wins.
            int idx = lastKeyword( upper, keyword );
            if( idx >= from && ( result < 0 || idx < result ) ) {
                result = idx;
            }
        }
        return result;
    }

    /**
     * Maps a SQL type of {@link Types} to the value type of a field.
     *
     * @param sqlType the SQL type
     * @return the field value type, e.g. {@link Field#STRING}
     */
    public static int mapSqlTypeToCCType( int sqlType )
    {
        switch( sqlType ) {
            case Types.BIT:
            case Types.BOOLEAN:
                return Field.BOOLEAN;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return Field.NUMBER;
            case Types.DATE:
                return Field.DATE;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return Field.TIME;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Field.DATETIME;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return Field.BINARY;
            case Types.REF_CURSOR:
                return Field.CURSOR;
            // Every type not listed, such as CHAR, CLOB or OTHER, is treated as a string.
            default:
                return Field.STRING;
        }
    }

    /**
     * Returns the statements that are executed for the report, one for each data source with table sources.
     *
     * @param limitedListToVisible true to leave out data sources whose statement is empty
     * @return the statements
     * @throws ReportException if a statement can not be created
     */
    @Nonnull
    public String[] getSqlStatements( boolean limitedListToVisible ) throws ReportException
    {
        List<String> list = new ArrayList<>();
        for( Datasource ds : datasources ) {
            String sql = getDefaultSql( limitedListToVisible, ds );
            // When not limited, empty statements stay in the list, so each entry lines up with the
            // data source at the same index.
            if( !limitedListToVisible || sql.length() > 0 ) {
                list.add( sql );
            }
        }
        return list.toArray( new String[list.size()] );
    }

    /**
     * Returns the statements that are executed for the table sources of a data source, one line for each table
     * source.
     *
     * @param onlyUsed true to leave out the table sources that the report does not use
     * @param ds the data source
     * @return the statements, empty if the data source is not a JDBC data source
     * @throws ReportException if a statement can not be created
     */
    @Nonnull
    public String getDefaultSql( boolean onlyUsed, Datasource ds ) throws ReportException
    {
        StringBuilder sb = new StringBuilder();
        try {
            for( int i = 0; i < ds.getTableSourceCount(); i++ ) {
                TableSource ts = ds.getTableSource( i );
                if( onlyUsed && !ts.isUsed() ) {
                    continue;
                }
                String sql = ts.getDefaultSql( false );
                // Empty statements are skipped, so the result has no blank lines.
                if( sql.length() > 0 ) {
                    if( sb.length() > 0 ) {
                        sb.append( '\n' );
                    }
                    sb.append( sql );
                }
            }
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // data

    /**
     * Reads the data of all used table sources, joins them and sets the result as the rows of the report.
     *
     * @throws ReportException if reading fails
     */
    public void loadData() throws ReportException
    {
        ReportDataHandler handler = renderer.getDataHandler();
        Map<TableSource, RowSource> rowSources = new LinkedHashMap<>();
        Map<TableSource, List<Field>> columns = new HashMap<>();
        // without any used table source (e.g. a report that only counts its rows) all table sources are read
        boolean anyUsed = false;
        for( TableSource ts : tablesources ) {
            anyUsed |= ts.isUsed() || isJoined( ts );
        }
        try {
            for( Datasource ds : datasources ) {
                List<TableSource> used = new ArrayList<>();
                for( int i = 0; i < ds.getTableSourceCount(); i++ ) {
                    TableSource ts = ds.getTableSource( i );
                    // A table source with SQL expression fields is read even when it is otherwise
                    // unused, since those fields need its rows.
                    if( !anyUsed || ts.isUsed() || isJoined( ts ) || ts.getSQLFieldsForResultSet().size() > 0 ) {
                        used.add( ts );
                    }
                }
                if( used.isEmpty() ) {
                    continue;
                }
                DataFactory factory = ds.getDataFactory();
                if( DatabaseUtils.useJdbcDriver( factory ) ) {
                    // The connection is only opened to check that the configuration exists, and it
                    // is closed before any data is read.
                    try( Connection con = ds.getConnection() ) {
                        if( con == null ) {
                            throw ReportExceptionFactory.createReportException( ReportErrorCode.DataSourceConfigurationNotFound,
                                                                                ds.getDataSourceConfigurationName() );
                        }
                    }
                    for( TableSource ts : used ) {
                        try( TableData table = factory.getTableSourceData( ts ) ) {
                            ResultSet rs = table.getData();
                            List<SQLField> sqlFields = ts.getSQLFieldsForResultSet();
                            DatabaseFieldList fields = ts.getFieldsForResultSet( null, sqlFields.isEmpty() ? rs : null );
                            columns.put( ts, toList( fields ) );
                            // The column list is the database fields followed by the SQL
                            // expression fields. The same list object goes to the handler.
                            columns.get( ts ).addAll( sqlFields );
                            handler.setDatabaseColumns( columns.get( ts ) );
                            rowSources.put( ts, BufferRowSources.createRowSourceFromResultSet( rs, renderer, fields ) );
                        }
                    }
                } else {
                    // The data factory decides which table sources it joins itself. Each callback
                    // replaces the entries of the table sources it covers.
                    factory.fetchData( renderer.getEngine(), () -> used, new JoinedDataCollector() {
                        @Override
                        public void addUnjoinedData( TableSource ts, TableData table ) throws ReportException
                        {
                            try {
                                DatabaseFieldList fields = ts.getFieldsForResultSet( null, null );
                                // The columns of the factory result are reordered by name so that
                                // they line up with the order of fields.
                                ResultSet rs = project( table.getData(), fields );
                                columns.put( ts, toList( fields ) );
                                handler.setDatabaseColumns( columns.get( ts ) );
                                rowSources.put( ts, BufferRowSources.createRowSourceFromResultSet( rs, renderer, fields ) );
                            } catch( SQLException e ) {
                                throw ReportExceptionFactory.createReportExceptionWithCause( e );
                            } finally {
                                // The table data is closed even when reading it fails.
                                table.close();
                            }
                        }

                        @Override
                        public void addJoinedData( List<TableSource> ts, TableData table, List<Field> rowKeyColumns, boolean addFirstJoin,
                                                   boolean hideFirstJoin, boolean fill, DatabaseFieldList joinKeyColumns ) throws ReportException
                        {
                            try {
                                ResultSet rs = table.getData();
                                List<Field> fields = new ArrayList<>();
                                ResultSetMetaData md = rs.getMetaData();
                                DatabaseFieldList list = new DatabaseFieldList();
                                // A joined result can hold the same column more than once, so
                                // duplicates must be allowed to keep the column positions.
                                list.setAllowDuplicatedEntries( true );
                                for( int c = 1; c <= md.getColumnCount(); c++ ) {
                                    DatabaseField field = renderer.getDatabaseFieldList().get( md.getColumnName( c ) );
                                    list.addElement( field );
                                    fields.add( field );
                                }
                                handler.setDatabaseColumns( fields );
                                RowSource joined = BufferRowSources.createRowSourceFromResultSet( rs, renderer, list );
                                // The joined rows are stored under the first table source, and the
                                // others are removed so that joinAndApply does not join them a
                                // second time.
                                rowSources.put( ts.get( 0 ), joined );
                                columns.put( ts.get( 0 ), fields );
                                for( int i = 1; i < ts.size(); i++ ) {
                                    rowSources.remove( ts.get( i ) );
                                    columns.remove( ts.get( i ) );
                                }
                            } catch( SQLException e ) {
                                throw ReportExceptionFactory.createReportExceptionWithCause( e );
                            }
                        }
                    } );
                }
            }
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // This runs after all data sources are read, so table sources from different data sources
        // are joined in memory.
        joinAndApply( handler, rowSources, columns );
    }

    /**
     * Copies the fields of a field list into a list.
     *
     * @param fields the field list
     * @return the list
     */
    private static List<Field> toList( DatabaseFieldList fields )
    {
        List<Field> list = new ArrayList<>( fields.size() );
        for( int i = 0; i < fields.size(); i++ ) {
            list.add( fields.elementAt( i ) );
        }
        return list;
    }

    /**
     * Returns whether a join uses a table source.
     *
     * @param ts the table source
     * @return true if joined
     */
    private boolean isJoined( TableSource ts )
    {
        for( Join join : joins ) {
            if( join.getSourceTableSource() == ts || join.getTargetTableSource() == ts ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the columns of a result in the order of the fields, by name.
     *
     * @param rs the result of a data factory
     * @param fields the fields in the order of the row source
     * @return the result in field order
     * @throws SQLException if reading fails
     */
    private static ResultSet project( ResultSet rs, DatabaseFieldList fields ) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        int[] index = new int[fields.size()];
        String[] names = new String[fields.size()];
        for( int i = 0; i < index.length; i++ ) {
            DatabaseField field = fields.elementAt( i );
            names[i] = field.getShortName();
            index[i] = -1;
            for( int c = 1; c <= md.getColumnCount(); c++ ) {
                // Column name or label is matched ignoring case, and the first column that matches
                // is used.
                if( names[i].equalsIgnoreCase( md.getColumnName( c ) ) || names[i].equalsIgnoreCase( md.getColumnLabel( c ) ) ) {
                    index[i] = c;
                    break;
                }
            }
        }
        SimpleResultSet result = new SimpleResultSet( names );
        while( rs.next() ) {
            Object[] row = new Object[index.length];
            for( int i = 0; i < index.length; i++ ) {
                // JDBC columns start at 1, so -1 marks a field without a column; it is filled with
                // null.
                row[i] = index[i] > 0 ? rs.getObject( index[i] ) : null;
            }
            result.addRow( row );
        }
        return result;
    }

    /**
     * Joins the row sources of the table sources along the joins and sets the result on the data handler. Table
     * sources without a join are combined with each row of the others.
     *
     * @param handler the data handler
     * @param rowSources the row source of each table source
     * @param columns the fields of each row source in column order
     * @throws ReportException if joining fails
     */
    private void joinAndApply( ReportDataHandler handler, Map<TableSource, RowSource> rowSources, Map<TableSource, List<Field>> columns )
        throws ReportException
    {
        // With nothing read, the handler still gets an empty column list and an empty row source.
        if( rowSources.isEmpty() ) {
            handler.setDatabaseColumns( new ArrayList<Field>() );
            handler.setOriginalRowSource( new ArrayRowSource() );
            return;
        }
        // The LinkedHashMap keeps the read order, so the first table source read is always the
        // starting point of the join chain.
        List<TableSource> pending = new ArrayList<>( rowSources.keySet() );
        List<TableSource> joined = new ArrayList<>();
        TableSource first = pending.remove( 0 );
        joined.add( first );
        RowSource result = rowSources.get( first );
        List<Field> resultFields = new ArrayList<>( columns.get( first ) );
        while( !pending.isEmpty() ) {
            Join join = null;
            TableSource next = null;
            // This takes the first join that links a joined table source to a pending one, in
            // either direction.
            for( Join j : joins ) {
                if( joined.contains( j.getSourceTableSource() ) && pending.contains( j.getTargetTableSource() ) ) {
                    join = j;
                    next = j.getTargetTableSource();
                    break;
                }
                if( joined.contains( j.getTargetTableSource() ) && pending.contains( j.getSourceTableSource() ) ) {
                    join = j;
                    next = j.getSourceTableSource();
                    break;
                }
            }
            if( join == null ) {
                next = pending.get( 0 );
                // A table source with no join to the joined ones gets a new inner join from the
                // first table source. Per the method contract, it is combined with each row of the
                // others.
                join = new Join( renderer, JOINTYPE_INNER, first, next );
            }
            pending.remove( next );
            RowSource nextSource = rowSources.get( next );
            List<Field> nextFields = columns.get( next );
            List<Field> combined = new ArrayList<>();
            // The join's source side stays on the left, so left and right outer joins keep the
            // rows of the correct table. The field order must follow the column order of the
            // joined rows.
            if( joined.contains( join.getSourceTableSource() ) ) {
                result = new JoinRowSource( result, nextSource, resultFields, nextFields, join, handler );
                combined.addAll( resultFields );
                combined.addAll( nextFields );
            } else {
                result = new JoinRowSource( nextSource, result, nextFields, resultFields, join, handler );
                combined.addAll( nextFields );
                combined.addAll( resultFields );
            }
            joined.add( next );
            resultFields = combined;
        }
        handler.setDatabaseColumns( resultFields );
        handler.setOriginalRowSource( result );
    }

    // ---------------------------------------------------------------------------------------------------------------
    // XML

    /**
     * Writes the data sources, table sources and joins of the report.
     *
     * @param pw the target
     * @param depth the indent level
     */
    public void writeXml( PrintWriter pw, int depth )
    {
        StringBuilder sb = new StringBuilder();
        for( Datasource ds : datasources ) {
            // Passwords are written only when setSavePassword(true) was called.
            ds.appendXml( sb, depth, savePassword );
        }
        for( Join join : joins ) {
            sb.append( BaseUtils.getIndent( depth ) ).append( "<Join" )
              .append( ReportXmlWriter.attribute( "from", join.getSourceAlias() ) )
              .append( ReportXmlWriter.attribute( "to", join.getTargetAlias() ) )
              .append( ReportXmlWriter.attribute( "type", Integer.toString( join.getJoinType() ) ) ).append( ">\n" );
            for( int i = 0; i < join.getConditionCount(); i++ ) {
                sb.append( BaseUtils.getIndent( depth + 1 ) ).append( "<Link" )
                  .append( ReportXmlWriter.attribute( "from", join.getConditionSourceColumn( i ) ) )
                  .append( ReportXmlWriter.attribute( "to", join.getConditionTargetColumn( i ) ) )
                  .append( ReportXmlWriter.attribute( "type", Integer.toString( join.getConditionLinkType( i ) ) ) ).append( "/>\n" );
            }
            sb.append( BaseUtils.getIndent( depth ) ).append( "</Join>\n" );
        }
        // The whole text is built before printing, so a failure while building writes nothing.
        pw.print( sb );
    }
}
