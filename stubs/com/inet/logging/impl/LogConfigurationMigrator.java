// Stand-in for the platform's LogConfigurationMigrator: turns the old on/off switches of the engine log into a log level.
package com.inet.logging.impl;

import javax.annotation.Nonnull;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;

/**
 * Converts the old switches {@link ConfigKey#LOG_ENGINE} and {@link ConfigKey#LOG_DRIVER}: if one
 * is on and no log levels are set, the reporting logger gets the debug level.
 */
public class LogConfigurationMigrator implements ConfigurationMigrator {

    /**
     * {@inheritDoc}
     */
    @Override
    public void migrate( @Nonnull Configuration configuration ) {
        String levels = configuration.get( ConfigKey.LOG_LEVELS.getKey() );
        if( levels != null && !levels.isEmpty() ) {
            return;
        }
        boolean engine = Boolean.parseBoolean( configuration.get( ConfigKey.LOG_ENGINE.getKey(), "false" ) );
        boolean driver = Boolean.parseBoolean( configuration.get( ConfigKey.LOG_DRIVER.getKey(), "false" ) );
        if( engine || driver ) {
            configuration.put( ConfigKey.LOG_LEVELS.getKey(), "Reporting=4" );
        }
    }
}
