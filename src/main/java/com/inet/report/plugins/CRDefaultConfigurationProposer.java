package com.inet.report.plugins;

import com.inet.annotations.InternalApi;
import com.inet.config.setup.DefaultConfigurationProposer;

/**
 * Special instance of the {@link DefaultConfigurationProposer} that proposes the Default config.
 */
@InternalApi
public class CRDefaultConfigurationProposer extends DefaultConfigurationProposer
{
    /**
     * The name of the default configuration.
     */
    public static final String DEFAULT_CONFIG_NAME = "Default";

    /**
     * Creates a new instance.
     */
    public CRDefaultConfigurationProposer()
    {
        // Passes the "Default" name to the base proposer, which proposes the configuration of that
        // name.
        super( DEFAULT_CONFIG_NAME );
    }
}
