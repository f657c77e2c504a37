// Stand-in for the server platform's ServerPluginDescription: a plug-in together with the data of its PluginInfo.
package com.inet.plugin;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A loaded plug-in with its id, version and dependencies from its {@link PluginInfo}.
 */
public class ServerPluginDescription {

    private final ServerPlugin plugin;

    private final PluginInfo   info;

    @Nullable
    private final File         location;

    private ServerPluginDescription( @Nonnull ServerPlugin plugin, @Nullable File location ) {
        this.plugin = plugin;
        this.location = location;
        this.info = plugin.getClass().getAnnotation( PluginInfo.class );
        if( info == null ) {
            throw new IllegalArgumentException( plugin.getClass().getName() + " has no @PluginInfo" );
        }
    }

    /**
     * Describes a plug-in.
     * @param plugin the plug-in, its class carries a {@link PluginInfo}
     * @param location the directory or archive of the plug-in, null if it is on the class path
     * @return the description
     */
    @Nonnull
    public static ServerPluginDescription create( @Nonnull ServerPlugin plugin, @Nullable File location ) {
        return new ServerPluginDescription( plugin, location );
    }

    /**
     * Returns the plug-in.
     * @return the plug-in
     */
    @Nonnull
    public ServerPlugin getServerPlugin() {
        return plugin;
    }

    /**
     * Returns the class loader of the plug-in.
     * @return the loader
     */
    @Nonnull
    public ClassLoader getClassLoader() {
        ClassLoader loader = plugin.getClass().getClassLoader();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    /**
     * Returns the id.
     * @return the id
     */
    @Nonnull
    public String getId() {
        return info.id();
    }

    /**
     * Returns the version.
     * @return the version
     */
    @Nonnull
    public String getVersion() {
        return info.version();
    }

    /**
     * Returns the ids of the plug-ins this one needs.
     * @return the ids
     */
    @Nonnull
    public String[] getDependencies() {
        return info.dependencies().isEmpty() ? new String[0] : info.dependencies().split( ";" );
    }

    /**
     * Returns the location.
     * @return the directory or archive, null if on the class path
     */
    @Nullable
    public File getLocation() {
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getId() + " " + getVersion();
    }
}
