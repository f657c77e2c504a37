package com.inet.report.layout;

import com.inet.annotations.InternalApi;

import java.io.Serializable;

/**
 *
 * Used for CC text fonts
 */
@InternalApi
public abstract class Chunk implements Serializable
{
    /**
     * Package-private so subclasses in this package can add to it directly, as TextChunk.append
     * does; it is 0 until set.
     */
    int width;

    /**
     * The ChunkType
     */
    protected int chunkType;

    /**
     * Chunk type text
     */
    public final static int TEXT_CHUNK = 0x01;

    /**
     * Chunk type linebreak
     */
    public final static int LINEBREAK_CHUNK = 0x02;

    /**
     * Chunk type bullet
     */
    public final static int BULLET_CHUNK = 0x03;

    /**
     * Chunk type list
     */
    public final static int LIST_CHUNK = 0x04;

    /**
     * Chunk type indent
     */
    public final static int INDENT_CHUNK = 0x05;

    /**
     * Chunk type image
     */
    public final static int IMAGE_CHUNK = 0x06;

    /**
     * Chunk type hyperlink
     */
    public final static int HYPERLINK_CHUNK = 0x07;

    /**
     * Chunk type currency
     */
    public final static int CURRENCY_CHUNK = 0x08;

    /**
     * Set the chunk as the first in an HTML tag block.
     *
     * @param first true is the first in an HTML tag block.
     */
    public void setFirst( boolean first )
    {
        this.first = first;
    }

    /**
     * Check if chunk is the first in an HTML tag block.
     *
     * @return true is the first in an HTML tag block.
     */
    public boolean isFirst()
    {
        return first;
    }

    /**
     * Both flags start false and change only through their setters; last marks a chunk split by a
     * line break inside it.
     */
    private boolean first = false;

    /**
     * True if the current chunk is the last one, that means that a line break occur in the middle of the chunk.
     */
    private boolean last = false;

    /**
     * Set to true if the current chunk is the last one in this line. That means that a line break occur in the middle
     * of the chunk
     *
     * @param last True if the current chunk is the last one, that means that a line break occur in the middle of the
     *            chunk
     */
    public void setLast( boolean last )
    {
        this.last = last;
    }

    /**
     * @return True if the current chunk is the last one in the current line, that means that a line break occur in the
     *         middle of the chunk
     */
    public boolean getIsLast()
    {
        return last;
    }

    /**
     * Set the width of the chunk
     *
     * @param w The width of the chunk
     */
    public void setWidth( int w )
    {
        // Stores the value as given; no measuring happens here, unlike TextChunk.setText.
        width = w;
    }

    /**
     * Get the current width of the chunk
     *
     * @return The width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Get the chunk type
     *
     * @return ChunkType
     */
    public int getChunkType()
    {
        // Returns 0, which matches no *_CHUNK constant, if a subclass constructor never assigned
        // chunkType.
        return chunkType;
    }

    /**
     * To string method of the chunk
     *
     * @return String interpretation of chunk
     */
    @Override
    public abstract String toString();
}
