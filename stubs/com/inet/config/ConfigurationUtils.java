// Stand-in for the server platform's ConfigurationUtils: ends the background work of the configuration.
package com.inet.config;

/**
 * Helpers around the configuration.
 */
public class ConfigurationUtils {

    /**
     * Stops the background work of the configuration, the watching of the configuration file.
     */
    public static void stop() {
        ConfigurationManager.getInstance().stop();
    }
}
