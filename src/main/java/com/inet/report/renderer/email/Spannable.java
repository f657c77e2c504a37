package com.inet.report.renderer.email;

import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nullable;

/**
 * A text element of the email: the HTML of its styled text runs ({@code <span>}s) and line breaks,
 * with the position, adornment and vertical alignment of its text box.
 */
public class Spannable implements ContentElement
{
    private int x;
    private int y;
    private final int width;
    private final int height;
    private Adornment adornment;
    private final int verticalAlignment;
    private final String url;
    private final String title;
    private final MemoryStream html = new MemoryStream();
    /**
     * Starts at 1 because text without a break is one line. Only addLineBreak raises it, so a br
     * passed through addMarkup is not counted. For example, two addLineBreak calls give 3.
     */
    private int lineCount = 1;

    /**
     * Creates an empty text element.
     *
     * @param x The x position in twips.
     * @param y The y position in twips.
     * @param width The width in twips.
     * @param height The height in twips.
     * @param adornment The border and background of the text box.
     * @param verticalAlignment The vertical alignment: 1 top, 2 middle, 3 bottom.
     * @param url An optional link of the text box.
     * @param title An optional title of the text box.
     */
    public Spannable( int x, int y, int width, int height, Adornment adornment, int verticalAlignment, @Nullable String url,
                      @Nullable String title )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.verticalAlignment = verticalAlignment;
        this.url = url;
        this.title = title;
    }

    /**
     * Adds a run of text with its style.
     *
     * @param text The text.
     * @param css The CSS properties of the run, e.g. "font-family:Arial;font-size:10pt".
     */
    public void addText( String text, String css )
    {
        html.writeASCII( "<span style=\"" );
        // The css goes into a double-quoted attribute unescaped, so it must not contain a double
        // quote.
        html.writeUTF8( css );
        html.writeASCII( "\">" );
        // Only the text is escaped, so markup characters in it show as text and cannot open tags.
        html.writeUTF8( escape( text ) );
        html.writeASCII( "</span>" );
    }

    /**
     * Adds a line break.
     */
    public void addLineBreak()
    {
        html.writeASCII( "<br>" );
        lineCount++;
    }

    /**
     * Adds HTML markup as it is.
     *
     * @param markup The markup.
     */
    public void addMarkup( String markup )
    {
        // Written without escaping and without counting toward lineCount.
        html.writeUTF8( markup );
    }

    /**
     * The number of lines of the text: a text of one line is kept on one line by the cell.
     *
     * @return the number of lines, at least 1
     */
    public int getSpanHint()
    {
        return lineCount;
    }

    /**
     * @return The vertical alignment: 1 top, 2 middle, 3 bottom.
     */
    public int getVerticalAlignment()
    {
        return verticalAlignment;
    }

    @Override
    public int getX()
    {
        return x;
    }

    @Override
    public int getY()
    {
        return y;
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    @Override
    public int getHeight()
    {
        return height;
    }

    @Override
    public Adornment getAdornment()
    {
        return adornment;
    }

    @Override
    public String getURL()
    {
        return url;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public void setPosition( int x, int y )
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public void setBackColor( int color )
    {
        // The adornment is cloned before it changes, so a shared adornment keeps its color.
        if ( adornment.getBackColor() != color )
        {
            adornment = adornment.clone();
            adornment.setBackColor( color );
        }
    }

    @Override
    public void writeTo( MemoryStream stream )
    {
        html.writeTo( stream );
    }

    /**
     * Replaces the markup characters of a text by entities.
     *
     * @param text The text.
     * @return The escaped text.
     */
    static String escape( String text )
    {
        // Sized for the unescaped length; entities grow the result, e.g. "a<b" has 3 chars and
        // becomes "a&lt;b" with 6.
        StringBuilder sb = new StringBuilder( text.length() );
        for ( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch( c )
            {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\t':
                    // A tab becomes four non-breaking spaces because HTML would collapse it with
                    // other whitespace. For example, a tab followed by x gives 4 entities plus x.
                    sb.append( "&nbsp;&nbsp;&nbsp;&nbsp;" );
                    break;
                default:
                    sb.append( c );
                    break;
            }
        }
        return sb.toString();
    }
}
