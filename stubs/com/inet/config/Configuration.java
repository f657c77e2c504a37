// Stand-in for the server platform's Configuration: the settings, read from a properties file or the system properties.
package com.inet.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configuration: the values of a properties file, or the system properties if there is no file.
 * A value that the file does not hold is looked up in the system properties too. Changes are
 * written back to the file.
 */
public class Configuration {

    private final String     name;

    @Nullable
    private final File       file;

    private final Properties properties = new Properties();

    private long             lastModified;

    /**
     * Creates the configuration.
     * @param name the name
     * @param file the properties file, or null to use the system properties only
     */
    Configuration( @Nonnull String name, @Nullable File file ) {
        this.name = name;
        this.file = file;
        load();
    }

    /**
     * Reads the file again.
     * @return true if the file was read
     */
    synchronized boolean load() {
        if( file == null || !file.isFile() ) {
            return false;
        }
        Properties props = new Properties();
        try( InputStream in = Files.newInputStream( file.toPath() ) ) {
            props.load( in );
        } catch( IOException e ) {
            // the logging reads its settings from here, so errors of the configuration go to the console
            System.err.println( "Configuration file " + file + " can't be read: " + e );
            return false;
        }
        lastModified = file.lastModified();
        properties.clear();
        properties.putAll( props );
        return true;
    }

    /**
     * Checks whether the file was changed since it was read.
     * @return true if it changed
     */
    synchronized boolean isModified() {
        return file != null && file.isFile() && file.lastModified() != lastModified;
    }

    /**
     * Returns the name of the configuration.
     * @return the name
     */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * Returns a value.
     * @param key the key
     * @return the value, null if not set
     */
    @Nullable
    public synchronized String get( @Nonnull String key ) {
        String value = properties.getProperty( key );
        if( value == null ) {
            value = System.getProperty( key );
        }
        return value;
    }

    /**
     * Returns a value or a default.
     * @param key the key
     * @param defaultValue the value if the key is not set
     * @return the value
     */
    public String get( @Nonnull String key, String defaultValue ) {
        String value = get( key );
        return value == null ? defaultValue : value;
    }

    /**
     * Sets a value and writes the file; null removes the value.
     * @param key the key
     * @param value the value or null
     */
    public void put( @Nonnull String key, @Nullable String value ) {
        synchronized( this ) {
            if( value == null ) {
                properties.remove( key );
            } else {
                properties.setProperty( key, value );
            }
            save();
        }
        ConfigurationManager.getInstance().fireChanged( key );
    }

    /**
     * Returns the keys that the file or the set values hold.
     * @return the keys
     */
    @Nonnull
    public synchronized Set<String> keySet() {
        return new TreeSet<>( properties.stringPropertyNames() );
    }

    private void save() {
        if( file == null ) {
            return;
        }
        try( OutputStream out = Files.newOutputStream( file.toPath() ) ) {
            properties.store( out, "configuration " + name );
        } catch( IOException e ) {
            System.err.println( "Configuration file " + file + " can't be written: " + e );
        }
        lastModified = file.lastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return name + ( file != null ? " (" + file + ")" : " (system properties)" );
    }
}
