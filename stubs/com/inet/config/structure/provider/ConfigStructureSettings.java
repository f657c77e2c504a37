// Stand-in for the server platform's ConfigStructureSettings: the values of a configuration while the configuration manager edits it.
package com.inet.config.structure.provider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigKeyParser;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.lib.json.Json;

/**
 * The values of a configuration during editing: the changed values over the stored values over the
 * defaults. {@link #save(String, String)} writes a value into the configuration.
 */
public class ConfigStructureSettings {

    private final Configuration       configuration;

    private final Locale              locale;

    private final Map<String, String> changed = new HashMap<>();

    /**
     * Creates the settings.
     * @param configuration the edited configuration
     * @param locale the locale of the user
     * @param changedValues the values the user changed
     */
    public ConfigStructureSettings( @Nonnull Configuration configuration, @Nonnull Locale locale, @Nonnull Map<String, String> changedValues ) {
        this.configuration = configuration;
        this.locale = locale;
        this.changed.putAll( changedValues );
    }

    /**
     * Returns the edited configuration.
     * @return the configuration
     */
    @Nonnull
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Returns the locale of the user.
     * @return the locale
     */
    @Nonnull
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the current value of a property.
     * @param key the key
     * @return the changed, stored or default value, "" if there is none
     */
    @Nonnull
    public String getValue( @Nonnull ConfigKey key ) {
        String value = changed.get( key.getKey() );
        if( value == null ) {
            value = configuration.get( key.getKey(), key.getDefault() );
        }
        return value == null ? "" : value;
    }

    /**
     * Returns the current value of a property.
     * @param key the name of the key
     * @return the changed, stored or default value, "" if there is none
     */
    @Nonnull
    public String getValue( @Nonnull String key ) {
        ConfigKey configKey = ConfigKey.valueOf( key );
        if( configKey != null ) {
            return getValue( configKey );
        }
        String value = changed.get( key );
        if( value == null ) {
            value = configuration.get( key, "" );
        }
        return value;
    }

    /**
     * Returns the stored value of a property, before the changes.
     * @param key the key
     * @return the stored or default value
     */
    @Nonnull
    public String getOriginalValue( @Nonnull ConfigKey key ) {
        String value = configuration.get( key.getKey(), key.getDefault() );
        return value == null ? "" : value;
    }

    /**
     * Returns a changed value read as JSON.
     * @param key the key
     * @param type the type of the JSON value
     * @param <T> the type
     * @return the value, null if the value was not changed
     */
    @Nullable
    public <T> T getChangedValue( @Nonnull ConfigKey key, @Nonnull Class<T> type ) {
        String value = changed.get( key.getKey() );
        return value == null || value.isEmpty() ? null : new Json().fromJson( value, type );
    }

    /**
     * Checks whether a changed property is to be validated: it was changed and no condition
     * disables or hides it.
     * @param key the property
     * @param conditionActions the conditions of the category
     * @return true to validate
     */
    public boolean isValidatable( @Nonnull ConfigKey key, @Nonnull java.util.List<ConfigConditionAction> conditionActions ) {
        if( !changed.containsKey( key.getKey() ) ) {
            return false;
        }
        Map<String, String> values = new HashMap<>();
        for( String k : keySet() ) {
            values.put( k, getValue( k ) );
        }
        for( ConfigConditionAction action : conditionActions ) {
            if( action.getTarget().equals( key.getKey() ) && !action.getCondition().test( values ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the keys that have a stored or changed value.
     * @return the keys
     */
    @Nonnull
    public Set<String> keySet() {
        Set<String> keys = new TreeSet<>( configuration.keySet() );
        keys.addAll( changed.keySet() );
        return keys;
    }

    /**
     * Saves a value into the configuration.
     * @param key the key
     * @param value the value
     */
    public void save( @Nonnull String key, @Nullable String value ) {
        changed.put( key, value == null ? "" : value );
        configuration.put( key, value );
    }

    /**
     * Saves a value into the configuration.
     * @param key the property
     * @param value the value
     */
    public void save( @Nonnull ConfigKey key, @Nullable String value ) {
        save( key.getKey(), value );
    }

    /**
     * Checks whether the licence is a "plus" licence.
     * @return true only for a valid plus licence, which this installation never has
     */
    public boolean isPlus() {
        com.inet.config.LicenseInfo info = ConfigKeyParser.getCurrent();
        return info.isValid() && Boolean.parseBoolean( String.valueOf( info.getAttributes().get( "crplus" ) ) );
    }
}
