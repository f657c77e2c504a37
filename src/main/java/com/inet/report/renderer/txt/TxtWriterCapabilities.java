/*
 * Describes what text output supports: no Graphics2D, no group tree, borders that take no space,
 * and text normalization of the report. Every font request is answered with one font layout, built
 * from the configured font name and size and cached in a field.
 */
package com.inet.report.renderer.txt;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontLayout;
import com.inet.report.layout.CjkWidthFontLayout;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.SerializableFontLayout;
import com.inet.report.renderer.doc.WriterCapabilities;

import javax.annotation.Nonnull;

/**
 * DocumentWriter specific properties for the TextDocumentWriter.
 */
public class TxtWriterCapabilities extends AbstractWriterCapabilities {

    /**
     * Built lazily by getFontLayout; being transient, it is not serialized and is rebuilt on first
     * use when it is null.
     */
    private transient CjkWidthFontLayout fontLayout;

    private static final ConfigValue<String> fontNameConfig = new ConfigValue<>(ConfigKey.TXT_FONTNAME);

    private static final ConfigValue<Number> fontSizeConfig = new ConfigValue<Number>(ConfigKey.TXT_FONTSIZE) {

        @Override
        protected Number convert(@Nonnull String strValue) throws IllegalArgumentException {
            // The configured size is multiplied by 15 to get twips, e.g. "10" gives 150 twips; "2"
            // gives 30, which is raised to the minimum of 45.
            int twips = (int) Math.round(super.convert(strValue).doubleValue() * 15d);
            if (twips < 45) { // lower limit of 45 twips
                twips = 45;
            }
            return new Integer(twips);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean ignoreCrosstabGridLineWidth() {
        return false;
    }

    @Override
    public boolean processRightAlignedFromRight() {
        return false;
    }

    @Override
    public WriterCapabilities.NormalizeType getReportNormalizeType() {
        return WriterCapabilities.NormalizeType.Text;
    }

    @Override
    public SerializableFontLayout getFontLayout(String fontName, int style, int height, String cjkText) {
        // The name, style, height and CJK text arguments are ignored, so every caller gets the
        // same configured font.
        if (fontLayout == null) {
            String fontname = fontNameConfig.get();
            if (fontname == null || fontname.length() == 0) {
                // An unset or empty font name falls back to the MONOSPACED logical font.
                fontname = "MONOSPACED";
            }
            int confHeight = fontSizeConfig.get().intValue();
            FontLayout layout = FontCacheLocator.get().getFontCache().getFontLayout(fontname, 0, confHeight, false);
            fontLayout = new CjkWidthFontLayout(layout);
        }
        return SerializableFontLayout.get(fontLayout);
    }

    @Override
    public int getBorderThickness(int style, boolean dropShadow) {
        // Zero for every style, so borders add no thickness to the character grid.
        return 0;
    }

    @Override
    public boolean supportsGraphics2D() {
        return false;
    }

    @Override
    public boolean isSupportsGroupTree() {
        return false;
    }
}
