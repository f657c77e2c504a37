// Stand-in for the server platform's CoreSystemStructureProvider: facts about the system for the licence pages; trial licences can't be requested.
package com.inet.config.structure.core;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.ClientMessageException;

/**
 * Facts about the system: whether it runs in a container, its public name and the support address.
 */
public class CoreSystemStructureProvider {

    /**
     * Checks whether the server runs in a Docker container.
     * @return true in a container
     */
    public static boolean isDocker() {
        return new File( "/.dockerenv" ).exists();
    }

    /**
     * Returns a note about the container check for display.
     * @return the note
     */
    @Nonnull
    public static String getMessageFromIsDockerMethod() {
        return isDocker() ? "running in a Docker container" : "not running in a container";
    }

    /**
     * Returns the public name of this machine.
     * @return the full host name
     */
    @Nonnull
    public static String getPublicDomain() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch( UnknownHostException e ) {
            return "localhost";
        }
    }

    /**
     * Returns the support address: the configured one, which the licence does not change here.
     * @param value the configured address, may be null
     * @param licenseInfo the licence
     * @return the address, "" if none is configured
     */
    @Nonnull
    public static String getSupportEmail( @Nullable String value, @Nonnull LicenseInfo licenseInfo ) {
        return value == null ? "" : value.trim();
    }

    /**
     * Requests a trial licence; this installation has no licence server, so the request is refused.
     * @param settings the values of the request
     * @throws ClientMessageException always
     */
    public static void requestTrialLicense( @Nonnull ConfigStructureSettings settings ) {
        throw new ClientMessageException( "Trial licences can't be requested from this installation." );
    }
}
