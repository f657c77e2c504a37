package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.ColorUtils;

import java.io.Serializable;

/**
 * Defines a border and a background color for elements. It also supports rounded corners and shadows.
 */
@SuppressWarnings( "squid:S2160" )
@InternalApi
public class Adornment implements Serializable, Cloneable {
    /**
     * No line style.
     */
    public static final int DEFAULT_STYLE_NONE = 0;

    /**
     * The default border width in twips.
     */
    public static final int DEFAULT_LINE_WIDTH = 0;

    /**
     * The line color and the shadow color are undefined.
     */
    public static final int DEFAULT_COLOR_NONE = -1;

    /**
     * There are no rounded corners.
     */
    public static final int DEFAULT_ROUNDING_NONE = 0;

    /**
     * An adornment without border and background, for cells and boxes that draw nothing of their own.
     */
    public static final Adornment BLANK_ADORNMENT = new Adornment( 0 ); // alpha 0: no background

    /**
     * There is no shadow. It is <code>x = 0</code>.
     */
    public static final int SHADOW_STYLE_NONE = 0;

    /**
     * This shadow style covers the right and bottom border. It is <code>x = 1</code>.
     */
    public static final int SHADOW_STYLE_RIGHT_BOTTOM = 1;

    /**
     * This shadow style covers the left and bottom border. It is <code>x = 2</code>.
     */
    public static final int SHADOW_STYLE_LEFT_BOTTOM = 2;

    /**
     * This shadow style covers the left and top border. It is <code>x = 3</code>.
     */
    public static final int SHADOW_STYLE_LEFT_TOP = 3;

    /**
     * This shadow style covers the right and top border. It is <code>x = 4</code>.
     */
    public static final int SHADOW_STYLE_RIGHT_TOP = 4;

    /**
     * This adornment is the one drawn first (i.e. at the bottom) of all MSO elements with a shade.
     */
    public static final int SHADOW_STYLE_PART_FIRST = 5;

    /**
     * Adornment that is neither first nor last.
     */
    public static final int SHADOW_STYLE_PART_MIDDLE = 6;

    /**
     * This adornment is the one drawn last (i.e. at the top) of all MSO elements with a shade.
     */
    public static final int SHADOW_STYLE_PART_LAST = 7;

    /**
     * The specification of the line style to top.
     * @serial
     */
    private int             topStyle;

    /**
     * The specification of the line style to left.
     * @serial
     */
    private int             leftStyle;

    /**
     * The specification of the line style to bottom.
     * @serial
     */
    private int             bottomStyle;

    /**
     * The specification of the line style to right.
     * @serial
     */
    private int             rightStyle;

    /**
     * The current value for the line width. It is given in twp.
     * @serial
     */
    private int             lineWidth;

    /**
     * The specification of the color in the style.
     * @serial
     */
    private int             foreColor;

    /**
     * The specification of the color in the complete border.
     * @serial
     */
    private int             borderColor;

    /**
     * The specification of the background color. <code>
     * -1</code> is used for no background color.
     * @serial
     */
    private int             backColor;

    /**
     * The specification of shadow; the possible value are defined as constants.
     * @serial
     */
    private int             shadowStyle;

    /**
     * The specification of rounding horizontal.
     * @serial
     */
    private int             roundingWidth;

    /**
     * The specification of rounding vertical.
     * @serial
     */
    private int             roundingHeight;

    /**
     * The specification of rounding in the right position; values are <code>ROUNDING_NONE</code>,
     * <code>ROUNDING_TOP</code>, <code>ROUNDING_BOTTOM</code> or <code>ROUNDING_BOTH</code>.
     * @serial
     */
    private int             roundingPosition;

    /**
     * The line padding specification to left.
     * @serial
     */
    private int             leftPadding;

    /**
     * The line padding specification to top.
     * @serial
     */
    private int             topPadding;

    /**
     * The line padding specification to right.
     * @serial
     */
    private int             rightPadding;

    /**
     * The line padding specification to bottom.
     * @serial
     */
    private int             bottomPadding;

    /** No rounding position. */
    public static final int ROUNDING_NONE          = 0;

    /** Position of top rounding. */
    public static final int ROUNDING_TOP           = 1;

    /** Position of bottom rounding. */
    public static final int ROUNDING_BOTTOM        = 2;

    /** Position of bottom and top rounding. */
    public static final int ROUNDING_BOTH          = 3;

    /**
     * The hash code is only calculated as needed and cached until a setter changes a value.
     */
    private transient int   hashCache;

