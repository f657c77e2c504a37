/*
 * Reports to the shared rendering code which features the ODS output supports, mostly as fixed
 * answers, and measures text through the font cache after applying the same font-name mapping the
 * ODS renderer uses.
 */
package com.inet.report.renderer.od.ods;

import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontCacheLocator;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.SerializableFontLayout;
import com.inet.report.renderer.doc.WriterCapabilities;

import javax.annotation.Nonnull;

/**
 * The writer capabilities of the ODS output.
 */
class OdsWriterCapabilities extends AbstractWriterCapabilities {
    private final FontCache fontCache;

    OdsWriterCapabilities() {
        super();
        // The font cache is looked up once per instance and reused for every measurement.
        fontCache = FontCacheLocator.get().getFontCache();
    }

    @Override
    public boolean supportMSO() {
        return false;
    }

    @Override
    public int getBorderThickness(int index, boolean shadow) {
        // Reports 0 for every border index and shadow setting.
        return 0;
    }

    @Override
    public boolean isSinglePage() {
        return true;
    }

    @Override
    public SerializableFontLayout getFontLayout(String fontName, int ccFontStyle, int sizeTwips, String text) {
        // do the mapping here on demand. 
        fontName = OdsRenderContext.mapFontName(fontName);
        // Mapping first keeps measurements consistent with the font names that OdsRenderContext
        // registers for output.
        return SerializableFontLayout.get(fontCache.getFontLayout(fontName, ccFontStyle, sizeTwips, false));
    }

    @Override
    public boolean needRowHeights() {
        return true;
    }

    @Override
    public boolean needsColumnWidths() {
        return true;
    }

    @Override
    public boolean ignoreCrosstabGridLineWidth() {
        return true;
    }

    @Override
    public boolean writeLicenseWaterMarkBeforePage() {
        return true;
    }

    @Override
    public boolean usesFractionalMetricsForHTML() {
        return false;
    }

    @Override
    public boolean processRightAlignedFromRight() {
        return false;
    }

    @Override
    @Nonnull
    public WriterCapabilities.NormalizeType getReportNormalizeType() {
        return WriterCapabilities.NormalizeType.ResetGroupIndentation;
    }

}
