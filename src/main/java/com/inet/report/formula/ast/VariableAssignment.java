package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.number.NumberConverter;

/**
 * The assignment of a value to a variable, <code>x := value</code>. The value of the node is the assigned value.
 */
public class VariableAssignment extends Expression {

    private final LoopVariable variable;

    private Evaluable value;

    /**
     * @param variable the variable
     * @param value the expression of the value
     * @param position the position
     */
    public VariableAssignment( LoopVariable variable, Evaluable value, SourcePosition position ) {
        super( position );
        this.variable = variable;
        this.value = value;
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException {
        // The value is evaluated with the variable's type as the expected type.
        Object v = EvalHelper.evaluate( value, EvalHelper.prepare( value, getPosition() ), variable.getValueType( context ), context );
        int type = variable.getValueType( context );
        if( v instanceof Number && (type == NUMBER || type == CURRENCY) && FormulaUtils.isCurrency( v ) != (type == CURRENCY) ) {
            // the variable keeps its declared type: a currency variable holds currency amounts
            v = NumberConverter.fromDouble( ((Number)v).doubleValue(), type == CURRENCY );
        } else if( v instanceof Number && !(v instanceof NumberConverter) ) {
            // Other numbers are normalized to a non-currency NumberConverter. For example, a
            // double 1.5 assigned to a currency variable becomes the currency amount 1.5 (branch
            // above).
            v = NumberConverter.fromDouble( ((Number)v).doubleValue(), false );
        }
        // The converted value is both stored and returned.
        variable.assignValue( v, context );
        return v;
    }

    @Override
    public int getValueType( FormulaContext context ) throws ReportException {
        // An untyped variable takes the type of its value expression on the first query. The type
        // is then stored in the variable, so later queries and other formulas see it.
        int type = variable.getValueType( context );
        if( type <= 0 && value != null ) {
            type = value.getValueType( context );
            if( type > 0 ) {
                variable.assignValueType( type, context );
            }
        }
        return type;
    }

    @Override
    public void checkContext( FormulaContext context, int expected ) throws ReportException {
        if( value != null ) {
            value.checkContext( context, expected );
        }
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException {
        return value != null ? value.getEvaluateTime( context ) : 0;
    }

    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean allowTransit, boolean fieldTransit ) throws ReportException {
        throw EvalHelper.createSqlNotSupported( getPosition() );
    }

    @Override
    Evaluable simplify( FormulaContext context ) throws ReportException {
        if( value != null ) {
            value = value.optimize( context );
        }
        return this;
    }

    @Override
    Expression copyNode() {
        // The copy shares the variable and the value expression. Its simplify replaces only its
        // own field.
        return new VariableAssignment( variable, value, getPosition() );
    }

    @Override
    public void setReferencing( FormulaContext context ) throws ReportException {
        if( value != null ) {
            value.setReferencing( context );
        }
    }

    @Override
    public Node2[] getDependencies() {
        return toChildren( variable, value );
    }

    @Override
    public String toString() {
        return variable.getName() + " := " + value;
    }
}
