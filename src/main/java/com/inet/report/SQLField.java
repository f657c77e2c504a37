package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * An SQLField is a database field. The SQL expression represented by this SQL field is evaluated. The results can be
 * displayed in sections, etc.
 *
 * @see Field
 */
@PublicApi
public class SQLField extends Field implements ReferenceHolder, Validatable
{

    /** The current sql expression. */
    String sqlExpression = "";

    private Datasource datasource;

    private Validity validity;

    private ReferenceObjectList references = new ReferenceObjectList( this );

    /**
     * Constructor of SQLField.
     *
     * @param r the renderer
     */
    SQLField( RendererBase r )
    {
        // The field uses the first datasource of the renderer's tables.
        this( r, r.getDbTables().getDatasource( 0 ) );
    }

    /**
     * Constructor of SQLField
     *
     * @param r The renderer
     * @param datasource The {@link Datasource} for which the field should be created
     */
    SQLField( RendererBase r, Datasource datasource )
    {
        // A datasource is required. print and updateValidity dereference it.
        if( datasource == null )
        {
            throw new IllegalArgumentException( "Parameter 'datasource' is null" );
        }
        this.type = 17;
        this.renderer = (ReportRenderer<?>)r;
        this.datasource = datasource;
    }

    /**
     * Sets the field name.
     *
     * @param name new SQLField name
     * @throws ReportException is thrown if SQLField name is used and cannot create new one.
     */
    @Override
    public void setName( String name ) throws ReportException
    {
        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "The name of a SQL field can not be empty." );
        }
        // Re-setting the current name is a no-op and skips the uniqueness check.
        if( name.equals( this.name ) )
        {
            return;
        }
        // Without a renderer the name is neither checked nor stored.
        if( renderer == null )
        {
            return;
        }
        if( Fields.isNameInUse( renderer.sqlFields, name ) )
        {
            throw ValueExceptions.duplicateName( "SQLField", name, null );
        }
        try
        {
            // A ReportException from rename becomes an IllegalArgumentException. parseElement
            // relies on that to try numbered alternatives.
            rename( name );
        }
        catch( ReportException pe )
        {
            throw new IllegalArgumentException( "Name not allowed", pe );
        }
    }

    /**
     * Return the SQL expression.
     *
     * @return the SQL Expression as String
     */
    public String getSQLExpression()
    {
        return sqlExpression;
    }

    /**
     * Set the SQL-Expression of this field.
     *
     * @param formula new expression
     * @throws ReportException is thrown if it is impossible to change expression
     */
    public void setSQLExpression( String formula ) throws ReportException
    {
        try
        {
            // The text is stored before validation. The finally block keeps references and
            // dependent formulas in step even if a later step throws.
            this.sqlExpression = formula;
            updateValidity();
        }
        finally
        {
            updateReferences();

            ReferenceHolder[] re = getReferenceHolders();
            for( int i = 0; i < re.length; i++ )
            {
                if( re[i] instanceof FormulaField )
                {
                    FormulaField ff = (FormulaField)re[i];
                    // The unchanged formula is re-applied to each dependent formula field, so it
                    // is processed again against the new expression.
                    ff.setFormula( ff.getFormula() );
                }
            }
            Fields.notifyFieldRefresh( renderer, this, 3 );
        }
    }

    private void updateValidity()
    {
        // A blank expression is an error without opening a connection.
        if( sqlExpression == null || sqlExpression.trim().isEmpty() )
        {
            valueType = -1;
            validity = new Validity( Validity.States.ERROR,
                                     ReportExceptionFactory.createReportException( ReportErrorCode.EmptySQLField ) );
            return;
        }
        try (Connection c = this.datasource.getConnection())
        {
            // With no connection the result is UNKNOWN, not an error.
            if (c == null)
            {
                valueType = 11;
                validity = new Validity( Validity.States.UNKNOWN, null );
            }
            else
            {
                // The data factory is cast to Database. Any failure, including a
                // ClassCastException, lands in the catch and marks the field ERROR.
                valueType = ( (Database)datasource.getDataFactory() ).getSqlExpressionType( renderer.getDbTables(), datasource, sqlExpression, c );
                validity = new Validity( Validity.States.VALID, null );
            }
        }
        catch( Throwable exc )
        {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning( exc.toString() );
            }
            valueType = -1;
            validity = new Validity(Validity.States.ERROR, exc);
        }
    }

    /**
     * Method should be used to set expression text
     *
     * @param s expression text
     */
    void setExpressionText( String s )
    {
        // This stores the text without validation or reference updates, and leaves the cached
        // validity as it is.
        this.sqlExpression = s;
    }

    @Override
    Field[] getSubFields( int i )
    {
        return new SQLField[i];
    }

    /**
     * Replaces the table alias name in the SQL expression where it is followed by a dot.
     *
     * @param oldName the old alias name
     * @param newName the new alias name
     */
    public void changeAliasName( String oldName, String newName )
    {
        try
        {
            int iC = 0, olV = 0;
            String sql = this.sqlExpression;
            oldName = oldName.toUpperCase();
            String token;
            // Delimiters are returned as tokens, so summing the token lengths in iC tracks the
            // position in sql.
            StringTokenizer tokens = new StringTokenizer( sql, "\"'{() \n;./}", true );
            while( tokens.hasMoreTokens() )
            {
                token = tokens.nextToken().toUpperCase();
                olV = token.length();
                // The match ignores case and needs a '.' right after the token. With old name "T1"
                // and new name "A", "t1.id" becomes "A.id".
                if( token.equals( oldName ) && iC + olV < sql.length() && sql.charAt( iC + olV ) == '.' )
                {
                    sql = sql.substring( 0, iC ) + newName + sql.substring( iC + olV, sql.length() );
                    // The offset advances by the new name's length, keeping iC aligned with the
                    // already modified sql.
                    olV = newName.length();
                }
                iC += olV;
            }
            // The expression is assigned only after the loop, so an exception leaves it unchanged.
            this.sqlExpression = sql;
        }
        catch( Exception exc )
        {
            BaseUtils.warning( exc );
        }
    }

    /**
     * Writes the SQL expression and the datasource name.
     */
    @Override
    protected void writeBody( PrintWriter pw, int indent )
    {
        String indentStr = BaseUtils.getIndent( indent );
        final StringBuilder buf = new StringBuilder();
        buf.append( indentStr + ReportXmlWriter.toXmlText( sqlExpression ) + "\n" );
        ReportXmlWriter.appendValueElement( buf, indent, SQLField.Attribute.Datasource.name(), datasource.getDataSourceConfigurationName() );
        if (buf.length() > 0)
        {
            pw.print( buf );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addReferencedObject( ReferencedObject ro )
    {
        references.addReferencedObject( ro );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ReferencedObject[] getReferencedObjects()
    {
        return references.getReferencedObjects();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getRealReferencedObjectCount()
    {
        return references.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getReferencedObjectCount()
    {
        return references.getReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeReferencedObject( ReferencedObject ro )
    {
        references.removeReferencedObject( ro );
    }

    /**
     * Searches in SQL-expression promptID variables. They are the same as Field names. If the promptIDs are matching
     * fields, the SQLField is a referencedObject.
     */
    @Override
    public final void setReferences()
    {
        PromptField[] promptIDs = renderer.getPromptFields();
        if( promptIDs != null )
        {
            for( int i = 0; i < promptIDs.length; i++ )
            {
                String name = promptIDs[i].getPlaceholderName();
                int cursor = -1;
                // Starting at cursor + 1 counts overlapping occurrences. The holder is added once
                // per occurrence.
                while( ( cursor = sqlExpression.indexOf( name, cursor + 1 ) ) != -1 )
                {
                    promptIDs[i].addReferenceHolder( this );
                }
            }
        }
    }

    /**
     * Removes the referenced objects and this field as reference holder from the prompt fields used in the
     * SQL-expression.
     */
    @Override
    public final void resetReferences()
    {
        references.resetReferences();

        PromptField[] raw = renderer.getPromptFields();
        if( raw != null )
        {
            for( int i = 0; i < raw.length; i++ )
            {
                // Removal searches "{?name}", while setReferences searches getPlaceholderName().
                // Both run once per occurrence in the current expression.
                String name = "{?" + raw[i].name + "}";
                int cursor = -1;
                while( ( cursor = sqlExpression.indexOf( name, cursor + 1 ) ) != -1 )
                {
                    raw[i].removeReferenceHolder( this );
                }
            }
        }
    }

    /**
     * Searches in SQL-expression promptID variables. They are the same as Field names. If the promptIDs are matching
     * fields, the SQLField is a referencedObject. After this first all references are removed and then
     * {@link #setReferences()} is called.
     */
    private final void updateReferences()
    {
        // The reset comes first so occurrences already registered are not added a second time.
        resetReferences();
        setReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsed()
    {
        return super.isUsed();
    }

    private static enum Attribute
    {
        Name,
        ShortName,
        Datasource
    }

    @Override
    public NodeParser parseElement( XMLTag xmlTag, String qName, Attributes atts, Map<String, Object> properties )
        throws FatalParserException
    {
        try
        {
            // valueOf throws for names outside Attribute. The catch then hands the element to the
            // superclass.
            Attribute attribute = SQLField.Attribute.valueOf( qName );
            String vs = atts.getValue( "value" );
            switch (attribute) {
                case Name:
                    try {
                        setName( vs );
                    } catch( IllegalArgumentException t ) {
                        BaseUtils.printStackTrace( t );
                        // On a name clash, "name (1)" to "name (9999)" are tried, stopping at the
                        // first one accepted.
                        int count = 1;
                        while (true && count < 10000) {
                            try {
                                setName(vs + " (" + count + ")");
                                break;
                            } catch (IllegalArgumentException e) {
                                count++;
                            }
                        }
                        // If no numbered name was accepted, a nanoTime suffix is appended. A
                        // ReportException from setName goes to the outer catch.
                        if (getName() == null) {
                            setName(vs + " " + System.nanoTime());
                        }
                    }
                    break;
                case Datasource:
                    Datasource foundDatasource = this.renderer.getDbTables().getDatasource( vs );
                    if( foundDatasource != null )
                    {
                        datasource = foundDatasource;
                    }
                    // else the current datasource is kept
                    break;
                default:
                    break;
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            return super.parseElement( xmlTag, qName, atts, properties );
        }
        return null;
    }

    @Override
    public void parseText( String text, Map<String, Object> properties )
    {
        try
        {
            // While the type is unknown (-1), the full setter validates. Otherwise only the text
            // is stored.
            if( this.valueType == -1 )
            {
                setSQLExpression( text );
            }
            else
            {
                setExpressionText( text );
            }
        }
        catch( ReportException pe )
        {
            BaseUtils.printStackTrace( pe );
        }
    }

    @Override
    public Field duplicate( String name )
    {
        try
        {
            // The copy keeps the value type, expression and datasource of this field.
            return renderer.getFields().addSQLField( name, valueType, getSQLExpression(), datasource );
        }
        catch( ReportException e )
        {
            throw new IllegalArgumentException( "could not duplicate SQL field " + name, e );
        }
    }

    /**
     * Return the reference datasource
     *
     * @return the {@link Datasource} for this field
     */
    public Datasource getDatasource()
    {
        return datasource;
    }

    @Override
    public Validity validate()
    {
        // Validity is computed on the first call and cached. setSQLExpression recomputes it.
        if(validity == null)
        {
            updateValidity();
        }
        return validity;
    }

    @Override
    Object getValue() throws ReportException
    {
        ReportDataHandler dataProvider = renderer.getDataProvider();
        // Without a row source, the expression itself is returned in parentheses, e.g. "(a+b)".
        if (dataProvider.getRowSource() == null) {
            return "(" + sqlExpression + ")";
        }
        
        int cV = cachedIndex;
        if (cV < 0) {
            cachedIndex = dataProvider.getColumnIdx(this);
            cV = cachedIndex;
        }
        return dataProvider.getObject(cV);
    } 
}
