package com.inet.report.layout;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.GroupField;
import com.inet.report.TextProperties;

import java.util.ArrayList;

/**
 * A LineProcessor to simply compute the total necessary height.
 *
 *
 */
public final class HeightComputer extends LineProcessor {

    /**
     * accept adds up the height line by line. getLayoutHeight gives the final value after limits,
     * clamps and rotation.
     */
    private int lineHeight;
    private boolean wrapLimited;
    private int maxLines;
    private int maxHeight;
    private int savedHeight;
    private boolean firstLine = true;
    private int totalHeight = 0;
    private int lineCount;
    private int previousLineHeight = 0;
    private int pendingHeight = -1;
    private boolean full = false;
    private int glyphOrientation;

    private int rotation = 0;
    private int rotatedHeight = 0;
    private int overflowAmount = 0;

    /**
     * Constructs a new HeightComputer.
     *
     * @param lineHeight The minimum height.
     * @param wrapLimited the if lines within a paragraph should update the height limit
     * @param maxLines the maximum lines
     */
    public HeightComputer(int lineHeight, boolean wrapLimited, int maxLines) {
        this.lineHeight = lineHeight;
        this.wrapLimited = wrapLimited;
        this.maxLines = maxLines;
    }

    /**
     *
     * @param rotation The rotation of that element (rotation effects element
     *            height).
     * @param rotatedHeight the layout height of the possibly rotated element
     */
    public final void setRotation(int rotation, int rotatedHeight) {
        this.rotation = rotation;
        this.rotatedHeight = rotatedHeight;
    }

