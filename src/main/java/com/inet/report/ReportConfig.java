package com.inet.report;

import com.inet.config.ConfigKey;

/**
 * Configuration class with static methods that changes only the default values of the specified keys
 */
public class ReportConfig {

    /**
     * Sets the default value of the {@link ConfigKey#LOG_FILE} to "ClearReportsLog.txt".
     * 
     * @see com.inet.config.ConfigKey#LOG_FILE
     */
    public static void configureLogFile() {
        // This changes only the default, so a value set explicitly for the key still takes
        // precedence.
        ConfigKey.LOG_FILE.setDefault( "ClearReportsLog.txt" );
    }
}
