package com.inet.report.formula.ast;

/**
 * A node that references something outside of the formula: a field, a formula or a variable.
 */
public interface ReferenceNode extends Node2 {

    /**
     * Returns the referenced object or its name if it is not resolved yet.
     *
     * @return the reference
     */
    Object getReference();
}
