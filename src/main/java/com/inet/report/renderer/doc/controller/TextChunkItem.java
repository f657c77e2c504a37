package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Draw text on layout
 * */
public class TextChunkItem extends LayoutOp
{

    private final Chunk chunk;

    private final int x;

    private final int y;

    private final int width;

    /**
     * @param chunk Chunk to draw
     * @param x the x position of the text
     * @param y the y position of the text
     * @param width width to draw the text
     */
    public TextChunkItem( Chunk chunk, int x, int y, int width )
    {
        // All fields are final, so the text cannot be repositioned after the item is created,
        // unlike LayoutBlock.
        this.chunk = chunk;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    @Override
    void draw( @Nonnull FixedLayout documentLayout ) throws ReportException
    {
        // The chunk is passed as stored. The width bounds the drawn text.
        documentLayout.drawChunk( chunk, x, y, width );
    }

    /**
     * @return the chunk
     */
    public Chunk getChunk()
    {
        return chunk;
    }

    /**
     * @return the y position.
     */
    public int getY()
    {
        return y;
    }

}
