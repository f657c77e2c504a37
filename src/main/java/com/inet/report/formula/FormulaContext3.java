package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.FieldReference;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.ast.NullAbortException;
import com.inet.report.formula.parser.FormulaParser;
import com.inet.report.formula.parser.FunctionBuilder;
import com.inet.report.i18n.ReportErrorCode;

/**
 * A parsed formula with the context of its evaluation. The formula is the formula of a formula field or a text.
 */
public class FormulaContext3 extends FormulaContext implements ParsedFormula {

    /**
     * Own formula text. When it is null, the text is read from the current formula data instead.
     */
    private String formulaText;

    private FunctionBuilder builder;

    private Evaluable tree;

    /**
     * True only after a successful parse of the current text. setFormulaData resets it, so the
     * next access parses again.
     */
    private boolean parsed;

    private String name;

    /**
     * Used only when the formula data has no local variable map of its own.
     */
    private final FormulaVariableMap ownVariables = new FormulaVariableMap();

    /**
     * Creates the context of a formula.
     *
     * @param parent the context of the report
     * @param formula the text of the formula, null if the formula is the formula of a formula field
     * @param syntax the syntax, 1002 for the Basic syntax
     */
    public FormulaContext3( FormulaContext parent, String formula, int syntax ) {
        super( parent );
        this.formulaText = formula;
        setSyntax( syntax );
    }

    /**
     * Set the builder of the function calls, e.g. to collect the arguments of some functions.
     *
     * @param builder the builder
     */
    void setBuilder( FunctionBuilder builder ) {
        this.builder = builder;
    }

    /**
     * Set the name of the formula for messages.
     *
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the name of the formula
     */
    public String getName() {
        if( name == null && getFormula() != null ) {
            return getFormula().getName();
        }
        return name;
    }

    /**
     * Set the formula field or other formula data of this context.
     *
     * @param data the data, null to use the text of this context
     */
    public void setFormulaData( IFormulaData data ) {
        // When the formula data is detached and no own text is set, its text is copied first.
        // getText then still returns it after setCurrentFormula(null).
        if( data == null && getFormula() != null && formulaText == null ) {
            formulaText = getFormula().getFormula();
        }
        setCurrentFormula( data );
        if( data != null ) {
            // Every syntax other than Basic is mapped to the Crystal syntax.
            setSyntax( data.getSyntax() == FormulaField.SYNTAX_BASIC ? FormulaField.SYNTAX_BASIC : FormulaField.SYNTAX_CRYSTAL );
        }
        parsed = false;
    }

    /**
     * Set the formula field of this context.
     *
     * @param field the field
     */
    public void setFormulaData( FormulaField field ) {
        setFormulaData( (IFormulaData)field );
    }

    private String getText() {
        IFormulaData data = getFormula();
        // An explicit text takes precedence over the text of the formula data.
        return data != null && formulaText == null ? data.getFormula() : formulaText;
    }

    private FormulaVariableMap variables() {
        IFormulaData data = getFormula();
        if( data != null && data.getLocalVariables() != null ) {
            return data.getLocalVariables();
        }
        return ownVariables;
    }

    @Override
    public FormulaVariableMap getLocalVariables() {
        return variables();
    }

    @Override
    public void parse() throws ReportException {
        IFormulaData data = getFormula();
        if( data != null ) {
            // Cleared before the parser is created, because the parser receives variables() to
            // record the declarations of this text.
            data.clearLocalVariables();
        }
        String text = getText();
        FormulaParser parser = new FormulaParser( builder != null ? builder : new FunctionBuilder( this ), this, getSyntax(), variables() );
        Evaluable result;
        try {
            // A null or blank text gives a null tree. That counts as an empty formula, not as an
            // error.
            result = text == null || text.trim().isEmpty() ? null : parser.parse( text );
        } catch( FormulaException e ) {
            // The name is added so that the message tells which formula failed.
            e.setFormulaName( getName() );
            throw e;
        }
        // These are set only after a successful parse. After a syntax error the context stays
        // unparsed, and the next access parses again.
        tree = result;
        parsed = true;
        if( data != null ) {
            data.setFormulaTree( result );
        }
    }

    /**
     * Parse the formula if it was not parsed yet.
     *
     * @throws ReportException if the formula has a syntax error
     */
    public void compile() throws ReportException {
        // The tree is stored in the formula data and can be cleared there independently of the
        // parsed flag. So this also parses again when the data holds no tree for a non-blank text.
        if( !parsed || (getFormula() != null && getFormula().getFormulaTree() == null && !isEmptyText()) ) {
            parse();
        }
    }

    private boolean isEmptyText() {
        String text = getText();
        return text == null || text.trim().isEmpty();
    }

    @Override
    public Evaluable getFormulaTree() throws ReportException {
        IFormulaData data = getFormula();
        if( data != null ) {
            // With formula data, the tree stored there is the one returned and the own tree field
            // is ignored. A blank text is not parsed again on every call.
            if( data.getFormulaTree() == null && !isEmptyText() ) {
                parse();
            }
            return data.getFormulaTree();
        }
        if( !parsed ) {
            parse();
        }
        return tree;
    }

    /**
     * Keeps the tree of the formula data and the own tree the same.
     */
    private void setTree( Evaluable newTree ) {
        IFormulaData data = getFormula();
        if( data != null ) {
            data.setFormulaTree( newTree );
        }
        tree = newTree;
    }

