// Stand-in for the server platform's CoreServerPlugin: the plug-in that makes up the application.
package com.inet.plugin;

import javax.annotation.Nonnull;

import com.inet.config.recovery.RecoveryLauncher;

/**
 * The core plug-in of an application: it describes the application and gives its command line
 * configuration tool.
 */
public interface CoreServerPlugin {

    /**
     * Returns the command line tool for the configuration.
     * @return the tool
     */
    @Nonnull
    RecoveryLauncher getRecoveryLauncher();

    /**
     * Returns the description of the application.
     * @return the description
     */
    ApplicationDescription getApplicationDescription();
}
