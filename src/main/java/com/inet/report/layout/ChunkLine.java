package com.inet.report.layout;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * This class represents a single line. A line consists of several Chunks.
 */
public final class ChunkLine {

    /**
     * A line collects chunks left to right. width is the space used so far and is checked against
     * maxWidth; ascent, descent and leading are the maxima over the font contexts set while the
     * line has content.
     */
    private int maxWidth;
    private int width;
    private boolean empty = true;
    private boolean trimmed;
    private boolean overflowed;
    private ArrayList<Chunk> chunks = new ArrayList<Chunk>();
    private FontContext fontContext;
    private int ascent;
    private int descent;
    private int leading;
    private boolean keepTogether;
    private boolean startsParagraph;
    private boolean lastLine;
    private TextChunk lastTextChunk;
    private ParagraphMetrics paragraphFormat;
    private int extraIndent;

    private int alignment;
    
    
    /**
     * Get the aligment of this line
     *
     * @return the alignment
     */
    public int getAlignment() {
        return alignment;
    }

    
    /**
     * Set the alignment of this line
     * 
     * @param alignment the aligment
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        // Alignment 4 also turns on justified mode. In that mode appendChunk only merges into a
        // previous chunk that is whitespace only.
        setJustified( alignment == 4 );
    }

    /**
     * Creates a new ChunkLine.
     *
     * @param width
     *            the available with for this line
     * @param paragraphFormat
     *            the paragraph format that applies to this line
     * @param fontContext
     *            the default font context for text chunks of this line
     * @param autoDirection if it should check each chunk if text direction is different
     */
    public ChunkLine(int width, ParagraphMetrics paragraphFormat, FontContext fontContext, boolean autoDirection) {
        this.maxWidth = width;
        this.paragraphFormat = paragraphFormat;
        setFontContext(fontContext);
        // -1 means the direction is not yet known. It is resolved when text is appended.
        direction = autoDirection ? -1 : 0;
    }

    /**
     * Returns the internal list containing the chunks.
     * <p>
     * Note, the returned collection is backed by the internal structure.
     * </p>
     *
     * @return returns the internal list containing the chunks.
     */
    public final ArrayList<Chunk> getChunks() {
        // Changes made through this list do not update width, emptiness or metrics.
        return chunks;
    }

    private final void updateFontMetrics() {
        if (fontContext == null) {
            return;
        }
        FontLayout layout = fontContext.getFontLayout();
        // While the line has no content, the metrics are replaced, so a font set before any text
        // does not enlarge the line. After that they only grow. A null context leaves them
        // unchanged.
        if (empty) {
            ascent = layout.getAscent();
            descent = layout.getDescent();
            leading = layout.getLeading();
        } else {
            int a = layout.getAscent();
            if (a > ascent) {
                ascent = a;
            }
            int d = layout.getDescent();
            if (d > descent) {
                descent = d;
            }
            int l = layout.getLeading();
            if (l > leading) {
                leading = l;
            }
        }
    }

    
    /**
     * Measure the text with the current font context
     *
     * @param text the text
     * @return the width of the text if it fits, else -1
     */
    public final int measureText(String text) {
        return fitText(text, fontContext);
    }

    /**
     * Return true when this char should use java to handle it.
     *
     * @param c the char
     * @return true when this char should use java to handle it
     */
    private boolean isComplexChar(char c) {
        return c >= 0x0590 && c < 0x0e80 || c >= 0x202a && c < 0x202f || c >= 0xd800 && c <= 0xdfff;
    }

