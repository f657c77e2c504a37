package com.inet.report.layout;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;

/**
 * A text chunk
 */
@InternalApi
public class TextChunk extends Chunk
{
    private String text;

    private FontContext fontContext;

    /** true if the text runs against the direction of its line */
    private boolean oppositeDirection;

    /**
     * Constructor
     *
     * @param t The text
     * @param fc The font context
     */
    public TextChunk( String t, FontContext fc )
    {
        // Width stays 0 here; only setText or setWidth gives the chunk a measured width.
        chunkType = TEXT_CHUNK;
        text = t;
        fontContext = fc;
    }

    @Override
    public String toString()
    {
        return text + "(" + getWidth() + ")";
    }

    /**
     * Get the Text
     *
     * @return String The text
     */
    public String getText()
    {
        return text;
    }

    /**
     * Append another chunk to the current chunk.
     *
     * @param chunk New added text
     */
    public void append( TextChunk chunk )
    {
        // Width is summed from cached values, not remeasured, and the appended chunk's font
        // context is dropped; the result keeps this chunk's font.
        text = text.concat( chunk.text );
        width += chunk.getWidth();
    }

    /**
     * Add the given text to the current text and ignore the font itself.
     *
     * @param text new added text
     */
    public void appendTextIgnoreFont( String text )
    {
        // Width is left unchanged.
        this.text = this.text.concat( text );
    }

    /**
     * Get the FontLayout
     *
     * @return The Font Layout
     */
    public FontLayout getFontLayout()
    {
        return fontContext.getFontLayout();
    }

    /**
     * Get the font colour
     *
     * @return Colour as a RGB (0x00RRGGBB)
     */
    public int getColor()
    {
        return fontContext.getColor();
    }

    /**
     * Set text
     *
     * @param newText The new text
     */
    public void setText( String newText )
    {
        text = newText;
        // Remeasures with this chunk's font layout, so width matches the new text.
        width = fontContext.getFontLayout().stringWidth( text );
    }

    /**
     * Get font Context
     *
     * @return FontContext
     */
    public FontContext getFontContext()
    {
        return fontContext;
    }

    /**
     * Move a leading space to the end of the text.
     */
    void trimLeadingSpace()
    {
        int len = text.length();
        if( len > 0 && text.charAt( 0 ) == ' ' )
        {
            // The space is moved, not dropped, so length stays the same and width is not
            // remeasured: " ab" becomes "ab ". Only one leading space moves per call.
            text = text.substring( 1 ) + " ";
        }
    }

    /**
     * Convert the text chunk in a default hyperlink style text chunk. The hyperlink text keeps the original fond in
     * general, only the color and underline style is changed.
     *
     * @param hyperlinkColor the color of the hyperlink
     * @return the new text chunk with hyperlink default style or the current if the text is already in hyperlink format
     */
    public TextChunk convertToTextChunkWithHyperlinkStyle( int hyperlinkColor )
    {
        // Returns this itself only when underline and color both already match; otherwise a new
        // chunk is built.
        if( fontContext.isUnderline() && fontContext.getColor() == hyperlinkColor )
        {
            // is already default hyperlink style
            return this;
        }
        int ccStyle = fontContext.getCcStyle();
        if( !fontContext.isUnderline() )
        {
            // add the underline style bit
            ccStyle += 4;
        }
        // This local shadows the field; the layout comes from the original context, so only color
        // and style differ.
        FontContext fontContext = new FontContext( this.fontContext.getFontLayout(), hyperlinkColor, ccStyle );
        TextChunk newTextChunk = new TextChunk( "", fontContext );
        // the font layout must set, it internal set the width of the text
        // without font layout the text width would be 0
        newTextChunk.setText( text );
        return newTextChunk;
    }


    /**
     * Marks the text as running against the direction of its line, for example a left to right text in a right to
     * left line.
     */
    public void markOppositeDirection()
    {
        oppositeDirection = true;
    }

    /**
     * Returns whether the text runs against the direction of its line.
     * @return true for the opposite direction
     */
    public boolean isOppositeDirection()
    {
        return oppositeDirection;
    }
}
