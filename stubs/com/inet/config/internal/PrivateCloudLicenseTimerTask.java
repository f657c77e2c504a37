// Stand-in for the server platform's PrivateCloudLicenseTimerTask, the check of the licence server that a server URL
// must reach: like every licence server stand-in it always refuses, without any network call.
package com.inet.config.internal;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks whether a URL that should name this server can be assigned for the private cloud licence.
 */
public class PrivateCloudLicenseTimerTask {

    /**
     * Checks a URL.
     * @param url the URL
     * @return the reason why it can't be assigned: there is no licence server
     */
    @Nullable
    public static String externalUrlAssignable( @Nonnull URL url ) {
        return "No licence server is available to assign " + url;
    }
}