    /**
     * Measures how much of the given text fits into the remaining width of this line. The number of fitting
     * characters and their width are stored in {@link #fittedCount} and {@link #fittedWidth}.
     *
     * @param text
     *            The text to measure
     * @param context
     *            the font context used for measuring
     * @return the width of the text if it fits, else -1
     */
    public final int fitText(String text, FontContext context) {
        // fittedCount starts at -1 and is incremented before any check, so when the loop stops on
        // overflow it holds the number of characters that fit. With char widths 100, 100, 100 and
        // 250 remaining, the loop stops on the third char with fittedCount 2, fittedWidth 200, and
        // the method returns -1.
        fittedCount = -1;
        int n = text.length();
        int totalWidth = 0;
        boolean fits = true;
        // This local maxWidth hides the field and holds the remaining width, not the line width.
        int maxWidth = getRemainingWidth();
        // The layout is unwrapped so that the FontLayoutWrapper checks below see the real layout
        // type.
        FontLayout layout = context.getFontLayout().unwrap();
        for (int i = 0; fits && i < n; i++) {
            char c = text.charAt(i);
            // Per-char widths cannot measure surrogate pairs or the listed ranges, so one such
            // char anywhere sends the whole text to stringWidthSpecial and ends the method inside
            // this branch.
            if( isComplexChar(c) ) {
                // the text contains complex chars, we need to use the java handling
                totalWidth = layout.stringWidthSpecial(text);
                fits = maxWidth >= totalWidth;
                if(fits) {
                    // charsPlaced adds up over calls and is only reset by appendText.
                    this.charsPlaced += n;
                    fittedCount = n;
                    // A fitted text reports fittedWidth 0, the same as the plain path at the end.
                    fittedWidth = 0;
                } else if(maxWidth<=0) {
                    fittedCount = 0;
                } else if(n==1){
                    fittedCount = 1;
                    fittedWidth = totalWidth;
                } else {
                    // we know now that that not all characters would fit
                    // now we need to check how many fit
                    // we use a LineBreakMeasurer, which unfortunately needs an AttributedString
                    HashMap<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
                    // Size and wrapping width are both divided by 15, so the measurer works in one
                    // scale.
                    attributes.put(TextAttribute.SIZE, layout.getSizeTwips()/15f);
                    attributes.put(TextAttribute.FAMILY, layout.getName());

                    AttributedString as = new AttributedString(text, attributes);

                    int fittingChars = 0;
                    if(layout instanceof FontLayoutWrapper) {
                        // a simple font layout wrapper, use the charwidth to get the end index
                        int widthSum = 0;
                        for(int index=0;index<text.length();index++) {
                            char cc = text.charAt(index);
                            int w = layout.charWidth(cc);
                            if(widthSum+w>maxWidth) {
                                break;
                            }
                            widthSum += w;
                            fittingChars = index + 1;
                        }
                        // fittedWidth is taken from stringWidth of the prefix, which may differ
                        // from the summed char widths.
                        fittedWidth = layout.stringWidth(text.substring(0, fittingChars));
                        fittedCount = fittingChars;
                    } else {
                        // hard to calculate, we use the awt LineBreakMeasurer to get how many chars fit
                        FontRenderContext frc = new FontRenderContext(null, false, true);

                        float wrappingWidth = maxWidth/15f;
                        int breakIndex = 0;
                        // A fresh LineBreakMeasurer is built on each pass because nextLayout moves
                        // the measurer's position. If AWT places the whole text, or the prefix
                        // measured with our layout still overflows, the wrap width is cut to the
                        // layout's advance minus 1 and measuring starts again. A single-char break
                        // is accepted even when it overflows.
                        while(wrappingWidth > 0) {
                            LineBreakMeasurer lb = new LineBreakMeasurer(as.getIterator(), frc);
                            TextLayout tl = lb.nextLayout(wrappingWidth);
                            breakIndex = tl.getCharacterCount();
                            if(breakIndex == n) {
                                wrappingWidth = tl.getAdvance()-1;
                            } else {
                                fittedWidth = layout.stringWidthSpecial(text.substring(0,breakIndex));
                                if(breakIndex>1 && maxWidth<fittedWidth) {
                                    wrappingWidth = tl.getAdvance()-1;
                                    continue;
                                }
                                break;
                            }
                        }
                        fittedCount = breakIndex;
                    }
                }
                return fits ? totalWidth : -1;
            }
            fittedWidth = totalWidth;
            totalWidth += layout.charWidth(c);
            fittedCount++;
            fits &= maxWidth >= totalWidth;
            // When even the first char does not fit on a line without chunks, fittedWidth gets
            // that char's width while fittedCount stays 0.
            if (fittedCount == 0 && !fits && chunks.size() == 0) {
                fittedWidth = totalWidth;
            }
            // A single overflowing char is still placed on an empty line, so every new line gets
            // at least one char. A single breakable whitespace is also placed and may extend past
            // the end.
            if (n == 1 && !fits) {
                if (empty) {
                    charsPlaced += fittedCount + 1;
                    return totalWidth; // always put at least one element in a new line
                }
                // this text can be split up at whitespace
                if (isBreakableWhitespace(c)) {
                    charsPlaced += fittedCount + 1;
                    return totalWidth;
                }
            }
        }
        // An overflowing text made only of breakable whitespace is accepted whole. The loop adds
        // the widths of the chars after the one where measuring stopped, so the full width is
        // returned even though it exceeds the remaining width.
        if (!fits) {
            // check for only whitespace
            boolean isWhitespace = true;
            for (int ii = 0; ii < n; ii++) {
                char c = text.charAt(ii);
                if (!isBreakableWhitespace(c)) {
                    isWhitespace = false;
                    break;
                } else {
                    if (ii > fittedCount) {
                        totalWidth += layout.charWidth(c);
                    }
                }
            }
            if (isWhitespace) {
                charsPlaced += n;
                return totalWidth;
            }
        } else {
            // On success fittedCount is the index of the last char, so the pre-increment turns it
            // into the count n.
            charsPlaced+=++fittedCount;
            fittedWidth = 0;
        }
        return fits ? totalWidth : -1;
    }

