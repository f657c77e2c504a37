package com.inet.report.formula.ast;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A variable of the formula language. Local variables live in a formula, global variables in the report and shared
 * variables in the report and its subreports.
 */
public class LocalVariable implements LoopVariable, Serializable {

    /** scope of a variable local to the formula */
    public static final int SCOPE_LOCAL = 0;

    /** scope of a variable of the report */
    public static final int SCOPE_GLOBAL = 1;

    /** scope of a variable shared with the subreports */
    public static final int SCOPE_SHARED = 2;

    private final String name;

    private final int scope;

    /**
     * Integer.MIN_VALUE marks a variable whose type is not known yet. getValueType reports it as
     * 0, and hasValueType tests for it.
     */
    private int valueType = Integer.MIN_VALUE;

    private Object value;

    private boolean set;

    private boolean used;

    private Evaluable expression;

    private SourcePosition position;

    private final ArrayList<FormulaField> referencingFields = new ArrayList<>();

    /**
     * Creates a variable.
     *
     * @param name the name, stored lower case
     * @param valueType the declared type or Integer.MIN_VALUE if not known
     * @param scope the scope, one of the SCOPE constants
     */
    public LocalVariable( String name, int valueType, int scope ) {
        // The name is always stored lower case, so getName and toString return the lower-case
        // form. A null name throws a NullPointerException here.
        this.name = name.toLowerCase();
        this.valueType = valueType;
        this.scope = scope;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the scope of the variable
     */
    public int getScope() {
        return scope;
    }

    /**
     * {@inheritDoc} The variable gets the default value of its type, e.g. when the report starts.
     */
    @Override
    public void bind( FormulaContext formula ) throws ReportException {
        used = true;
        // Without a known type the variable gets no value and stays unset, so VariableAccess binds
        // it again on the next read.
        value = valueType != Integer.MIN_VALUE ? EvalHelper.defaultValue( valueType, position, true, formula ) : null;
        // The variable counts as set only if the default value of its type is not null.
        set = value != null;
    }

    @Override
    public void assignValue( Object value, FormulaContext context ) {
        this.value = value;
        this.set = true;
        this.used = true;
    }

    @Override
    public Object getValue( FormulaContext context ) {
        return value;
    }

    @Override
    public void assignExpression( Evaluable expression, FormulaContext context ) {
        this.expression = expression;
    }

    @Override
    public Evaluable getExpression( FormulaContext context ) {
        return expression;
    }

    @Override
    public int getValueType( FormulaContext context ) {
        // Unknown is reported as 0, as the Node2 contract requires.
        return valueType == Integer.MIN_VALUE ? 0 : valueType;
    }

    @Override
    public void assignValueType( int valuetype, FormulaContext context ) {
        this.valueType = valuetype;
    }

    /**
     * @return true if the type of the variable is known
     */
    public boolean hasValueType() {
        return valueType != Integer.MIN_VALUE;
    }

    /**
     * @return true if a value was assigned
     */
    public boolean isSet() {
        return set;
    }

    /**
     * @return true if a formula uses this variable
     */
    public boolean isUsed() {
        return used;
    }

    @Override
    public void reset( FormulaContext context ) {
        // This clears only the value. The type, the used flag and the assigned expression are
        // kept.
        value = null;
        set = false;
    }

    /**
     * Returns the formula fields that declare this variable.
     *
     * @return the list of fields
     */
    public ArrayList<FormulaField> getReferencingFields() {
        // This is the live list: changes by the caller change the variable.
        return referencingFields;
    }

    @Override
    public SourcePosition getPosition() {
        return position;
    }

    @Override
    public void setPosition( SourcePosition position ) {
        this.position = position;
    }

    @Override
    public Node2[] getChildren() {
        // A variable is a leaf of the syntax tree.
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
