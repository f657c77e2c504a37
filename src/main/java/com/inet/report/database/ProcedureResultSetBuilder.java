package com.inet.report.database;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseTables;
import com.inet.report.ParameterList;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.formula.ast.UserFunctionNode;
import com.inet.report.formula.number.NumberConverter;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Calls a stored procedure of a table source and returns its result: the result set of the call, or the cursor that
 * the procedure returns. The input parameters take the values of the prompts that belong to them.
 */
public class ProcedureResultSetBuilder implements AutoCloseable
{
    private final JdbcData          factory;

    private final Connection        connection;

    private final TableSource       tableSource;

    private ParameterList           parameters = new ParameterList();

    private PromptField[]           promptFields = new PromptField[0];

    private int                     maxRows;

    private CallableStatement       statement;

    /**
     * Creates the builder.
     *
     * @param factory the data factory of the data source
     * @param connection the connection
     * @param tableSource the table source of the procedure
     */
    public ProcedureResultSetBuilder( JdbcData factory, Connection connection, TableSource tableSource )
    {
        this.factory = factory;
        this.connection = connection;
        this.tableSource = tableSource;
    }

    /**
     * Sets the parameters of the procedure.
     *
     * @param parameters the parameters
     * @return this builder
     */
    @Nonnull
    public ProcedureResultSetBuilder setParameterList( ParameterList parameters )
    {
        // Null becomes an empty list, so the loops below need no null checks.
        this.parameters = parameters != null ? parameters : new ParameterList();
        return this;
    }

    /**
     * Sets the prompts of the report, of which the parameters of the procedure take their values.
     *
     * @param promptFields the prompts
     * @return this builder
     */
    @Nonnull
    public ProcedureResultSetBuilder setPromptFields( PromptField[] promptFields )
    {
        this.promptFields = promptFields != null ? promptFields : new PromptField[0];
        return this;
    }

    /**
     * Limits the number of rows.
     *
     * @param rows the largest number of rows, 0 for no limit
     * @return this builder
     */
    @Nonnull
    public ProcedureResultSetBuilder setMaxRows( int rows )
    {
        this.maxRows = rows;
        return this;
    }

    /**
     * Returns the call statement.
     *
     * @return the SQL, e.g. "{?=call name(?,?)}", as the database class patches it
     */
    private String buildCall()
    {
        // With a return cursor the first placeholder is the return value, so the procedure's
        // parameters start at index 2.
        StringBuilder sql = new StringBuilder( parameters.hasReturnCursor() ? "{?=call " : "{call " );
        sql.append( tableSource.getDatabaseIdentifier() );
        // Without parameters no parentheses are written, as in "{call name}". With two it gives
        // "{call name(?,?)}".
        for( int i = 0; i < parameters.paramCount(); i++ ) {
            sql.append( i == 0 ? '(' : ',' ).append( '?' );
            if( i == parameters.paramCount() - 1 ) {
                sql.append( ')' );
            }
        }
        return factory.patchSQL( sql.append( '}' ).toString() );
    }

    /**
     * Returns the value of the prompt of a parameter.
     *
     * @param name the name of the parameter
     * @return the value or null
     * @throws ReportException UnknownPrompt if no prompt belongs to the parameter
     */
    private Object valueOf( String name ) throws ReportException
    {
        for( PromptField prompt : promptFields ) {
            // A prompt bound to this table source by parameter name wins. Only then is a prompt
            // matched by its own name, with or without a leading "@". Case is ignored in both
            // passes.
            if( prompt.getTableSource() == tableSource && name.equalsIgnoreCase( prompt.getParameterName() ) ) {
                return prompt.getPromptValue();
            }
        }
        for( PromptField prompt : promptFields ) {
            String promptName = prompt.getName();
            if( promptName != null && ( name.equalsIgnoreCase( promptName ) || name.equalsIgnoreCase( "@" + promptName ) ) ) {
                return prompt.getPromptValue();
            }
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.UnknownPrompt, name );
    }