    int fittedCount = -1;
    int fittedWidth = -1;
    private int trailingWhitespace;
    private boolean extended;

    int charsPlaced;

    /**
     * Checks if the line may be broken at the given char.
     *
     * @param c the char
     * @return true if the char is a whitespace other than a tab
     */
    private final boolean isBreakableWhitespace(char c) {
        if (c == '\t') {
            // don't break tab chunks as they are only wide enough for one tab
            return false;
        }
        return Character.isWhitespace(c);
    }

    /**
     * Indicates if this line currently have at least one non-whitespace char.
     *
     * @return true if this line is empty
     */
    public final boolean isEmpty() {
        return empty;
    }

    /**
     * Get the remaining width.
     *
     * @return the remaining width
     */
    public final int getRemainingWidth() {
        return maxWidth - width;
    }

    /**
     * Return the available width
     *
     * @return the available with
     */
    public final int getAvailableWidth() {
        return maxWidth;
    }

    /**
     * Create a text chunk
     *
     * @param text the text
     * @param chunkWidth the text width
     * @return the chunk
     */
    private final TextChunk createTextChunk(String text, int chunkWidth) {
        TextChunk textChunk = new TextChunk(text, fontContext);
        width += chunkWidth;
        textChunk.setWidth( chunkWidth );
        return textChunk;
    }

    /**
     * Add a new line break
     *
     * @return the chunk
     */
    public final LineBreakChunk addLineBreak() {
        LineBreakChunk lineBreak = new LineBreakChunk( paragraphFormat );
        chunks.add(lineBreak);
        lastTextChunk = null;
        return lineBreak;
    }

    /**
     * Add a image. The height and the width are in twips.
     *
     * @param image the image
     * @param width the width
     * @param height the height
     * @return the ImageChunk
     */
    public final ImageChunk addImage(@Nonnull BufferedImage image, int width, int height) {
        lastTextChunk = null;
        ImageChunk ic = new ImageChunk(image, width, height);
        chunks.add(ic);
        if (isEmpty()) {
            // Only ascent is raised for an image; descent and leading keep the font values.
            ascent = height * 15;
        } else {
            ascent = Math.max(ascent, height * 15);
        }
        empty = false;
        return ic;
    }

