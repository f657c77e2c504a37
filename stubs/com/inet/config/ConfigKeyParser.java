// Stand-in for the server platform's ConfigKeyParser: reads licence keys; this stand-in accepts none, every key gives an invalid licence.
package com.inet.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Reads licence keys. No key is accepted: the licence of this installation is always invalid, so
 * every licence check of the reporting stays in force.
 */
public class ConfigKeyParser {

    /**
     * The licences of a key.
     */
    public static class LicenseInfos {

        private final LicenseInfo current;

        LicenseInfos( @Nonnull LicenseInfo current ) {
            this.current = current;
        }

        /**
         * Returns the licence that applies now.
         * @return the licence
         */
        @Nonnull
        public LicenseInfo getCurrent() {
            return current;
        }
    }

    /**
     * Returns the licence of the configured key.
     * @return the licence, always invalid
     */
    @Nonnull
    public static LicenseInfo getCurrent() {
        String key = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LICENSEKEY.getKey(), "" );
        return new ConfigKeyParser().getLicenseInfo( key ).getCurrent();
    }

    /**
     * Reads a licence key.
     * @param key the key
     * @return the licences, always invalid
     */
    @Nonnull
    public LicenseInfos getLicenseInfo( @Nonnull String key ) {
        // This stub reads only whether the key is blank and never accepts a key, unlike the
        // platform's parser, which validates the key itself.
        String message = key.trim().isEmpty() ? "No licence key is set." : "The licence key is not valid for this installation.";
        return new LicenseInfos( new LicenseInfo( message ) );
    }

    /**
     * Returns the host names of this machine that a licence could be bound to.
     * @return the names
     */
    @Nonnull
    public static Set<String> getKnownFQDNs() {
        Set<String> names = new LinkedHashSet<>();
        for( InetAddress address : ConfigurationManager.getInstance().getAvailableIPAddresses() ) {
            if( !address.isLoopbackAddress() ) {
                names.add( address.getCanonicalHostName() );
            }
        }
        try {
            names.add( InetAddress.getLocalHost().getCanonicalHostName() );
        } catch( UnknownHostException e ) {
            names.add( "localhost" );
        }
        return names;
    }
}
