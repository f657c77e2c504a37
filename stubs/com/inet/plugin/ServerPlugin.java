// Stand-in for the server platform's ServerPlugin: the life cycle of a plug-in as the plug-in manager drives it.
package com.inet.plugin;

import javax.annotation.Nonnull;

/**
 * A plug-in. The plug-in manager calls {@link #preInit}, {@link #registerExtension},
 * {@link #registerHelp} and {@link #init} in this order when it starts the plug-ins.
 */
public interface ServerPlugin {

    /**
     * Called first, before any extension is registered.
     * @param description the description of this plug-in
     */
    void preInit( @Nonnull ServerPluginDescription description );

    /**
     * Registers the extensions of the plug-in.
     * @param manager the plug-in manager
     */
    void registerExtension( @Nonnull ServerPluginManager manager );

    /**
     * Registers the help pages of the plug-in.
     * @param container the help container
     */
    void registerHelp( @Nonnull HelpProviderContainer container );

    /**
     * Called after all plug-ins registered their extensions.
     * @param manager the plug-in manager
     */
    void init( @Nonnull ServerPluginManager manager );

    /**
     * Called when the plug-ins are reset, before they are started again.
     */
    void reset();

    /**
     * Called after a restart of the plug-ins.
     */
    void restart();
}
