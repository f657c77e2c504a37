// Stand-in for the server platform's ConfigurationMigrator: converts settings of older versions in a configuration.
package com.inet.config;

import javax.annotation.Nonnull;

/**
 * Converts settings that older versions stored under other keys or in other forms.
 */
public interface ConfigurationMigrator {

    /**
     * Converts the old settings of a configuration.
     * @param configuration the configuration
     */
    void migrate( @Nonnull Configuration configuration );
}
