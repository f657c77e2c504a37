package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.database.DataFactory;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * A "field" in a database. Contains
 * a link to the underlying field (column). Where possible, the name
 * is encoded with the catalog/table name and field name in a
 * database specific syntax - overridding the normal char based
 * but internal text based name attribute.
 * 
 */
@PublicApi
public class DatabaseField extends Field
{
    int aliasIndex; // needs package protection for toString

    Field parentField;

    TableSource tableSource = null;

    private String columnLabel = "";

    String shortName; // needs package protection for toString

    DatabaseField( RendererBase<?> base )
    {
        // Every database field gets this fixed type code.
        type = 14;
        renderer = (ReportRenderer<?>)base;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName( String name ) throws ReportException
    {
        // A null or empty name is rejected with IllegalArgumentException, not ReportException.
        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "The name of a database field cannot be empty." );
        }

        // parse the name into its component pieces
        // exp: "SYSADM/J_SALES"."FIELDNAME"
        String tablename;
        String fieldname;
        try
        {
            // Delimiters are returned as tokens, so quotes and dots can be told apart from name
            // text. "T.F" gives table "T" and field "F".
            StringTokenizer token = new StringTokenizer( name, "\".", true );
            tablename = token.nextToken();
            if( tablename.equals( "\"" ) )
            {
                // For a quoted table name, tokens are collected up to the closing quote, so dots
                // inside the quotes stay in the name. Without a closing quote, the tokenizer runs
                // out and the catch reports the error.
                while( true )
                {
                    String t = token.nextToken();
                    tablename += t;
                    if( t.equals( "\"" ) )
                    {
                        break;
                    }
                }
            }
            // The token after the table name is skipped without checking that it really is a dot.
            token.nextToken(); // this is the dot
            fieldname = token.nextToken();
            // Remaining tokens are joined back, so "T.A.B" gives the field name "A.B".
            while( token.hasMoreTokens() )
            {
                // When the Column-Name contains a dot the FieldName token contains more then 1 token
                fieldname += token.nextToken();
            }
        }
        catch( Exception nse )
        {
            // Any parse failure is reported as a missing alias or table name, for example a name
            // without a dot.
            throw ReportExceptionFactory.createReportException( ReportErrorCode.missingAliasOrTableName, name );
        }

        // Now use the tablename and fieldname to get a TableSource and valueType
        TableSource newTableSource = renderer.getDbTables().getTablesource( tablename );
        int t = newTableSource.getColumnValueType( fieldname );
        // For an unknown field this returns without an error; tableSource, name, shortName and
        // valueType keep their old values.
        if( t == -1 )
        {
            return;
        }
        tableSource = newTableSource;
        this.name = name;
        shortName = fieldname;
        valueType = t;
        Fields.notifyFieldRefresh( renderer, this, 2 );
    }

    /**
     * Set the column Label.
     * 
     * @param label The column label.
     */
    public void setColumnLabel( String label )
    {
        // Null is stored as "", so hasColumnLabel and toString never see null.
        if( label == null )
        {
            label = "";
        }
        this.columnLabel = label;
        Fields.notifyFieldRefresh( renderer, this, 2 );
    }

    /**
     * Get the column Label if there is one, otherwise the short name is returned.
     * 
     * @return The column label.
     * @see #hasColumnLabel()
     */
    public String getColumnLabel()
    {
        return hasColumnLabel() ? columnLabel : getShortName();
    }

    /**
     * Return true if there is a column label.
     * 
     * @return true if there is a column label.
     */
    public boolean hasColumnLabel()
    {
        // A whitespace-only label counts as no label.
        return !columnLabel.isBlank();
    }

    /**
     * Return the short name of the field without the full table name.
     * 
     * @return the short name of the field.
     */
    public String getShortName()
    {
        return shortName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename( String newName ) throws ReportException
    {
        // an existing field with the new name is replaced by this field
        DatabaseFieldList fieldDefinitions = renderer.getDbFields();
        // When the new name is already taken, the other field is removed. This field takes its
        // place in the other field's table source.
        if( fieldDefinitions.contains( newName ) )
        {
            DatabaseField field = fieldDefinitions.get( newName );
            fieldDefinitions.removeElement( field );
            DatabaseField dstField = this;
            DatabaseField srcField = field;
            TableSource srcTableSource = srcField.tableSource;
            TableSource dstTableSource = dstField.getTableSource();
            dstTableSource.removeFieldFromList( dstField );
            srcTableSource.addFieldToList( dstField );
            srcTableSource.removeFieldFromList( srcField );
            // References to the replaced field are carried over to this field.
            ReferenceHolder[] refHolders = srcField.getReferenceHolders();
            for( ReferenceHolder element : refHolders )
            {
                dstField.addReferenceHolder( element );
            }
        }
        // The short name is the text after the first dot: "T.F" gives "F". Without a dot, indexOf
        // returns -1 and the whole name is kept.
        shortName = newName.substring( newName.indexOf( "." ) + 1 );
        super.rename( newName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Field[] getSubFields( int size )
    {
        return new DatabaseField[size];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBody( PrintWriter printWriter, int indentLevel )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyAttribute( int code, String lineData, ParseContext reader )
    {
        switch( code )
        {
            // Record code 174 carries the short name; every other code is handled by Field.
            case 174: // short name
                shortName = lineData;
                break;
            default:
                super.applyAttribute( code, lineData, reader );
                break;
        }
    }

    /**
     * @return Returns the TableSource which owns this Field
     */
    public TableSource getTableSource()
    {
        return tableSource;
    }

    /**
     * Retrieves the field's value. The value is either gathered from the underlying
     * database or is the field name formatted with the database's name delimiter
     * characters, eg. <code>"XYZ"."abcd..."</code>.
     * 
     * @return the value of the field.
     * @throws ReportException on getting a value of this field
     */
    @Override
    Object getValue() throws ReportException
    {
        ReportDataHandler reportDataHandler = renderer.getDataProvider();
        // Without a row source, the identifier text is returned instead of a row value. It is
        // converted by the datasource's Database if the factory is one, otherwise the raw name is
        // returned.
        if( reportDataHandler.getRowSource() == null )
        {
            Database db = null;
            Datasource ds;
            if( tableSource != null )
            {
                ds = tableSource.getDatasource();
            }
            else
            {
                // Without a table source, the first datasource of the report is used.
                ds = renderer.getDbTables().getDatasource( 0 );
            }
            DataFactory df = ds.getDataFactory();
            if( df instanceof Database )
            {
                db = (Database)df;
            }
            Object val = (db == null) ? name : db.convertIdentifier( ds, name );
            return val;
        }
        // else the field name is used to obtain a value
        else
        {
            int columnIndex = cachedIndex;
            // A negative index means the column is not known yet; it is resolved from the data
            // provider and then read again.
            if( columnIndex < 0 )
            {
                // determine the column index from the data provider
                cachedIndex = reportDataHandler.getColumnIdx( this );
                columnIndex = cachedIndex;
            }
            return reportDataHandler.getObject( columnIndex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // The output has the form Field text + "_" + label + "_" + short name + "_" + index, for
        // example "..._Label_NAME_3".
        return super.toString() + "_" + columnLabel + "_" + shortName + "_" + aliasIndex;
    }
}