    /**
     * This method will configure the HeightComputer before every use.
     *
     * @param element the element for which the height is computed.
     * @param maxAllowedHeight maximum height available int twips
     * @param rotation The rotation of that element (rotation effects element
     *            height).
     * @param firstLine true when this computation is for the first line of a
     *            paragraph
     * @param wrapLimited if every line 'costs' 1 lines against the that
     *            element's canGrowCount counter.
     * @param lineCount the number of lines for this computation
     * @return swap element size
     */
    public final boolean configure(Element element, int maxAllowedHeight, int rotation, boolean firstLine, boolean wrapLimited, int lineCount) {
        boolean swapSize = false;
        int height = element.getHeight();
        int width = element.getWidth();
        int layoutHeight = height;

        if (rotation > 0) {
            element.setCanGrow(false);

            // For 90 and 270 the width becomes the layout height, and the height limit is raised
            // to at least that width.
            if (rotation == 90 || rotation == 270) {
                swapSize = true;
                layoutHeight = width;
                if (width > maxAllowedHeight) {
                    maxAllowedHeight = width;
                }
            }
        }
        lineHeight = layoutHeight;

        boolean isText = true;
        if (element instanceof FieldElement) {
            int valueType = ((FieldElement) element).getField().getValueType();
            isText = valueType != 6 && valueType != 7;
        }
        this.wrapLimited = wrapLimited;
        if (isText) {
            maxLines = element.getCanGrowCount();
        } else {
            // Non-text values are limited to one line. A customized group name field gets 0, and
            // accept treats 0 as no line limit.
            maxLines = 1;
            if (element instanceof FieldElement && ((FieldElement) element).getField() instanceof GroupField) {
                Group group = ((GroupField) ((FieldElement) element).getField()).getGroup();
                if (group != null && group.getCustomizeGroupNameField() > 0) {
                    maxLines = 0;
                }
            }
        }

        savedHeight = 0; // reset
        // totalHeight is carried over only when continuing the first line without a wrap limit.
        if (!firstLine || wrapLimited) {
            totalHeight = 0;
        }
        this.firstLine = true;
        this.lineCount = lineCount;
        full = false;
        pendingHeight = -1;
        previousLineHeight = 0;

        setMaxHeight(maxAllowedHeight);
        // The unswapped element height is given, and getLayoutHeight returns it for rotations that
        // are not a multiple of 180.
        setRotation(rotation, height);
        setLineCount(lineCount);
        // Must come after setLineCount, because a non-first line resets lineCount to 0.
        setFirstLine(firstLine);

        if( element instanceof TextProperties ) {
            this.glyphOrientation = ((TextProperties)element).getGlyphOrientation();
        }

        return swapSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean accept(ChunkLine line) throws LayoutException {
        int oldTotalHeight = this.totalHeight;
        if (full) {
            return false;
        }
        int lspace = line.getLineSpacing();
        if (lspace == 0) {
            ParagraphMetrics pf = line.getParagraphFormat();
            // A zero spacing falls back to the previous line height when the format is null or the
            // active spacing mode is unset.
            if (pf == null || pf.getLineSpacingRelative() == -Double.MAX_VALUE && pf.getLineSpacingAbsolute() != 0 || pf.getLineSpacingAbsolute() == Integer.MIN_VALUE && pf.getLineSpacingRelative() != 0) {
                lspace = previousLineHeight;
            }
        }
        if (previousLineHeight == 0) {
            previousLineHeight = lspace;
        }
        // When resuming with lines already counted, those lines are filled in at the first spacing
        // seen. Three lines at 240 give 720 before this line.
        if (totalHeight == 0 && lineCount > 0 && !firstLine) {
            totalHeight = previousLineHeight * lineCount;
        }
        lineCount++;

        // This is the extra space above the line's own height. For wrap-limited elements it is
        // taken off the layout height of the last line.
        overflowAmount = lspace-line.getHeight();
        ArrayList<Chunk> chunks=line.getChunks();
        if (chunks.size() > 0) {
            Chunk chunk = chunks.get(0);
            // A leading line break counts as an extra line and adds its own height, or the
            // previous or current spacing if that height is 0.
            if (chunk.chunkType == 2 && (lineCount <= 1 || !((LineBreakChunk) chunk).isOnlyLineBreak() && !firstLine)) {
                lineCount++;
                int height = ((LineBreakChunk)chunk).getHeight();
                if (height == 0) {
                    // if 0, use replace height
                    height = previousLineHeight == 0 ? lspace : previousLineHeight;
                }
                totalHeight += height;
            }
        }

        if (firstLine) {
            firstLine = false;
        }
        previousLineHeight = lspace;
        totalHeight += lspace;
        if (glyphOrientation == 2 || glyphOrientation == 1) {
            totalHeight += line.getDescent() / 2 + line.getLeading();
        }

        if (!wrapLimited && totalHeight > lineHeight) {
            // check if this line is partially layouted, relayout to get the correct size
            if (lineCount > 1 && totalHeight - lineHeight > line.getHeight()*0.5) {
                totalHeight = lineHeight;
                return false;
            }
            totalHeight = lineHeight;
            full = true;
            broken = true;
            return true;
        }

        if (wrapLimited && (maxLines > 0) && (lineCount > maxLines)) {
            // revert added height if line has been too much
            totalHeight = oldTotalHeight;
            lineCount--;
            overflowAmount = 0;
            return false;
        }

        // The first line never throws, so at least one line is always placed. savedHeight keeps
        // the height before the rejected line.
        if (lineCount > 1 && maxHeight != 0 && totalHeight > maxHeight) {
            lineCount--;
            savedHeight = oldTotalHeight;
            throw new LayoutException(line);
        }
        if (wrapLimited && (maxLines == 0)) {
            return true;
        }

        return true;
    }

    /**
     * Returns the minimumHeight. If specified at construction time, this value
     * will override any values lower than this value.
     *
     * @return int
     */
    public final int getLayoutHeight() {
        // pendingHeight is used once. After it come savedHeight, then the height carried into a
        // first line that accepted nothing.
        if (pendingHeight != -1) {
            totalHeight = pendingHeight;
            pendingHeight = -1;
            return totalHeight;
        } else if (savedHeight > 0) {
            return savedHeight;
        } else if (firstLine) {
            return totalHeight;
        }
        if (rotation % 180 == 0) {
            if (wrapLimited) {
                // Wrap-limited heights never drop below lineHeight. Otherwise the last line's
                // extra spacing is removed.
                if (totalHeight >0) {
                    if (totalHeight<lineHeight) {
                        return lineHeight;
                    }
                    return totalHeight-overflowAmount;
                }
                return lineHeight;
            } else {
                return totalHeight < lineHeight ? lineHeight : totalHeight;
            }
        } else {
            return rotatedHeight;
        }
    }

    private final void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Gets the last line count. This is only update before processing line
     * height and currently only called by the report layout splitter, so no one
     * else should depend on this option.
     *
     * @return the last line count
     */
    public final int getLineCount() {
        return lineCount;
    }

    private final void setLineCount(int i) {
        this.lineCount = i;
    }

    private final void setFirstLine(boolean firstLine) {
        this.firstLine = firstLine;
        if(firstLine==false) {
            this.lineCount = 0;
        }
    }

    /**
     * Sets a height that is returned by the next call of {@link #getLayoutHeight()}.
     *
     * @param spanHeight if not -1, the total height is set to this,
     */
    public final void setPendingHeight(int spanHeight) {
        pendingHeight = spanHeight;
    }

    /**
     * Sets the internal line count to 0.
     */
    public void resetLineCount() {
        lineCount = 0;
    }

    /**
     * Returns the total height computed so far.
     *
     * @return the totalHeight
     */
    public int getTotalHeight() {
        return totalHeight;
    }

    /**
     * Prepares the computer for the layout of an element, the same as {@link #configure}.
     *
     * @param element the element
     * @param maxAllowedHeight the maximum height
     * @param rotation the rotation of the text
     * @param firstLine true for the first part of the element
     * @param wrapLimited true if lines within a paragraph update the height limit
     * @param lineCount the count of lines that were laid out on previous pages
     * @return true if width and height of the element are swapped by the rotation
     */
    public final boolean prepare( Element element, int maxAllowedHeight, int rotation, boolean firstLine, boolean wrapLimited, int lineCount ) {
        return configure( element, maxAllowedHeight, rotation, firstLine, wrapLimited, lineCount );
    }

    /**
     * Returns the height of the laid out lines, the same as {@link #getLayoutHeight()}.
     *
     * @return the height in twips
     */
    public final int getHeight() {
        return getLayoutHeight();
    }

    /**
     * Sets the height that the next call of {@link #getHeight()} returns.
     *
     * @param height the height in twips
     */
    public final void setHeight( int height ) {
        setPendingHeight( height );
    }

    /**
     * Returns the count of lines after which the layout was broken, to continue there on the next page.
     *
     * @return the count of lines
     */
    public final int getBreakHeight() {
        return getLineCount();
    }

    /**
     * Returns the count of lines that were laid out on previous pages.
     *
     * @return the count of lines
     */
    public final int getLineOffset() {
        return getLineCount();
    }

    /**
     * Goes back to the start of the element, when the element is moved to the next page as a whole.
     */
    public final void revert() {
        resetLineCount();
    }
}
