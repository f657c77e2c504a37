// Stand-in for the server platform's ConfigStructureProvider: a plug-in's part of the configuration structure.
package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;

/**
 * Contributes groups, categories, property groups, properties and conditions to the configuration
 * structure, validates and saves values and runs actions.
 */
public interface ConfigStructureProvider {

    /**
     * Adds the groups.
     * @param configGroups receives the groups
     * @param advancedMode true in the advanced mode
     * @param settings the values
     */
    void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean advancedMode, @Nonnull ConfigStructureSettings settings );

    /**
     * Adds the categories of a group.
     * @param categories receives the categories
     * @param categoryGroupKey the group
     * @param advancedMode true in the advanced mode
     * @param settings the values
     */
    void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String categoryGroupKey, boolean advancedMode, @Nonnull ConfigStructureSettings settings );

    /**
     * Returns the icon of a category.
     * @param categoryKey the category
     * @return the icon, null if this provider has none for it
     */
    @Nullable
    URL getCategoryIcon( @Nonnull String categoryKey );

    /**
     * Adds the property groups of a category.
     * @param configPropertyGroups receives the groups
     * @param categoryKey the category
     * @param advancedMode true in the advanced mode
     * @param settings the values
     */
    void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advancedMode,
                              @Nonnull ConfigStructureSettings settings );

    /**
     * Adds the conditions of a category.
     * @param actions receives the conditions
     * @param categoryKey the category
     * @param advancedMode true in the advanced mode
     * @param settings the values
     */
    void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey, boolean advancedMode, @Nonnull ConfigStructureSettings settings );

    /**
     * Adds the properties of a property group.
     * @param configProperties receives the properties
     * @param propertyGroupKey the property group
     * @param advancedMode true in the advanced mode
     * @param settings the values
     */
    void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advancedMode, @Nonnull ConfigStructureSettings settings );

    /**
     * Validates the values of a category.
     * @param categoryKey the category, null for all
     * @param messages receives the messages
     * @param conditionActions the conditions of the category
     * @param settings the values
     */
    void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditionActions,
                   @Nonnull ConfigStructureSettings settings );

    /**
     * Runs an action.
     * @param actionKey the action
     * @param messages receives the messages
     * @param settings the values
     */
    void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings );

    /**
     * Saves a value.
     * @param key the key
     * @param value the value
     * @param settings the values
     * @return whether this provider saved it
     */
    ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings );

    /**
     * Returns the options of a selection property.
     * @param propertyKey the property
     * @param searchString the text the user typed
     * @param settings the values
     * @return the options, null if this provider has none for the property
     */
    @Nullable
    List<LocalizedKey> getSelectValues( @Nonnull String propertyKey, String searchString, ConfigStructureSettings settings );
}
