// Stand-in for the server platform's ConfigCondition: a condition on the value of a property, built step by step.
package com.inet.config.structure.model;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import com.inet.config.ConfigKey;

/**
 * A condition "property equals value", built with {@link #property}, {@link #equals()} and
 * {@link #value}, or the disjunction of two conditions built with {@link #or}.
 */
public class ConfigCondition {

    private String  property;

    private boolean equalsOperator;

    private String  value;

    private ConfigCondition[] alternatives;

    /**
     * Sets the property.
     * @param key the key of the property
     * @return this condition
     */
    @Nonnull
    public ConfigCondition property( @Nonnull String key ) {
        this.property = key;
        return this;
    }

    /**
     * Sets the property.
     * @param key the property
     * @return this condition
     */
    @Nonnull
    public ConfigCondition property( @Nonnull ConfigKey key ) {
        return property( key.getKey() );
    }

    /**
     * Sets the comparison to equality.
     * @return this condition
     */
    @Nonnull
    public ConfigCondition equals() {
        this.equalsOperator = true;
        return this;
    }

    /**
     * Sets the value to compare with.
     * @param compareValue the value
     * @return this condition
     */
    @Nonnull
    public ConfigCondition value( Object compareValue ) {
        this.value = String.valueOf( compareValue );
        return this;
    }

    /**
     * Makes this condition hold if one of two conditions holds.
     * @param first the first condition
     * @param second the second condition
     * @return this condition
     */
    @Nonnull
    public ConfigCondition or( @Nonnull ConfigCondition first, @Nonnull ConfigCondition second ) {
        this.alternatives = new ConfigCondition[] { first, second };
        return this;
    }

    /**
     * Checks the condition.
     * @param values the values of the properties as text
     * @return true if it holds
     */
    public boolean test( @Nonnull Map<String, String> values ) {
        if( alternatives != null ) {
            for( ConfigCondition c : alternatives ) {
                if( c.test( values ) ) {
                    return true;
                }
            }
            return false;
        }
        if( property == null || !equalsOperator ) {
            throw new IllegalStateException( "Incomplete condition" );
        }
        return Objects.equals( values.get( property ), value );
    }
}
