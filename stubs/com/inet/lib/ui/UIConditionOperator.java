// Small working replacement for the utility library's UIConditionOperator: the comparisons of dialog conditions.
package com.inet.lib.ui;

import java.util.Objects;

/**
 * Compares the value of a dialog field with a given value.
 */
public enum UIConditionOperator {
    /** the values are equal, compared as text */
    EQ;

    /**
     * Compares a field value with a condition value.
     * @param fieldValue the value of the field
     * @param conditionValue the value of the condition
     * @return true if the condition holds
     */
    public boolean test( Object fieldValue, Object conditionValue ) {
        return Objects.equals( fieldValue == null ? null : String.valueOf( fieldValue ), conditionValue == null ? null : String.valueOf( conditionValue ) );
    }
}
