package com.inet.report.formula.ast;

/**
 * Stands for a value that is not known yet, e.g. of a prompt without value while the syntax is checked. It evaluates
 * to the default value of its type.
 */
public class DefaultValueNode extends PlaceholderEvaluable {

    /**
     * @param valueType the type of the unknown value
     */
    public DefaultValueNode( int valueType ) {
        // The value is produced by PlaceholderEvaluable for this type, the same path
        // EvalHelper.defaultValue takes for the scalar types.
        super( valueType );
    }
}