    @Override
    public boolean isEmpty() throws ReportException {
        return getFormulaTree() == null;
    }

    /**
     * Evaluate the formula.
     *
     * @return the value, null for an empty formula
     * @throws ReportException if the evaluation fails
     */
    public Object evaluate() throws ReportException {
        Evaluable t = getFormulaTree();
        if( t == null ) {
            return null;
        }
        // Only variables of local scope are reset before each evaluation. Variables of other
        // scopes keep their values between evaluations.
        for( Object v : variables().values() ) {
            LocalVariable var = (LocalVariable)v;
            if( var.getScope() == LocalVariable.SCOPE_LOCAL ) {
                var.reset( this );
            }
        }
        Object value;
        try {
            value = t.eval( this );
        } catch( NullAbortException e ) {
            return null;
        } catch( FormulaException e ) {
            e.setFormulaField( this );
            throw e;
        }
        // The null literal is turned into Java null, so callers see only one representation of
        // null.
        if( value == Constant.nullLiteral ) {
            return null;
        }
        return value;
    }

    @Override
    public int calculateValueType( boolean force ) throws ReportException {
        Evaluable t = getFormulaTree();
        if( t == null ) {
            // An empty formula has the value type 0, which getValueTypeString names "Unknown".
            return 0;
        }
        return t.getValueType( this );
    }

    @Override
    public void checkContext() throws ReportException {
        Evaluable t = getFormulaTree();
        if( t == null ) {
            return;
        }
        t.checkContext( this, getFormulaType() );
        if( getFormulaType() == FormulaField.FORMULA_RECORD_SELECTION || getFormulaType() == FormulaField.FORMULA_GROUP_SELECTION ) {
            int type = t.getValueType( this );
            // A selection formula must be Boolean. Type 0, e.g. of an empty formula, is accepted.
            if( type != 0 && type != Evaluable.BOOLEAN ) {
                throw FormulaException.create( ReportErrorCode.FunctionTypeRequired, null, getName(), "Boolean", FormulaEngine.getValueTypeString( type ) );
            }
        }
    }

    @Override
    public void optimize() throws ReportException {
        Evaluable t = getFormulaTree();
        if( t != null ) {
            // The optimized tree replaces the tree both here and in the formula data.
            setTree( t.optimize( this ) );
        }
    }

    /**
     * @return the evaluation time of the formula: 0 before reading records to 3 while printing records
     * @throws ReportException if the formula has an error
     */
    public int getEvaluateTime() throws ReportException {
        Evaluable t = getFormulaTree();
        // An empty formula has the evaluation time 0.
        return t == null ? 0 : t.getEvaluateTime( this );
    }

    /**
     * Whether the formula uses values of the database.
     *
     * @return true if it references database fields or SQL expressions
     */
    public boolean usesDatabaseValues() {
        try {
            Evaluable t = getFormulaTree();
            // Also walks the trees of referenced formula fields, so database values used through
            // another formula count too.
            FormulaNodeIterator<FieldReference> it = new FormulaNodeIterator<>( t, FieldReference.class, true );
            while( it.hasNext() ) {
                FieldReference ref = it.nextNode();
                Object o = ref.getReference();
                // Only fields of type 14 or 17 count here.
                if( o instanceof Field && (((Field)o).getType() == 14 || ((Field)o).getType() == 17) ) {
                    return true;
                }
                // Any other reference by name counts as a database value, except names that start
                // with "@" or "?".
                if( o instanceof String && !((String)o).startsWith( "@" ) && !((String)o).startsWith( "?" ) ) {
                    return true;
                }
            }
        } catch( ReportException e ) {
            return false;
        }
        return false;
    }

    @Override
    public void createReferences() throws ReportException {
        IFormulaData data = getFormula();
        Evaluable t = getFormulaTree();
        if( t == null ) {
            return;
        }
        t.setReferencing( this );
        if( data instanceof FormulaField ) {
            FormulaField field = (FormulaField)data;
            // This iterator does not go into referenced formulas, so only direct references are
            // registered.
            FormulaNodeIterator<FieldReference> it = new FormulaNodeIterator<>( t, FieldReference.class );
            while( it.hasNext() ) {
                Object o = it.nextNode().getReference();
                // The field itself is skipped, so a self-reference does not make it its own
                // reference holder.
                if( o instanceof com.inet.report.ReferencedObject && o != field ) {
                    com.inet.report.ReferencedObject ref = (com.inet.report.ReferencedObject)o;
                    ref.addReferenceHolder( field ); // registers the object at the field too
                }
            }
        }
    }

    @Override
    public Object resolveReference( boolean fatal, String refName, boolean lenient ) throws ReportException {
        return findField( fatal, refName, lenient );
    }

    @Override
    public ToSQLResult toSql( SqlSyntax syntax, boolean allowTransit, boolean fieldTransit, FieldFilter filter ) throws ReportException {
        Evaluable t = getFormulaTree();
        ToSQLResult result = new ToSQLResult( syntax, t );
        if( t == null ) {
            return result;
        }
        // The filter is set only while this translation runs. The finally block clears it even on
        // an error.
        setSqlFieldFilter( filter );
        try {
            result.setSqlResult( t.toSql( this, syntax, allowTransit, fieldTransit ) );
        } catch( ReportException e ) {
            // Errors of the translation are collected in the result instead of being thrown.
            result.addPartExceptions( e );
        } finally {
            setSqlFieldFilter( null );
        }
        return result;
    }
}
