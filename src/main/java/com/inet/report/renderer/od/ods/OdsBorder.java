package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The borders of a cell: one edge for every side and an optional shadow. Instances are immutable, every change
 * creates a new border, so a border can be shared by many grid cells.
 */
class OdsBorder
{

    /**
     * The line style of a border edge.
     */
    enum BorderLineStyle
    {
        NONE, SINGLE, DOUBLE, DASHED, DOTTED;
    }

    /**
     * One side of a border: the line style, the line width in twips and the color.
     */
    static final class BorderEdge
    {

        /** An edge without a line */
        static final BorderEdge EMPTY = new BorderEdge( BorderLineStyle.NONE, 0, 0 );

        private final BorderLineStyle lineStyle;

        private final int lineWidth;

        private final int borderColor;

        /**
         * Creates a border edge.
         * @param lineStyle the line style
         * @param lineWidth the line width in twips
         * @param borderColor the color of the line
         */
        BorderEdge( BorderLineStyle lineStyle, int lineWidth, int borderColor )
        {
            // A null line style becomes NONE, so getLineStyle never returns null and the switch in
            // toAttributeValue never sees null.
            this.lineStyle = lineStyle == null ? BorderLineStyle.NONE : lineStyle;
            this.lineWidth = lineWidth;
            this.borderColor = borderColor;
        }

        BorderLineStyle getLineStyle()
        {
            return lineStyle;
        }

        int getLineWidth()
        {
            return lineWidth;
        }

        int getBorderColor()
        {
            return borderColor;
        }

        /**
         * Returns the space the edge takes, 0 for an edge without a line.
         * @return the line width or 0
         */
        int getSize()
        {
            // A NONE edge takes no space even when a width was given.
            return lineStyle == BorderLineStyle.NONE ? 0 : lineWidth;
        }

        /**
         * Returns the value of a fo:border attribute, for example "0.0353cm solid #000000".
         * @return the attribute value
         */
        @Nonnull
        String toAttributeValue()
        {
            String style;
            // Each style word carries its surrounding spaces, so the result reads width, style,
            // color.
            switch( lineStyle )
            {
                case DOUBLE:
                    style = " double ";
                    break;
                case DASHED:
                    style = " dashed ";
                    break;
                case DOTTED:
                    style = " dotted ";
                    break;
                case SINGLE:
                    style = " solid ";
                    break;
                default:
                    // NONE, like any style not listed, gives "none" with no width or color.
                    return "none";
            }
            // a double line needs room for two lines and the gap between them
            int width = lineStyle == BorderLineStyle.DOUBLE ? lineWidth * 3 : lineWidth;
            // A visible line is written at least 1 twip wide, so SINGLE with width 0 still
            // appears. DOUBLE with width 20 is written as 60 twips.
            return ColorBlend.formatTwips( Math.max( width, 1 ) ) + style + ColorBlend.formatColor( borderColor );
        }

        @Override
        public int hashCode()
        {
            // All NONE edges hash to 0, because equals treats them as equal whatever their width
            // and color.
            if( lineStyle == BorderLineStyle.NONE )
            {
                return 0;
            }
            return ( lineStyle.hashCode() * 31 + lineWidth ) * 31 + borderColor;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
            {
                return true;
            }
            if( !( obj instanceof BorderEdge ) )
            {
                return false;
            }
            BorderEdge other = (BorderEdge)obj;
            if( lineStyle == BorderLineStyle.NONE && other.lineStyle == BorderLineStyle.NONE )
            {
                // all invisible edges are the same
                return true;
            }
            return lineStyle == other.lineStyle && lineWidth == other.lineWidth && borderColor == other.borderColor;
        }

        @Override
        public String toString()
        {
            return lineStyle + ":" + lineWidth + ":" + Integer.toHexString( borderColor );
        }
    }

    /** A border without lines and shadow */
    static final OdsBorder DEFAULT = new OdsBorder( BorderEdge.EMPTY, BorderEdge.EMPTY, BorderEdge.EMPTY, BorderEdge.EMPTY, false, 0 );

    /** The width of the shadow in twips */
    private static final int SHADOW_WIDTH = 75;

    private final BorderEdge top;

    private final BorderEdge bottom;

    private final BorderEdge left;

    private final BorderEdge right;

    private final boolean shadow;

    private final int shadowColor;

    private OdsBorder( BorderEdge top, BorderEdge bottom, BorderEdge left, BorderEdge right, boolean shadow, int shadowColor )
    {
        // Null edges become EMPTY, so the getters, equals and writeAttributes never see null.
        this.top = top == null ? BorderEdge.EMPTY : top;
        this.bottom = bottom == null ? BorderEdge.EMPTY : bottom;
        this.left = left == null ? BorderEdge.EMPTY : left;
        this.right = right == null ? BorderEdge.EMPTY : right;
        this.shadow = shadow;
        // Without a shadow the color is forced to 0. Borders without a shadow are then equal
        // whatever color was passed.
        this.shadowColor = shadow ? shadowColor : 0;
    }

    /**
     * Creates a border.
     * @param top the top edge
     * @param bottom the bottom edge
     * @param left the left edge
     * @param right the right edge
     * @param shadow true, if the border has a shadow
     * @param shadowColor the color of the shadow
     * @return the border
     */
    static OdsBorder create( BorderEdge top, BorderEdge bottom, BorderEdge left, BorderEdge right, boolean shadow, int shadowColor )
    {
        return new OdsBorder( top, bottom, left, right, shadow, shadowColor );
    }

