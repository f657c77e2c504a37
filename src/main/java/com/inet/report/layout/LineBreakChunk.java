package com.inet.report.layout;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;

/**
 * A line break. It starts a new line and carries the paragraph format of that line. A break that is not only a line
 * break stands for an additional empty line. A word wrap break holds the white space that the wrap swallowed.
 */
@InternalApi
public class LineBreakChunk extends Chunk
{
    /**
     * Can be null. The getters below then return neutral values: indents 0, absolute spacing
     * Integer.MIN_VALUE and relative spacing 1.
     */
    private final ParagraphMetrics paragraphFormat;

    private boolean lineBreak;

    private boolean firstLine;

    private boolean lastLine;

    private boolean alignmentChanger;

    private String wordWrapDiff;

    private FontContext wordWrapFontContext;

    private int height;

    /**
     * Constructor
     *
     * @param paragraphFormat the paragraph format of the line that this break starts, can be null
     */
    public LineBreakChunk( ParagraphMetrics paragraphFormat )
    {
        chunkType = LINEBREAK_CHUNK;
        this.paragraphFormat = paragraphFormat;
    }

    /**
     * Set whether this break only starts a new line. Otherwise it stands for an additional empty line.
     *
     * @param lineBreak true if this is only a line break
     */
    public void setLineBreak( boolean lineBreak )
    {
        this.lineBreak = lineBreak;
    }

    /**
     * Check whether this break only starts a new line and adds no empty line.
     *
     * @return true if this is only a line break
     */
    public boolean isOnlyLineBreak()
    {
        return lineBreak;
    }

    /**
     * Mark this break as the break of the first line of the text.
     *
     * @param firstLine true for the first line
     */
    public void setFirstLine( boolean firstLine )
    {
        this.firstLine = firstLine;
    }

    /**
     * @return true if this break starts the first line of the text
     */
    public boolean isFirstLine()
    {
        return firstLine;
    }

    /**
     * Mark this break as the break of the last line of the text.
     *
     * @param lastLine true for the last line
     */
    public void setLastLine( boolean lastLine )
    {
        this.lastLine = lastLine;
    }

    /**
     * @return true if this break starts the last line of the text
     */
    public boolean isLastLine()
    {
        return lastLine;
    }

    /**
     * Mark this break as the place where the paragraph alignment changes.
     *
     * @param alignmentChanger true if the alignment changes here
     */
    public void setAlignmentChanger( boolean alignmentChanger )
    {
        this.alignmentChanger = alignmentChanger;
    }

    /**
     * @return true if the paragraph alignment changes at this break
     */
    public boolean isAlignmentChanger()
    {
        return alignmentChanger;
    }

    /**
     * Mark this break as a break of the word wrap.
     *
     * @param diff the white space that the wrap took from the text
     * @param fontContext the font of that white space
     */
    public void setWordWrapLineBreak( String diff, FontContext fontContext )
    {
        wordWrapDiff = diff;
        wordWrapFontContext = fontContext;
    }

    /**
     * @return true if the word wrap made this break
     */
    public boolean isWordWrapLineBreak()
    {
        // Any non-null diff makes this a word wrap break, even an empty one. Setting null makes it
        // an ordinary break again.
        return wordWrapDiff != null;
    }

    /**
     * @return the white space that the word wrap took from the text, empty if none
     */
    public String getWordWrapDiff()
    {
        // Null becomes "", so callers can use the diff without a null check.
        return wordWrapDiff == null ? "" : wordWrapDiff;
    }

    /**
     * @return the font of the white space that the word wrap took from the text
     */
    public FontContext getWordWrapDiffFontContext()
    {
        return wordWrapFontContext;
    }

    /**
     * Set an own height for the empty line of this break.
     *
     * @param height the height in twips
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * The own height of the empty line of this break. 0 means that the line spacing of the text is used.
     *
     * @return the height in twips
     */
    public int getHeight()
    {
        // An own height wins. Without one, a positive absolute line spacing of the paragraph is
        // used: height 0 with spacing 300 gives 300. Otherwise 0 is returned, meaning the line
        // spacing of the text applies.
        if( height == 0 && paragraphFormat != null && paragraphFormat.getLineSpacingAbsolute() > 0 )
        {
            return paragraphFormat.getLineSpacingAbsolute();
        }
        return height;
    }

    /**
     * @return the left indent of the paragraph in twips
     */
    public int getLeftIndent()
    {
        return paragraphFormat == null ? 0 : paragraphFormat.getLeftIndent();
    }

    /**
     * @return the right indent of the paragraph in twips
     */
    public int getRightIndent()
    {
        return paragraphFormat == null ? 0 : paragraphFormat.getRightIndent();
    }

    /**
     * @return the first line indent of the paragraph in twips
     */
    public int getFirstLineIndent()
    {
        return paragraphFormat == null ? 0 : paragraphFormat.getFirstLineIndent();
    }

    /**
     * @return the absolute line spacing of the paragraph, Integer.MIN_VALUE if unset
     */
    public int getLineSpacingAbsolute()
    {
        // MIN_VALUE stands for unset. getHeight uses only values above 0, so it never returns
        // this.
        return paragraphFormat == null ? Integer.MIN_VALUE : paragraphFormat.getLineSpacingAbsolute();
    }

    /**
     * @return the relative line spacing of the paragraph, 1 without a paragraph format
     */
    public double getLineSpacingRelative()
    {
        return paragraphFormat == null ? 1 : paragraphFormat.getLineSpacingRelative();
    }

    @Override
    public String toString()
    {
        // Word wrap is checked first, so a wrap break prints as "<wrap ' '>" even if lineBreak is
        // set. Otherwise a plain break prints "<br>" and a paragraph break "<p>".
        return isWordWrapLineBreak() ? "<wrap '" + wordWrapDiff + "'>" : lineBreak ? "<br>" : "<p>";
    }
}
