/*
 * Evaluates to null, but as a side effect passes a numeric option value into the formula context,
 * choosing the option by token type. A non-numeric value is ignored. The node reports value type 0
 * and evaluation time 0. It is shared rather than copied, and it cannot be rendered as SQL.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.Token;

/**
 * An option node for the formula options. On evaluation a numeric option
 * value is passed to the formula context.
 */
public class OptionNode extends FormulaNode {

    /**
     * Its type selects which context option eval sets, and its text appears in toString.
     */
    private Token token;

    private Object optionValue;

    /**
     * Creates a new option node.
     *
     * @param type
     *            The Option type
     * @param optionValue
     *            the value of the option
     * @param p
     *            The position in the formula.
     */
    public OptionNode( Token type, Object optionValue, SourcePosition p ) {
        super( p );
        this.token = type;
        this.optionValue = optionValue;
    }

    @Override
    public void checkContext( FormulaContext f, int c ) throws ReportException {
    }

    @Override
    public Object eval( FormulaContext f ) throws ReportException {
        // The two checks are independent. The number is cut with intValue, so 2.7 becomes 2; a
        // non-Number value leaves the context unchanged.
        if( token.getType() == 432 && optionValue instanceof Number ) {
            f.setOptionOne( ((Number)optionValue).intValue() );
        }

        if( token.getType() == 352 && optionValue instanceof Number ) {
            f.setOptionTwo( ((Number)optionValue).intValue() );
        }

        // The result carries no value; callers see only the side effect on the context.
        return null;
    }

    @Override
    public int getEvaluateTime( FormulaContext f ) throws ReportException {
        return 0;
    }

    @Override
    public int getValueType( FormulaContext f ) throws ReportException {
        return 0;
    }

    @Override
    FormulaNode copyNode() {
        // Copies of a tree share this instance; no shown method changes its fields after
        // construction.
        return this;
    }

    @Override
    Evaluable optimizeArgs( FormulaContext f ) throws ReportException {
        return this;
    }

    @Override
    public void setReferencing( FormulaContext f ) throws ReportException {
    }

    @Override
    public String toSql( FormulaContext f, SqlSyntax sqlSyntax, boolean isPlaceholder, boolean isTopLevel )
                                                                                                             throws ReportException {
        // Throws the null-value error for every call, regardless of its arguments.
        throw FormulaUtils.nullValueError( getPosition() );
    }

    @Override
    public String toString() {
        return "OPTION " + token.getText() + " " + optionValue;
    }

    @Override
    public ReferenceNode[] getReferences() {
        return null;
    }

}
