// Stand-in for the server platform's Persistence: stores values in a tree of directories and sends events to the listeners.
package com.inet.persistence;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import com.inet.classloader.BaseLocator;
import com.inet.logging.LogManager;

/**
 * Stores values in the directory that the system property {@value #DIRECTORY_PROPERTY} names, by
 * default "persistence" in the installation directory. Events are delivered to the listeners in this
 * process whose event type fits.
 */
public class Persistence {

    /** The system property with the directory of the persistence. */
    public static final String                        DIRECTORY_PROPERTY = "report.persistence";

    private static final Persistence                  INSTANCE           = new Persistence();

    private final PersistenceEntry                    root;

    private final List<PersistenceListener<?>>        listeners          = new CopyOnWriteArrayList<>();

    private Persistence() {
        String dir = System.getProperty( DIRECTORY_PROPERTY );
        root = new PersistenceEntry( dir != null && !dir.isEmpty() ? new File( dir ) : new File( BaseLocator.getBaseDirectory().toString(), "persistence" ) );
    }

    /**
     * Returns the persistence.
     * @return the instance
     */
    @Nonnull
    public static Persistence getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the persistence whose changes can be recovered; here the same instance.
     * @return the instance
     */
    @Nonnull
    public static Persistence getRecoveryEnabledInstance() {
        return INSTANCE;
    }

    /**
     * Returns an entry.
     * @param path the path, parts separated by '/'
     * @return the entry
     */
    @Nonnull
    public PersistenceEntry resolve( @Nonnull String path ) {
        return root.resolve( path );
    }

    /**
     * Registers a listener for events.
     * @param listener the listener
     */
    public void registerListener( @Nonnull PersistenceListener<?> listener ) {
        listeners.add( listener );
    }

    /**
     * Sends an event to the listeners whose event type fits.
     * @param event the event
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void sendEvent( @Nonnull Object event ) {
        for( PersistenceListener listener : listeners ) {
            Class<?> type = eventType( listener.getClass() );
            if( type == null || type.isInstance( event ) ) {
                try {
                    listener.eventReceived( event );
                } catch( RuntimeException e ) {
                    LogManager.getApplicationLogger().error( e );
                }
            }
        }
    }

    private static Class<?> eventType( Class<?> clazz ) {
        for( Class<?> c = clazz; c != null; c = c.getSuperclass() ) {
            for( Type t : c.getGenericInterfaces() ) {
                if( t instanceof ParameterizedType && ( (ParameterizedType)t ).getRawType() == PersistenceListener.class ) {
                    Type arg = ( (ParameterizedType)t ).getActualTypeArguments()[0];
                    return arg instanceof Class ? (Class<?>)arg : null;
                }
            }
        }
        return null;
    }
}
