// Stand-in for the server platform's ConfigHelpProvider: the help part of the configuration.
package com.inet.plugin.help;

import javax.annotation.Nonnull;

import com.inet.permissions.Permission;

/**
 * The help part of the configuration.
 */
public class ConfigHelpProvider extends HelpProviderImpl {

    /**
     * Creates the provider.
     * @param key the key of the help part
     * @param priority the position
     * @param permissions the permissions, null entries for none
     */
    public ConfigHelpProvider( @Nonnull String key, int priority, @Nonnull Permission[] permissions ) {
        super( key, priority, permissions );
    }
}
