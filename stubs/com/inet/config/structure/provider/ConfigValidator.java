// Stand-in for the server platform's ConfigValidator: checks changed values of the configuration and adds messages.
package com.inet.config.structure.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;

/**
 * Checks values of the configuration and adds a message for each problem.
 */
public class ConfigValidator {

    private final List<ConfigValidationMsg> messages;

    private final ConfigStructureSettings   settings;

    /**
     * Creates the validator.
     * @param messages receives the messages
     * @param settings the values
     */
    public ConfigValidator( @Nonnull List<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings ) {
        this.messages = messages;
        this.settings = settings;
    }

    private void invalid( @Nonnull ConfigKey key, @Nonnull String msg ) {
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, msg, key ) );
    }

    /**
     * Checks that the value names an existing directory; an empty value passes.
     * @param key the property
     */
    public void checkDirectoryExists( @Nonnull ConfigKey key ) {
        checkDirectoryExists( key, settings.getValue( key ).trim() );
    }

    /**
     * Checks that a path names an existing directory; an empty path passes.
     * @param key the property
     * @param path the path
     */
    public void checkDirectoryExists( @Nonnull ConfigKey key, @Nonnull String path ) {
        if( !path.isEmpty() && !new File( path ).isDirectory() ) {
            invalid( key, "The directory does not exist: " + path );
        }
    }

    /**
     * Adds a note that a changed value takes effect after a restart.
     * @param key the property
     */
    public void checkNeedRestart( @Nonnull ConfigKey key ) {
        if( !settings.getValue( key ).equals( settings.getOriginalValue( key ) ) ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation, "The change takes effect after a restart.", key ) );
        }
    }

    /**
     * Checks that the value names loadable classes.
     * @param key the property
     * @param multiple true if several names separated by ',' or ';' are allowed
     */
    public void validateClassName( @Nonnull ConfigKey key, boolean multiple ) {
        validateClassName( key, multiple, null );
    }

    /**
     * Checks that the value names loadable classes of a type.
     * @param key the property
     * @param multiple true if several names separated by ',' or ';' are allowed
     * @param type the type the classes must have, or null
     */
    public void validateClassName( @Nonnull ConfigKey key, boolean multiple, @Nullable Class<?> type ) {
        String value = settings.getValue( key ).trim();
        if( value.isEmpty() ) {
            return;
        }
        String[] names = multiple ? value.split( "[,;\\s]+" ) : new String[] { value };
        for( String name : names ) {
            if( name.isEmpty() ) {
                continue;
            }
            try {
                Class<?> c = LoaderUtils.classForName( name, this );
                if( type != null && !type.isAssignableFrom( c ) ) {
                    invalid( key, name + " is no " + type.getName() );
                }
            } catch( ClassNotFoundException | LinkageError e ) {
                invalid( key, "Class not found: " + name );
            }
        }
    }

    /**
     * Checks that the value is a file name or an http URL.
     * @param key the property
     */
    public void validateFileOrHttpURL( @Nonnull ConfigKey key ) {
        String value = settings.getValue( key ).trim();
        if( value.isEmpty() || new File( value ).isFile() ) {
            return;
        }
        validateURL( value, key );
    }

    /**
     * Checks that the value is an http URL.
     * @param key the property
     */
    public void validateHttpURL( @Nonnull ConfigKey key ) {
        String value = settings.getValue( key ).trim();
        if( !value.isEmpty() ) {
            validateURL( value, key );
        }
    }

    /**
     * Checks that a text is an http or https URL.
     * @param value the text
     * @param key the property
     */
    public void validateURL( @Nonnull String value, @Nonnull ConfigKey key ) {
        try {
            String scheme = new URI( value ).toURL().getProtocol().toLowerCase( Locale.ROOT );
            if( !scheme.equals( "http" ) && !scheme.equals( "https" ) ) {
                invalid( key, "Not an http URL: " + value );
            }
        } catch( URISyntaxException | MalformedURLException | IllegalArgumentException e ) {
            invalid( key, "Not a valid URL: " + value );
        }
    }

    /**
     * Checks that the value is a locale of the Java runtime, e.g. "de_DE".
     * @param key the property
     */
    public void validateLocale( @Nonnull ConfigKey key ) {
        String value = settings.getValue( key ).trim();
        if( value.isEmpty() ) {
            return;
        }
        Locale locale = Locale.forLanguageTag( value.replace( '_', '-' ) );
        for( Locale available : Locale.getAvailableLocales() ) {
            if( available.equals( locale ) ) {
                return;
            }
        }
        invalid( key, "Unknown locale: " + value );
    }

    /**
     * Checks that the value is a whole number in a range.
     * @param key the property
     * @param min the minimum
     * @param max the maximum
     */
    public void validateNumberRange( @Nonnull ConfigKey key, long min, long max ) {
        String value = settings.getValue( key ).trim();
        if( value.isEmpty() ) {
            return;
        }
        try {
            long v = Long.parseLong( value );
            if( v < min || v > max ) {
                invalid( key, "The value must be between " + min + " and " + max + ": " + value );
            }
        } catch( NumberFormatException e ) {
            invalid( key, "Not a number: " + value );
        }
    }

    /**
     * Checks that the value, a number in a unit, is in a range.
     * @param key the property
     * @param min the minimum
     * @param max the maximum
     * @param unitName the name of the unit for the message
     */
    public void validateUnitNumberRange( @Nonnull ConfigKey key, double min, double max, @Nonnull String unitName ) {
        String value = settings.getValue( key ).trim();
        if( value.isEmpty() ) {
            return;
        }
        try {
            double v = Double.parseDouble( value );
            if( v < min || v > max ) {
                invalid( key, "The value must be between " + number( min ) + " and " + number( max ) + " " + unitName + ": " + value );
            }
        } catch( NumberFormatException e ) {
            invalid( key, "Not a number: " + value );
        }
    }

    /**
     * A limit as text, without decimals if it is whole.
     * @param value the limit
     * @return the text
     */
    private static String number( double value ) {
        return value == Math.rint( value ) ? String.valueOf( (long)value ) : String.valueOf( value );
    }
}
