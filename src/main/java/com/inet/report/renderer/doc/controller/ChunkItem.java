package com.inet.report.renderer.doc.controller;

import com.inet.report.layout.Chunk;

/**
 * Draws a chunk of a text line at its position: a piece of text in one font, an image or a bullet.
 */
public class ChunkItem extends TextChunkItem
{

    /**
     * Creates the item.
     *
     * @param chunk the chunk
     * @param x the left position
     * @param y the baseline
     * @param alignment the alignment of the line
     */
    public ChunkItem( Chunk chunk, int x, int y, int alignment )
    {
        // All values pass on unchanged; y is the baseline of the line, not the top of the chunk.
        super( chunk, x, y, alignment );
    }
}
