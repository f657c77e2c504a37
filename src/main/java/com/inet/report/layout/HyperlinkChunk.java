package com.inet.report.layout;

import com.inet.annotations.InternalApi;

/**
 * The start or the end of a hyperlink in a text. The chunks between a beginning and an ending tag form the link.
 */
@InternalApi
public class HyperlinkChunk extends Chunk
{
    /**
     * The color of links that set no own color.
     */
    private static final int DEFAULT_COLOR = 0x0000FF;

    private final boolean beginning;

    private final String url;

    private final int color;

    /**
     * Constructor with the default link color.
     *
     * @param beginning true for the start of the link, false for its end
     * @param url the link target, null for an end
     */
    public HyperlinkChunk( boolean beginning, String url )
    {
        // The default is pure blue as RGB.
        this( beginning, url, DEFAULT_COLOR );
    }

    /**
     * Constructor
     *
     * @param beginning true for the start of the link, false for its end
     * @param url the link target, null for an end
     * @param color the color of the link text as RGB
     */
    public HyperlinkChunk( boolean beginning, String url, int color )
    {
        chunkType = HYPERLINK_CHUNK;
        this.beginning = beginning;
        // For an end tag the url is null, and getURL then returns null.
        this.url = url;
        this.color = color;
    }

    /**
     * @return true for the start of the link, false for its end
     */
    public boolean isBeginningTag()
    {
        return beginning;
    }

    /**
     * @return the link target
     */
    public String getURL()
    {
        return url;
    }

    /**
     * @return the color of the link text as RGB
     */
    public int getColor()
    {
        return color;
    }

    @Override
    public String toString()
    {
        // An end tag prints only "</a>"; its url and color are not shown.
        return beginning ? "<a href=" + url + ">" : "</a>";
    }
}
