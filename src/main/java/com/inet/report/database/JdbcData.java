package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.DatasourceAccessor;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Base implementation of an SQL-{@link DataFactory}.
 */
@PublicApi
public abstract class JdbcData extends BaseDataFactory
{
    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public TableData getTableSourceData( TableSource ts ) throws ReportException
    {
        try {
            // The whole result set of the table source is wrapped. An SQLException becomes a
            // ReportException with the cause kept.
            return new TableData( ts.getResultSet() );
        } catch( SQLException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation returns <code>true</code>.
     */
    @Override
    public boolean getReportDataPerInstance()
    {
        // Returning true means data is fetched again for every report instance instead of being
        // cached.
        return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation use the by {@link #getTables(Datasource, String)} fetches data.
     */
    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( Datasource ds, String catalog ) throws ReportException
    {
        Map<String, TableSourceInfo> infos = new HashMap<>();
        try {
            ResultSet tables = getTables( ds, catalog );
            // This next() already reads the first row, which is why the loop below is a do-while
            // that processes the current row before advancing.
            boolean hasTables = tables.next();
            // retry without catalog if nothing was found
            if(!hasTables) {
                // The first result set is closed before the retry so it is not left open.
                tables.close();
                tables = getTables( ds, null );
                hasTables = tables.next();
            }
            if( hasTables ) {
                do {
                    TableSourceInfo info;
                    // Columns 1 to 4 of a getTables result are catalog, schema, name and type.
                    // VIEW maps to 10, TABLE to 0 and SYSTEM TABLE to 1. In a do-while, continue
                    // jumps to the condition, so rows of other types are skipped and the next row
                    // is still read.
                    String type = tables.getString( 4 );
                    int iType = 0;
                    if( "VIEW".equals( type ) ) {
                        iType = 10;
                    } else if( "TABLE".equals( type ) ) {
                        iType = 0;
                    } else if( "SYSTEM TABLE".equals( type ) ) {
                        iType = 1;
                    } else {
                        continue;
                    }
                    info = new TableSourceInfo( tables.getString( 1 ), tables.getString( 2 ), tables.getString( 3 ),
                                                iType );
                    // Entries are keyed by name, so a later row with the same name replaces an
                    // earlier one.
                    infos.put( info.getName(), info );
                } while( tables.next() );
            }
            tables.close();
            try {
                // Procedures are optional. Any failure here is only logged, and the tables already
                // collected are still returned. Unlike tables, procedures are not retried without
                // a catalog.
                ResultSet resultSet = getProcedures( ds, catalog );
                while( resultSet.next() ) {
                    TableSourceInfo info = new TableSourceInfo( resultSet.getString( 1 ), resultSet.getString( 2 ),
                                                                resultSet.getString( 3 ), 20 );
                    // use command only if no table exists the same name
                    if( infos.get( info.getName() ) == null ) {
                        infos.put( info.getName(), info );
                    }
                }
                resultSet.close();
            } catch( Exception e ) {
                BaseUtils.info( "procedures not supported by this datasource: " + e );
            }
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        return infos;
    }

    /**
     * {@inheritDoc}
     * <p>
     * For a table this implementation executes a query like <code>"SELECT * FROM " + tableName + " WHERE 1=0"</code>,
     * for an SQL source the SQL with a where clause that returns no rows, and for a command the columns of the
     * prepared call.
     */
    @Override
    public List<ColumnInfo> getColumns( TableSource ts ) throws ReportException
    {
        try {
            try (Connection connection = ts.getDatasource().getConnection()) {
                // The driver major version is passed through to getColumnName so subclasses can
                // adapt column naming per driver version.
                int driverVersion = connection.getMetaData().getDriverMajorVersion();
                List<ColumnInfo> columns;
                int type = ts.getType();
                switch( type ) {
                    case 2:
                        // Per the method doc, this case covers commands, whose columns come from
                        // the prepared call.
                        try (ReportProcedureCall pc = new ReportProcedureCall( this, connection, ts )) {
                            pc.setParameterList( DatasourceAccessor.getParameterList( ts ) );
                            pc.setMaxRows( 1 );
                            columns = pc.getParameterColumns();
                            try {
                                addColumns( pc.execute(), columns, driverVersion, ts );
                            } catch( ReportException e ) {
                                // An UnknownPrompt error is swallowed and the columns already in
                                // the list are returned. Every other ReportException is rethrown.
                                if( e.getErrorCode() != ReportErrorCode.UnknownPrompt.getErrorCodeNumber() ) {
                                    //we can ignore missing prompt values here. The UI for entering prompts will let the user enter values
                                    //for all prompts so we can be sure this will never happen inside the UI.
                                    throw e;
                                }
                            }
                            // The break leaves the switch once the resource is closed. Without it,
                            // execution would fall into the table and SQL case below.
                            break;
                        }
                    case 1:
                    case 3:
                        columns = new ArrayList<>();
                        String sql;
                        if( type == 3 ) {
                            sql = DatabaseTables.changeWhereToNoRows( ts.getSqlWithPromptFieldValues() );
                        } else {
                            // WHERE 1=0 returns no rows, so only the result set metadata is
                            // fetched.
                            sql = "SELECT * FROM " + getSourceNameWithChange( ts, getConfiguration().isUseEscapeEverything() ) + " WHERE 1=0";
                        }
                        try (Statement st = connection.createStatement()) {
                            try {
                                // setMaxRows is only a limit to keep the fetch small. A driver
                                // that rejects it is debug-logged and the query still runs.
                                st.setMaxRows( 1 );
                            } catch( SQLException e ) {
                                if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug( e );
                                }
                            }
                            try (ResultSet rs = DatabaseUtils.executeQuery( st, sql, null )) {
                                addColumns( rs, columns, driverVersion, ts );
                            }
                        }
                        break;
                    default:
                        // Unknown source types throw IllegalStateException, which is not wrapped
                        // as a ReportException.
                        throw new IllegalStateException( "Not supported source type: " + type );
                }
                return columns;
            }
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    @Override
    public boolean supportsCommands()
    {
        return true;
    }

    /**
     * Add the {@link ColumnInfo} for a {@link ResultSet}
     *
     * @param rs {@link ResultSet}
     * @param columns {@link ColumnInfo} to be added
     * @param driverVersion the version of the database driver
     * @param ts {@link TableSource}
     * @throws SQLException in case of an error
     */
    private void addColumns( ResultSet rs, List<ColumnInfo> columns, int driverVersion, TableSource ts ) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        int columnCount = md.getColumnCount();
        // JDBC column indexes start at 1, while the position passed to getColumnName starts at 0.
        for( int i = 1; i <= columnCount; i++ ) {
            String name = md.getColumnName( i );
            String label = md.getColumnLabel( i );
            name = getColumnName( name, label, driverVersion, ts, i - 1 );
            // Only name and mapped type are kept. The short constructor supplies the defaults for
            // the other values.
            int dataType = DatabaseTables.mapSqlTypeToCCType( md.getColumnType( i ) );
            columns.add( new ColumnInfo( name, dataType ) );
        }
    }

    /**
     * Return a {@link ResultSet} that can return all tables of a {@link Datasource}.
     *
     * @param ds the {@link Datasource}
     * @param catalog the catalog name (may be null)
     * @return a {@link ResultSet} to fetches all tables of a {@link Datasource}
     * @throws SQLException
     *             If there was an error
     * @throws ReportException
     *             If there was an error
     */
    protected abstract ResultSet getTables( Datasource ds, String catalog ) throws SQLException, ReportException;

    /**
     * Returns a <code>ResultSet</code> in which each row is a procedure
     * description.
     *
     * @param ds the {@link Datasource}
     * @param catalog the catalog name (may be null)
     * @return <code>ResultSet</code> - each row is a procedure descriptions
     * @throws SQLException
     *             If there was an error
     * @throws ReportException
     *             If there was an error
     */
    protected abstract ResultSet getProcedures( Datasource ds, String catalog ) throws SQLException, ReportException;

    /**
     * Returns a <code>ResultSet</code> in which each row is a stored
     * procedure parameter or column description.
     *
     * @param ds the {@link Datasource}
     * @param catalog a catalog name; "" retrieves those without a catalog; null means that the catalog name should not be
     *            used to narrow the search
     * @param schemaPattern a schema name pattern; "" retrieves those without a schema
     * @param procedureNamePattern a procedure name pattern
     * @return <code>ResultSet</code> - each row is a stored procedure parameter or column description
     * @throws SQLException
     *             If there was an error
     * @throws ReportException
     *             If there was an error
     */
    protected abstract ResultSet getProcedureColumns( Datasource ds, String catalog, String schemaPattern,
                                                      String procedureNamePattern ) throws SQLException,
            ReportException;

    /**
     * Get the name of a column. This implementation returns the original column name.
     *
     * @param colName the original column name
     * @param label column label
     * @param driverVersion the version of sql driver
     * @param ts The {@link TableSource}
     * @param position the position of column within the table
     * @return the column name
     */
    protected String getColumnName( String colName, String label, int driverVersion, TableSource ts, int position )
    {
        // The label is ignored here. Subclasses override this when the label or the position
        // should name the column.
        return colName;
    }

    /**
     * Get the name of a table
     *
     * @param ts the {@link TableSource}
     * @param forAliasDef Specifies if the name is used to define the table within the FROM part of a query (Alias
     *            definition)
     * @return the name
     */
    protected abstract String getSourceNameWithChange( TableSource ts, boolean forAliasDef );

    /**
     * Get the current syntax definitions for the jdbc object
     *
     * @return SQL-Syntax definition (not null)
     */
    @Override
    public abstract SqlSyntax getSqlSyntax();

    /**
     * Returns the given SQL string unchanged.
     *
     * @param sql the SQL string
     * @return the SQL string
     */
    @Nonnull
    protected String patchSQL( @Nonnull String sql )
    {
        // The default leaves the SQL untouched. Subclasses override this to adapt SQL for their
        // database.
        return sql;
    }

}
