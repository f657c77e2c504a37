package com.inet.report.renderer.pdf;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.pdf.model.BaseFont;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.StrokeEnums;
import com.inet.report.renderer.pdf.model.TransparencyGroup;

import javax.annotation.Nonnull;

/**
 * Paints the appearance of a form field into its form XObject. Positions are in twips from the top left corner of
 * the field.
 */
public class PdfRenderer
{
    private final TransparencyGroup group;

    private final PdfCanvas canvas;

    /**
     * Creates a renderer for the appearance.
     *
     * @param group the form XObject of the appearance
     */
    public PdfRenderer( @Nonnull TransparencyGroup group )
    {
        this.group = group;
        // Contents are created only when absent, so a group that already has a content stream
        // keeps it, and finish() writes the painted layers into that same stream.
        if( group.getContents() == null )
        {
            group.setContents( new StrokeEnums( group.getDocument(), ObjectType.StorageType.DIRECT ) );
        }
        // The canvas gets the group height because positions here are measured from the top edge,
        // while PDF space starts at the bottom.
        this.canvas = new PdfCanvas( group, 1, 0, 0, 0, 0, group.getHeight2() );
    }

    /**
     * @return the canvas that paints into the appearance
     */
    public PdfCanvas getCanvas()
    {
        return canvas;
    }

    /**
     * Draws a text chunk at its baseline.
     *
     * @param chunk the chunk
     * @param x the left of the text in twips
     * @param y the baseline in twips
     * @param alignment the alignment: 2 center and 3 right at x, else left at x
     * @throws ReportException if the font of the text can not be created
     */
    public void drawChunk( Chunk chunk, int x, int y, int alignment ) throws ReportException
    {
        // an appearance shows plain text only, the painters create no other chunks
        if( chunk.getChunkType() == Chunk.TEXT_CHUNK )
        {
            TextChunk textChunk = (TextChunk)chunk;
            String text = textChunk.getText();
            FontContext fontContext = textChunk.getFontContext();
            // Null or empty text, or a chunk without a font context, draws nothing.
            if( text == null || text.isEmpty() || fontContext == null )
            {
                return;
            }
            FontLayout layout = fontContext.getFontLayout();
            int size = layout.getSizeTwips();
            // A positive chunk width wins; otherwise the text is measured with the font layout.
            int width = textChunk.getWidth() > 0 ? textChunk.getWidth() : layout.stringWidth( text );
            // For x = 1000 and width 400, center gives a left of 800 and right gives 600. An odd
            // width is halved with truncation.
            int left = alignment == 2 ? x - width / 2 : alignment == 3 ? x - width : x;
            // Only the two low style bits, bold and italic, reach the font lookup.
            BaseFont font = group.getDocument().getWriterContext().getFont( layout.getName(), fontContext.getCcStyle() & 3, size, text, group );
            canvas.drawText( text, font, size, textChunk.getColor(), left, y, 0 );
        }
    }

    /**
     * Writes the painted content into the content stream of the appearance.
     */
    public void finish()
    {
        // Call after all drawing; nothing painted reaches the content stream before this.
        canvas.writeLayers( group.getContents() );
    }
}
