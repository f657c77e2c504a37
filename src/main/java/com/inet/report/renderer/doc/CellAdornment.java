package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * Defines a border and a background color for a cell. Only single lines for each border are supported.
 */
@InternalApi
public class CellAdornment implements Cloneable {

    /**
     * The top line style.
     */
    private final int topStyle;

    /**
     * The left line style.
     */
    private final int leftStyle;

    /**
     * The bottom line style.
     */
    private final int bottomStyle;

    /**
     * The right line style.
     */
    private final int rightStyle;

    /**
     * The top border line width
     */
    private final int topLineWidth;

    /**
     * The left border line width
     */
    private final int leftLineWidth;

    /**
     * The bottom border line width
     */
    private final int bottomLineWidth;

    /**
     * The right border line width
     */
    private final int rightLineWidth;

    /**
     * The top border color, -1 for no color.
     */
    private final int topBorderColor;

    /**
     * The left border color, -1 for no color.
     */
    private final int leftBorderColor;

    /**
     * The bottom border color, -1 for no color.
     */
    private final int bottomBorderColor;

    /**
     * The right border color, -1 for no color.
     */
    private final int rightBorderColor;

    /**
     * The specification of the background color. <code>
     * -1</code> is used for no background color.
     */
    private int             backColor;

    /**
     * The hash code is only calculated as needed and cached until the background color changes.
     */
    private transient int   hashCache;

    /**
     * Creates a CellAdornment instance that contains all necessary graphic attributes of a cell in
     * the report document.
     *
     * @param topStyle The top line style.
     * @param leftStyle The left line style.
     * @param bottomStyle The bottom line style.
     * @param rightStyle The right line style.
     * @param topLineWidth The top border line width.
     * @param leftLineWidth The left border line width.
     * @param bottomLineWidth The bottom border line width.
     * @param rightLineWidth The right border line width.
     * @param topBorderColor The top border color.
     * @param leftBorderColor The left border color.
     * @param bottomBorderColor The bottom border color.
     * @param rightBorderColor The right border color.
     * @param backColor The background color.
     */
    public CellAdornment( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int topLineWidth,
            int leftLineWidth, int bottomLineWidth, int rightLineWidth, int topBorderColor, int leftBorderColor,
            int bottomBorderColor, int rightBorderColor, int backColor ) {
        // Values are stored exactly as given. Unlike Adornment, widths and colors are not reduced
        // for edges without a line, and a transparent background is not turned into -1.
        this.topStyle = topStyle;
        this.leftStyle = leftStyle;
        this.bottomStyle = bottomStyle;
        this.rightStyle = rightStyle;
        this.topLineWidth = topLineWidth;
        this.leftLineWidth = leftLineWidth;
        this.bottomLineWidth = bottomLineWidth;
        this.rightLineWidth = rightLineWidth;
        this.topBorderColor = topBorderColor;
        this.leftBorderColor = leftBorderColor;
        this.bottomBorderColor = bottomBorderColor;
        this.rightBorderColor = rightBorderColor;
        // backColor is the only non-final field, so it is the only value that can change after
        // construction.
        this.backColor = backColor;
    }

    /**
     * Returns the top line specification. This property indicates the style of the top line.
     *
     * @return the top line specification.
     */
    public int getTopStyle() {
        return topStyle;
    }

    /**
     * Returns the left line specification. This property indicates the style of the left line.
     *
     * @return the left line specification.
     */
    public int getLeftStyle() {
        return leftStyle;
    }

    /**
     * Returns the bottom line specification. This property indicates the style of the bottom line.
     *
     * @return the bottom line specification.
     */
    public int getBottomStyle() {
        return bottomStyle;
    }

    /**
     * Returns the right line specification. This property indicates the style of the right line.
     *
     * @return the right line specification.
     */
    public int getRightStyle() {
        return rightStyle;
    }

    /**
     * Returns the "encoded" color. Bit 24-31 are alpha, bits 16-23 are red, bits 8-15 are green and
     * bits 0-7 are blue 'encoded' as a 4 byte (32bit) int..
     *
     * @return the background color in format aarrggbb
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Set the background color.
     *
     * @param color the background color
     */
    public void setBackColor( int color ) {
        this.backColor = color;
        this.hashCache = 0;
    }

