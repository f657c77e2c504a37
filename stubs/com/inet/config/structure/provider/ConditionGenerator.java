// Stand-in for the server platform's ConditionGenerator: creates conditions and the actions bound to them.
package com.inet.config.structure.provider;

import javax.annotation.Nonnull;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;

/**
 * Creates conditions and the actions that show or enable items while they hold.
 */
public class ConditionGenerator {

    /**
     * Starts a condition.
     * @return the condition
     */
    @Nonnull
    public ConfigCondition createCondition() {
        return new ConfigCondition();
    }

    /**
     * Enables a property while a condition holds.
     * @param condition the condition
     * @param key the property
     * @return the action
     */
    @Nonnull
    public ConfigConditionAction enableActionFor( @Nonnull ConfigCondition condition, @Nonnull ConfigKey key ) {
        return enableActionFor( condition, key.getKey() );
    }

    /**
     * Enables an item while a condition holds.
     * @param condition the condition
     * @param key the key of the item
     * @return the action
     */
    @Nonnull
    public ConfigConditionAction enableActionFor( @Nonnull ConfigCondition condition, @Nonnull String key ) {
        return new ConfigConditionAction( condition, ConfigConditionAction.Kind.ENABLE, key );
    }

    /**
     * Shows a property while a condition holds.
     * @param condition the condition
     * @param key the property
     * @return the action
     */
    @Nonnull
    public ConfigConditionAction visibleActionFor( @Nonnull ConfigCondition condition, @Nonnull ConfigKey key ) {
        return visibleActionFor( condition, key.getKey() );
    }

    /**
     * Shows an item while a condition holds.
     * @param condition the condition
     * @param key the key of the item
     * @return the action
     */
    @Nonnull
    public ConfigConditionAction visibleActionFor( @Nonnull ConfigCondition condition, @Nonnull String key ) {
        return new ConfigConditionAction( condition, ConfigConditionAction.Kind.VISIBLE, key );
    }
}
