// Stand-in for the server platform's ServerPluginManager: starts the plug-ins and holds the extensions they register.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.logging.LogManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.invoice.InvoiceRendererFactory;

/**
 * Starts plug-ins and holds the extensions they register by their extension type. The first
 * started plug-in that is a {@link CoreServerPlugin} is the core of the application.
 */
public class ServerPluginManager {

    /**
     * The states of the plug-in manager.
     */
    public enum ServerPluginManagerState {
        /** no plug-in was started yet */
        PRE_INIT,
        /** the plug-ins are started */
        INIT,
        /** the plug-ins were reset and may be started again */
        RESET
    }

    /** true if the servlet API is on the class path, so that servlets can be registered */
    public static final boolean                       IS_SERVLET_API = isClassPresent( "jakarta.servlet.http.HttpServlet" );

    private static final ServerPluginManager          INSTANCE       = new ServerPluginManager();

    private final Map<Class<?>, List<Object>>         extensions     = new ConcurrentHashMap<>();

    private final Map<String, ServerPluginDescription> loaded        = Collections.synchronizedMap( new java.util.LinkedHashMap<>() );

    private final Set<String>                         platformPlugins = ConcurrentHashMap.newKeySet();

    private final HelpProviderContainer               help           = new HelpProviderContainer();

    private volatile ServerPluginManagerState         state          = ServerPluginManagerState.PRE_INIT;

    private volatile String                           corePluginId;

    private volatile Predicate<ServerPluginDescription> pluginFilter = desc -> true;

    private ServerPluginManager() {
        registerPlatformExtensions();
    }

    /**
     * Registers the extensions that the platform itself gives, with those of its invoice plug-in.
     */
    private void registerPlatformExtensions() {
        register( HelpAdminBackdoor.class, new HelpAdminBackdoor() );
        InvoiceRendererFactory.register( this );
    }

    private static boolean isClassPresent( String name ) {
        try {
            Class.forName( name, false, ServerPluginManager.class.getClassLoader() );
            return true;
        } catch( ClassNotFoundException | LinkageError e ) {
            return false;
        }
    }

