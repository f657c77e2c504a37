// Stand-in for the server platform's ConfigValues: watches several configuration keys and reports each change.
package com.inet.config;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import com.inet.logging.LogManager;

/**
 * Holds the current values of several configuration keys. {@link #changed()} is called once the
 * keys are set with {@link #init(ConfigKey...)} or the constructor, and again after every change of one of them.
 */
public abstract class ConfigValues {

    private final Map<ConfigKey, Object> values = new HashMap<>();

    /**
     * Creates the object without keys; they are set later with {@link #init(ConfigKey...)}.
     */
    public ConfigValues() {
        super();
    }

    /**
     * Creates the object for the given keys.
     * @param keys the keys
     */
    public ConfigValues( @Nonnull ConfigKey... keys ) {
        init( keys );
    }

    /**
     * Sets the keys, reads their values and calls {@link #changed()}.
     * @param keys the keys
     */
    public void init( @Nonnull ConfigKey... keys ) {
        synchronized( values ) {
            for( ConfigKey key : keys ) {
                values.put( key, null );
                ConfigurationManager.getInstance().addListener( key.getKey(), this::reload );
            }
        }
        reload();
    }

    private void reload() {
        synchronized( values ) {
            for( ConfigKey key : values.keySet() ) {
                Object value;
                try {
                    value = key.getCurrent();
                } catch( IllegalArgumentException e ) {
                    LogManager.getConfigLogger().warn( "Invalid value of " + key.getKey() + ", the default '" + key.getDefault() + "' is used: " + e.getMessage() );
                    value = ConfigValue.convertValue( key.getType(), null, key.getDefault() );
                }
                values.put( key, value );
            }
        }
        changed();
    }

    /**
     * Returns the current value of a key.
     * @param key one of the keys
     * @param <T> the type of the value
     * @return the value converted to the type of the key
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( @Nonnull ConfigKey key ) {
        synchronized( values ) {
            return (T)values.get( key );
        }
    }

    /**
     * Called after the values were read or changed.
     */
    protected abstract void changed();
}
