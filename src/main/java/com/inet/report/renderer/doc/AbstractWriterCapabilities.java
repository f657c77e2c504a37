/*
 * Gives the default answer to each capability question a document writer is asked, so a capability
 * class for one output format overrides only the answers that differ. Most methods return a fixed
 * constant and hold no state, so every call is independent of the others. getBorderThickness
 * passes its arguments to BorderMeasures, and getFontLayout wraps a layout taken from the shared
 * font cache.
 */
package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontContext;
import com.inet.report.BorderMeasures;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The abstract base class for {@link WriterCapabilities}.
 */
@InternalApi
public abstract class AbstractWriterCapabilities implements WriterCapabilities {

    /** {@inheritDoc} */
    @Override
    public boolean ignoreCrosstabGridLineWidth() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean supportMSO() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int getBorderThickness( int style, boolean shadow ) {
        // Passes style and shadow unchanged to BorderMeasures, so writers that keep this default
        // all get the same thickness for the same inputs.
        return BorderMeasures.getBorderThickness( style, shadow );
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSinglePage() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public SerializableFontLayout getFontLayout( String name, int style, int size, String text ) {
        // The text argument is not used; the cached layout is looked up only by name, style and
        // size, so two strings in the same font get the same layout.
        return SerializableFontLayout.get( FontCacheLocator.get().getFontCache().getFontLayout( name, style, size, false, true ) );
    }

    /** {@inheritDoc} */
    @Override
    public boolean needRowHeights() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean needsColumnWidths() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean gridWithImages() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSupportsGroupTree() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean writeLicenseWaterMarkBeforePage() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean needAbsoluteHyperlink() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public NormalizeType getReportNormalizeType() {
        return NormalizeType.None;
    }

    /** {@inheritDoc} */
    @Override
    public boolean usesFractionalMetricsForHTML() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean processRightAlignedFromRight() {
        return true;
    }

    @Override
    public boolean isSupportsSignature() {
        return false;
    }

    @Override
    public boolean isSupportsFormField() {
        return false;
    }

    @Override
    public int getHeight(int twips, int type, String[] data, FontContext fc)
    {
        // Returns 0 for any twips, type, data and font context.
        return 0;
    }

    @Override
    @Nonnull
    public DocumentSettings createTextChunkSplitter()
    {
        // Builds a new DocumentSettings from false and null on each call, so no instance is shared
        // between callers.
        return new DocumentSettings( false, null );
    }

    /** {@inheritDoc} */
    @Override
    public boolean useGlyphIdAsCharCode() {
        return false;
    }

    public FontMetrics getFontMetrics(Font f) {
        // Returns null for any font, so code that uses this default must handle a null result.
        return null;
    }

    @Override
    public boolean supportsGraphics2D() {
        return true;
    }

    @Override
    @Nullable
    public Set<Class<? extends Paint>> supportedPaints() {
        // Returns null instead of an empty set; the @Nullable annotation tells callers to check
        // for it before iterating.
        return null;
    }

    @Override
    public boolean supportsAttachments() {
        return false;
    }

    @Override
    public boolean isFixedCurrencySupported()
    {
        return true;
    }

    @Override
    public boolean rotateImageChunks()
    {
        return true;
    }
}
