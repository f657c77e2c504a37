package com.inet.report.formula.ast;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.SourcePosition;

/**
 * A constant of a formula: a literal, a predefined constant such as <code>crRed</code>, or an array literal.
 */
public class Constant extends ConstantEvaluable {

    /**
     * The null literal. Evaluation returns it where a value is explicitly null, e.g. for an empty field reference.
     */
    public static final ConstantEvaluable nullLiteral = ConstantEvaluable.nullLiteral;

    /**
     * The constant for the keyword "null" of the formula language.
     */
    public static final Constant NULL = new Constant( 2400, null );

    /**
     * The value of a variable that was declared with a null value.
     */
    public static final Object NULL_VALUE = nullLiteral;

    /**
     * Creates a predefined constant.
     *
     * @param code the code of the constant
     * @param position the position
     */
    public Constant( int code, SourcePosition position ) {
        // NULL is created with code 2400. FormulaUtils.evaluateOperand lets a ConstantEvaluable
        // whose getKind() is 2400 give null without applying the null behavior.
        super( code, position );
    }

    /**
     * Creates an array constant.
     *
     * @param elements the nodes of the elements
     * @param position the position
     */
    public Constant( Evaluable[] elements, SourcePosition position ) {
        // A null array of elements is stored as an empty array, so an array constant built here
        // never holds a null element list.
        super( elements != null ? elements : new Evaluable[0], position );
    }

    /**
     * Creates a literal.
     *
     * @param value the value
     * @param valueType the type or -1 to derive the type from the value
     * @param position the position
     */
    public Constant( Object value, int valueType, SourcePosition position ) {
        super( value, valueType, position );
    }

    /**
     * Returns the value of this constant without evaluation.
     *
     * @return the value
     */
    public Object getValue() {
        // Returns the stored value directly, without the null literal mapping that
        // EvalHelper.evaluate applies.
        return value;
    }
}
