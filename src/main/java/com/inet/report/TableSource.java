package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.logging.LogManager;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.JdbcData;
import com.inet.report.database.ProcedureResultSetBuilder;
import com.inet.report.database.sql.PromptPlaceholderReplacer;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Object for attaching a Database to a Crystal Reports document.
 */
@PublicApi
public class TableSource implements Tablesource, ReferenceHolder, NodeParser, Serializable {

    // fields
    private String alias;
    private String databaseIdentifier;

    private DatabaseFieldList fieldList     = new DatabaseFieldList();
    private String            sql;
    // if set, string prompt values are quoted when they are replaced in the SQL text
    private boolean           quoteStringPrompts = true;

    private Datasource          datasource;

    private ParameterList parameterList;
    private String[]      inputParamNames;

    /** Type of the destination for the ResultSet is a table or a view. */
    public static final int TYPE_TABLE_OR_VIEW = 1;
    /** Type of the destination for the ResultSet is a procedure. */
    public static final int TYPE_PROCEDURE = 2;
    /** Type of the destination for the ResultSet is a SQL. */
    public static final int TYPE_COMMAND = 3;

    /** Default String for Tabletype: TABLE. */
    public static final String TYPE_NAME_TABLE        = "TABLE";
    /** Default String for Tabletype: VIEW. */
    public static final String TYPE_NAME_VIEW         = "VIEW";
    /** Default String for Tabletype: SYSTEM TABLE. */
    public static final String TYPE_NAME_SYSTEM_TABLE = "SYSTEM TABLE";

    // cached type, 0 if the type is not resolved yet
    private int       type = 0;

    Engine engine;

    /**
     * The constructor for an empty TableSource
     *
     * @param engine - the engine where this table is placed in
     * @param ds - the datasource to which this TableSource is related
     */
    TableSource( Engine engine, Datasource ds ) {
        this.engine = engine;
        datasource = ds;
    }

    /**
     * The constructor for an empty TableSource
     *
     * @param databaseIdentifier the identifier of the source in the database
     * @param aliasName the alias of the table source
     * @param engine - the engine where this table is placed in
     * @param ds - the datasource to which this TableSource is related
     * @throws ReportException - if databaseIdentifier or alias is null or empty
     */
    TableSource( String databaseIdentifier, String aliasName, Engine engine, Datasource ds ) throws ReportException {
        this( engine, ds );
        setAlias( aliasName );
        setDatabaseIdentifierName( databaseIdentifier );
    }

    /**
     * Returns whether the table source is a 1) table 2) stored procedure 3) SQL command.
     *
     * @return the type of the table as integer value TYPE_TABLE_OR_VIEW=1, TYPE_PROCEDURE=2 or TYPE_COMMAND=3
     * @throws ReportException if the type can not be resolved
     */
    public int getType() throws ReportException {
        // The type is resolved lazily and cached; setLocation resets it to 0 so the next call
        // scans the database again.
        if( type == 0 ) {
            resolveType();
        }
        return type;
    }

    /**
     * Checks if databaseIdentifier contains a table or a procedure call and sets the type accordingly. Also retrieves
     * and processes the parameters if databaseIdentifier represents a procedure call.
     *
     * @throws ReportException if scanning of procedure parameters fails.
     */
    private void resolveType() throws ReportException {
        // A set SQL command always wins over the database identifier; no database access is
        // needed.
        if( sql != null ) {
            type = TYPE_COMMAND;
            return;
        }

        // The parameter list is recreated on every resolution, so procedure parameters found by a
        // previous scan are discarded.
        parameterList = new ParameterList();
        try {
            DataFactory factory = datasource.resolveDataFactory( false );
            if( factory instanceof Database ) {
                // The connection is opened for the duration of the scan and closed afterwards;
                // scanSourceType does not receive it directly.
                try (Connection c = datasource.getConnection();) {
                    if( ( (Database)factory ).scanSourceType( this, parameterList, true ) ) {
                        type = TYPE_PROCEDURE;
                        return;
                    }
                }
            }
            // Anything that is not a command and not detected as a procedure, including any
            // non-Database factory, counts as a table or view.
            type = TYPE_TABLE_OR_VIEW;
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
    * Get type of table source (table/procedure/sql). Check if table source is a procedure. If that is true, return the
    * parameter list of the procedure.
    *
    * @return parameter list of the procedure
    */
    ParameterList getParameterList() {
        // Resolution errors are only logged here, so callers can receive a null parameter list
        // when the scan fails before the list is created.
        if( this.parameterList == null ) {
            try {
                resolveType();
            } catch( Exception e ) {
                BaseUtils.error( "Check type of TableSource is failed" );
                BaseUtils.error( e );
            }
        }
        return this.parameterList;
    }

    /** update the references between command table and used prompt fields and formula fields. */
    private void updateReferences() {
        // References are only rebuilt for commands; for tables and procedures this does nothing.
        if( type == TYPE_COMMAND ) {
            resetReferences();
            if( sql != null && sql.length() > 0 ) {
                setReferences();
            }
        }
    }

    /**
     * Reads database columns selected into a {@link ResultSet} to load records into a report
     *
     * @return resultset result set read from database objects.
     * @throws ReportException if the datasource of the database field does not use a jdbc driver
     * @throws SQLException when a database operation fails
     */
    public @Nonnull ResultSet getResultSet() throws ReportException, SQLException {
        DataFactory dataFactory = datasource.getDataFactory();
        if( !DatabaseUtils.useJdbcDriver( dataFactory ) ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.useJDBCIsFalse,
                dataFactory.getClass().getName() );
        }

        try (Connection conn = datasource.getConnection();) {
            Database database = ( (Database)dataFactory );
            switch( getType() ) {
                case TYPE_PROCEDURE: // Get values from a stored procedure
                    PromptField[] promptFields = engine.renderer.getPromptFields();
                    return new ProcedureResultSetBuilder( database, conn, this ).setParameterList( getParameterList() )
                        .setPromptFields( promptFields ).execute();
                // Prompt placeholders in the command text are replaced by their current values
                // before execution, so references are refreshed first to match the current
                // prompts.
                case TYPE_COMMAND: { // Get values from an native sql statement
                    updateReferences();
                    // create a statement that contains the native sql query with replaced CR parameters
                    String command = new PromptPlaceholderReplacer( database.getSqlSyntax() )
                        .setQuoteStringPrompts( quoteStringPrompts ).replace( sql, engine.renderer.getFields() );
                    // The statement is stored on the report data, so a later query in the same
                    // report replaces it.
                    engine.renderer.statement = conn.createStatement();
                    BufferRowSources.setStatementFetchSize( engine.renderer, engine.renderer.statement );
                    return DatabaseUtils.executeQuery( engine.renderer.statement, command, null );
                }
                default:
            }

            // build a simple SELECT statement
            String command = buildSelectSql();
            if( BaseUtils.isInfo() ) {
                BaseUtils.info( command );
            }
            engine.renderer.statement = conn.createStatement();
            ResultSet result = DatabaseUtils.executeQuery( engine.renderer.statement, command, null );
            return result;
        }
    }

    /**
     * Creates a SELECT statement for this table source (in fields order)
     *
     * @see #getResultSet()
     * @return SELECT SQL command as string
     * @throws SQLException from configuration
     * @throws ReportException if escape table names returns an error
     */
    private String buildSelectSql() throws SQLException, ReportException {
        String tableName = getSourceName();
        DatabaseFieldList fields = getFieldsForResultSet( null, null );
        List<SQLField> sqlFields = getSQLFieldsForResultSet();
        StringBuilder command = new StringBuilder();
        command.append( "SELECT " );
        if( fields.size() > 0 || sqlFields.size() > 0 ) {
            Database dataFactory = (Database)datasource.getDataFactory();
            for( int i = 0; i < fields.size(); i++ ) {
                if( i > 0 ) {
                    command.append( ',' ).append( ' ' );
                }
                command.append( dataFactory.convertIdentifier( datasource, fields.elementAt( i ).getName() ) );
            }
            for( int i = 0; i < sqlFields.size(); i++ ) {
                if( fields.size() + i > 0 ) {
                    command.append( ',' ).append( ' ' );
                }
                command.append( dataFactory.toSqlExpression( datasource, sqlFields.get( i ).getSQLExpression() ) );
            }
        } else {
            command.append( '1' );
        }
        // With no used fields the query selects the constant 1, which still yields one row per
        // table row.
        command.append( " FROM " ).append( tableName ).append( ' ' );
        String aliasToken = ( (Database)datasource.getDataFactory() ).getConfiguration().getAliasToken();
        // A single space alias token means none is needed: "SELECT a FROM t x" instead of "SELECT
        // a FROM t AS x".
        if( !aliasToken.isEmpty() && !aliasToken.equals( " " ) ) {
            command.append( aliasToken ).append( ' ' );
        }
        command.append( ( (Database)datasource.getDataFactory() ).getSqlIdentifier( datasource, alias, true ) );
        return command.toString();
    }

    /**
     * Creates a CALL statement which replaces prompts by question marks. A question mark is used as placeholder for
     * database parameters in SQL commands. A procedure call looks like this:
     *
     * <pre>
     * { [ ? = ] call procedurename [ ( [ parameter ] [ ,parameter ]... ) ] }
     * </pre>
     *
     * @param withPrompts if true adds the prompt names as parameter
     * @return CALL SQL command as string
     * @throws ReportException if access to datasource has failed
     * @throws SQLException if access to the database has failed
     */
    private String buildCallSql( boolean withPrompts ) throws ReportException, SQLException {
        StringBuilder sql = new StringBuilder();
        // if the type is still not yet checked, do it now.
        if( type == 0 ) {
            resolveType();
        }
        ParameterList paramList = getParameterList();
        // A return cursor needs the "?=" output marker, giving "{?=call name(?,?)}".
        if( paramList.hasReturnCursor() ) {
            sql.append( "{?=call " );
        } else {
            sql.append( "{call " );
        }
        sql.append( getSourceName() );

        // append parameters
        int paramListSize = paramList.paramCount();
        for( int i = 0; i < paramListSize; i++ ) {
            // The parentheses are only written when there is at least one parameter; zero
            // parameters give "{call name}".
            sql.append( i == 0 ? '(' : ',' );
            // With prompts the placeholder is the prompt syntax, for example "{?Customer}", else a
            // plain question mark.
            sql.append( withPrompts ? "{?" + paramList.elementAt( i ).getName() + "}" : "?" );
            if( i == paramListSize - 1 ) {
                sql.append( ')' );
            }
        }
        sql.append( '}' );

        return sql.toString();
    }

    /**
     * Check for invalid database fields. For commands the table source is refreshed, called procedures will be
     * executed. For tables a dummy statement selects the table source after changing the where clause to return no
     * rows. If this query is executed without exception the table source is okay.
     *
     * <pre>
     * SELECT columnname[, List of column names] FROM [TableAlias] [Alias] WHERE NOROWS [ALL]
     * </pre>
     *
     * @throws ReportException if connect to the database has failed
     */
    public void checkExistsOnCurrentDatasource() throws ReportException {
        try( Connection conn = datasource.getConnection();) {

            // A command is validated by refreshing its columns, which runs the command against the
            // database.
            if( getType() == TYPE_COMMAND ) {
                // for sql commands, the table source needs to be refreshed.
                refresh();
                return;
            }
            if( getType() == TYPE_PROCEDURE ) {
                PromptField[] promptFields = engine.renderer.getPromptFields();
                try (ProcedureResultSetBuilder builder = new ProcedureResultSetBuilder(
                    (JdbcData)datasource.getDataFactory(), conn, this );) {
                    builder.setParameterList( getParameterList() ).setPromptFields( promptFields ).execute();
                    return;
                }
            }

            // build a simple SELECT statement
            DatabaseFieldList fields = getFieldsForResultSet( null, null );
            StringBuilder sql = new StringBuilder();
            sql.append( "SELECT " );
            Database dataFactory = (Database)datasource.getDataFactory();
            if( fields.size() > 0 ) {
                for( int i = 0; i < fields.size(); i++ ) {
                    if( i > 0 ) {
                        sql.append( ',' ).append( ' ' );
                    }
                    sql.append( dataFactory.convertIdentifier( datasource, fields.elementAt( i ).getName() ) );
                }
            } else {
                sql.append( '1' );
            }
            // Unlike buildSelectSql, the alias token is always inserted here, even when it is
            // empty or a single space.
            sql.append( " FROM " ).append( getSourceName() ).append( ' ' ).
                append( dataFactory.getConfiguration().getAliasToken() ).append( ' ' ).append( dataFactory.getSqlIdentifier( datasource, alias, true ) );
            // The WHERE clause is changed so the query returns no rows; only whether it executes
            // without error matters.
            String sqlNoRows = DatabaseTables.changeWhereToNoRows( sql.toString() );
            // Execute .. but ignore ResultSet
            Statement c = conn.createStatement();
            engine.renderer.statement = c;
            DatabaseUtils.executeQuery( c, sqlNoRows, null );
        } catch( SQLException e ) {
            Object[] objectArray;
            // Commands and tables report failure with different error codes, each with the alias
            // and the driver message.
            if( getSql() != null ) {
                objectArray = new Object[]{getAlias(), e.getLocalizedMessage()};
                throw ReportExceptionFactory.createReportException( ReportErrorCode.commandDoesNotWorkAnymore,
                    objectArray );
            }
            objectArray = new Object[]{getAlias(), e.getLocalizedMessage()};
            throw ReportExceptionFactory.createReportException( ReportErrorCode.reportDoesNotWorkAnymore, objectArray );
        }
    }

    /**
     * This method is used to add additional columns.
     *
     * @param columnName The name of the column
     * @param columnType The value type of the column
     * @throws ReportException if the column type is not valid
     */
    public void addColumn( String columnName, int columnType ) throws ReportException {
        if( !ParameterApplier.isValidColumnType( columnType ) ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidColumnType,
                new Integer( columnType ) );
        }
        if( columnName != null ) {
            DatabaseField databaseField = createField( columnName, columnType );

            fieldList.addElement( databaseField );
            engine.renderer.getDatabaseFieldList().addElement( databaseField );

            Fields.notifyFieldRefresh( engine.renderer, databaseField, 0 );
        }
    }

