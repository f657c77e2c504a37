package com.inet.report.renderer.od.odt;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.SerializableFontLayout;

/**
 * Describes the capabilities of the ODT Writer.
 *
 *
 */
@InternalApi
class OdtWriterCapabilities extends AbstractWriterCapabilities
{

    private static final ConfigValue<String> serifFontMapping = new ConfigValue<String>( ConfigKey.FONTMAPPING_DOCUMENT_SERIF );

    private static final ConfigValue<String> sansSerifFontMapping = new ConfigValue<String>( ConfigKey.FONTMAPPING_DOCUMENT_SANSSERIF );

    private static final ConfigValue<String> monospacedFontMapping = new ConfigValue<String>( ConfigKey.FONTMAPPING_DOCUMENT_MONOSPACED );

    private boolean editable;

    /**
     * Create a OdtWriter LayoutCapabilities object
     *
     * @param editable <code>true</code> if the ODT text should be editable
     */
    OdtWriterCapabilities( boolean editable )
    {
        this.editable = editable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSinglePage()
    {
        // Editable output is reported as a single page, while non-editable output is paged.
        return editable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupportsGroupTree()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processRightAlignedFromRight()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableFontLayout getFontLayout( String fontName, int ccFontStyle, int sizeTwips, String text )
    {
        // fontName must not be null, since a switch on a null String throws a
        // NullPointerException.
        switch( fontName )
        {
            case "Serif": // font family name of any font the JVM maps to "serif"
                // Logical Java family names are replaced by the configured document font, so the
                // text is measured with that font. Any other name is passed through unchanged.
                fontName = serifFontMapping.get();
                break;
            case "SansSerif": // font family name of any font the JVM maps to "sansserif"
                fontName = sansSerifFontMapping.get();
                break;
            case "Monospaced": // font family name of any font the JVM maps to "monospaced"
                fontName = monospacedFontMapping.get();
                break;
            default:
                // The font name is not one of the abstract font family names to use default methods
        }
        return super.getFontLayout( fontName, ccFontStyle, sizeTwips, text );
    }
}
