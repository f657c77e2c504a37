package com.inet.report.layout;

import com.inet.annotations.InternalApi;

/**
 * An empty space of a given width: the indent of a list level or the space up to the next tab stop.
 */
@InternalApi
public class IndentChunk extends Chunk
{
    /**
     * The indent of one list level, 360 twips (a quarter inch).
     */
    public static final IndentChunk INDENT = new IndentChunk( 360 );

    /**
     * The width of a tab is taken as given; it is not computed from tab stops here.
     */
    private final boolean tab;

    /**
     * Constructor of an indent.
     *
     * @param width the width in twips
     */
    public IndentChunk( int width )
    {
        this( width, false );
    }

    /**
     * Constructor
     *
     * @param width the width in twips
     * @param tab true if this space runs up to a tab stop
     */
    public IndentChunk( int width, boolean tab )
    {
        chunkType = INDENT_CHUNK;
        this.width = width;
        this.tab = tab;
    }

    /**
     * @return true if this space runs up to a tab stop
     */
    public boolean isTab()
    {
        return tab;
    }

    @Override
    public String toString()
    {
        // For example "<tab 720>" or "<indent 360>".
        return ( tab ? "<tab " : "<indent " ) + width + ">";
    }
}