    /**
     * Returns if both objects are equals. This means, that all properties have the same values.
     *
     * @param obj the object to compare this
     *            <code>CellAdornment</code> against
     * @return <code>true</code> if the objects are equal; <code>false</code> otherwise
     */
    @Override
    public boolean equals( Object obj ) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CellAdornment)) {
            return false;
        }
        CellAdornment a = (CellAdornment)obj;
        // All thirteen stored values take part, with each edge's style, width and color compared
        // separately.
        return topBorderColor == a.topBorderColor && leftBorderColor == a.leftBorderColor
                && bottomBorderColor == a.bottomBorderColor && rightBorderColor == a.rightBorderColor
                && backColor == a.backColor
                && topLineWidth == a.topLineWidth && leftLineWidth == a.leftLineWidth
                && bottomLineWidth == a.bottomLineWidth && rightLineWidth == a.rightLineWidth && topStyle == a.topStyle
                && rightStyle == a.rightStyle && leftStyle == a.leftStyle && bottomStyle == a.bottomStyle;
    }

    /**
     * The hash code is only calculated as needed and cached until the background color changes.
     *
     * @return the adornment hash code.
     */
    @Override
    public int hashCode() {
        // A computed hash of exactly 0 is never cached and is recomputed on each call. code always
        // starts at 0, because the branch runs only when hashCache is 0.
        if (hashCache == 0) {
            int code = hashCache;
            // The order of the terms fixes the hash value. For example, with every field 0 except
            // backColor 5, the result is 5 multiplied by 31 eight more times, wrapping in int
            // arithmetic.
            code = 31 * code + topBorderColor;
            code = 31 * code + leftBorderColor;
            code = 31 * code + bottomBorderColor;
            code = 31 * code + rightBorderColor;
            code = 31 * code + backColor;
            code = 31 * code + topLineWidth;
            code = 31 * code + leftLineWidth;
            code = 31 * code + bottomLineWidth;
            code = 31 * code + rightLineWidth;
            code = 31 * code + leftStyle;
            code = 31 * code + topStyle;
            code = 31 * code + rightStyle;
            code = 31 * code + bottomStyle;
            hashCache = code;
        }
        return hashCache;
    }

    /**
     * Get the line style of the horizontal and vertical direction. This is the top or left line
     * style.
     *
     * @param horizontal If true the horizontal line style is returned, otherwise the vertical line
     *            style is returned.
     * @return The line style.
     */
    public int getLineStyle( boolean horizontal ) {
        if (horizontal) {
            return topStyle;
        } else {
            // Bottom and right styles never enter this result.
            return leftStyle;
        }
    }

    /**
     * Create a clone of the adornment.
     *
     * @return The new Adornment.
     */
    @Override
    public CellAdornment clone() {
        try {
            // All fields are primitives, so the shallow copy is independent; the cached hash is
            // copied along with them.
            return (CellAdornment)super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, because the class implements Cloneable.
            throw new InternalError();
        }
    }

    /**
     * @return the topLineWidth
     */
    public int getTopLineWidth() {
        return topLineWidth;
    }

    /**
     * @return the leftLineWidth
     */
    public int getLeftLineWidth() {
        return leftLineWidth;
    }

    /**
     * @return the bottomLineWidth
     */
    public int getBottomLineWidth() {
        return bottomLineWidth;
    }

    /**
     * @return the rightLineWidth
     */
    public int getRightLineWidth() {
        return rightLineWidth;
    }

    /**
     * @return the topBorderColor
     */
    public int getTopBorderColor() {
        return topBorderColor;
    }

    /**
     * @return the leftBorderColor
     */
    public int getLeftBorderColor() {
        return leftBorderColor;
    }

    /**
     * @return the bottomBorderColor
     */
    public int getBottomBorderColor() {
        return bottomBorderColor;
    }

    /**
     * @return the rightBorderColor
     */
    public int getRightBorderColor() {
        return rightBorderColor;
    }

    /**
     * For debugging.
     *
     * @return the string
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( "Adornment:\n" );
        sb.append( "background: " );
        sb.append( backColor );
        sb.append( "\n" );
        sb.append( "topStyle: " );
        sb.append( topStyle );
        sb.append( "\n" );
        sb.append( "leftStyle: " );
        sb.append( leftStyle );
        sb.append( "\n" );
        sb.append( "bottomStyle: " );
        sb.append( bottomStyle );
        sb.append( "\n" );
        sb.append( "rightStyle: " );
        sb.append( rightStyle );
        sb.append( "\n" );
        sb.append( "topLineWidth: " );
        sb.append( topLineWidth );
        sb.append( "\n" );
        sb.append( "leftLineWidth: " );
        sb.append( leftLineWidth );
        sb.append( "\n" );
        sb.append( "bottomLineWidth: " );
        sb.append( bottomLineWidth );
        sb.append( "\n" );
        sb.append( "rightLineWidth: " );
        sb.append( rightLineWidth );
        sb.append( "\n" );
        sb.append( "topBorderColor: " );
        sb.append( topBorderColor );
        sb.append( "\n" );
        sb.append( "leftBorderColor: " );
        sb.append( leftBorderColor );
        sb.append( "\n" );
        sb.append( "bottomBorderColor: " );
        sb.append( bottomBorderColor );
        sb.append( "\n" );
        sb.append( "rightBorderColor: " );
        sb.append( rightBorderColor );
        sb.append( "\n" );
        return sb.toString();
    }
}
