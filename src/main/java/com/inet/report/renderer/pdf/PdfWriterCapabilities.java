/*
 * Reports what the PDF writer supports to the shared document layout code, and supplies font
 * layouts and text chunk splitters from the layout factory. Signatures are offered only while the
 * document info reports no signature restriction; form fields, attachments and glyph ids as
 * character codes are always enabled. Font metrics are built from a font layout, and the inherited
 * metrics serve as the fallback when that fails.
 */
package com.inet.report.renderer.pdf;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontMetricsFromLayout;
import com.inet.logging.LogManager;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.SerializableFontLayout;
import com.inet.report.renderer.doc.DocumentSettings;
import com.inet.report.renderer.pdf.interactive.RadioButtonGroup;
import com.inet.report.util.UnitUtils;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

public class PdfWriterCapabilities extends AbstractWriterCapabilities {

    private FormulaUtils layoutFactory;

    private DocumentInfoProvider documentInfo;

    private final boolean splitTextChunks;

    public PdfWriterCapabilities( @Nonnull FormulaUtils layoutFactory, DocumentInfoProvider documentInfo, boolean splitTextChunks )
    {
        this.documentInfo = documentInfo;
        this.layoutFactory = layoutFactory;
        this.splitTextChunks = splitTextChunks;
    }

    @Override
    public boolean isSupportsSignature()
    {
        // A non-null restriction from the document info turns signing off.
        return documentInfo.getSignatureRestriction() == null;
    }

    @Override
    public boolean isSupportsFormField()
    {
        return true;
    }

    @Override
    public boolean supportsAttachments()
    {
        return true;
    }

    @Override
    public int getHeight( int naturalHeight, int controlType, String[] metadata, FontContext fontContext )
    {
        switch( controlType )
        {
            // Control type 3 (radio buttons) has one line per entry; the height grows with the number of entries
            // in metadata but never drops below the natural height.
            case 3:
                // the height depends on the number of values
                return Math.max( naturalHeight, RadioButtonGroup.scaleByFont( metadata.length, fontContext ) );
            default:
                return naturalHeight;
        }
    }

    @Override
    public SerializableFontLayout getFontLayout( String name, int style, int sizeInTwips, String text )
    {
        // Passes the document's font options along so the layout follows them, then wraps the
        // factory's result with SerializableFontLayout.get.
        return SerializableFontLayout.get( layoutFactory.createFontLayout( name, style, sizeInTwips, text, documentInfo.getFontOptions() ) );
    }

    @Override
    public @Nonnull DocumentSettings createTextChunkSplitter()
    {
        // Forwards the splitTextChunks flag, fixed at construction, to the factory.
        return layoutFactory.createTextChunkSplitter( splitTextChunks );
    }

    @Override
    public boolean useGlyphIdAsCharCode()
    {
        return true;
    }
    
    @Override
    public FontMetrics getFontMetrics( Font font )
    {
        // Any exception from building the layout or the metrics is logged twice, once as a message
        // and once with its stack, and is answered with the inherited metrics.
        try
        {
            // The AWT font size is converted from pixels to twips, the unit that getFontLayout
            // expects for its size parameter.
            SerializableFontLayout layout = getFontLayout( font.getName(), font.getStyle(), UnitUtils.pixelToTwips( font.getSize() ), "" );
            return new FontMetricsFromLayout(layout, font);
        }
        catch( Exception ex )
        {
            // errors are logged and a default metrics is used
            LogManager.getApplicationLogger().error( "Cannot create FontMetrics for font " + font + ". Using default." );
            LogManager.getApplicationLogger().error( ex );
            return super.getFontMetrics( font );
        }
    }
}
