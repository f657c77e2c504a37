package com.inet.report.renderer.docx.models;

import javax.annotation.Nullable;

/**
 * A hyperlink with its tooltip, given to a drawing or a text run of the DOCX document.
 */
public class Hyperlink
{
    private final String url;

    private final String tooltip;

    /**
     * new instance
     * 
     * @param url target of the link, may be empty
     * @param tooltip tooltip of the link, may be empty
     */
    private Hyperlink( String url, String tooltip )
    {
        this.url = url;
        this.tooltip = tooltip;
    }

    /**
     * Creates a hyperlink if there is a target or a tooltip.
     * 
     * @param url target of the link (web page or file)
     * @param tooltip tooltip of the link
     * @return the hyperlink or null if both values are empty
     */
    public static @Nullable Hyperlink of( @Nullable String url, @Nullable String tooltip )
    {
        // A URL of only white space counts as missing, but a tooltip counts as missing only when
        // it is empty. A tooltip of blanks therefore still yields a link.
        boolean noUrl = url == null || url.trim().isEmpty();
        boolean noTooltip = tooltip == null || tooltip.isEmpty();
        if( noUrl && noTooltip )
        {
            return null;
        }
        // The stored URL is trimmed. A null URL marks a link with only a tooltip, which becomes a
        // drawing description but never a click target.
        return new Hyperlink( noUrl ? null : url.trim(), noTooltip ? null : tooltip );
    }

    /**
     * @return the target or null if there is only a tooltip
     */
    public @Nullable String getUrl()
    {
        return url;
    }

    /**
     * @return the tooltip or null
     */
    public @Nullable String getTooltip()
    {
        return tooltip;
    }
}