    /**
     * Creates a Adornment instance that contains all necessary graphic attributes of elements in the report document.
     *
     * @param topStyle top line style
     * @param leftStyle left line style
     * @param bottomStyle bottom line style
     * @param rightStyle right line style
     * @param lineWidth line width in twips
     * @param borderColor line color
     * @param backColor background color
     * @param shadowStyle shadow style constant
     * @param roundingWidth the width of rounded corners
     * @param roundingHeight the height of rounded corners
     * @param roundingPos the type of rounded corners
     */
    public Adornment( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int lineWidth, int borderColor,
            int backColor, int shadowStyle, int roundingWidth, int roundingHeight, int roundingPos ) {
        // All reduction of widths, colors and rounding happens in init, so every constructor and
        // every create* copy gets the same normalized values.
        init( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, borderColor, backColor, shadowStyle, roundingWidth,
                roundingHeight, roundingPos );
    }

    /**
     * Shortcut for the empty Adornment with background color. This is use for background areas.
     *
     * @param bgColor background color
     */
    public Adornment( int bgColor ) {
        // With all four styles none and no shadow, init forces lineWidth to 0 and borderColor to
        // -1. backColor also becomes -1 if bgColor has alpha 0.
        this( DEFAULT_STYLE_NONE, DEFAULT_STYLE_NONE, DEFAULT_STYLE_NONE, DEFAULT_STYLE_NONE, DEFAULT_LINE_WIDTH,
                DEFAULT_COLOR_NONE, bgColor, SHADOW_STYLE_NONE, DEFAULT_ROUNDING_NONE, DEFAULT_ROUNDING_NONE,
                DEFAULT_ROUNDING_NONE );
    }

    /**
     * Set the left padding line.
     *
     * @param val The padding line.
     */
    public void setLeftPadding( int val ) {
        leftPadding = val;
        hashCache = 0;
    }

    /**
     * Set the top padding line.
     *
     * @param val The padding line.
     */
    public void setTopPadding( int val ) {
        topPadding = val;
        hashCache = 0;
    }

    /**
     * Set the right padding line.
     *
     * @param val The padding line.
     */
    public void setRightPadding( int val ) {
        rightPadding = val;
        hashCache = 0;
    }

    /**
     * Set the bottom padding line.
     *
     * @param val The padding line.
     */
    public void setBottomPadding( int val ) {
        bottomPadding = val;
        hashCache = 0;
    }

    /**
     * Returns the padding line of left.
     *
     * @return the padding line of left
     */
    public int getLeftPadding() {
        return leftPadding;
    }

    /**
     * Returns the padding line of top.
     *
     * @return the padding line of top
     */
    public int getTopPadding() {
        return topPadding;
    }

    /**
     * Returns the padding line of right.
     *
     * @return the padding line of right
     */
    public int getRightPadding() {
        return rightPadding;
    }

