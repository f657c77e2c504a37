// Stand-in for the server platform's LicenseInfo: the data of a licence; this stand-in only knows invalid licences.
package com.inet.config;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The data of a licence. In this stand-in every licence is invalid: it has no attributes, no
 * licensee and an error message that says why.
 */
public class LicenseInfo {

    private final String errorMessage;

    LicenseInfo( @Nonnull String errorMessage ) {
        this.errorMessage = errorMessage;
    }

    /**
     * Checks the licence.
     * @return false, every licence is invalid here
     */
    public boolean isValid() {
        // Always false in this stub; the platform's LicenseInfo returns true for a valid licence.
        return false;
    }

    /**
     * Returns the attributes of the licence.
     * @return an empty map
     */
    @Nonnull
    public Map<String, String> getAttributes() {
        return Collections.emptyMap();
    }

    /**
     * Returns the text of the licence.
     * @return the text that names the state
     */
    @Nonnull
    public String getDisplayName() {
        return "No valid licence";
    }

    /**
     * Returns the licensee.
     * @return "", there is none
     */
    @Nonnull
    public String getLicensee() {
        return "";
    }

    /**
     * Returns why the licence is not valid.
     * @return the message
     */
    @Nonnull
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Checks whether the licence expires.
     * @return false
     */
    public boolean hasExpiredDate() {
        return false;
    }
}