    /**
     * Beware, no font is updated. Beware, only use it to remove trailing spaces.
     *
     * @param toAdd the width to add
     */
    final void addWidth(int toAdd) {
        // toAdd may be negative. The line counts as non-empty only while the total width is
        // positive.
        width += toAdd;
        if (width > 0) {
            empty = false;
        }
    }

    /**
     * used for splitting of textblocks, does not change the font
     *
     * @param text the text to append.
     */
    final void appendText(String text) {
        // The whole current width is moved into the new chunk. width is cleared first because
        // createTextChunk adds the chunk width again, so the net width is unchanged.
        int cwidth = width;
        width = 0;
        appendChunk(text, cwidth);
        charsPlaced = 0;
    }

    /**
     * Append the given string with the given width to the end of this line.
     *
     * @param text
     *            The string to append
     * @param chunkWidth
     *            The width of the string as reported before.
     */
    final void appendChunk(String text, int chunkWidth) {
        // Whitespace-only text does not make the line non-empty.
        if (empty && text.trim().length() > 0) {
            empty = false;
        }
        // For alignment 3 or 4 the first chunk reserves the italic indent once. It is taken off
        // maxWidth and reported through getRightIndent.
        if (chunks.size() == 0 && (getAlignment() == 3 || getAlignment() == 4)) {
            int iindent = fontContext.getFontLayout().getItalicIndent();
            extraIndent += iindent;
            maxWidth -= iindent;
        }

        TextChunk textChunk = createTextChunk(text, chunkWidth);
        // Wrapper layouts always fix left to right. Otherwise text with no strong char leaves the
        // value at -1, so the next append tries again.
        if(direction == -1) {
            if(fontContext != null && fontContext.getFontLayout().unwrap() instanceof FontLayoutWrapper) {
                direction = 0;
            } else {
                direction = getTextDirection(text);
            }
        }
        if (chunks.size() == 0) {
            // the first chunk, always add
            chunks.add(textChunk);
        } else {
            // Text with the same font context is merged into the previous text chunk.
            // lastTextChunk stays the merge target.
            if (lastTextChunk != null) {
                boolean spaceOnly = lastTextChunk.getText().trim().length() == 0;
                if (textChunk.getFontContext().equals(
                    lastTextChunk.getFontContext())
                    && (!isJustified() || spaceOnly)) {
                    lastTextChunk.append(textChunk);
                    return;
                }
            }
            // separate different font chunks
            if(direction == 1) {
                if(textChunk.getChunkType()==1 && getTextDirection(text) != 1) {
                    textChunk.markOppositeDirection();
                }
                boolean spaceOnly = chunks.get(0).getChunkType() == 2;
                chunks.add(spaceOnly ? 1 : 0, textChunk);
            } else {
                chunks.add( textChunk );
            }
        }
        lastTextChunk = textChunk;
    }

