// Stand-in for the server platform's DefaultConfigurationProposer: proposes the configuration that a new installation starts with.
package com.inet.config.setup;

import javax.annotation.Nonnull;

/**
 * Proposes the name of the configuration that a new installation uses.
 */
public class DefaultConfigurationProposer {

    private final String configurationName;

    /**
     * Creates the proposer.
     * @param configurationName the name of the proposed configuration
     */
    public DefaultConfigurationProposer( @Nonnull String configurationName ) {
        this.configurationName = configurationName;
    }

    /**
     * Returns the name of the proposed configuration.
     * @return the name
     */
    @Nonnull
    public String getConfigurationName() {
        return configurationName;
    }
}
