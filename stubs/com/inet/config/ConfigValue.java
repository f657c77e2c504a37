// Stand-in for the server platform's ConfigValue: the current value of one configuration key, converted to its type and updated on changes.
package com.inet.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;

/**
 * Holds the current value of a configuration key converted to a type. The value is set when the
 * object is created and again each time the key changes; subclasses may override
 * {@link #setValue(String)} to react and {@link #convert(String)} to convert differently.
 * @param <T> the type of the value
 */
public class ConfigValue<T> {

    private final ConfigKey key;

    private volatile T      value;

    /**
     * Creates the value holder and reads the current value.
     * @param key the configuration key
     */
    public ConfigValue( @Nonnull ConfigKey key ) {
        this.key = key;
        ConfigurationManager manager = ConfigurationManager.getInstance();
        manager.addListener( key.getKey(), this::update );
        update();
    }

    /**
     * Reads the current value of the key; a value that can't be converted gives the default.
     */
    private void update() {
        String str = ConfigurationManager.getInstance().getCurrent().get( key.getKey() );
        try {
            setValue( str );
        } catch( IllegalArgumentException e ) {
            LogManager.getConfigLogger().warn( "Invalid value '" + str + "' of " + key.getKey() + ", the default '" + key.getDefault() + "' is used: " + e.getMessage() );
            setValue( null );
        }
    }

    /**
     * Sets the value from its text; null or "" stand for the default value.
     * @param strValue the value as text, or null if the configuration does not set the key
     * @throws IllegalArgumentException if the text can't be converted
     */
    protected void setValue( @Nullable String strValue ) throws IllegalArgumentException {
        String s = strValue == null || strValue.isEmpty() ? key.getDefault() : strValue;
        value = s == null ? null : convert( s );
    }

    /**
     * Converts the text of a value to the type of the key.
     * @param strValue the text
     * @return the value
     * @throws IllegalArgumentException if the text can't be converted
     */
    @SuppressWarnings( "unchecked" )
    protected T convert( @Nonnull String strValue ) throws IllegalArgumentException {
        return (T)convertValue( key.getType(), strValue, key.getDefault() );
    }

    /**
     * Returns the current value.
     * @return the value
     */
    public T get() {
        return value;
    }

    /**
     * Returns the key.
     * @return the key
     */
    public ConfigKey getKey() {
        return key;
    }

    /**
     * Converts the text of a value to a type.
     * @param type the type
     * @param strValue the text, null or "" for the default
     * @param defaultValue the default as text
     * @return the value
     * @throws IllegalArgumentException if the text can't be converted
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static Object convertValue( Class<?> type, String strValue, String defaultValue ) throws IllegalArgumentException {
        String s = strValue == null || strValue.isEmpty() ? defaultValue : strValue;
        if( s == null ) {
            return null;
        }
        s = s.trim();
        if( type == String.class ) {
            return s;
        }
        if( type == Boolean.class ) {
            if( s.equalsIgnoreCase( "true" ) || s.equals( "1" ) || s.equalsIgnoreCase( "yes" ) || s.equalsIgnoreCase( "on" ) ) {
                return Boolean.TRUE;
            }
            if( s.isEmpty() || s.equalsIgnoreCase( "false" ) || s.equals( "0" ) || s.equalsIgnoreCase( "no" ) || s.equalsIgnoreCase( "off" ) ) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException( "Not a boolean: " + s );
        }
        if( type == Integer.class ) {
            try {
                return Integer.valueOf( s );
            } catch( NumberFormatException e ) {
                double d = Double.parseDouble( s );
                return Integer.valueOf( (int)Math.round( d ) );
            }
        }
        if( type == Long.class ) {
            return Long.valueOf( s );
        }
        if( type == Double.class || type == Number.class ) {
            return Double.valueOf( s );
        }
        if( type.isEnum() ) {
            return Enum.valueOf( (Class<? extends Enum>)type, s );
        }
        if( List.class.isAssignableFrom( type ) ) {
            if( s.startsWith( "[" ) ) {
                return new ArrayList<>( Arrays.asList( new Json().fromJson( s, String[].class ) ) );
            }
            ArrayList<String> list = new ArrayList<>();
            for( String part : s.split( "[;,]" ) ) {
                if( !part.trim().isEmpty() ) {
                    list.add( part.trim() );
                }
            }
            return list;
        }
        throw new IllegalArgumentException( "Unsupported type " + type.getName() );
    }
}