    /**
     * This method is used to add additional columns with a description.
     *
     * @param columnName The name of the column
     * @param columnType The value type of the column
     * @param columnLabel The description of the column
     * @throws ReportException if the column type is not valid
     */
    public void addColumn( String columnName, int columnType, String columnLabel ) throws ReportException {
        if( !ParameterApplier.isValidColumnType( columnType ) ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidColumnType,
                new Integer( columnType ) );
        }
        if( columnName != null ) {
            DatabaseField databaseField = createField( columnName, columnType );

            fieldList.addElement( databaseField );
            engine.renderer.getDatabaseFieldList().addElement( databaseField );

            databaseField.setColumnLabel( columnLabel );

            Fields.notifyFieldRefresh( engine.renderer, databaseField, 0 );
        }
    }

    /**
     * This method is used to add additional fields.
     *
     * @param field the field that should be added
     */
    void addField( DatabaseField field ) {
        field.tableSource = this;
        fieldList.addElement( field );
        engine.renderer.getDatabaseFieldList().addElement( field );
    }

    /**
     * This method is used to remove fields.
     *
     * @param field the field that should be removed
     * @throws ReportException if field is used
     */
    void removeField( DatabaseField field ) throws ReportException {
        checkFieldNotUsed( field );
        engine.renderer.getDatabaseFieldList().removeElement( field );
        fieldList.removeElement( field );
    }

    /**
     * This method creates a database field and checks if the column name and type are valid.
     *
     * @param columnName the column name
     * @param columnSqlType the value type of the field
     * @return the created database field
     * @throws ReportException if the column name is empty or the column type is not valid
     */
    private DatabaseField createField( String columnName, int columnSqlType ) throws ReportException {
        if( !ParameterApplier.isValidColumnType( columnSqlType ) ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidColumnType,
                new Integer( columnSqlType ) );
        }
        if( columnName == null || columnName.length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidColumnName, columnName );
        }

        DatabaseField databaseField = new DatabaseField( engine.renderer );

        databaseField.name = alias + "." + columnName;
        databaseField.tableSource = this;
        databaseField.valueType = columnSqlType;
        databaseField.shortName = columnName;
        return databaseField;
    }

    /**
     * Gets the DatabaseField of the column "idx".
     *
     * @param idx the position of the field
     * @return databasefield object of the column
     */
    public DatabaseField getDatabaseField( int idx ) {
        return fieldList.elementAt( idx );
    }

    /**
     * Gets the DatabaseField of the "columnname" column.
     *
     * @param columnName the name of the field
     *
     * @return databasefield object of the column or null if not found
     */

    public DatabaseField getDatabaseField( String columnName ) {
        int position = fieldList.indexOf( alias + "." + columnName );
        if( position >= 0 ) {
            return fieldList.elementAt( position );
        }
        return null;
    }

    /**
     * Gets an Array of DatabaseFields of a table.
     *
     * @return DatabaseFields array
     */
    public DatabaseField[] getDatabaseFields() {
        return fieldList.toArray();
    }

    /**
     * Gets the entry of the database column.
     *
     * @param idx number of entry
     * @return name of column
     */
    public String getColumnName( int idx ) {
        return fieldList.elementAt( idx ).getShortName();
    }

    /**
     * Gets all col names of the table.
     *
     * @return String array with column names
     */
    public String[] getColumnNames() {
        int j = getColumnCount();
        String[] sb = new String[j];
        for( int i = 0; i < j; i++ ) {
            sb[i] = getColumnName( i );
        }
        return sb;
    }

    /**
     * Gets the entry of the database type.
     *
     * @return int array with database types of columns
     */
    public int[] getColumnTypes() {
        int j = getColumnCount();
        int[] types = new int[j];
        for( int i = 0; i < j; i++ ) {
            types[i] = getColumnType( i );
        }
        return types;
    }

    /**
     * Gets the database type of a column.
     *
     * @param idx number of entry
     * @return Sql Type of a column
     * @throws IndexOutOfBoundsException if a invalid index is check
     */
    public int getColumnType( int idx ) throws IndexOutOfBoundsException {
        return fieldList.elementAt( idx ).getValueType();
    }

    /**
     * Gets the database type of a column by the column name.
     *
     * @param columnName the name of the column to check
     * @return Sql Type of a column
     * @throws ReportException if column does not exist
     */
    int getColumnTypeByName( String columnName ) throws ReportException {
        for( int i = 0; i < fieldList.size(); i++ ) {
            if( columnName.equalsIgnoreCase( fieldList.elementAt( i ).getShortName() ) ) {
                return fieldList.elementAt( i ).getValueType();
            }
        }
        StringBuilder tableSourceFields = new StringBuilder();
        for( int i = 0; i < fieldList.size(); i++ ) {
            if( i > 0 ) {
                tableSourceFields.append( ',' );
            }
            tableSourceFields.append( fieldList.elementAt( i ).getName() );
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.NoColumn, columnName, tableSourceFields );
    }

    /**
     * Removes a column from a table, with the column specified by the column name, from a collection of sources.
     *
     * @param columnName the column name
     * @throws ReportException if any column has any formula field assigned, or it is used in the report design
     */
    public void removeColumn( String columnName ) throws ReportException {
        // Columns that are not part of this table source are ignored silently.
        if( fieldList.indexOf( alias + "." + columnName ) == -1 ) {
            return;
        }

        // first test for errors, then remove
        canRemoveColumn( columnName );
        Fields fields = engine.renderer.getFields();

        List<Join> ji = engine.renderer.getDatabaseTables().getJoinList();
        for( int i = 0; i < ji.size(); i++ ) {
            Join join = ji.get( i );
            if( join.getSourceAlias().equals( getAlias() ) ) {
                for( int j = 0; j < join.getConditionCount(); j++ ) {
                    if( join.getConditionSourceColumn( j ).equals( columnName ) ) {
                        // The condition list shrinks on removal, so j is stepped back to
                        // re-examine the condition that moved into this slot.
                        join.removeCondition( j );
                        j--;
                    }
                }
            }
            if( join.getTargetAlias().equals( getAlias() ) ) {
                for( int j = 0; j < join.getConditionCount(); j++ ) {
                    if( join.getConditionTargetColumn( j ).equals( columnName ) ) {
                        join.removeCondition( j );
                        j--;
                    }
                }
            }

            // A join without any remaining condition is dropped; i is stepped back for the same
            // reason as the inner loops.
            if( join.getConditionCount() == 0 ) {
                ji.remove( i );
                i--;
            }
        }

        DatabaseField removedField = fields.getDatabaseField( alias + "." + columnName );

        if( removedField != null ) {
            BaseUtils.info( Msg.getMsg( "removing", //$NON-NLS-1$
                removedField.paramString() ) );
        }

        // Removal from both lists uses the field resolved through Fields; if that lookup returned
        // null both calls receive null.
        engine.renderer.getDatabaseFieldList().removeElement( removedField );
        fieldList.removeElement( removedField );

        if( removedField != null ) {
            engine.renderer.getFields().fireFieldRefresh( removedField, 1 );
        }
    }

    /**
     * Checks for errors and throws an exception if there are some, so that removeColumn should not work
     *
     * @param columnName the name of the column
     * @throws ReportException if any column has any formula field assigned, or it is used in the report design
     */
    public void canRemoveColumn( String columnName ) throws ReportException {
        Fields fields = engine.renderer.getFields();

        DatabaseField removedField = fields.getDatabaseField( alias + "." + columnName );

        // the column field does not exist, nothing to check
        if( removedField == null ) {
            return;
        }

        // check if the removed database field is referenced by something other than joins
        checkFieldNotUsed( removedField );
    }

    /**
     * Checks for errors and throws an exception if there are some, so that removing a field does not work
     *
     * @param field the field to check
     * @throws ReportException if the field is referenced by anything other than joins
     */
    private void checkFieldNotUsed( DatabaseField field ) throws ReportException {
        // References held only by joins do not block removal, because removeColumn deletes the
        // matching join conditions itself.
        if( field.getReferenceHolderCount() > 0 ) {
            boolean onlyJoinReferences = true;
            ReferenceHolder[] referenceHolders = field.getReferenceHolders();
            for( int i = 0; i < referenceHolders.length; i++ ) {
                if( !( referenceHolders[i] instanceof Join ) ) {
                    onlyJoinReferences = false;
                    break;
                }
            }

            if( !onlyJoinReferences ) {
                String refObjs = "";
                ArrayList<Object> args = new ArrayList<>();
                args.add( field.getName() );
                args.add( alias );
                // i is counted but never read; the message arguments are the field name, the alias
                // and one newline separated list of holders.
                int i = 2;
                for( int m = 0; m < field.getReferenceHolderCount(); m++ ) {
                    ReferenceHolder holder = field.getReferenceHolders()[m];
                    String name;
                    if( holder instanceof Field ) {
                        name = ( (Field)holder ).getRefName() + " (" + holder.getClass().getSimpleName() + ")";
                    } else if( holder instanceof FieldElement ) {
                        FieldElement element = (FieldElement)holder;
                        Section sec = (Section)element.getParent();
                        String secName = "";
                        if( sec != null ) {
                            Area area = sec.getParent();
                            secName += area.getTypeAsString();
                            // The section name is only added when the area has more than one
                            // section, to tell them apart.
                            if( area.getSectionCount() > 1 ) {
                                secName += "(" + sec.getSectionNameByNumber( sec.indexOf() ) + ")";
                            }
                        }
                        // position in points, the element coordinates are in twips
                        name = Msg.getMsg( ReportErrorCode.DBFieldIsUsedFieldPosition.name(), element.getX() / 15,
                            element.getY() / 15, secName );
                    } else {
                        name = holder.getClass().getSimpleName();
                    }

                    refObjs += name + "\n";
                    i++;
                }
                args.add( refObjs );

                throw ReportExceptionFactory.createReportException( ReportErrorCode.DBFieldIsUsed, args.toArray() );
            }
        }
    }

    /**
     * Checks if the prompt field could be removed without an error
     *
     * @param field the field to check
     * @return true if the field is not used or only used by this table source
     * @throws ReportException if the usage check fails
     */
    private boolean isPromptFieldUnused( PromptField field ) throws ReportException {
        if( field == null ) {
            return true;
        }

        if( !field.isUsed() || field.isOnlyUsedBy( this ) ) {
            return true;
        }
        return false;
    }

    /**
     * Clear the list of fields.
     */
    void clearFields() {
        fieldList.clear();
    }

    /**
     * Sets the Alias of the TableSource object.
     *
     * @param alias the Alias wanted
     * @throws ReportException if the alias is not valid to be used
     */
    void setAlias( String alias ) throws ReportException {
        // Only JDBC sources also reject SQL keywords as alias; other sources get the character
        // checks only.
        if( DatabaseUtils.useJdbcDriver( datasource.resolveDataFactory( false ) ) ) {
            checkAliasValidity( alias );
        } else {
            validateAlias( alias );
        }
        this.alias = alias;
    }

    /**
     * Sets the Alias of the TableSource object without prior check.
     *
     * @param alias the Alias wanted
     */
    void setAliasDirect( String alias ) {
        this.alias = alias;
    }

    /** SQL keywords that are not allowed as alias. */
    private static java.util.Set<String> reservedWords = new HashSet<String>();

    private static String validateAlias( String alias ) throws ReportException {
        if( alias == null || alias.length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.noEmptyAliasAllowed );
        }

        // if the alias starts with a quote and ends with a quote remove the quotes to perform checks
        if( alias.charAt( 0 ) == '"' && alias.charAt( alias.length() - 1 ) == '"' ) {
            // A lone quote character passes this test because first and last character coincide,
            // and leaves an empty string that skips the loop.
            alias = alias.substring( 1, alias.length() - 1 );
        }

        for( int i = 0; i < alias.length(); i++ ) {
            char c = alias.charAt( i );
            if( i == 0 ) {
                // The first character must be a letter or an opening bracket, so "[1abc]" is
                // accepted while "1abc" is not.
                if( !Character.isLetter( c ) && c != '[' ) {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.firstCharIsNotALetter );
                }
            } else {
                if( !( Character.isLetterOrDigit( c ) || c == '_' || c == ';' || c == '-' || c == '$'
                    || c == ']' ) ) {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.illegalCharInAliasname,
                        new Character( c ) );
                }
            }
        }

        return alias;
    }

    /**
     * method to validate <code>newAlias</code>
     *
     * @param newAlias string to validate
     * @throws ReportException if alias is invalid
     */
    public static void checkAliasValidity( String newAlias ) throws ReportException {
        newAlias = validateAlias( newAlias );

        if( reservedWords.contains( newAlias.toUpperCase() ) ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.keywordsAsAlias, newAlias );
        }
    }

    /**
     * Change all references from the old alias to the new alias.
     *
     * @param newAlias the new alias that should be set for the table source and all other references
     * @throws ReportException if alias already exists, or new alias is not valid
     */
    public void changeAliasReferences( String newAlias ) throws ReportException {
        String oldAlias = getAlias();
        // The duplicate check runs before setAlias, so a rejected alias leaves the old alias and
        // all references unchanged.
        if( engine.renderer.getDatabaseTables().containsAlias( newAlias ) ) {
            Object[] objectArray = new Object[]{newAlias};
            throw ReportExceptionFactory.createReportException( ReportErrorCode.DuplicateAliases, objectArray );
        }

        // set the aliases
        setAlias( newAlias );

        // The old alias is captured first because setAlias overwrites it before field references
        // are renamed.
        engine.renderer.getFields().changeAllAliases( oldAlias, newAlias, getDatasource() );
    }

    /**
     * Sets the Identifier of the TableSource object.
     *
     * @param table the identifier
     */
    void setIdentifierName( String table ) {
        // if the source contains 'proc(' the procedure syntax is removed and the part before it is moved
        // behind the first part of the procedure name
        int pos = table.toLowerCase().indexOf( "proc(" );
        if( pos >= 0 ) {
            // Takes the text between "proc(" and the last character, assuming the identifier ends
            // with the closing parenthesis; for "dbo.proc(name)" rawName is "name".
            String rawName = table.substring( pos + 5, table.length() - 1 );
            int rawDotPos = rawName.indexOf( '.' );
            if( rawDotPos != -1 ) {
                // Steps back over the separator character in front of "proc(" so it is not copied;
                // for "dbo.proc(x.y)" the prefix becomes "dbo" and the result is "x.dbo.y".
                if( pos > 0 ) {
                    pos--;
                }
                // The part before "proc(" is moved behind the first segment of the raw name,
                // keeping the dot that follows it.
                table = rawName.substring( 0, rawDotPos + 1 ) + table.substring( 0, pos )
                    + rawName.substring( rawDotPos, rawName.length() );
            } else {
                // Without a dot in the raw name the "proc(" wrapper is simply dropped:
                // "dbo.proc(name)" becomes "dbo.name".
                table = table.substring( 0, pos ) + rawName;
            }
        }

        this.databaseIdentifier = table;
    }

    /**
     * Sets the DatabaseIdentifierName of the TableSource object. This Name has to be the original name in the database
     *
     * @param newDatabaseIdentifier the original database name
     * @throws ReportException if newDatabaseIdentifier is not allowed (null,0)
     */
    public void setDatabaseIdentifierName( String newDatabaseIdentifier ) throws ReportException {
        if( newDatabaseIdentifier == null || newDatabaseIdentifier.length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.noEmptyIdentifierNameAllowed );
        }

        setIdentifierName( newDatabaseIdentifier );
    }

    /**
     * Returns the amount of columns of this object.
     *
     * @return amount of columns
     */
    public int getColumnCount() {
        return fieldList.size();
    }

    /**
     * Gets the Alias of the TableSource object.
     *
     * @return Name of Alias object
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Gets the DatabaseIdentifierName of the TableSource object.
     *
     * @return Name of DatabaseIdentifier object
     */
    public String getDatabaseIdentifier() {
        return databaseIdentifier;
    }

    /**
     * Get the full source name as provided by the database of the datasource.
     *
     * @return Source name
     * @see Configuration
     */
    String getSourceName() throws ReportException {
        DataFactory dataFactory = datasource.resolveDataFactory( false );
        return ( (Database)dataFactory ).getSourceNameWithChange( this,
            dataFactory.getConfiguration().isUseEscapeEverything() );
    }

    /**
     * @return the source name without quotes characters for example [tablename] becomes tablename
     */
    String getSourceNameWithoutQuotes() throws ReportException {
        String orgSourceName = getSourceName();
        if( orgSourceName == null ) {
            return null;
        }
        String quote = ( (Database)datasource.getDataFactory() ).getIdentifierQuoteString();
        if( quote == null || quote.length() == 0 ) {
            return orgSourceName;
        }
        int quotePos = -1;
        // Every occurrence of the quote string is removed but only one character is cut each time,
        // so this assumes a single-character quote string.
        while( ( quotePos = orgSourceName.indexOf( quote ) ) != -1 ) {
            orgSourceName = orgSourceName.substring( 0, quotePos ) + orgSourceName.substring( quotePos + 1 );
        }
        return orgSourceName;
    }

    /**
     * Replaces the location in the source name, for example in case the schema in a report changed. If
     * <code>location</code> is null the location is not changed, if it is empty the current location is removed.
     *
     * @param location new location
     * @param newDatasource The new connection will set for a tablesource if the param is not null
     */
    public void setLocation( String location, Datasource newDatasource ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[TableSource " + getAlias() + " DS#" + getDatasource().getId() + "]setLocation "
                + location + "  new DS#" + newDatasource );
        }

        // the type must be resolved again
        type = 0;
        // add or replace the new connection.
        if( newDatasource != null && datasource != newDatasource ) {
            datasource.moveTableSource( this, newDatasource );
        }
        if( location == null ) {
            return;
        }

        // the location ends at the last dot
        int id = databaseIdentifier.lastIndexOf( '.' );
        // no location set yet
        if( id == -1 ) {
            if( location.length() > 0 ) {
                // An identifier without a location only gains one; an empty location leaves it
                // unchanged.
                databaseIdentifier = location + '.' + databaseIdentifier;
            }
            return;
        }
        if( location.length() > 0 ) {
            databaseIdentifier = location + '.' + databaseIdentifier.substring( id + 1, databaseIdentifier.length() );
        } else {
            databaseIdentifier = databaseIdentifier.substring( id + 1, databaseIdentifier.length() );
        }
    }

    @Override
    public String toString() {
        return alias;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( !( o instanceof TableSource ) ) {
            return false;
        }
        TableSource otherTableSource = (TableSource)o;
        // Equality depends only on the alias; two sources without alias are never equal unless
        // they are the same object.
        if( otherTableSource.alias == null ) {
            return false;
        }
        if( otherTableSource.alias.equals( alias ) ) {
            return true;
        }
        return false;
    }

    /**
     * get the SQL String
     *
     * @return The SQL command or null if no command is set
     */
    public String getSql() {
        return sql;
    }

    /**
     * Get the sql text with all parameters like {?promptName} value replaced with values from prompt fields. IMPORTANT:
     * The replaced text depends on the database driver and the quoteStringPrompts setting.
     *
     * @return the sql with replaced parameters
     * @throws ReportException if the replacing of the prompt values fails
     */
    public String getSqlWithPromptFieldValues() throws ReportException {
        updateReferences();
        PromptPlaceholderReplacer tagReplacer = new PromptPlaceholderReplacer(
            datasource.getDataFactory().getSqlSyntax() );
        tagReplacer.setQuoteStringPrompts( quoteStringPrompts );
        return tagReplacer.replace( sql, engine.renderer.getFields() );
    }

    /**
     * Get the default SQL text which is used for the data processing. This method checks the type of the table source
     * (table, stored procedure or SQL command) and returns the SELECT statement for a table, the procedure call or
     * the SQL command.
     *
     * @param replaceWithQuestionmarks for a procedure: if true the prompt names are added as parameters, else question
     *            marks; for a command: if true the command is returned without replacing the prompt values
     * @return The sql string for the table source, an empty string if the datafactory does not use a jdbc driver
     * @throws ReportException if the type can not be resolved or the prompt values can not be replaced
     * @throws SQLException if access to the database has failed
     * @see com.inet.report.Database#getConfiguration()
     */
    String getDefaultSql( boolean replaceWithQuestionmarks ) throws ReportException, SQLException {
        DataFactory df = datasource.getDataFactory();
        if( !DatabaseUtils.useJdbcDriver( df ) ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Call of getDefaultSql from non JDBC database class." );
            }
            return "";
        }
        switch( getType() ) {
            case TYPE_COMMAND: {
                // For a command the flag means the raw text with placeholders is returned instead
                // of the replaced text.
                if( replaceWithQuestionmarks ) {
                    // return the command string unchanged
                    return sql;
                }
                SqlSyntax sqlSyntax = df.getSqlSyntax();
                PromptPlaceholderReplacer tagReplacer = new PromptPlaceholderReplacer( sqlSyntax );
                tagReplacer.setQuoteStringPrompts( quoteStringPrompts );
                return tagReplacer.replace( sql, engine.renderer.getFields() );
            }
            case TYPE_PROCEDURE:
                return buildCallSql( replaceWithQuestionmarks );
            default:
        }
        // default is table select (TYPE_TABLE_OR_VIEW)
        return buildSelectSql();
    }

    /**
     * Sets the SQL String
     *
     * @param newSql new command
     */
    public void setSql( String newSql ) {
        // Old references must be released before the text changes, as resetReferences cannot see
        // which placeholders the old text used.
        resetReferences();
        // A blank command is stored as null, so the source stops being treated as a command on the
        // next resolveType even though the type is set here.
        if( newSql != null && newSql.trim().length() == 0 ) {
            newSql = null;
        }
        this.sql = newSql;
        // set references of new sql command
        setReferences();
        // set the type also for sql entries
        type = TYPE_COMMAND;
    }

    /**
     * Mark to set quotes around string values of prompts which are replaced in the SQL command.
     *
     * @param value <code>true</code> to enable quotes
     */
    public void setQuoteStringPrompts( boolean value ) {
        quoteStringPrompts = value;
    }

    /**
     * Get if the quotes are used for prompt values.
     *
     * @see #setQuoteStringPrompts(boolean)
     * @return current value
     */
    public boolean getQuoteStringPrompts() {
        return quoteStringPrompts;
    }

    /**
     * Returns the datasource of this table source.
     *
     * @return the datasource
     */
    public Datasource getDatasource() {
        return datasource;
    }

    /**
     * Sets the datasource, but only available for the package
     *
     * @param newConnection the new datasource
     */
    void setDatasource( Datasource newConnection ) {
        datasource = newConnection;
    }

    /**
     * @return all input parameter names
     */
    String[] getInputParamNames() {
        return inputParamNames;
    }

    /**
     * sets the input parameter names for fast access
     *
     * @param names names to set
     */
    void setInputParamNames( String[] names ) {
        inputParamNames = names;
    }

    /**
     * Sets the parameters for a prepared statement.
     *
     * @see TableSource#getParameterList()
     * @param paramNames array of parameter names
     * @param paramTypes of the parameters
     * @throws ReportException if the data type of the parameter is not allowed
     */
    public void setInputParameter( String[] paramNames, int[] paramTypes ) throws ReportException {
        setInputParameter( paramNames, paramTypes, null );
    }

    /**
     * Sets the parameters for a prepared statement. Sets the complete list of items and removes parameters of this
     * table source which are not in the list and not used anymore.
     *
     * @see TableSource#getParameterList()
     * @param paramNames array of parameter names
     * @param paramTypes of the parameters
     * @param values array of values for the prompts (can be null)
     * @throws ReportException if the data type of the parameter is not allowed
     */
    public void setInputParameter( String[] paramNames, int[] paramTypes, Object[] values ) throws ReportException {
        if( paramNames.length != paramTypes.length ) {
            Object[] objectArray = new Object[]{new Integer( paramNames.length ), new Integer( paramTypes.length )};
            throw ReportExceptionFactory.createReportException( ReportErrorCode.inputParamsOfDifferentSize,
                objectArray );
        }

        List<PromptField> newPromptFields = new ArrayList<>();
        Fields fields = engine.renderer.getFields();

        int valueIndex = 0;
        for( int i = 0; i < paramNames.length; i++ ) {
            String paramName = paramNames[i];
            // Types -10 and OTHER get no prompt field and do not consume an entry of values.
            switch( paramTypes[i] ) {
                // these types should normally never occur as db field
                case -10:
                case java.sql.Types.OTHER:
                    // do nothing
                    break;
                default:
                    PromptField prompt = fields.getPromptField( paramName );
                    // A prompt of the same name that belongs to another table source, or to none,
                    // is not reused; a new one is created under a unique name so two sources never
                    // share a parameter prompt.
                    if( prompt == null || prompt.tableSource != this ) {
                        String pname = uniqueParamName( paramName, engine.renderer.getPromptFields() );
                        prompt = fields.addPromptField( pname, "", paramTypes[i] );
                        prompt.parameterName = paramName;
                        prompt.tableSource = this;
                    }
                    // valueIndex only advances for parameters that get a prompt, so values are
                    // matched against the accepted parameters and skip the ignored types; values
                    // must have at least that many entries.
                    if( values != null && values[valueIndex] != null ) {
                        prompt.setPromptValue( values[valueIndex] );
                    }
                    newPromptFields.add( prompt );
                    valueIndex++;
                    break;
            }
        }

        // A command keeps its type; any other source becomes a procedure once input parameters are
        // set.
        if( type != TYPE_COMMAND ) {
            type = TYPE_PROCEDURE;
        }
        setInputParamNames( paramNames );

        // clean up list, remove parameters, that are not used anymore
        for( int i = fields.getPromptFieldsCount() - 1; i >= 0; i-- ) {
            PromptField promptField = fields.getPromptField( i );
            if( promptField.tableSource == this && !newPromptFields.contains( promptField ) ) {
                // Prompts still used by something other than this table source stay in the report
                // and keep their link to it.
                if( isPromptFieldUnused( promptField ) ) {
                    promptField.tableSource = null;
                    promptField.parameterName = null;
                    fields.removePromptField( i );
                }
            }
        }
    }

    /**
     * Retrieves the prompt fields which are parameters of this table source
     *
     * @return list containing all currently used prompt fields
     * @throws ReportException in case of error.
     */
    public List<PromptField> getInputParameters() throws ReportException {
        List<PromptField> result = new ArrayList<>();

        Fields fields = engine.renderer.getFields();
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
            PromptField promptField = fields.getPromptField( i );
            if( promptField.tableSource == this ) {
                result.add( promptField );
            }
        }
        return result;
    }

    /**
     * Sets the parameters for a prepared statement, the types are given as SQL types.
     *
     * @see TableSource#getParameterList()
     * @param paramNames array of parameter names
     * @param paramTypes SQL types of the parameters
     * @throws ReportException if the data type of the parameter is not allowed
     * @deprecated use {@link #setInputParameter(String[], int[])}
     */
    @Deprecated
    public void setInputParameter_TypesOfSQLType( String[] paramNames, int[] paramTypes ) throws ReportException {
        LogManager.deprecatedMessage();
        setInputParameter_TypesOfSQLType( paramNames, paramTypes, null );
    }

    /**
     * Sets the parameters for a prepared statement, the types are given as SQL types.
     *
     * @see TableSource#getParameterList()
     * @param paramNames array of parameter names
     * @param paramTypes SQL types of the parameters
     * @param values array of values for the prompts (can be null)
     * @throws ReportException if the data type of the parameter is not allowed
     * @deprecated use {@link #setInputParameter(String[], int[], Object[])}
     */
    @Deprecated
    public void setInputParameter_TypesOfSQLType( String[] paramNames, int[] paramTypes, Object[] values )
            throws ReportException
    {
        LogManager.deprecatedMessage();
        if( paramNames.length != paramTypes.length ) {
            Object[] objectArray = new Object[]{new Integer( paramNames.length ), new Integer( paramTypes.length )};
            throw ReportExceptionFactory.createReportException( ReportErrorCode.inputParamsOfDifferentSize,
                objectArray );
        }
        // map the sql types to value types
        for( int i = 0; i < paramTypes.length; i++ ) {
            int type1 = paramTypes[i];
            switch( type1 ) {
                // these types should normally never occur as db field
                case -10:
                case java.sql.Types.OTHER:
                    // do nothing
                    break;
                default:
                    int ccType = DatabaseTables.mapSqlTypeToCCType( type1 );
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[TableSource " + alias + "] parameter " + paramNames[i] + " map sql type "
                            + type1 + " to " + ccType );
                    }
                    // The caller's array is changed in place to the mapped value types before
                    // delegation.
                    paramTypes[i] = ccType;
                    break;
            }
        }
        setInputParameter( paramNames, paramTypes, values );
    }

    /**
     * Modifies the param name to make it unique and return unique param name. If the param name does not exist, returns
     * the same param name.
     *
     * @param name String
     * @param promptFields PromptField[]
     * @return String
     */
    private static String uniqueParamName( String name, PromptField[] promptFields ) {
        int counter = 0;
        boolean nameExist = true;
        String newName = name;
        while( nameExist ) {
            nameExist = false;
            if( counter == 0 ) {
                newName = name;
            } else {
                // Candidates are name, name_1, name_2 and so on; the comparison ignores case, so
                // "ID" taken by "id" yields "ID_1".
                newName = name + "_" + counter;
            }

            // The array is not updated inside the loop, so uniqueness is only against prompts that
            // existed when the method was called.
            for( int i = 0; promptFields != null && i < promptFields.length; i++ ) {
                if( promptFields[i].name.equalsIgnoreCase( newName ) ) {
                    counter++;
                    nameExist = true;
                    break;
                }
            }
        }
        return newName;
    }

    /**
     * Get a list of fields that should be used for a resultset. This method get this list by using the meta data of the
     * resultset and get the proper column name of this resultset if <code>resultSet</code> is not null.
     *
     * @param jis joins whose condition fields are not added
     * @param resultSet ResultSet
     * @return DatabaseFieldList
     * @throws ReportException rethrow
     * @throws SQLException rethrow
     */
    DatabaseFieldList getFieldsForResultSet( List<Join> jis, ResultSet resultSet ) throws ReportException, SQLException
    {
        if( resultSet == null ) {
            // Without a result set the selected columns are the used fields, the fields that the
            // sort fields and groups require (Database.isFieldRequired) and the join condition fields.
            return getUsedFields( jis, false );
        }
        DatabaseFieldList fields = new DatabaseFieldList( fieldList.size() );
        // Duplicates are allowed so that a result set selecting the same column twice maps one
        // field to each position.
        fields.setAllowDuplicatedEntries( true );
        ResultSetMetaData metaData = resultSet.getMetaData();
        int colCount = metaData.getColumnCount();
        for( int i = 1; i <= colCount; i++ ) {
            String colName = metaData.getColumnName( i );
            String colLabel = metaData.getColumnLabel( i );
            // Result set metadata is 1-based while the column index passed on is 0-based.
            int index = i - 1;
            String name = resolveColumnName( colName, colLabel, index );
            DatabaseField field = getDatabaseField( name );
            if( field != null ) {
                fields.addElement( field );
            } else {
                // like: select count(*), STATUSID from ORDERSTATUS GROUP BY STATUSID
                field = getDatabaseField( colName );
                if( field != null ) {
                    fields.addElement( field );
                } else {
                    if( colName == null || colName.trim().length() == 0 ) {
                        // A computed column without a name gets a positional placeholder name so
                        // addColumn does not reject it as empty.
                        colName = "EmptyColumnName" + i;
                    }
                    if( colName.equalsIgnoreCase( colLabel ) ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "Addtional Column: " + colName + ", alias: " + colLabel );
                        }
                        // Unknown result columns are added to the table source with value type 6
                        // so the record layout still matches the result set column count.
                        addColumn( colName, 6 );
                        fields.addElement( getDatabaseField( colName ) );

                    } else {
                        field = getDatabaseField( colLabel );
                        if( field != null ) {
                            fields.addElement( field );
                        } else {
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "Addtional Column: " + colName + ", alias: " + colLabel );
                            }
                            addColumn( colName, 6 );
                            fields.addElement( getDatabaseField( colName ) );
                        }
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Returns the used database fields of this table source including the condition fields of joins.
     *
     * @param jis joins whose condition fields are not added, can be null
     * @param forceIfUnused if false, also fields which the database requires are added
     * @return DatabaseFieldList
     * @throws ReportException rethrow
     */
    DatabaseFieldList getUsedFields( List<Join> jis, boolean forceIfUnused ) throws ReportException {
        DatabaseFieldList datafieldlist = new DatabaseFieldList();
        // first test in fields.
        for( int i = 0; engine.renderer.getDatabaseFieldList() != null
            && i < engine.renderer.getDatabaseFieldList().size(); i++ ) {
            DatabaseField databaseField = engine.renderer.getDatabaseFieldList().elementAt( i );
            if( databaseField.tableSource == this
                && ( databaseField.isUsed() || !forceIfUnused
                    && Database.isFieldRequired( databaseField, engine.renderer ) ) ) {
                datafieldlist.addElement( databaseField );
            }
        }

        List<Join> list = engine.renderer.getDatabaseTables().getJoinList();
        DatabaseTables database = engine.renderer.getDatabaseTables();
        for( int i = 0; i < list.size(); i++ ) {
            Join join = list.get( i );
            // Joins listed in jis are skipped so their condition fields are not added again.
            if( jis == null || !jis.contains( join ) ) {
                // append all condition columns of this table
                if( database.getTablesource( join.getSourceAlias() ) == this ) {
                    datafieldlist.addAll( join.getConditionSourceFields() );
                } else if( join.getTargetTableSource() == this ) {
                    datafieldlist.addAll( join.getConditionTargetFields() );
                }
            }
        }

        return datafieldlist;
    }

    /**
     * Returns the used SQL expression fields of the data source that belong to this table source; its query selects
     * them after its columns.
     *
     * @return the SQL expression fields, empty if none belongs to this table source
     */
    List<SQLField> getSQLFieldsForResultSet() {
        List<SQLField> list = new ArrayList<>();
        SQLField[] sqlFields = engine.renderer.sqlFields;
        if( sqlFields != null ) {
            for( SQLField field : sqlFields ) {
                if( field.getDatasource() == datasource && field.isUsed() && getTableSource( field ) == this ) {
                    list.add( field );
                }
            }
        }
        return list;
    }

    /**
     * Returns the table source whose columns an SQL expression field names: the table source of its first field
     * reference, such as {Orders.Amount}, or the first table source of the data source if it has none.
     *
     * @param field the SQL expression field
     * @return the table source
     */
    private TableSource getTableSource( SQLField field ) {
        String sql = field.getSQLExpression();
        int close;
        for( int open = sql.indexOf( '{' ); open >= 0 && ( close = sql.indexOf( '}', open ) ) > 0; open = sql.indexOf( '{', close ) ) {
            DatabaseField reference = engine.renderer.getDatabaseFieldList().get( sql.substring( open + 1, close ) );
            if( reference != null ) {
                return reference.getTableSource();
            }
        }
        return datasource.getTableSource( 0 );
    }

    /**
     * Test if fields of this table are really referenced.
     *
     * @return true if a field is used.
     * @throws ReportException rethrow
     */
    boolean hasRealReferences() throws ReportException {
        for( int j = 0; j < fieldList.size(); j++ ) {
            DatabaseField cField = engine.renderer.getFields().getDatabaseField( alias.concat( "." ).concat(
                getColumnName( j ) ) );
            if( cField != null && cField.getRealReferenceCount() > 0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the XML representation of this table source.
     *
     * @param sb the StringBuilder to which the xml-representation is appended
     * @param level is the current hierarchy level
     */
    void appendXml( StringBuilder sb, int level ) {

        sb.append( BaseUtils.getIndent( level ) );
        sb.append( "<" ).append( "Tablesource" ).append( ReportXmlWriter.attribute( "alias", alias ) )
            .append( ReportXmlWriter.attribute( "databaseIdentifier", databaseIdentifier ) );

        sb.append( ">\n" ).append( "\n" );
        level++;
        for( int i = 0; i < fieldList.size(); i++ ) {
            DatabaseField field = fieldList.elementAt( i );
            sb.append( BaseUtils.getIndent( level ) );
            sb.append( "<" ).append( XMLTag.Column.name() ).append( //$NON-NLS-1$
                ReportXmlWriter.attribute( "name", field.getShortName() ) ).append( //$NON-NLS-1$
                ReportXmlWriter.attribute( "type", field.getValueType() + "" ) );
            if( field.hasColumnLabel() ) {
                sb.append( ReportXmlWriter.attribute( "description", field.getColumnLabel() ) ); //$NON-NLS-1$
            }
            sb.append( " />\n" ); //$NON-NLS-1$
        }

        if( sql != null && sql.length() > 0 ) {
            sb.append( BaseUtils.getIndent( level ) );
            sb.append( "<" ).append( XMLTag.Sql.name() ); //$NON-NLS-1$
            if( !quoteStringPrompts ) {
                sb.append( ReportXmlWriter.attribute( "QuoteStringPrompts", "false" ) ); //$NON-NLS-1$
            }
            sb.append( ">\n" ).append( "\n" ); //$NON-NLS-1$
            level++;
            sb.append( BaseUtils.getIndent( level ) ).append( ReportXmlWriter.toXmlText( sql ) ).append( "\n" ); //$NON-NLS-1$
            level--;
            sb.append( BaseUtils.getIndent( level ) );
            sb.append( "<" ).append( "/" ).append( XMLTag.Sql.name() ).append( ">\n" )
                .append( "\n" ); //$NON-NLS-1$
        }
        level--;

        sb.append( BaseUtils.getIndent( level ) ).append( "<" ).append( "/" ).append(
            "Tablesource" ).append( ">\n" ).append( "\n" );
    }

    private ReferenceObjectList referencedObjects = new ReferenceObjectList( this );

    /**
     * Adds a referenced object.
     *
     * @param reference the reference to add
     */
    @Override
    public final void addReferencedObject( ReferencedObject reference ) {
        referencedObjects.addReferencedObject( reference );
    }

    /**
     * Returns referenced objects by this element.
     *
     * @return Returns the referenced objects.
     */
    @Override
    public final ReferencedObject[] getReferencedObjects() {
        return referencedObjects.getReferencedObjects();
    }

    /**
     * Gets the real reference count value of this table source.
     *
     * @return the current reference count value
     */
    @Override
    public final int getRealReferencedObjectCount() {
        return referencedObjects.getRealReferencedObjectCount();
    }

    /**
     * Gets the reference count value of this table source.
     *
     * @return the current reference count value
     */
    @Override
    public final int getReferencedObjectCount() {
        return referencedObjects.getReferencedObjectCount();
    }

    /**
     * Removes data referencing this element.
     *
     * @param reference the reference to remove
     */
    @Override
    public final void removeReferencedObject( ReferencedObject reference ) {
        referencedObjects.removeReferencedObject( reference );
    }

    static {
        // SQL keywords
        reservedWords.add( "SELECT" );
        reservedWords.add( "FROM" );
        reservedWords.add( "ORDER" );
        reservedWords.add( "GROUP" );
        reservedWords.add( "BY" );
        reservedWords.add( "AS" );
        reservedWords.add( "WHERE" );
        reservedWords.add( "UNION" );
        reservedWords.add( "JOIN" );
        reservedWords.add( "INNER" );
        reservedWords.add( "OUTER" );
        reservedWords.add( "LEFT" );
        reservedWords.add( "RIGHT" );
        reservedWords.add( "FULL" );
        reservedWords.add( "AND" );
        reservedWords.add( "OR" );
        reservedWords.add( "ON" );
        reservedWords.add( "DISTINCT" );
        reservedWords.add( "SOUNDEX" );

        reservedWords.add( "ALL" );
        reservedWords.add( "INTO" );
        reservedWords.add( "AND" );
        reservedWords.add( "IS" );
        reservedWords.add( "ANY" );
        reservedWords.add( "JOIN" );
        reservedWords.add( "AS" );
        reservedWords.add( "LEFT" );
        reservedWords.add( "ASC" );
        reservedWords.add( "LIKE" );
        reservedWords.add( "AVG" );
        reservedWords.add( "LOCAL" );
        reservedWords.add( "BETWEEN" );
        reservedWords.add( "MATCH" );
        reservedWords.add( "BY" );
        reservedWords.add( "MAX" );
        reservedWords.add( "CAST" );
        reservedWords.add( "MIN" );
        reservedWords.add( "CORRESPONDING" );
        reservedWords.add( "NATURAL" );
        reservedWords.add( "COUNT" );
        reservedWords.add( "NOT" );
        reservedWords.add( "CREATE" );
        reservedWords.add( "NULL" );
        reservedWords.add( "CROSS" );
        reservedWords.add( "ON" );
        reservedWords.add( "DELETE" );
        reservedWords.add( "OR" );
        reservedWords.add( "DESC" );
        reservedWords.add( "ORDER" );
        reservedWords.add( "DISTINCT" );
        reservedWords.add( "OUTER" );
        reservedWords.add( "DROP" );
        reservedWords.add( "RIGHT" );
        reservedWords.add( "ESCAPE" );
        reservedWords.add( "SELECT" );
        reservedWords.add( "EXCEPT" );
        reservedWords.add( "SET" );
        reservedWords.add( "EXISTS" );
        reservedWords.add( "SOME" );
        reservedWords.add( "FALSE" );
        reservedWords.add( "SUM" );
        reservedWords.add( "FROM" );
        reservedWords.add( "TABLE" );
        reservedWords.add( "FULL" );
        reservedWords.add( "TEMPORARY" );
        reservedWords.add( "GLOBAL" );
        reservedWords.add( "TRUE" );
        reservedWords.add( "GROUP" );
        reservedWords.add( "UNION" );
        reservedWords.add( "HAVING" );
        reservedWords.add( "UNIQUE" );
        reservedWords.add( "IN" );
        reservedWords.add( "UNKNOWN" );
        reservedWords.add( "INNER" );
        reservedWords.add( "UPDATE" );
        reservedWords.add( "INSERT" );
        reservedWords.add( "USING" );
        reservedWords.add( "INTERSECT" );
        reservedWords.add( "VALUES" );
    }

    /**
     * Sets this table source as reference holder of the prompt fields and formula fields used in the sql command.
     */
    @Override
    public final void setReferences() {
        if( sql == null || sql.length() == 0 ) {
            return;
        }
        // update prompt references
        PromptField[] prompts = engine.renderer.getPromptFields();
        if( prompts != null ) {
            for( PromptField prompt : prompts ) {
                String pname = prompt.getPlaceholderName();
                int index = -1;
                // Every occurrence of the placeholder adds this table source as a holder again, so
                // a prompt used three times in the command is registered three times; the search
                // restarts at index + 1 so overlapping matches are also counted.
                while( ( index = sql.indexOf( pname, index + 1 ) ) != -1 ) {
                    // set reference if prompt is used.
                    prompt.addReferenceHolder( this );
                }
            }
        }

        // update formula references
        try {
            Fields fields = engine.getFields();
            for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
                FormulaField ff = fields.getFormulaField( i );
                String pname = ff.getPlaceholderName();
                int index = -1;
                // Same scan for formula placeholders: each occurrence in the command text adds one
                // more reference holder entry for the formula field.
                while( ( index = sql.indexOf( pname, index + 1 ) ) != -1 ) {
                    // set reference if formula is used.
                    ff.addReferenceHolder( this );
                }
            }
        } catch( ReportException e ) {
            BaseUtils.error( e );
        }
    }

    /**
     * Removes the reference from the referenced objects.
     */
    @Override
    public final void resetReferences() {
        referencedObjects.resetReferences();

        // reset prompt field references
        PromptField[] promptFields = engine.renderer.getPromptFields();
        if( promptFields != null ) {
            for( int i = 0; i < promptFields.length; i++ ) {
                promptFields[i].removeReferenceHolder( this );
            }
        }

        // reset formula references
        if( engine.renderer.formulaFields != null ) {
            FormulaField[] formulaFields = engine.renderer.formulaFields;
            for( FormulaField formulaField : formulaFields ) {
                formulaField.removeReferenceHolder( this );
            }
        }
    }

    /**
     * Refresh all column information. It is allowed to call refresh for non tables, such as sql commands or
     * procedures.
     *
     * @throws SQLException from the jdbc layer on queries.
     * @throws ReportException if a column is removed but still used, or the type can not be resolved
     */
    public void refresh() throws ReportException, SQLException {
        try {
            // refresh the columns
            refreshColumns();
        } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
            throw e;
        }
    }

    /**
     * Scan all database columns, add new columns and prompt fields to the table source and remove the columns and
     * prompt fields which do not exist anymore.
     *
     * @throws ReportException if a column is removed but still used.
     * @throws SQLException if access to the database has failed.
     */
    private void refreshColumns() throws ReportException, SQLException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[TableSource " + alias + "] start refresh" );
        }
        // first check the current type in case the datafactory has changed
        resolveType();
        MissedColumnException missingColumns = new MissedColumnException();

        DataFactory dataFactory = datasource.getDataFactory();
        // get all columns
        List<ColumnInfo> dbColumns = dataFactory.getColumns( this );

        StringList databaseColumns = new StringList();
        IntList databaseTypes = new IntList();

        StringList promptColumns = new StringList();
        IntList promptDatabaseTypes = new IntList();

        for( int j = 0; j < dbColumns.size(); j++ ) {
            ColumnInfo columnInfo = dbColumns.get( j );
            // Cursor and other non-value types are dropped before the column type is looked at.
            switch( columnInfo.getSqlType() ) {
                case -10:
                case java.sql.Types.OTHER:
                case java.sql.Types.REF_CURSOR:
                    // ignore cursor and other types
                    continue;
                default:
            }
            switch( columnInfo.getColumnType() ) {
                // Column types 1, 2 and 4 become prompt parameters and 3 becomes a result column;
                // any other type is ignored.
                case 1:
                case 2:
                case 4:
                    // add these types as parameter
                    promptColumns.addElement( columnInfo.getName() );
                    promptDatabaseTypes.addElement( columnInfo.getDataType() );
                    continue;
                case 3:
                    // add as column
                    databaseColumns.addElement( columnInfo.getName() );
                    databaseTypes.addElement( columnInfo.getDataType() );
                    continue;
                default:
                    continue;
            }
        }

        // add prompt fields if not available
        List<PromptField> oldPromptList = new ArrayList<>();
        PromptField[] promptFields = engine.renderer.getPromptFields();
        for( int i = 0; i < promptColumns.size(); i++ ) {
            boolean found = false;
            String colName = promptColumns.elementAt( i );
            int type = promptDatabaseTypes.elementAt( i );
            for( int j = 0; promptFields != null && j < promptFields.length; j++ ) {
                PromptField prompt = promptFields[j];
                // A prompt matches when it is already the parameter of this source, or when an
                // unbound prompt has the parameter's name and is adopted.
                if( prompt.tableSource == this && colName.equalsIgnoreCase( prompt.parameterName ) ) {
                    // ok
                } else if( ( prompt.tableSource != this && prompt.tableSource != null )
                    || !colName.equalsIgnoreCase( prompt.name ) ) {
                    // wrong prompt
                    continue;
                } else {
                    // is old prompt, still in use
                    prompt.tableSource = this;
                    prompt.parameterName = colName;
                }
                found = true;
                // set type from procedure
                prompt.setValueType( type );
                oldPromptList.add( prompt );
                break;
            }
            if( !found ) {
                PromptField newPromptField = engine.renderer.getFields().addPromptField(
                    uniqueParamName( colName, engine.renderer.getPromptFields() ), "", type );
                newPromptField.tableSource = this;
                newPromptField.parameterName = colName;
                oldPromptList.add( newPromptField );
            }

        }

        // change columns for the current table source

        List<PromptField> removePromptList = new ArrayList<>();
        StringList removeColumnList = new StringList();
        // set new column types for all db fields
        for( int i = 0; i < getColumnCount(); i++ ) {
            String columnName = getColumnName( i );

            int pos = -1;
            if( ( pos = databaseColumns.indexOfIgnoreCase( columnName ) ) == -1 ) {
                tryRemoveColumn( columnName, removeColumnList, missingColumns );
            } else {
                DatabaseField databaseField = getDatabaseField( columnName );
                try {
                    // update the field type if required
                    databaseField.setValueType( databaseTypes.elementAt( pos ) );
                } catch( java.lang.IllegalArgumentException e ) {
                    // the type is rejected by the field
                    tryRemoveColumn( columnName, removeColumnList, missingColumns );
                }
            }
        }

        // check old prompt fields which are not in use anymore and remove them
        for( int p = 0; promptFields != null && p < promptFields.length; p++ ) {
            PromptField prompt = promptFields[p];
            // skip unrelated prompts, this can be a prompt from another data source
            if( prompt.tableSource != this ) {
                continue;
            }
            if( oldPromptList.contains( prompt ) ) {
                // current prompt field from procedure found
                continue;
            }
            if( isPromptFieldUnused( prompt ) ) {
                removePromptList.add( prompt );
            } else {
                // delete related tablesource
                prompt.tableSource = null;
                prompt.parameterName = null;
            }
        }

        // remove columns
        for( int i = 0; i < removeColumnList.size(); i++ ) {
            String columnName = removeColumnList.elementAt( i );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[TableSource(SP) " + alias + "] remove Column " + columnName );
            }
            removeColumn( columnName );
        }

        // remove prompt fields which are not in use anymore
        for( int i = 0; i < removePromptList.size(); i++ ) {
            PromptField prompt = removePromptList.get( i );
            // delete related tablesource
            prompt.tableSource = null;
            prompt.parameterName = null;
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[TableSource(SP) " + alias + "]remove PromptField " + prompt.getName() );
            }
            // The index is looked up at removal time because earlier removals in this loop shift
            // the positions.
            engine.renderer.getFields().removePromptField( prompt.indexOf() );
        }

        // add new columns
        for( int i = 0; i < databaseColumns.size(); i++ ) {
            String columnName = databaseColumns.elementAt( i );
            // Only columns not yet part of this table source are added; invalid types are
            // swallowed by the catch below.
            if( getDatabaseField( columnName ) == null ) {
                int type = databaseTypes.elementAt( i );
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[TableSource(SP) " + alias + "]add Column " + columnName + " " + type );
                }
                try {
                    addColumn( columnName, type );
                } catch( ReportException e ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[TableSource(Tbl) " + alias + "] ignore Column " + columnName
                            + " because of invalid column type " + type );
                    }
                }
            }
        }

        // Missing columns still in use are reported only after all removable columns and new
        // columns were processed.
        if( missingColumns.getColumns().size() > 0 ) {
            throw missingColumns;
        }

        // update the column labels, not for data views
        if( dataFactory instanceof Database && !engine.renderer.getReportURL().getFile().endsWith(
            ".dataview" ) ) {
            ( (Database)dataFactory ).findColumnLabels( this );
        }
    }

    /**
     * Adds the column to the remove list if it can be removed, else adds it to the {@link MissedColumnException}.
     *
     * @param columnName the name of the column
     * @param removeColumnList the list of columns to remove, filled if the column can be removed
     * @param missingColumns the list of missing columns, filled if the column is still used
     */
    private void tryRemoveColumn( String columnName, StringList removeColumnList,
            MissedColumnException missingColumns ) {
        try {
            canRemoveColumn( columnName );
            // delay remove column
            removeColumnList.addElement( columnName );
        } catch( ReportException e ) {
            missingColumns.addColumn( columnName );
        }
    }

    /**
     * A field is only in the report allowed once. This method can be used to handle changes of a field.
     *
     * @param field database field to replace or add
     */
    void replaceField( DatabaseField field ) {
        int fieldListIndex = fieldList.indexOf( field );
        if( fieldListIndex != -1 ) {
            // Fields are matched by equality, so a changed field replaces the equal entry in
            // place; the report wide list is only updated, never extended.
            fieldList.setElementAt( field, fieldListIndex );
        } else {
            fieldList.addElement( field );
        }

        int engineIndex = engine.renderer.getDatabaseFieldList().indexOf( field );
        if( engineIndex != -1 ) {
            engine.renderer.getDatabaseFieldList().setElementAt( field, engineIndex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> parserMap ) throws FatalParserException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap )
            throws FatalParserException {
        try {
            // The flag is cleared on every start tag so text after a non-Sql element is not taken
            // as the command.
            parserMap.remove( "TableSourceIsCurrentlySqlTag" );
            XMLTag xmlTag = XMLTag.getValueOf( tag );
            switch( xmlTag ) {
                case Sql:
                    parserMap.put( "TableSourceIsCurrentlySqlTag", Boolean.TRUE );
                    String value = atts.getValue( "QuoteStringPrompts" );
                    if( value != null ) {
                        quoteStringPrompts = Boolean.parseBoolean( value );
                    }
                    break;
                case Column:
                    // A column element without a type attribute fails with a null pointer
                    // exception, which is not caught here; invalid types only log a stack trace.
                    addColumn( atts.getValue( "name" ), Integer.valueOf( atts.getValue( "type" ).toString() )
                        .intValue(), atts.getValue( "description" ) );
                    break;
                default:
                    break;
            }
        } catch( ReportException exc ) {
            BaseUtils.printStackTrace( exc );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag group, String tag, Map<String, Object> parserMap )
            throws FatalParserException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> parserMap ) {
        // currently only used for the SQL text
        if( parserMap.get( "TableSourceIsCurrentlySqlTag" ) != null ) {
            // parseText may receive the command text; setSql also switches the type to command.
            setSql( text );
        }
    }

    /**
     * Gets the table source type value that was cached. It does not call the resolve method
     *
     * @return type value.
     */
    int getTypeValue() {
        return type;
    }

    /**
     * Removes the field from the list of fields of this table source.
     *
     * @param field DatabaseField
     */
    void removeFieldFromList( DatabaseField field ) {
        fieldList.removeElement( field );
    }

    /**
     * Adds a field that is already known to the report to the fields of this table source.
     *
     * @param field the field
     */
    void addFieldToList( DatabaseField field ) {
        field.tableSource = this;
        fieldList.addElement( field );
    }

    /**
     * Returns the value type of a column.
     *
     * @param columnName the short name of the column
     * @return the value type, -1 if the table source has no such column
     */
    int getColumnValueType( String columnName ) {
        DatabaseField field = getDatabaseField( columnName );
        return field == null ? -1 : field.getValueType();
    }

    /**
     * Returns the column name for the given metadata column name and label as resolved by the database.
     *
     * @param columnName name as returned by the metadata
     * @param columnLabel the label name from metadata
     * @param index index of the column
     * @return the name of the column
     * @throws SQLException if access to the database has failed
     * @throws ReportException if access to the dataFactory has failed
     */
    String resolveColumnName( String columnName, String columnLabel, int index ) throws SQLException, ReportException
    {
        DataFactory dataFactory = datasource.getDataFactory();
        if( dataFactory instanceof Database ) {
            int majorVersion = -1;
            try (Connection conn = datasource.getConnection();) {
                // Without a connection the driver major version stays -1 for the name resolution.
                if( conn != null ) {
                    majorVersion = conn.getMetaData().getDriverMajorVersion();
                }
                String name = ( (Database)dataFactory ).getColumnName( columnName, columnLabel, majorVersion, this,
                    index );
                return name;
            }
        }
        return columnName;
    }

    /**
     * Return true if this table source is used in the report. When it's used in join also return true.
     *
     * @return The table source used.
     * @throws ReportException defined for detected errors
     */
    public boolean isUsed() throws ReportException {
        try {
            for( int i = 0; i < this.getColumnCount(); i++ ) {
                // canRemoveColumn throws for the first column used by anything other than joins,
                // which means the source is in use.
                this.canRemoveColumn( this.getColumnName( i ) );
            }
        } catch( ReportException e ) {
            return true;
        }
        for( Join join : datasource.getEngine().getDatabaseTables().getJoinsEntries() ) {
            // Equality by alias means any join naming this alias on either side counts as a use.
            if( equals( join.getSourceTableSource() ) || equals( join.getTargetTableSource() ) ) {
                return true;
            }
        }
        return false;
    }
}
