// Stand-in for the server platform's ConfigConditionAction: shows or enables an item of the configuration while a condition holds.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;

/**
 * Shows or enables an item while a condition holds.
 */
public class ConfigConditionAction {

    /**
     * What happens with the item.
     */
    public enum Kind {
        /** the item is visible while the condition holds */
        VISIBLE,
        /** the item is enabled while the condition holds */
        ENABLE
    }

    private final ConfigCondition condition;

    private final Kind            kind;

    private final String          target;

    /**
     * Creates the action.
     * @param condition the condition
     * @param kind what happens
     * @param target the key of the item
     */
    public ConfigConditionAction( @Nonnull ConfigCondition condition, @Nonnull Kind kind, @Nonnull String target ) {
        this.condition = condition;
        this.kind = kind;
        this.target = target;
    }

    /**
     * Returns the condition.
     * @return the condition
     */
    @Nonnull
    public ConfigCondition getCondition() {
        return condition;
    }

    /**
     * Returns what happens.
     * @return the kind
     */
    @Nonnull
    public Kind getKind() {
        return kind;
    }

    /**
     * Returns the key of the item.
     * @return the key
     */
    @Nonnull
    public String getTarget() {
        return target;
    }
}