    /**
     * Converts a line style code of an adornment: 1 single, 2 double, 3 dashed, 4 dotted, everything else no line.
     * @param styleCode the style code
     * @return the line style
     */
    static BorderLineStyle fromStyleCode( int styleCode )
    {
        switch( styleCode )
        {
            case 1:
                return BorderLineStyle.SINGLE;
            case 2:
                return BorderLineStyle.DOUBLE;
            case 3:
                return BorderLineStyle.DASHED;
            case 4:
                return BorderLineStyle.DOTTED;
            default:
                return BorderLineStyle.NONE;
        }
    }

    /**
     * Returns a copy of the border with a new top edge.
     * @param border the border
     * @param style the line style
     * @param lineWidth the line width in twips
     * @param color the line color
     * @return the new border
     */
    static OdsBorder withTop( OdsBorder border, BorderLineStyle style, int lineWidth, int color )
    {
        // The border is immutable. Each with method builds a new border and copies the other edges
        // and the shadow unchanged.
        return new OdsBorder( new BorderEdge( style, lineWidth, color ), border.bottom, border.left, border.right, border.shadow, border.shadowColor );
    }

    /**
     * Returns a copy of the border with a new bottom edge.
     * @param border the border
     * @param style the line style
     * @param lineWidth the line width in twips
     * @param color the line color
     * @return the new border
     */
    static OdsBorder withBottom( OdsBorder border, BorderLineStyle style, int lineWidth, int color )
    {
        return new OdsBorder( border.top, new BorderEdge( style, lineWidth, color ), border.left, border.right, border.shadow, border.shadowColor );
    }

    /**
     * Returns a copy of the border with a new left edge.
     * @param border the border
     * @param style the line style
     * @param lineWidth the line width in twips
     * @param color the line color
     * @return the new border
     */
    static OdsBorder withLeft( OdsBorder border, BorderLineStyle style, int lineWidth, int color )
    {
        return new OdsBorder( border.top, border.bottom, new BorderEdge( style, lineWidth, color ), border.right, border.shadow, border.shadowColor );
    }

    /**
     * Returns a copy of the border with a new right edge.
     * @param border the border
     * @param style the line style
     * @param lineWidth the line width in twips
     * @param color the line color
     * @return the new border
     */
    static OdsBorder withRight( OdsBorder border, BorderLineStyle style, int lineWidth, int color )
    {
        return new OdsBorder( border.top, border.bottom, border.left, new BorderEdge( style, lineWidth, color ), border.shadow, border.shadowColor );
    }

    /**
     * Returns a copy of the border with the given shadow.
     * @param border the border
     * @param shadow true, if the border has a shadow
     * @param shadowColor the color of the shadow
     * @return the new border
     */
    static OdsBorder withFlag( OdsBorder border, boolean shadow, int shadowColor )
    {
        // Passing false drops the given color in the constructor.
        return new OdsBorder( border.top, border.bottom, border.left, border.right, shadow, shadowColor );
    }

    BorderEdge getTopEdge()
    {
        return top;
    }

    BorderEdge getBottomEdge()
    {
        return bottom;
    }

    BorderEdge getLeftEdge()
    {
        return left;
    }

    BorderEdge getRightEdge()
    {
        return right;
    }

    boolean hasShadow()
    {
        return shadow;
    }

    int getShadowColor()
    {
        return shadowColor;
    }

    /**
     * Returns the edge with which the shadow strips are filled.
     * @return the shadow edge
     */
    BorderEdge getShadowEdge()
    {
        // Builds a new edge on each call. It equals any other shadow edge of the same color.
        return shadow ? new BorderEdge( BorderLineStyle.SINGLE, SHADOW_WIDTH, shadowColor ) : BorderEdge.EMPTY;
    }

    /**
     * Writes the border attributes of a style:table-cell-properties element.
     * @param writer the XML writer with an open start tag
     * @throws IOException if writing fails
     */
    void writeAttributes( @Nonnull FastXmlUtf8Writer writer ) throws IOException
    {
        // Four equal edges collapse into one fo:border. Since all NONE edges are equal, four
        // invisible edges write "none" once.
        if( top.equals( bottom ) && top.equals( left ) && top.equals( right ) )
        {
            writer.writeAttribute( "fo:border", top.toAttributeValue() );
        }
        else
        {
            writer.writeAttribute( "fo:border-top", top.toAttributeValue() );
            writer.writeAttribute( "fo:border-bottom", bottom.toAttributeValue() );
            writer.writeAttribute( "fo:border-left", left.toAttributeValue() );
            writer.writeAttribute( "fo:border-right", right.toAttributeValue() );
        }
        if( shadow )
        {
            String offset = ColorBlend.formatTwips( SHADOW_WIDTH );
            // Color, then the same offset for x and y, so the shadow shifts right and down by
            // SHADOW_WIDTH.
            writer.writeAttribute( "style:shadow", ColorBlend.formatColor( shadowColor ) + " " + offset + " " + offset );
        }
    }

    @Override
    public int hashCode()
    {
        int result = top.hashCode();
        result = 31 * result + bottom.hashCode();
        result = 31 * result + left.hashCode();
        result = 31 * result + right.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = 31 * result + ( shadow ? 1231 : 1237 );
        return 31 * result + shadowColor;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !( obj instanceof OdsBorder ) )
        {
            return false;
        }
        OdsBorder other = (OdsBorder)obj;
        return top.equals( other.top ) && bottom.equals( other.bottom ) && left.equals( other.left ) && right.equals( other.right )
            && shadow == other.shadow && shadowColor == other.shadowColor;
    }
}
