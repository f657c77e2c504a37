// Stand-in for the server platform's AbstractStructureProvider: a base for structure providers with helpers to translate texts and add properties.
package com.inet.config.structure.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.plugin.ServerPluginManager;

/**
 * A base for structure providers. Texts come from the bundle "i18n.ConfigStructure" in the package
 * of the provider; an unknown key is its own text. A provider that saves no value itself and has no
 * selection options keeps {@link #save} and {@link #getSelectValues} of this base.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    private I18nMessages messages;

    /**
     * Checks whether the application is the designer.
     * @return true if the core plug-in is the designer
     */
    public static boolean isDesigner() {
        return "designer".equals( ServerPluginManager.getInstance().getCorePluginId() );
    }

    private I18nMessages messages() {
        if( messages == null ) {
            messages = new I18nMessages( getClass().getPackage().getName() + ".i18n.ConfigStructure", getClass() );
        }
        return messages;
    }

    /**
     * Returns a text in the locale of the settings.
     * @param settings the settings
     * @param key the key of the text
     * @param params the parameters of the text
     * @return the text
     */
    @Nonnull
    protected String translate( @Nonnull ConfigStructureSettings settings, @Nonnull String key, Object... params ) {
        return messages().getMsg( settings.getLocale(), key, params );
    }

    /**
     * Adds a property with an editor by the type of the key: a check box for Boolean, else a text field.
     * @param properties receives the property
     * @param key the key
     * @param settings the values
     */
    protected void addTo( @Nonnull Set<ConfigProperty> properties, @Nonnull ConfigKey key, @Nonnull ConfigStructureSettings settings ) {
        addTo( properties, key, key.getType() == Boolean.class ? "Boolean" : "SimpleText", settings );
    }

    /**
     * Adds a property with an editor.
     * @param properties receives the property
     * @param key the key
     * @param type the kind of editor
     * @param settings the values
     */
    protected void addTo( @Nonnull Set<ConfigProperty> properties, @Nonnull ConfigKey key, @Nonnull String type, @Nonnull ConfigStructureSettings settings ) {
        addTo( properties, key, type, settings, translate( settings, key.getKey() + ".placeholder" ) );
    }

    /**
     * Adds a property with an editor and a placeholder.
     * @param properties receives the property
     * @param key the key
     * @param type the kind of editor
     * @param settings the values
     * @param placeholder the placeholder
     */
    protected void addTo( @Nonnull Set<ConfigProperty> properties, @Nonnull ConfigKey key, @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                          @Nullable String placeholder ) {
        properties.add( new ConfigProperty( properties.size() * 100, key.getKey(), type, translate( settings, key.getKey() ), settings.getValue( key ),
                                            translate( settings, key.getKey() + ".tooltip" ), placeholder ) );
    }

    /**
     * Adds a password property.
     * @param properties receives the property
     * @param key the key
     * @param plainValue the password in plain text
     * @param settings the values
     */
    protected void addPasswordTo( @Nonnull Set<ConfigProperty> properties, @Nonnull ConfigKey key, @Nullable String plainValue, @Nonnull ConfigStructureSettings settings ) {
        properties.add( new ConfigProperty( properties.size() * 100, key.getKey(), "Password", translate( settings, key.getKey() ), plainValue,
                                            translate( settings, key.getKey() + ".tooltip" ), null ) );
    }

    /**
     * Adds a selection.
     * @param properties receives the property
     * @param key the key
     * @param settings the values
     * @param values the options
     */
    protected void addSelectTo( @Nonnull Set<ConfigProperty> properties, @Nonnull ConfigKey key, @Nonnull ConfigStructureSettings settings, @Nonnull List<LocalizedKey> values ) {
        addSelectTo( properties, key, settings.getValue( key ), settings, values );
    }

    /**
     * Adds a selection with a given current value.
     * @param properties receives the property
     * @param key the key
     * @param value the current value
     * @param settings the values
     * @param values the options
     */
    protected void addSelectTo( @Nonnull Set<ConfigProperty> properties, @Nonnull ConfigKey key, @Nullable String value, @Nonnull ConfigStructureSettings settings,
                                @Nonnull List<LocalizedKey> values ) {
        ConfigProperty property = new ConfigProperty( properties.size() * 100, key.getKey(), "Select", translate( settings, key.getKey() ), value,
                                                      translate( settings, key.getKey() + ".tooltip" ), null );
        property.setOptions( values );
        properties.add( property );
    }

    /**
     * Adds a selection that is not a configuration key.
     * @param properties receives the property
     * @param key the key
     * @param value the current value
     * @param description the description, may be null
     * @param settings the values
     * @param values the options
     */
    protected void addSelectTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String key, @Nullable String value, @Nullable String description,
                                @Nonnull ConfigStructureSettings settings, @Nonnull List<LocalizedKey> values ) {
        ConfigProperty property = new ConfigProperty( properties.size() * 100, key, "Select", translate( settings, key ), value, description, null );
        property.setOptions( values );
        properties.add( property );
    }

    /**
     * Adds a table.
     * @param properties receives the property
     * @param key the key
     * @param type the kind of the cells
     * @param settings the values
     * @param rows the rows
     * @param actions the buttons
     * @param columns the editors of the columns
     */
    protected void addTableTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String key, @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                               @Nonnull List<String[]> rows, @Nonnull ConfigAction[] actions, @Nonnull ConfigProperty[] columns ) {
        ConfigProperty property = new ConfigProperty( properties.size() * 100, key, "Table", translate( settings, key ), null, translate( settings, key + ".tooltip" ), type );
        property.setTable( rows, actions, columns );
        properties.add( property );
    }

    /**
     * Adds a number property with units.
     * @param properties receives the property
     * @param key the key
     * @param settings the values
     * @param units the units
     */
    protected void addUnitTo( @Nonnull Set<ConfigProperty> properties, @Nonnull ConfigKey key, @Nonnull ConfigStructureSettings settings,
                              @Nonnull List<UnitConfigProperty.Unit> units ) {
        properties.add( new UnitConfigProperty( properties.size() * 100, key.getKey(), translate( settings, key.getKey() ), settings.getValue( key ),
                                                translate( settings, key.getKey() + ".tooltip" ), new ArrayList<>( units ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings ) {
        return ConfigStructure.SaveState.NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LocalizedKey> getSelectValues( @Nonnull String propertyKey, String searchString, ConfigStructureSettings settings ) {
        return null;
    }

}
