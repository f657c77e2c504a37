/*
 * Serves PDF export settings by overriding PDFConfig getters with values read through static
 * ConfigValue holders, one per configuration key. The boolean getters return the stored value
 * directly. The Asian code page getter falls back to the superclass value when reading fails. The
 * three preferred-font-list getters return the configured list only while
 * isReplaceNotEmbeddedFonts() is true, and null otherwise.
 */
package com.inet.report.renderer.pdf;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF export options read from the configuration.
 */
public class PdfExportOptions extends PDFConfig
{

    /**
     * The holders are static, so every instance reads the same configuration keys through them.
     */
    private static final ConfigValue<Boolean> signatureEnabled = new ConfigValue( ConfigKey.SIGN_PDF_ENABLED );

    private static final ConfigValue<Boolean> replaceMissingChars =
        new ConfigValue( ConfigKey.PDF_REPLACE_MISSING_CHAR );

    private static final ConfigValue<Boolean> compressed = new ConfigValue( ConfigKey.COMPRESSED_PDF );

    private static final ConfigValue<Boolean> mapAdobeFonts = new ConfigValue( ConfigKey.MAP_TO_ADOBE_FONTS );

    private static final ConfigValue<Integer> asianEncodingCodePage =
        new ConfigValue( ConfigKey.PDF_ASIAN_FONT_ENCODING );

    private static final ConfigValue<ArrayList<String>> sansSerifFontList =
        new ConfigValue( ConfigKey.PDF_SANSSERIF_FONT_LIST );

    private static final ConfigValue<ArrayList<String>> serifFontList =
        new ConfigValue( ConfigKey.PDF_SERIF_FONT_LIST );

    private static final ConfigValue<ArrayList<String>> monospacedFontList =
        new ConfigValue( ConfigKey.PDF_MONOSPACED_FONT_LIST );

    @Override
    public boolean isSignatureEnabled()
    {
        return signatureEnabled.get();
    }

    @Override
    public boolean isReplaceMissingChars()
    {
        return replaceMissingChars.get();
    }

    @Override
    public boolean isCompression()
    {
        return compressed.get();
    }

    @Override
    public boolean isMapAdobeFonts()
    {
        return mapAdobeFonts.get();
    }

    @Override
    public int getAsianEncodingCodePage()
    {
        // Read before the try so that both catch branches can log it and the method can return it.
        int defaultValue = super.getAsianEncodingCodePage();
        try
        {
            // A NumberFormatException is logged as an error and a NullPointerException as info; in
            // both cases control falls through to return the superclass default.
            return asianEncodingCodePage.get();
        }
        catch ( NumberFormatException e )
        {
            BaseUtils.error( "Cannot parse PdfAsianFontEncoding property as integer." + defaultValue
                + " will be used as a default" );
        }
        catch ( NullPointerException e )
        {
            BaseUtils.info( "PdfAsianFontEncoding has not been set in the Acme Print Suite configuration; "
                + defaultValue + " will be used as a default" );
        }
        return defaultValue;
    }

    @Override
    public List<String> getListOfPreferredSansSerifFontNames()
    {
        // With font replacement off, the caller gets null rather than an empty list. The serif and
        // monospaced getters below follow the same rule.
        return isReplaceNotEmbeddedFonts() ? sansSerifFontList.get() : null;
    }

    @Override
    public List<String> getListOfPreferredSerifFontNames()
    {
        return isReplaceNotEmbeddedFonts() ? serifFontList.get() : null;
    }

    @Override
    public List<String> getListOfPreferredMonospacedFontNames()
    {
        return isReplaceNotEmbeddedFonts() ? monospacedFontList.get() : null;
    }

}