    /**
     * Calls the procedure.
     *
     * @return the result rows
     * @throws SQLException if the call fails
     * @throws ReportException UnknownPrompt if an input parameter has no prompt
     */
    @Nonnull
    public ResultSet execute() throws SQLException, ReportException
    {
        String sql = buildCall();
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( sql );
        }
        // The statement stays open because the returned result set belongs to it. close() ends
        // both.
        statement = connection.prepareCall( sql );
        // 0 and negative values set no limit.
        if( maxRows > 0 ) {
            statement.setMaxRows( maxRows );
        }
        int index = 1;
        if( parameters.hasReturnCursor() ) {
            statement.registerOutParameter( index++, Types.REF_CURSOR );
        }
        int cursorParameter = -1;
        for( int i = 0; i < parameters.paramCount(); i++, index++ ) {
            ParameterList.Parameter p = parameters.elementAt( i );
            int mode = p.getType();
            // A cursor parameter never gets an input value, even in IN/OUT mode. It is only
            // registered as REF_CURSOR below.
            boolean cursor = factory instanceof Database && ( (Database)factory ).isCursor( p.getDataType() );
            if( !cursor && ( mode == DatabaseMetaData.procedureColumnIn || mode == DatabaseMetaData.procedureColumnInOut ) ) {
                Object value = valueOf( p.getName() );
                if( value == null ) {
                    // The declared type is passed because some drivers need it to bind a null.
                    statement.setNull( index, p.getDataType() );
                } else if( value instanceof Number ) {
                    // a number of the formula language (a prompt value given as text) is unknown to the driver; a number
                    // needs the parameter's type, e.g. PostgreSQL has no integer procedure for a double argument
                    statement.setObject( index, value instanceof NumberConverter ? UserFunctionNode.convertArgument( value, Double.class ) : value,
                                    p.getDataType() );
                } else {
                    // java.sql.Date is a java.util.Date too, so it is also sent as a Timestamp
                    // with the same milliseconds.
                    statement.setObject( index, value instanceof java.util.Date && !( value instanceof java.sql.Timestamp )
                                    ? new java.sql.Timestamp( ( (java.util.Date)value ).getTime() ) : value );
                }
            }
            if( mode == DatabaseMetaData.procedureColumnOut || mode == DatabaseMetaData.procedureColumnInOut ) {
                statement.registerOutParameter( index, cursor ? Types.REF_CURSOR : p.getDataType() );
                // Only the first cursor out parameter is returned. Later ones are registered but
                // not read.
                if( cursor && cursorParameter < 0 ) {
                    cursorParameter = index;
                }
            }
        }
        boolean hasResult = statement.execute();
        // The return cursor takes precedence over a cursor out parameter and over any plain result
        // set.
        if( parameters.hasReturnCursor() ) {
            return (ResultSet)statement.getObject( 1 );
        }
        if( cursorParameter > 0 ) {
            return (ResultSet)statement.getObject( cursorParameter );
        }
        // Skips update counts until a result set comes or there are no more results. Per JDBC, no
        // result together with an update count of -1 means the end.
        while( !hasResult && statement.getUpdateCount() != -1 ) {
            hasResult = statement.getMoreResults();
        }
        ResultSet rs = statement.getResultSet();
        // A procedure without any result set gives an empty result with no columns rather than
        // null.
        return rs != null ? rs : new SimpleResultSet( new String[0] );
    }

    /**
     * Returns the columns of the parameters that are no cursors, with the parameter mode as column type, so that the
     * input parameters become prompts.
     *
     * @return the columns
     */
    @Nonnull
    public List<ColumnInfo> getParameterColumns()
    {
        List<ColumnInfo> columns = new ArrayList<>();
        for( int i = 0; i < parameters.paramCount(); i++ ) {
            ParameterList.Parameter p = parameters.elementAt( i );
            boolean cursor = factory instanceof Database && ( (Database)factory ).isCursor( p.getDataType() );
            if( !cursor ) {
                columns.add( new ColumnInfo( p.getName(), DatabaseTables.mapSqlTypeToCCType( p.getDataType() ), p.getType(),
                                             p.getDataType(), p.getScale() ) );
            }
        }
        return columns;
    }

    /**
     * Closes the statement.
     *
     * @throws SQLException if closing fails
     */
    @Override
    public void close() throws SQLException
    {
        if( statement != null ) {
            statement.close();
            statement = null;
        }
    }
}