    /**
     * Get the text direction of a text
     *
     * @param text the text
     * @return 0 for left to right, 1 for right to left, -1 if the text has no strong direction
     */
    private final static int getTextDirection( @Nonnull String text ) {
        for( int i = 0, n = text.length(); i < n; ) {
            // The first strongly directional char decides; neutral chars are skipped.
            switch( Character.getDirectionality( text.charAt( i++ ) ) ) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    return 0;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    return 1;
            }
        }
        return -1;
    }

    /**
     * Set the font context for the next text
     *
     * @param fontContext
     *            the font context information
     */
    public final void setFontContext(FontContext fontContext) {
        this.fontContext = fontContext;
        updateFontMetrics();
    }

    /**
     * Indicates if the trailing whitespace of this line has been trimmed.
     *
     * @return true if the chunks have been trimmed, else false
     */
    public final boolean isTrimmed() {
        return trimmed;
    }

    /**
     * Get how many character are empty space. Is only valid after line is completed.
     *
     * @return how many character are empty space
     */
    public final int getTrailingWhitespace() {
        return trailingWhitespace;
    }

    /**
     * This method is used to trim trailing whitespace in read-only mode if not
     * needed for the alignment.
     */
    public final void trimChunks() {
        // The loop runs from the logical end of the line. In a right-to-left line that end is at
        // the front of the list, so j mirrors the index.
        boolean rtl = direction == 1;

        for (int i = chunks.size() - 1; i >= 0; i--) {
            int j = rtl ? chunks.size() - 1 - i : i;
        	Chunk chunk = chunks.get(j);
            if (chunk.getChunkType() == 1) {
                TextChunk text = (TextChunk) chunk;
                String string = text.getText();
                // Alignments 0 and 1 keep trailing whitespace; all others trim it.
                istr: switch (alignment) {
                case 0:
                case 1:
                    break istr;
                default:
                    string = trimTrailingSpaces(string);
                    break istr;
                }
                if (string.length() < text.getText().length()) {
                    int origWidth = text.getWidth();
                    text.setText(string);
                    width += -origWidth + text.getWidth();
                }
                // Trimming stops at the first chunk that still holds text after the trim.
                if (string.length() > 0) {
                    break;
                }
                // remove the emptied chunk if another text chunk precedes it
                for (int k = i - 1; k >= 0; k--) {
                    int l = rtl ? chunks.size() - 1 - k : k;
                    if (chunks.get(l).getChunkType() == 1) {
                        chunks.remove(j);
                        break;
                    }
                }
            }
        }
        trimmed = true;
    }

    /**
     * Remove all whitespaces at the end of this text
     * 
     * @param text the text
     * @return the text without trailing whitespaces
     */
    private final String trimTrailingSpaces(String text) {
        int i = text.length() - 1;
        // Character.isWhitespace also matches tabs, unlike isBreakableWhitespace.
        for (; i >= 0 && Character.isWhitespace(text.charAt(i)); i--) {
        }
        ++i;
        // trailingWhitespace adds up over calls and is never reset here. For "ab  " it grows by 2
        // and "ab" is returned.
        trailingWhitespace += text.length() - i;
        return i == text.length() ? text : text.substring(0, i);
    }

    /**
     * Returns the ascent of this line:<br>
     * &nbsp; <br>
     * Diagram:<br>
     * cap height &nbsp; <b>â€¦</b><br>
     * x-Height &nbsp; <u>x</u><br>
     * ascent &nbsp; <b>(</b><br>
     * descent &nbsp; _hg__<br>
     * &nbsp;<br>
     *
     * @return the ascent
     */
    public final int getAscent() {
        return ascent;
    }

    /**
     * see {@link #getAscent()} for details
     *
     * @return the descent
     */
    public final int getDescent() {
        return descent;
    }

    /**
     * see {@link #getAscent()} for details
     *
     * @return the leading
     */
    public final int getLeading() {
        return leading;
    }

    /**
     * Gets the calculated height (ascend +descend + leading) of that line.
     * there is no check, that this line contains text, or images
     *
     * @return the height
     */
    public final int getHeight() {
        return ascent + descent + leading;
    }

    /**
     * Mark this line to be overflowed
     *
     * @param overflowed if overflowed
     */
    public final void setOverflowed(boolean overflowed) {
        this.overflowed = overflowed;
    }

    /**
     * Return if this line was overflowed
     *
     * @return if this line was overflowed
     */
    public final boolean isOverflowed() {
        return overflowed;
    }

    /**
     * Return the font context of this text
     *
     * @return the font context of this text
     */
    public final FontContext getFontContext() {
        return fontContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        StringBuilder output = new StringBuilder();
        for (Iterator<Chunk> it = chunks.iterator(); it.hasNext();) {
            output.append(it.next().toString()+"\n");
        }
        return output.toString();
    }

    /**
     * Get if this line should be keep together with the next line
     *
     * @return if this line should be keep together with the next line
     */
    public final boolean isKeepTogether() {
        return keepTogether;
    }

    /**
     * Set if this line should be keep together with the next line
     *
     * @param keepTogether if this line should be keep together with the next line
     */
    public final void setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
    }

    public boolean isLastLine() {
        return lastLine;
    }

    public void setLastLine(boolean lastLine) {
        this.lastLine = lastLine;
    }

    /**
     * Get if this line is the first line of a paragraph
     *
     * @return if this line is the first line of a paragraph
     */
    public final boolean isStartsParagraph() {
        return startsParagraph;
    }

    /**
     * Set if this line is the first line of a paragraph
     *
     * @param startsParagraph if this line is the first line of a paragraph
     */
    public final void setStartsParagraph(boolean startsParagraph) {
        this.startsParagraph = startsParagraph;
    }

    final boolean isJustified() {
        return justified;
    }

    final void setJustified( boolean justified ) {
        this.justified = justified;
    }

    /**
     * Get if this chunk was extended to the maximal column width.
     *
     * @return if this chunk was extended to the maximal column width
     */
    public final boolean isExtended() {
        return extended;
    }

    /**
     * Set if this chunk was extended to the maximal column width.
     *
     * @param extended if this chunk was extended to the maximal column width
     */
    public final void setExtended(boolean extended) {
        this.extended = extended;
    }

    /**
     * Get what space is used until the next chunk begins
     *
     * @return the space used until the next chunk begins
     */
    public final int getCurrentWidth() {
        return width;
    }

    /**
     * Try to add a chunk to this line
     *
     * @param chunk the chunk
     * @return if the chunk was added
     */
    public boolean tryAddChunk(Chunk chunk) {
        int chunkWidth = chunk.getWidth();
        int availableWidth = getRemainingWidth();

        // A chunk wider than the remaining width is rejected and the line is left unchanged.
        if (availableWidth - chunkWidth < 0) {
            return false;
        }

        // Clearing lastTextChunk keeps later text from being merged across this chunk.
        lastTextChunk = null;
        width += chunkWidth;
        return chunks.add(chunk);
    }

    /**
     * Unconditioanlly add a chunk to this line
     *
     * @param chunk the chunk
     * @return if the chunk was added
     */
    public boolean addChunk(Chunk chunk) {
        switch( chunk.chunkType ) {
            // Chunk types 3 and 4 use width but never make the line non-empty.
            case 3:
            case 4:
                width += chunk.getWidth();
                break;
            default:
                addWidth( chunk.getWidth() );
                break;
        }
        return chunks.add(chunk);
    }

    /**
     * Get the content of the text chunks as string
     *
     * @return the content of the text chunks as string
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Chunk chunk : chunks) {
            if (chunk.getChunkType() == 1) {
                sb.append(((TextChunk) chunk).getText() + "\n");
            }
        }
        return sb.toString();
    }

    /**
     * @return the lIndent
     */
    public final int getLeftIndent() {
        if (paragraphFormat == null) {
            return 0;
        }
        return paragraphFormat.getLeftIndent();
    }

    /**
     * @return the rIndent
     */
    public final int getRightIndent() {
        if (paragraphFormat == null) {
            return 0;
        }
        return paragraphFormat.getRightIndent()+extraIndent;
    }

    /**
     * Get what line spacing should be used
     *
     * @return the line spacing
     */
    public final int getLineSpacing() {
        int height = getHeight();
        if (paragraphFormat != null) {
            int absolute = paragraphFormat.getLineSpacingAbsolute();
            // An absolute spacing wins over the relative one. The relative value scales the height
            // and is truncated: a height of 300 with 1.5 gives 450.
            if (absolute != Integer.MIN_VALUE) {
                return absolute;
            } else {
                // unset is represented by MIN_VALUE
                return (int) (height * paragraphFormat.getLineSpacingRelative());
            }
        }
        return height;
    }

    /**
     * Get the first line indent
     *
     * @return the first line indent
     * @see ParagraphMetrics#getFirstLineIndent()
     */
    public final int getFirstLineIndent() {
        if (paragraphFormat == null) {
            return 0;
        }
        return paragraphFormat.getFirstLineIndent();
    }

    /**
     * Get the paragraph format of this line
     *
     * @return the paragraph format of this line
     */
    public final ParagraphMetrics getParagraphFormat() {
        return paragraphFormat;
    }

    /**
     * Trim the last chunk.
     */
    void trimLastChunk() {
        if (chunks.size() > 0) {
        	Chunk chunk = chunks.get(chunks.size() - 1);
            if (chunk instanceof TextChunk) {
                TextChunk text = (TextChunk) chunk;
                int oldWidth = text.getWidth();
                text.setText(trimTrailingSpaces(text.getText()));
                int newWidth = text.getWidth();
                width += newWidth - oldWidth;
            }
        }
    }

    /**
     * Set the new available width.
     * 
     * @param avWidht the available width
     */
    void setAvailableWidth(int avWidht) {
        // The used width is kept, so the remaining width may become negative.
        this.maxWidth = avWidht;
    }
    
    private int direction;
    private boolean justified;


    int getDirection() {
        return direction;
    }


    /** true if this is the first line of the text */
    private boolean firstLine;

    /** true if this is the first line of a paragraph */
    private boolean firstParagraphLine;

    /** true if the line break before this line is not written */
    private boolean skipLineBreak;

    /** true if the line is continued on the next page */
    private boolean continued;

    /**
     * Returns the width that the line does not use.
     * @return the free width in twips
     */
    public final int getFreeSpace() {
        return Math.max( 0, maxWidth - getCurrentWidth() );
    }

    /**
     * Returns whether the first line of the paragraph starts left of the other lines.
     * @return true for a hanging indent
     */
    public final boolean hasHangingIndent() {
        return getFirstLineIndent() < 0;
    }

    /**
     * Returns the width by which the first line of the paragraph starts left of the other lines.
     * @return the hanging indent in twips
     */
    public final int getHangingIndent() {
        return hasHangingIndent() ? -getFirstLineIndent() : 0;
    }

    /**
     * Returns the format of the paragraph of this line.
     * @return the format, can be null
     */
    public final ParagraphMetrics getParagraphMetrics() {
        return paragraphFormat;
    }

    /**
     * Returns whether the line holds nothing but a line break.
     * @return true for an empty line
     */
    public final boolean isEmptyLine() {
        for( Chunk chunk : chunks ) {
            if( !( chunk instanceof LineBreakChunk ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the line ends with a line break.
     * @return true if the last chunk is a line break
     */
    public final boolean isLineBreak() {
        return !chunks.isEmpty() && chunks.get( chunks.size() - 1 ) instanceof LineBreakChunk;
    }

    /**
     * Returns whether this is the first line of the text.
     * @return true for the first line
     */
    public final boolean isFirstLine() {
        return firstLine;
    }

    /**
     * Sets whether this is the first line of the text.
     * @param firstLine true for the first line
     */
    public final void setFirstLine( boolean firstLine ) {
        this.firstLine = firstLine;
    }

    /**
     * Returns whether this is the first line of a paragraph.
     * @return true for the first line of a paragraph
     */
    public final boolean isFirstParagraphLine() {
        return firstParagraphLine;
    }

    /**
     * Sets whether this is the first line of a paragraph.
     * @param firstParagraphLine true for the first line of a paragraph
     */
    public final void setFirstParagraphLine( boolean firstParagraphLine ) {
        this.firstParagraphLine = firstParagraphLine;
    }

    /**
     * Returns whether the line break before this line is not written.
     * @return true to skip the line break
     */
    public final boolean isSkipLineBreak() {
        return skipLineBreak;
    }

    /**
     * Sets whether the line break before this line is not written.
     * @param skipLineBreak true to skip the line break
     */
    public final void setSkipLineBreak( boolean skipLineBreak ) {
        this.skipLineBreak = skipLineBreak;
    }

    /**
     * Sets whether the line is continued on the next page.
     * @param continued true if the line was not laid out completely
     */
    public final void setContinued( boolean continued ) {
        this.continued = continued;
    }

    /**
     * Continues the layout of a line that was not completely laid out: the line takes chunks again.
     */
    public final void resume() {
        continued = false;
        overflowed = false;
        trimmed = false;
    }
}
