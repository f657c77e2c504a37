// Stand-in for the server platform's ApplicationDescription: name, version and support address of the application.
package com.inet.plugin;

import javax.annotation.Nonnull;

import com.inet.shared.utils.Version;

/**
 * Describes the application that the core plug-in makes up.
 */
public interface ApplicationDescription {

    /**
     * Returns the name of the application.
     * @return the name
     */
    @Nonnull
    String getApplicationName();

    /**
     * Returns the version.
     * @return the version
     */
    @Nonnull
    Version getVersion();

    /**
     * Returns the address of the support.
     * @return the e-mail address
     */
    @Nonnull
    String getDefaultSupportAddress();
}
