// Stand-in for the server platform's HelpProviderContainer: collects the help providers of the plug-ins.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.plugin.help.HelpProviderImpl;

/**
 * Collects the help providers that the plug-ins register. A provider that belongs to an optional
 * plug-in is kept only if that plug-in is loaded.
 */
public class HelpProviderContainer {

    private final List<HelpProviderImpl> providers = new ArrayList<>();

    /**
     * Adds a provider.
     * @param provider the provider
     */
    public void add( @Nonnull HelpProviderImpl provider ) {
        providers.add( provider );
    }

    /**
     * Adds a provider that belongs to a plug-in.
     * @param provider the provider
     * @param pluginId the id of the plug-in that must be loaded
     */
    public void add( @Nonnull HelpProviderImpl provider, @Nonnull String pluginId ) {
        if( ServerPluginManager.getInstance().isPluginLoaded( pluginId ) ) {
            providers.add( provider );
        }
    }

    /**
     * Returns the providers.
     * @return the providers
     */
    @Nonnull
    public List<HelpProviderImpl> getProviders() {
        return Collections.unmodifiableList( providers );
    }
}
