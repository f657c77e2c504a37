// Stand-in for the server platform's LicenseManager: tells listeners the licence, which in this stand-in is always invalid.
package com.inet.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Tells listeners when the licence changes: each change of the setting
 * {@link ConfigKey#LICENSEKEY} is read again, and the result is always an invalid licence.
 */
public class LicenseManager {

    /**
     * Receives the licence after a change.
     */
    @FunctionalInterface
    public interface LicenseListener {

        /**
         * Called after the licence changed.
         * @param licenseInfo the licence
         */
        void licenseChanged( @Nonnull LicenseInfo licenseInfo );
    }

    private static final LicenseManager INSTANCE  = new LicenseManager();

    private final List<LicenseListener> listeners = new CopyOnWriteArrayList<>();

    private LicenseManager() {
        ConfigurationManager.getInstance().addListener( ConfigKey.LICENSEKEY.getKey(), () -> {
            LicenseInfo info = ConfigKeyParser.getCurrent();
            for( LicenseListener listener : listeners ) {
                listener.licenseChanged( info );
            }
        } );
    }

    /**
     * Returns the single instance.
     * @return the manager
     */
    @Nonnull
    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a listener.
     * @param listener the listener
     */
    public void addLicenseListener( @Nonnull LicenseListener listener ) {
        listeners.add( listener );
    }
}
