package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;

/**
 * Reads a variable, or declares it: a declaration gives the variable the default value of its type if it has no
 * value yet.
 */
public class VariableAccess extends Expression implements ReferenceNode {

    private final LoopVariable variable;

    private final boolean declaration;

    /**
     * @param variable the variable
     * @param declaration true for the declaration of the variable
     * @param position the position
     */
    public VariableAccess( LoopVariable variable, boolean declaration, SourcePosition position ) {
        super( position );
        this.variable = variable;
        this.declaration = declaration;
    }

    /**
     * @return the variable
     */
    public LoopVariable getVariable() {
        return variable;
    }

    @Override
    public Object getReference() {
        return variable;
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException {
        // a declaration or a read of a variable without value gives it the default value of its type; a variable
        // with a value keeps it, so that global variables can sum up over the records
        if( variable instanceof LocalVariable && !((LocalVariable)variable).isSet() ) {
            // A local variable without a value gets its default value. One with a value keeps it.
            variable.bind( context );
        } else if( declaration && !(variable instanceof LocalVariable) ) {
            variable.bind( context );
        }
        return variable.getValue( context );
    }

    @Override
    public int getValueType( FormulaContext context ) {
        return variable.getValueType( context );
    }

    @Override
    public void checkContext( FormulaContext context, int expected ) {
        // a variable can be used in any context
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) {
        // 3 is the phase "while printing records" of RecordPhaseNode.
        if( variable instanceof LocalVariable && ((LocalVariable)variable).getScope() != LocalVariable.SCOPE_LOCAL ) {
            // global and shared variables are only defined while printing
            return 3;
        }
        return 0;
    }

    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean allowTransit, boolean fieldTransit ) throws ReportException {
        throw EvalHelper.createSqlNotSupported( getPosition() );
    }

    @Override
    Evaluable simplify( FormulaContext context ) {
        return this;
    }

    @Override
    Expression copyNode() {
        // The node has only final fields, so sharing it instead of copying is enough.
        return this;
    }

    @Override
    public void setReferencing( FormulaContext context ) {
        // variables reference no fields
    }

    @Override
    public Node2[] getDependencies() {
        // The variable itself is the only dependency.
        return new Node2[] { variable };
    }

    @Override
    public String toString() {
        return variable.getName();
    }
}