    /**
     * Returns the single instance.
     * @return the manager
     */
    @Nonnull
    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts plug-ins: each is loaded, then for all in turn {@link ServerPlugin#preInit},
     * {@link ServerPlugin#registerExtension}, {@link ServerPlugin#registerHelp} and {@link ServerPlugin#init} are called.
     * @param plugins the plug-ins
     */
    public synchronized void init( @Nonnull ServerPluginDescription[] allPlugins ) {
        ServerPluginDescription[] plugins = java.util.Arrays.stream( allPlugins ).filter( pluginFilter ).toArray( ServerPluginDescription[]::new );
        for( ServerPluginDescription desc : plugins ) {
            loaded.put( desc.getId(), desc );
            if( corePluginId == null && desc.getServerPlugin() instanceof CoreServerPlugin ) {
                corePluginId = desc.getId();
            }
        }
        for( ServerPluginDescription desc : plugins ) {
            desc.getServerPlugin().preInit( desc );
        }
        for( ServerPluginDescription desc : plugins ) {
            desc.getServerPlugin().registerExtension( this );
        }
        for( ServerPluginDescription desc : plugins ) {
            desc.getServerPlugin().registerHelp( help );
        }
        state = ServerPluginManagerState.INIT;
        for( ServerPluginDescription desc : plugins ) {
            desc.getServerPlugin().init( this );
        }
        LogManager.getApplicationLogger().info( "Plug-ins started: " + loaded.keySet() );
    }

    /**
     * Resets the plug-ins and removes all extensions; the plug-ins may be started again.
     */
    public synchronized void reset() {
        for( ServerPluginDescription desc : new ArrayList<>( loaded.values() ) ) {
            desc.getServerPlugin().reset();
        }
        extensions.clear();
        registerPlatformExtensions();
        loaded.clear();
        platformPlugins.clear();
        corePluginId = null;
        state = ServerPluginManagerState.RESET;
    }

    /**
     * Counts plug-ins of the platform as loaded that have only stand-ins of their API and no plug-in
     * class here, so that what the started plug-ins register for them runs. They stay loaded until
     * {@link #reset}.
     * @param ids the ids of the platform plug-ins
     */
    public void addPlatformPlugins( @Nonnull String... ids ) {
        platformPlugins.addAll( java.util.Arrays.asList( ids ) );
    }

    /**
     * Sets which plug-ins {@link #init} starts.
     * @param filter accepts the plug-ins to start
     */
    public void setPluginFilter( @Nonnull Predicate<ServerPluginDescription> filter ) {
        this.pluginFilter = filter;
    }

    /**
     * Returns the state.
     * @return the state
     */
    @Nonnull
    public ServerPluginManagerState getState() {
        return state;
    }

    /**
     * Returns the id of the core plug-in.
     * @return the id, null if no core plug-in is loaded
     */
    @Nullable
    public String getCorePluginId() {
        return corePluginId;
    }

    /**
     * Returns the description of a loaded plug-in.
     * @param id the id
     * @return the description, null if not loaded
     */
    @Nullable
    public ServerPluginDescription getPluginDescription( @Nonnull String id ) {
        return loaded.get( id );
    }

    /**
     * Returns the ids of the plug-ins that this installation has; here the loaded ones.
     * @return the ids
     */
    @Nonnull
    public String[] getAvailablePlugins() {
        return getLoadedPlugins();
    }

    /**
     * Returns the ids of the loaded plug-ins.
     * @return the ids
     */
    @Nonnull
    public String[] getLoadedPlugins() {
        List<String> ids;
        synchronized( loaded ) {
            ids = new ArrayList<>( loaded.keySet() );
        }
        ids.addAll( platformPlugins );
        return ids.toArray( new String[ids.size()] );
    }

    /**
     * Checks whether a plug-in is loaded.
     * @param id the id
     * @return true if loaded
     */
    public boolean isPluginLoaded( @Nonnull String id ) {
        return loaded.containsKey( id ) || platformPlugins.contains( id );
    }

    /**
     * Runs code if a plug-in is loaded.
     * @param id the id of the plug-in
     * @param executable the code
     */
    public void runIfPluginLoaded( @Nonnull String id, @Nonnull Executable executable ) {
        if( isPluginLoaded( id ) ) {
            executable.execute();
        }
    }

    /**
     * Registers an extension.
     * @param type the extension type
     * @param extension the extension
     * @param <T> the extension type
     */
    public <T> void register( @Nonnull Class<T> type, @Nonnull T extension ) {
        extensions.computeIfAbsent( type, t -> new CopyOnWriteArrayList<>() ).add( type.cast( extension ) );
    }

    /**
     * Returns the extensions of a type in the order of registration.
     * @param type the extension type
     * @param <T> the extension type
     * @return the extensions, empty if none
     */
    @Nonnull
    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( @Nonnull Class<T> type ) {
        List<Object> list = extensions.get( type );
        return list == null ? Collections.emptyList() : Collections.unmodifiableList( (List<T>)list );
    }

    /**
     * Returns the only extension of a type.
     * @param type the extension type
     * @param <T> the extension type
     * @return the extension
     * @throws IllegalStateException if there is none or more than one
     */
    @Nonnull
    public <T> T getSingleInstance( @Nonnull Class<T> type ) {
        List<T> list = get( type );
        if( list.size() != 1 ) {
            throw new IllegalStateException( list.size() + " extensions registered for " + type.getName() + ", expected exactly one" );
        }
        return list.get( 0 );
    }

    /**
     * Returns the extension of a type if there is one.
     * @param type the extension type
     * @param <T> the extension type
     * @return the first extension, null if none is registered
     */
    @Nullable
    public <T> T getOptionalInstance( @Nonnull Class<T> type ) {
        List<T> list = get( type );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Returns the extension of a type with a name.
     * @param type the extension type
     * @param name the name of the extension
     * @param <T> the extension type
     * @return the extension, null if none has the name
     */
    @Nullable
    public <T extends NamedExtension> T getOptionalInstanceByName( @Nonnull Class<T> type, @Nullable String name ) {
        for( T extension : get( type ) ) {
            if( extension.getExtensionName().equalsIgnoreCase( String.valueOf( name ) ) ) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Returns the help container.
     * @return the container
     */
    @Nonnull
    public HelpProviderContainer getHelpProviderContainer() {
        return help;
    }
}