    /**
     * Returns the padding line of bottom.
     *
     * @return the padding line of bottom
     */
    public int getBottomPadding() {
        return bottomPadding;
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
     * Returns the line width in twips (1/1440 inch or 1/20 pt).
     *
     * @return the line width in twips
     */
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Returns the "encoded" color. Bit 24-31 are alpha, bits 16-23 are red, bits 8-15 are green and bits 0-7 are blue
     * 'encoded' as a 4 byte (32bit) int..
     *
     * @return the color of the border in format aarrggbb
     */
    public int getForeColor() {
        return foreColor;
    }

    /**
     * Returns the "encoded" color. Bit 24-31 are alpha, bits 16-23 are red, bits 8-15 are green and bits 0-7 are blue
     * 'encoded' as a 4 byte (32bit) int..
     *
     * @return the color of the border in format aarrggbb
     */
    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Returns the "encoded" color. Bit 24-31 are alpha, bits 16-23 are red, bits 8-15 are green and bits 0-7 are blue
     * 'encoded' as a 4 byte (32bit) int..
     *
     * @return the background color in format aarrggbb
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Returns if this element has a shadow.
     *
     * @return true if this elements has a shadow
     */
    public boolean isShadow() {
        return shadowStyle != SHADOW_STYLE_NONE;
    }

    /**
     * Returns the width of rounding the border corners.
     *
     * @return the width of rounding the border corners
     */
    public int getRoundingWidth() {
        return roundingWidth;
    }

    /**
     * Returns the height of rounding the border corners.
     *
     * @return the height of rounding the border corners
     */
    public int getRoundingHeight() {
        return roundingHeight;
    }

    /**
     * Returns the position where the corners are rounded. The value is one of the <code>ROUNDING_**</code> constants.
     *
     * @return where the corners are rounded
     */
    public int getRoundingPosition() {
        return roundingPosition;
    }

    /**
     * Initialize the instance variables. This method should be used instead of a private construktor to ensure the same
     * behavior in the (de)serialization process.
     *
     * @param myTopStyle top line style
     * @param myLeftStyle left line style
     * @param myBottomStyle bottom line style
     * @param myRightStyle right line style
     * @param myLineWidth line width in twips
     * @param myForeColor border cross color
     * @param myBackColor background color
     * @param myShadowStyle shadow style constant
     * @param myRoundingWidth the width of rounded corners
     * @param myRoundingHeight the height of rounded corners
     * @param myRoundingPos the type of rounded corners
     */
    private void init( int myTopStyle, int myLeftStyle, int myBottomStyle, int myRightStyle, int myLineWidth,
            int myForeColor, int myBackColor, int myShadowStyle, int myRoundingWidth, int myRoundingHeight,
            int myRoundingPos ) {
        // foreColor keeps the color as passed, while borderColor below gets the reduced one. For
        // example, no border style and no shadow with color 0xFF000000 leaves foreColor at that
        // value and borderColor at -1.
        this.shadowStyle = myShadowStyle;
        boolean shadow = myShadowStyle != SHADOW_STYLE_NONE;
        boolean frame = myLeftStyle != DEFAULT_STYLE_NONE || myRightStyle != DEFAULT_STYLE_NONE
                || myTopStyle != DEFAULT_STYLE_NONE || myBottomStyle != DEFAULT_STYLE_NONE;
        int reducedLineWidth = myLineWidth;
        this.foreColor = myForeColor;
        // Without any border style the width drops to 0; the color is kept only when a shadow
        // still needs it.
        if (!frame) {
            reducedLineWidth = 0;
            if (!shadow) {
                myForeColor = DEFAULT_COLOR_NONE;
            }
        }

        // A background counts as drawn only when its alpha is nonzero; a fully transparent color
        // is stored as -1.
        boolean fill = ColorUtils.getAlpha( myBackColor ) != 0;
        if (!fill) {
            myBackColor = DEFAULT_COLOR_NONE;
        }
        if (!frame && !shadow && !fill) {
            // nothing is drawn, so any rounding can be removed
            myRoundingHeight = DEFAULT_ROUNDING_NONE;
            myRoundingWidth = DEFAULT_ROUNDING_NONE;
        }

        this.borderColor = myForeColor;
        this.backColor = myBackColor;
        this.lineWidth = reducedLineWidth;
        this.roundingWidth = myRoundingWidth;
        this.roundingHeight = myRoundingHeight;
        // roundingPosition is kept even when the rounding sizes were cleared above.
        this.roundingPosition = myRoundingPos;

        // Line styles are stored as passed; only width, colors and rounding are reduced.
        this.leftStyle = myLeftStyle;
        this.topStyle = myTopStyle;
        this.rightStyle = myRightStyle;
        this.bottomStyle = myBottomStyle;
    }

    /**
     * Returns if both objects are equals. This means, that all properties have the same values.
     *
     * @param obj the object to compare this <code>Adornment</code> against
     * @return <code>true</code> if the objects are equal; <code>false</code> otherwise
     */
    @Override
    public boolean equals( Object obj ) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Adornment)) {
            return false;
        }
        Adornment a = (Adornment)obj;
        // Paddings are compared too, so two adornments that differ only in padding are unequal.
        return foreColor == a.foreColor && backColor == a.backColor && lineWidth == a.lineWidth
                && roundingWidth == a.roundingWidth && roundingHeight == a.roundingHeight
                && roundingPosition == a.roundingPosition && leftStyle == a.leftStyle && topStyle == a.topStyle
                && rightStyle == a.rightStyle && bottomStyle == a.bottomStyle && shadowStyle == a.shadowStyle
                && leftPadding == a.leftPadding && topPadding == a.topPadding && rightPadding == a.rightPadding
                && bottomPadding == a.bottomPadding;
    }

    /**
     * The hash code is only calculated as needed and cached until a setter changes a value.
     *
     * @return the adornment hash code.
     */
    @Override
    public int hashCode() {
        // A computed hash of exactly 0 is never cached and is recomputed on every call.
        if (this.hashCache == 0) {
            // This is always 0 here, because the branch runs only when hashCache is 0.
            int localCache = this.hashCache;
            localCache = 31 * localCache + this.foreColor;
            localCache = 31 * localCache + this.backColor;
            localCache = 31 * localCache + this.lineWidth;
            localCache = 31 * localCache + this.roundingWidth;
            localCache = 31 * localCache + this.roundingHeight;
            localCache = 31 * localCache + this.roundingPosition;
            localCache = 31 * localCache + this.leftStyle;
            localCache = 31 * localCache + this.topStyle;
            localCache = 31 * localCache + this.rightStyle;
            localCache = 31 * localCache + this.bottomStyle;
            localCache = 31 * localCache + this.shadowStyle;
            localCache = 31 * localCache + this.leftPadding;
            localCache = 31 * localCache + this.topPadding;
            localCache = 31 * localCache + this.rightPadding;
            localCache = 31 * localCache + this.bottomPadding;
            this.hashCache = localCache;
        }
        return hashCache;
    }

    /**
     * Get the line style of the horizontal and vertical direction. This is the top or left line style.
     *
     * @param horizontal If true the horizontal line style is returned, otherwise the vertical line style is returned.
     * @return The line style.
     */
    public int getLineStyle( boolean horizontal ) {
        if (horizontal) {
            return topStyle;
        }
        // The vertical direction reads only the left style; bottom and right styles never enter
        // this result.
        return leftStyle;
    }

    /**
     * Set the top line style.
     *
     * @param val the style of the top line.
     */
    public void setTopStyle( int val ) {
        topStyle = val;
        hashCache = 0;
    }

    /**
     * Set the right line style.
     *
     * @param val the style of the right line.
     */
    public void setRightStyle( int val ) {
        rightStyle = val;
        hashCache = 0;
    }

    /**
     * Set the bottom line style.
     *
     * @param val the style of the bottom line.
     */
    public void setBottomStyle( int val ) {
        bottomStyle = val;
        hashCache = 0;
    }

    /**
     * Set the left line style.
     *
     * @param val the style of the left line.
     */
    public void setLeftStyle( int val ) {
        leftStyle = val;
        hashCache = 0;
    }

    /**
     * Create a clone of the adornment.
     *
     * @return The new Adornment.
     */
    @Override
    public Adornment clone() {
        try {
            // All fields are primitives, so the shallow copy is fully independent; the cached hash
            // is copied along with them.
            return (Adornment)super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new InternalError( "Adornment clone failed" );
        }
    }

    /**
     * Set the line width.
     *
     * @param width the line width
     */
    public void setLinewidth( int width ) {
        lineWidth = width;
        hashCache = 0;
    }

    /**
     * Returns the size of the inwards drawn border.
     *
     * @return the size of the inwards drawn border
     */
    public int getTopBorderSize() {
        // Only the two shadow styles touching the top edge count as shade here; the PART_* styles
        // never add shade width on any edge.
        return borderSize( topStyle, shadowStyle == SHADOW_STYLE_LEFT_TOP || shadowStyle == SHADOW_STYLE_RIGHT_TOP );
    }

    /**
     * Returns the size of the inwards drawn border.
     *
     * @return the size of the inwards drawn border
     */
    public int getLeftBorderSize() {
        return borderSize( leftStyle, shadowStyle == SHADOW_STYLE_LEFT_TOP || shadowStyle == SHADOW_STYLE_LEFT_BOTTOM );
    }

    /**
     * Returns the size of the inwards drawn border.
     *
     * @return the size of the inwards drawn border
     */
    public int getBottomBorderSize() {
        return borderSize( bottomStyle,
                shadowStyle == SHADOW_STYLE_LEFT_BOTTOM || shadowStyle == SHADOW_STYLE_RIGHT_BOTTOM );
    }

    /**
     * Returns the size of the inwards drawn border.
     *
     * @return the size of the inwards drawn border
     */
    public int getRightBorderSize() {
        return borderSize( rightStyle, shadowStyle == SHADOW_STYLE_RIGHT_TOP || shadowStyle == SHADOW_STYLE_RIGHT_BOTTOM );
    }

    /**
     * The result is in the same unit as lineWidth. With lineWidth 20, style 1 gives 15 + 20 = 35,
     * and style 2 adds 2 * 20 for 75. A shaded edge adds 75 more, 150 in total.
     */
    private int borderSize( int style, boolean hasShade ) {
        if (style == Adornment.DEFAULT_STYLE_NONE) {
            // An edge without a line takes no space, even when the shadow lies on it.
            return 0;
        }
        int border = 15 + lineWidth;
        if (style == 2) {
            border += lineWidth * 2;
        }
        if (hasShade) {
            border += 75;
        }
        return border;
    }

    /**
     * For debugging.
     *
     * @return the string
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "Adornment:\n" );
        buffer.append( "background: " );
        buffer.append( backColor );
        buffer.append( "\n" );
        buffer.append( "topStyle: " );
        buffer.append( topStyle );
        buffer.append( "\n" );
        buffer.append( "leftStyle: " );
        buffer.append( leftStyle );
        buffer.append( "\n" );
        buffer.append( "bottomStyle: " );
        buffer.append( bottomStyle );
        buffer.append( "\n" );
        buffer.append( "rightStyle: " );
        buffer.append( rightStyle );
        buffer.append( "\n" );
        buffer.append( "LineWidth: " );
        buffer.append( lineWidth );
        buffer.append( "\n" );
        buffer.append( "BorderColor: " );
        buffer.append( borderColor );
        buffer.append( "\n" );
        buffer.append( "shadowStyle: " );
        buffer.append( shadowStyle );
        buffer.append( "\n" );
        buffer.append( "roundingWidth: " );
        buffer.append( roundingWidth );
        buffer.append( "\n" );
        buffer.append( "roundingHeight: " );
        buffer.append( roundingHeight );
        buffer.append( "\n" );
        buffer.append( "paddingLeft: " );
        buffer.append( leftPadding );
        buffer.append( "\n" );
        buffer.append( "paddingTop: " );
        buffer.append( topPadding );
        buffer.append( "\n" );
        buffer.append( "paddingRight: " );
        buffer.append( rightPadding );
        buffer.append( "\n" );
        buffer.append( "paddingBottom: " );
        buffer.append( bottomPadding );
        buffer.append( "\n" );
        return buffer.toString();
    }

    /**
     * Set the background color.
     *
     * @param color the background color
     */
    public void setBackColor( int color ) {
        // Stored as given; unlike the constructor, a transparent color is not turned into -1 here.
        this.backColor = color;
        hashCache = 0;
    }

    /**
     * Returns the style of the shadow this element has.
     *
     * @return the style of the shadow this element has
     */
    public int getShadowStyle() {
        return this.shadowStyle;
    }

    /*
     * Return true, if this Adornment belongs to an MSO element with multiple shadows drawn with an opacity less than 1.
     *
     * @return true if this Adornment is intended for MSO shadows that must be drawn with opacity
     */
    public boolean hasMsoShadows() {
        switch (shadowStyle) {
        // These three styles mark layered shade parts. isShadow is also true for them, since they
        // differ from SHADOW_STYLE_NONE.
        case SHADOW_STYLE_PART_FIRST:
        case SHADOW_STYLE_PART_MIDDLE:
        case SHADOW_STYLE_PART_LAST:
            return true;
        default:
            return false;
        }
    }

    /*
     * Creates a copy of this Adornment without any shadow.
     *
     * @return a copy Adornment without any shadow.
     */
    public Adornment createShadelessCopy() {
        // Passes the stored borderColor rather than foreColor, and init runs again. A copy with no
        // border style therefore gets borderColor -1 once the shadow is gone. Paddings are not
        // passed, so the copy starts with all paddings at 0.
        return new Adornment( this.topStyle, this.leftStyle, this.bottomStyle, this.rightStyle, this.lineWidth,
                this.borderColor, this.backColor, Adornment.SHADOW_STYLE_NONE, this.roundingWidth, this.roundingHeight,
                this.roundingPosition );
    }

    /*
     * Creates a copy of this Adornment with a different border (line) color and line width.
     *
     * @param color the new border color
     * @param linewidth the new linewidth
     * @return the copy of this adornment with new border color and line width
     */
    public Adornment createAdornmentwithModifiedLineColorAndLineWidth( int color, int linewidth ) {
        // init runs again on the new values. The new color drops to -1 when there is no border
        // style and no shadow, and the new width drops to 0 without a border style. Paddings start
        // at 0 in the copy.
        return new Adornment( this.topStyle, this.leftStyle, this.bottomStyle, this.rightStyle, linewidth, color, this.backColor,
                this.shadowStyle, this.roundingWidth, this.roundingHeight, this.roundingPosition );
    }

    /**
     * Create a new Adornment with the same shape but different ellipse rounding
     *
     * @param roundingX new ellipse rounding values
     * @param roundingY new ellipse rounding values
     * @return a new Adornment with the same shape but different ellipse rounding.
     */
    public Adornment createAdornmentwithModifiedRounding(int roundingX, int roundingY) {
        // Passes foreColor, the unreduced color, and lets init derive borderColor again from the
        // unchanged styles and shadow. The new rounding is still cleared to 0 when nothing is
        // drawn. Paddings start at 0.
        return new Adornment( this.topStyle, this.leftStyle, this.bottomStyle, this.rightStyle, this.lineWidth,
                              this.foreColor, this.backColor, this.shadowStyle, roundingX, roundingY,
                              this.roundingPosition );
    }
}
