package com.inet.report.config;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;
import com.inet.config.LicenseManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;

import java.lang.reflect.Constructor;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Gives access to the information stored in a license key, e.g. whether it is a <code>Plus</code> license. The license
 * currently in use can be obtained with {@link #getCurrent()}.
 * <p>
 * This class registers a static listener at the {@link LicenseManager} so that the current license is replaced as soon
 * as a new license is set.
 * </p>
 */
@PublicApi
public final class LicenseKeyInfo {

    private static LicenseKeyInfo current;
    private LicenseInfo           licenseInfo;

    static {
        // Every license set at the LicenseManager replaces the shared instance. LicenseKeyInfo
        // objects handed out earlier keep wrapping the license they were created with.
        LicenseManager.getInstance().addLicenseListener(licenseInfo0 -> {
            current = new LicenseKeyInfo(licenseInfo0);
        });
    }

    /**
     * Initialize the object with the key in <code>key</code>.
     *
     * @param key
     *            a license key, or <code>null</code> for the current license
     */
    public LicenseKeyInfo(String key) {
        if (key == null) {
            licenseInfo = ConfigKeyParser.getCurrent();
        } else {
            licenseInfo = new ConfigKeyParser().getLicenseInfo(key).getCurrent();
        }
    }

    LicenseKeyInfo(@Nonnull LicenseInfo licenseInfo0) {
        Objects.requireNonNull(licenseInfo0);
        licenseInfo = licenseInfo0;
    }

    /**
     * Return the current license key in use.
     *
     * @return a non-null LicenseKeyInfo
     */
    @Nonnull
    public static final LicenseKeyInfo getCurrent() {
        if (current == null) {
            try {
                // creating an engine initializes the license if the plugin manager is already past its init state
                if (current == null && ServerPluginManager.getInstance().getState()
                        != ServerPluginManager.ServerPluginManagerState.INIT) {
                    // The Engine is looked up by name and built only for its side effect of
                    // initializing the license, and the instance is discarded. Any failure is
                    // logged, and the assignment below still runs.
                    Class<?> forName = Class.forName("com.inet.report.Engine");
                    Constructor<?> constructor = forName.getConstructor(String.class);
                    constructor.newInstance("java");
                }
            } catch (Throwable th) {
                BaseUtils.error(th);
            }
            // This is reached even when the plugin manager is still in INIT or engine creation
            // failed. In that case the result is whatever ConfigKeyParser holds at this point.
            current = new LicenseKeyInfo(ConfigKeyParser.getCurrent());
        }
        return current;
    }

    /**
     * Is the license a valid plus license?
     *
     * @return whether the license is "Plus". <code>false</code> if the license is invalid.
     */
    public final boolean isPlus() {
        // parseBoolean is true only for the text "true" in any letter case, so a missing "crplus"
        // attribute yields false.
        return licenseInfo.isValid()
            && Boolean.parseBoolean((String) licenseInfo.getAttributes().get("crplus"));
    }

    public final String getLicenseText() {
        return licenseInfo.getDisplayName();
    }

    /**
     * The name to which the license is associated.
     *
     * @return the licensee name
     */
    public final String getLicensee() {
        return licenseInfo.getLicensee();
    }

    /**
     * Return validity of the license
     *
     * @return whether the license is valid.
     */
    public final boolean isValid() {
        return licenseInfo.isValid();
    }

    public final String getErrorMessage() {
        return licenseInfo.getErrorMessage();
    }

    /**
     * Return whether the license has an expiration date
     *
     * @return <code>true</code> if the license will expire at some date.
     */
    public final boolean hasExpiredDate() {
        return licenseInfo.hasExpiredDate();
    }

    public final String getWaterMark() {
        return (String)licenseInfo.getAttributes().get("watermark");
    }

    public final boolean isSite() {
        // A valid license without an "ip" attribute counts as a site license. An invalid license
        // never does.
        return licenseInfo.isValid() && licenseInfo.getAttributes().get("ip") == null;
    }

    /**
     * Get the inner {@link LicenseInfo} object
     *
     * @return the LicenseInfo object set internally
     */
    public final LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }
}
