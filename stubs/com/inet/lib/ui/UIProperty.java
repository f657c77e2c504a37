// Small working replacement for the utility library's UIProperty: one field of a dialog description with its conditions.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.field.SelectOption;

/**
 * A field of a dialog: its id, kind, label, tooltip, options and the conditions under which it is
 * visible or enabled.
 * @param <T> the type of the value
 */
public class UIProperty<T> {

    /**
     * A condition on the value of another field.
     */
    public static class Condition {

        private final UIProperty<?>       property;

        private final UIConditionOperator operator;

        private final Object              value;

        private boolean                   negated;

        Condition( UIProperty<?> property, UIConditionOperator operator, Object value ) {
            this.property = property;
            this.operator = operator;
            this.value = value;
        }

        /**
         * Checks the condition against the values of the dialog.
         * @param values the values by field id
         * @return true if the condition holds
         */
        public boolean test( Map<String, Object> values ) {
            return operator.test( values.get( property.getId() ), value ) != negated;
        }
    }

    private final String             id;

    private final String             type;

    private final String             label;

    private final String             tooltip;

    private final List<SelectOption> options;

    private final List<Condition>    visibleConditions = new ArrayList<>();

    private final List<Condition>    enabledConditions = new ArrayList<>();

    private Condition                last;

    UIProperty( @Nonnull String id, @Nonnull String type, @Nullable String label, @Nullable String tooltip, @Nonnull List<SelectOption> options ) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.tooltip = tooltip;
        this.options = options;
    }

    /**
     * Returns the id, the key of the value.
     * @return the id
     */
    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * Returns the kind of the field, e.g. "select" or "checkbox".
     * @return the kind
     */
    @Nonnull
    public String getType() {
        return type;
    }

    /**
     * Returns the label.
     * @return the label
     */
    @Nullable
    public String getLabel() {
        return label;
    }

    /**
     * Returns the tooltip.
     * @return the tooltip
     */
    @Nullable
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Returns the options of a selection.
     * @return the options, empty for other fields
     */
    @Nonnull
    public List<SelectOption> getOptions() {
        return Collections.unmodifiableList( options );
    }

    /**
     * Shows the field only while another field has a value.
     * @param other the other field
     * @param operator the comparison
     * @param value the value
     * @return this field
     */
    @Nonnull
    public UIProperty<T> visibleWhen( @Nonnull UIProperty<?> other, @Nonnull UIConditionOperator operator, Object value ) {
        last = new Condition( other, operator, value );
        visibleConditions.add( last );
        return this;
    }

    /**
     * Enables the field only while another field has a value.
     * @param other the other field
     * @param operator the comparison
     * @param value the value
     * @return this field
     */
    @Nonnull
    public UIProperty<T> enabledWhen( @Nonnull UIProperty<?> other, @Nonnull UIConditionOperator operator, Object value ) {
        last = new Condition( other, operator, value );
        enabledConditions.add( last );
        return this;
    }

    /**
     * Negates the condition added last.
     * @return this field
     */
    @Nonnull
    public UIProperty<T> not() {
        if( last == null ) {
            throw new IllegalStateException( "No condition to negate for " + id );
        }
        last.negated = !last.negated;
        return this;
    }

    /**
     * Checks whether the field is visible and enabled for the values of the dialog.
     * @param values the values by field id
     * @return true if all its conditions hold
     */
    public boolean isActive( @Nonnull Map<String, Object> values ) {
        for( Condition c : visibleConditions ) {
            if( !c.test( values ) ) {
                return false;
            }
        }
        for( Condition c : enabledConditions ) {
            if( !c.test( values ) ) {
                return false;
            }
        }
        return true;
    }
}
