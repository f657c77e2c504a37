// Stand-in for the server platform's ConfigurationManager: gives the current configuration and tells the value holders about changes.
package com.inet.config;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import com.inet.lib.util.PreferencesUtils;
import com.inet.logging.LogManager;

/**
 * Gives the current configuration. It is read from the properties file that the system property
 * {@value #CONFIG_FILE_PROPERTY} names; without it the system properties are the configuration. The
 * file is checked for changes every few seconds; the value holders of changed keys are told.
 */
public class ConfigurationManager {

    /** The system property that names the properties file of the configuration. */
    public static final String                          CONFIG_FILE_PROPERTY = "report.config";

    /** The scope of the system wide settings. */
    public static final int                             SCOPE_SYSTEM         = 1;

    /** The scope of the settings of the user. */
    public static final int                             SCOPE_USER           = 2;

    /** The scope of the settings of the application. */
    public static final int                             SCOPE_APPLICATION    = 7;

    private static final ConfigurationManager           INSTANCE             = new ConfigurationManager();

    private final Configuration                         current;

    private final Map<String, List<Runnable>>           listeners            = new ConcurrentHashMap<>();

    private final List<ConfigurationMigrator>           migrators            = new CopyOnWriteArrayList<>();

    private Timer                                       watcher;

    private ConfigurationManager() {
        String fileName = System.getProperty( CONFIG_FILE_PROPERTY );
        File file = fileName == null || fileName.isEmpty() ? null : new File( fileName );
        current = new Configuration( file == null ? "system properties" : file.getName(), file );
        if( file != null ) {
            watcher = new Timer( "configuration watcher", true );
            watcher.schedule( new TimerTask() {
                @Override
                public void run() {
                    if( current.isModified() && current.load() ) {
                        fireAllChanged();
                    }
                }
            }, 5000, 5000 );
        }
    }

    /**
     * Returns the single instance.
     * @return the manager
     */
    @Nonnull
    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the current configuration.
     * @return the configuration
     */
    @Nonnull
    public Configuration getCurrent() {
        return current;
    }

    /**
     * Adds a converter of old settings and applies it to the current configuration.
     * @param migrator the converter
     */
    public void addConfigurationMigrator( @Nonnull ConfigurationMigrator migrator ) {
        migrators.add( migrator );
        try {
            migrator.migrate( current );
        } catch( RuntimeException e ) {
            LogManager.getConfigLogger().error( e );
        }
    }

    /**
     * Returns the IP addresses of the network interfaces of this machine.
     * @return the addresses
     */
    @Nonnull
    public InetAddress[] getAvailableIPAddresses() {
        List<InetAddress> list = new ArrayList<>();
        try {
            for( NetworkInterface face : Collections.list( NetworkInterface.getNetworkInterfaces() ) ) {
                list.addAll( Collections.list( face.getInetAddresses() ) );
            }
        } catch( SocketException e ) {
            list.add( InetAddress.getLoopbackAddress() );
        }
        return list.toArray( new InetAddress[list.size()] );
    }

    /**
     * Returns the name of a scope.
     * @param scope the scope number
     * @return the name
     */
    @Nonnull
    public static String getScopeName( int scope ) {
        switch( scope ) {
            case SCOPE_SYSTEM:
                return "System";
            case SCOPE_USER:
                return "User";
            case SCOPE_APPLICATION:
                return "Application";
            default:
                return "Scope " + scope;
        }
    }

    /**
     * Checks whether the settings of a scope can be written.
     * @param scope the scope number
     * @return true if writeable
     */
    public static boolean isWriteable( int scope ) {
        switch( scope ) {
            case SCOPE_SYSTEM:
                return PreferencesUtils.isSystemWriteable( "/com/inet" );
            case SCOPE_USER:
                return PreferencesUtils.isUserWriteable( "/com/inet" );
            case SCOPE_APPLICATION:
                return true;
            default:
                return false;
        }
    }

    /**
     * Registers a listener for the changes of a key.
     * @param key the key
     * @param listener called after each change
     */
    void addListener( @Nonnull String key, @Nonnull Runnable listener ) {
        listeners.computeIfAbsent( key, k -> new CopyOnWriteArrayList<>() ).add( listener );
    }

    /**
     * Tells the listeners of a key about a change.
     * @param key the key
     */
    void fireChanged( @Nonnull String key ) {
        List<Runnable> list = listeners.get( key );
        if( list != null ) {
            for( Runnable listener : list ) {
                listener.run();
            }
        }
    }

    private void fireAllChanged() {
        for( ConfigurationMigrator migrator : migrators ) {
            migrator.migrate( current );
        }
        for( String key : listeners.keySet() ) {
            fireChanged( key );
        }
    }

    /**
     * Ends the watching of the configuration file.
     */
    synchronized void stop() {
        if( watcher != null ) {
            watcher.cancel();
            watcher = null;
        }
    }
}
