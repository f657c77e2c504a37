package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.report.config.LicenseKeyInfo;

/**
 * Answers questions of the license for the parts that the designer shares with the server.
 */
@InternalApi
public class DesignerCCBridge {

    /**
     * Whether the current license is a valid plus license, which enables the hard disk and database
     * stores of the cache and the cache of the data.
     *
     * @return true for a valid plus license
     */
    public static boolean isPlusVersion() {
        // Nothing is cached here; each call asks the license that is current at that moment.
        return LicenseKeyInfo.getCurrent().isPlus();
    }
}
