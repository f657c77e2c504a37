package com.inet.report.formula.ast;

import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;

/**
 * A field name in a formula, e.g. <code>{Orders.Amount}</code>, <code>{@Formula}</code>, <code>{?Prompt}</code>, the
 * field of a summary function or the field of a group name.
 */
public class Identifier extends FieldReference implements ReferenceNode {

    /**
     * Set by EvaluateAfter: the identifier only orders the evaluation after the referenced formula.
     */
    private boolean referenceOnly;

    /**
     * Creates the reference to a field.
     *
     * @param name the name of the field
     * @param position the position
     */
    public Identifier( String name, SourcePosition position ) {
        super( name, position );
    }

    /**
     * Creates the reference to the group name of the group on the field of the identifier, e.g.
     * <code>GroupName({Orders.Country})</code>.
     *
     * @param field the field of the group
     * @param position the position
     */
    public Identifier( Identifier field, SourcePosition position ) {
        super( field, position );
    }

    /**
     * Creates the reference to a summary field.
     *
     * @param name the name of the summarized field
     * @param secondField the name of the second field, e.g. of a correlation
     * @param group the name of the group field, null for a grand total
     * @param operation the summary operation
     * @param position the position
     * @param argument the n of an nth summary or the percentile
     * @param condition the group condition or -1
     */
    public Identifier( String name, String secondField, String group, int operation, SourcePosition position, Evaluable argument, int condition ) {
        super( name, secondField, group, operation, position, argument, condition );
    }

    /**
     * Returns the name of the field or the field if it is resolved.
     *
     * @return the name or the field
     */
    public Object getValue() {
        Object ref = getReference();
        // A resolved field yields its reference name; any other reference is returned as is, so
        // the result is not always a String.
        if( ref instanceof Field ) {
            return ((Field)ref).getRefName();
        }
        return ref;
    }

    /**
     * Returns the kind of the reference: -1 for a field, -2 for a group name, else the summary operation.
     *
     * @return the scope
     */
    public int getScope() {
        return getKind();
    }

    /**
     * Marks this identifier as a pure reference for the ordering of the evaluation.
     */
    public void markReference() {
        // There is no way to reset this; afterwards eval and getValueType ignore the field's
        // value.
        referenceOnly = true;
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException {
        // The referenced value is still evaluated and its exceptions still propagate; only the
        // result is replaced when the identifier is a pure reference.
        Object value = super.eval( context );
        return referenceOnly ? Constant.nullLiteral : value;
    }

    @Override
    public int getValueType( FormulaContext context ) throws ReportException {
        int type = super.getValueType( context );
        // Must stay consistent with eval, which returns the null literal for a pure reference.
        return referenceOnly ? 0 : type;
    }
}
