/*
 * Declares integer config keys with string defaults for the download connect timeout, the download
 * read timeout and the maximum image pixel count.
 */
package com.inet.report.plugins.structure;

import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;

/**
 * Config keys for download timeouts and the image size limit.
 */
public final class ResourceLimitKeys
{

    @Nonnull
    public static final ConfigKey downloadConnectTimeout = new ConfigKey( "downloadConnectTimeout", "3", Integer.class );

    @Nonnull
    public static final ConfigKey downloadReadTimeout = new ConfigKey( "downloadReadTimeout", "5", Integer.class );

    @Nonnull
    public static final ConfigKey maxImagePixels = new ConfigKey( "maxImagePixels", "16777216", Integer.class ); // 4096 x 4096

}
