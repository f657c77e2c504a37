package com.inet.report.plugins;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;

import javax.annotation.Nonnull;

/**
 * Converts settings of the reporting plugin that were saved in an older form: a cache type saved by
 * its display name ("Memory Cache", "Database Cache", "Harddisk Cache") becomes its number.
 */
class CacheTypeMigrator implements ConfigurationMigrator
{

    /**
     * The index of a name is the number it becomes, so the order must not change: " database cache
     * " becomes "1".
     */
    private static final String[] CACHE_TYPE_NAMES = { "Memory Cache", "Database Cache", "Harddisk Cache" };

    @Override
    public void migrate( @Nonnull Configuration configuration )
    {
        String key = ConfigKey.CACHE_TYPE.getKey();
        String value = configuration.get( key );
        // A missing setting skips the loop, and a value that matches no name stays as it is.
        for( int i = 0; value != null && i < CACHE_TYPE_NAMES.length; i++ )
        {
            if( CACHE_TYPE_NAMES[i].equalsIgnoreCase( value.trim() ) )
            {
                configuration.put( key, String.valueOf( i ) );
            }
        }
    }
}
