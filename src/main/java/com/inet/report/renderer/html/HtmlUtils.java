package com.inet.report.renderer.html;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers for the HTML renderer. Twips become pixels at 15 twips per pixel, and adornment
 * borders are normalised for grid and rotated output.
 */
@InternalApi
public class HtmlUtils
{
    /**
     * 15 twips is one pixel at the 15:1 ratio that twipsToPixel uses. It therefore matches
     * MIN_SECTION_HEIGHT_PIXELS.
     */
    public static final int MIN_SECTION_HEIGHT_TWIPS = 15;
    public static final int MIN_SECTION_HEIGHT_PIXELS = 1;
    public static final int NOT_DEFINED = -1;
    public static final int SINGLE_BORDER_WIDTH = 1;
    public static final int DOUBLE_BORDER_WIDTH = 3;

    static final byte[] pxBytes = "px".getBytes();

    /**
     * A hairline is one pixel wide (15 twips).
     */
    public static final int HAIR_LINE_WIDTH_TWIPS = 15;
    public static final float HAIR_LINE_ALPHA = 0.3f;

    /**
     * Corrects styles top, bottom, left and right to layout:
     * <code>top or left stays, right/bottom will be 0</code>.
     *
     * @param horizontal
     *            indicates if text is horizontal or rotated clockwise (vertical)
     * @param entry
     *            current adornment entry
     */
    public static void correctLineStyles( boolean horizontal, @Nonnull Adornment entry )
    {
        // Only one edge keeps a style: top for horizontal text, left for rotated text. If that
        // edge has no style, it takes the style of the opposite edge. For example, top 0 and
        // bottom 2 gives top 2.
        if( horizontal )
        {
            if( entry.getTopStyle() == 0 )
            {
                entry.setTopStyle( entry.getBottomStyle() );
            }
            entry.setLeftStyle( 0 );

        }
        else
        { // rotated clockwise
            if( entry.getLeftStyle() == 0 )
            {
                entry.setLeftStyle( entry.getRightStyle() );
            }
            entry.setTopStyle( 0 );
        }
        // Right and bottom are cleared in both branches, so at most one style remains afterwards.
        entry.setRightStyle( 0 );
        entry.setBottomStyle( 0 );
    }

    /**
     * Corrects width and height rounding, if rounding values are too large for the
     * specified width/height of the adornment and mso is false.
     *
     * @param width
     *            width of the adornment to write.
     * @param height
     *            height of the adornment to write.
     * @param mso
     *            MS Office export = true, html export = false
     * @param adornment
     *            a adornment object
     * @return the adornment object with modified rounding values or the original adornment
     */
    public static @Nonnull Adornment correctBoxRoundingIfNecessary( int width, int height, boolean mso,
                                                                    @Nonnull Adornment adornment )
    {
        // MS Office export keeps the rounding unchanged.
        if( !mso )
        {
            boolean change = false;
            int roundingW = adornment.getRoundingWidth();
            int roundingH = adornment.getRoundingHeight();
            // A rounding of 0 means no rounding and is never clamped. Otherwise it is capped at
            // the box size: rounding 600 on width 300 becomes 300.
            if( roundingW != 0 && roundingW > width )
            {
                roundingW = width;
                change = true;
            }
            if( roundingH != 0 && roundingH > height )
            {
                roundingH = height;
                change = true;
            }
            // A new adornment is created only when a value was clamped; otherwise the given
            // instance is returned.
            if( change )
            {
                return adornment.createAdornmentwithModifiedRounding( roundingW, roundingH );
            }
        }
        return adornment;
    }

    /**
     * Get the border width for a specific line style
     *
     * @param lineWidth
     *            in twips
     * @param style
     *            type of the line
     * @return the border width
     */
    public static int getBorderWidth( int lineWidth, int style )
    {
        // Styles 1, 3 and 4 draw one line of at least 15 twips. Style 2 draws three times that
        // width: lineWidth 10 gives 3 * 15 = 45. Any other style, including 0, gives 0.
        switch( style )
        {
            case 1:
            case 3:
            case 4:
                return lineWidth < MIN_SECTION_HEIGHT_TWIPS ? MIN_SECTION_HEIGHT_TWIPS : lineWidth;
            case 2:
                lineWidth = lineWidth < MIN_SECTION_HEIGHT_TWIPS ? MIN_SECTION_HEIGHT_TWIPS : lineWidth;
                return 3 * lineWidth;
            default:// Nothing to do here
        }
        return 0;
    }

    /**
     * Round a value in twips to a twip-value that is a multiple of 15.
     *
     * @param valueInTwips
     *            the value in twips
     * @return the rounded value in twips
     */
    public static int round( int valueInTwips )
    {
        // Rounds to the nearest multiple of 15, with halves rounding up. For example, 22 gives
        // 1.47, which becomes 1 and then 15; 23 gives 1.53, which becomes 2 and then 30.
        return Math.round( (float)valueInTwips / 15f ) * 15;
    }

    /**
     * Converts twips to pixels
     *
     * @param valueInTwips
     *            the value in twips to convert
     * @return the converted value in pixels
     */
    public static int twipsToPixel( int valueInTwips )
    {
        // 15 twips per pixel, rounded to the nearest pixel: 22 gives 1 and 23 gives 2.
        return Math.round( (float)valueInTwips / 15.f );
    }

    /**
     * Convert twips to pixels
     * 
     * @param valuesInTwips
     *            twip values
     * @return pixel values
     */
    public static int[] twipsToPixel( int[] valuesInTwips )
    {
        // Returns a new array and leaves the input unchanged. An empty input gives an empty
        // result.
        int length = valuesInTwips.length;
        int[] r = new int[length];
        for( int i = 0; i < length; i++ )
        {
            r[i] = twipsToPixel( valuesInTwips[i] );
        }
        return r;
    }

    /**
     * Adjust cell borders.
     *
     * @param entry
     *            the specific adornment
     * @param lastCol
     *            if it is the last column
     * @param lastRow
     *            if it is the last row
     * @param round
     *            if it should round the border widths.
     * @return the adjusted adornment or if no changes are necessary the given adornment
     */
    public static @Nonnull CellAdornment adjustCellBorders( @Nonnull CellAdornment entry, boolean lastCol,
                                                                    boolean lastRow, boolean round )
    {
        // Right and bottom styles survive only in the last column and the last row. Inner cells
        // keep just their left and top borders.
        boolean change = false;
        int rightStyle = entry.getRightStyle();
        int bottomStyle = entry.getBottomStyle();
        int leftWidth = entry.getLeftLineWidth();
        int rightWidth = entry.getRightLineWidth();
        int topWidth = entry.getTopLineWidth();
        int bottomWidth = entry.getBottomLineWidth();
        // Only sides that have a style get their width rounded. Widths of sides without a style
        // stay as given.
        if( round )
        {
            if( entry.getLeftStyle() != 0 )
            {
                leftWidth = HtmlUtils.round( entry.getLeftLineWidth() );
                change = true;
            }
            if( entry.getTopStyle() != 0 )
            {
                topWidth = HtmlUtils.round( entry.getTopLineWidth() );
                change = true;
            }
        }
        if( entry.getBottomStyle() != 0 )
        {
            if( !lastRow )
            {
                bottomStyle = 0;
                change = true;
            }
            else if( round )
            {
                bottomWidth = HtmlUtils.round( entry.getBottomLineWidth() );
                change = true;
            }
        }
        if( entry.getRightStyle() != 0 )
        {
            if( !lastCol )
            {
                rightStyle = 0;
                change = true;
            }
            else if( round )
            {
                rightWidth = HtmlUtils.round( entry.getRightLineWidth() );
                change = true;
            }
        }

        if( change )
        {
            // The given entry is never modified; a copy is built. The constructor takes styles and
            // widths in the order top, left, bottom, right.
            entry = new CellAdornment( entry.getTopStyle(), entry.getLeftStyle(), bottomStyle, rightStyle, topWidth,
                                       leftWidth, bottomWidth, rightWidth, entry.getTopBorderColor(),
                                       entry.getLeftBorderColor(), entry.getBottomBorderColor(), entry.getRightBorderColor(),
                                       entry.getBackColor() );
        }
        return entry;
    }

    /**
     * Calculate the position and size of an textbox depending on places. Considering of borders and insets.
     *
     * @param cellWidth
     *            Rounded width of the cell
     * @param cellHeight
     *            Rounded height of the cell
     * @param insets
     *            outer inside borders of the text element
     * @param entry
     *            specific adornment of the text element
     * @param lastCol
     *            flag if the current column is the last one
     * @param lastRow
     *            flag if the current row is the last one
     * @param round
     *            rounding inside spacings if necessary
     * @return the Rectangle which represents the position (x-, y-value) and width, height of the textbox.
     */
    public static @Nonnull Rectangle calcPositionAndSizeOfTextBoxInsideCell( int cellWidth, int cellHeight,
                                                                             @Nullable Insets insets, @Nullable CellAdornment entry,
                                                                             boolean lastCol, boolean lastRow, boolean round )
    {
        // Null insets count as zero on every side.
        int t, l, bo, r;
        t = insets != null ? insets.top : 0;
        l = insets != null ? insets.left : 0;
        bo = insets != null ? insets.bottom : 0;
        r = insets != null ? insets.right : 0;
        if( insets != null && round )
        {
            t = round( t );
            l = round( l );
            bo = round( bo );
            r = round( r );
        }
        Rectangle r1;
        int t1, l1;
        t1 = l1 = 0;

        if( entry != null )
        {
            t1 = borderWidthForStyle( entry.getTopStyle(), entry.getTopLineWidth() );
            l1 = borderWidthForStyle( entry.getLeftStyle(), entry.getLeftLineWidth() );
        }
        // x and y move back by the left and top border widths, and the size loses the insets on
        // both sides. Example: cellWidth 300, insets 30 left and 30 right, and a single 15-twip
        // left border give x = 15 and width 240.
        r1 = new Rectangle( l - l1, t - t1, cellWidth - l - r, cellHeight - t - bo );
        if( entry != null )
        {
            // Right and bottom borders are subtracted only in the last column and row. This
            // matches adjustCellBorders, which removes them everywhere else.
            if( lastCol )
            {
                r1.width = r1.width - borderWidthForStyle( entry.getRightStyle(), entry.getRightLineWidth() );
            }
            if( lastRow )
            {
                r1.height = r1.height - borderWidthForStyle( entry.getBottomStyle(), entry.getBottomLineWidth() );
            }
        }
        // Insets and borders larger than the cell would give a negative size, so it is clamped to
        // 0.
        if( r1.width < 0 )
        {
            r1.width = 0;
        }
        if( r1.height < 0 )
        {
            r1.height = 0;
        }

        return r1;
    }

    /**
     * Return border width for specific border style.
     *
     * @param borderStyle
     *            current style of the border
     * @param borderWidth
     *            current border width
     * @return the border width for current border style
     */
    static int borderWidthForStyle( int borderStyle, int borderWidth )
    {
        // Style 0 means no border and gives 0. Style 2 triples the width. Any other style keeps
        // the width. Unlike getBorderWidth, no 15-twip minimum is applied.
        switch( borderStyle )
        {
            case 0:
                borderWidth = 0;
                break;
            case 2:
                borderWidth = borderWidth * 3;
                break;
            default:// Nothing to do here
                break;
        }
        return borderWidth;
    }

    /**
     * Change paddings in adornment if values differ from 0twips.
     *
     * @param adornment
     *            current adornment object
     * @param left
     *            left padding in twips
     * @param top
     *            top padding in twips
     * @param right
     *            right padding in twips
     * @param bottom
     *            bottom padding in twips
     */
    public static void setPaddingIfNotZero( @Nonnull Adornment adornment, int left, int top, int right, int bottom )
    {
        // A zero value leaves the existing padding untouched, so this method cannot reset a
        // padding to 0.
        if( left != 0 )
        {
            adornment.setLeftPadding( left );
        }
        if( top != 0 )
        {
            adornment.setTopPadding( top );
        }
        if( right != 0 )
        {
            adornment.setRightPadding( right );
        }
        if( bottom != 0 )
        {
            adornment.setBottomPadding( bottom );
        }
    }

    /**
     * Converts the adornment to the one before the rotation is applied.
     *
     * @param adornment
     *            cell adornment
     * @param rotation
     *            in degree 90, 180 or 270 degree
     * @return a adornment before rotation applied
     */
    public static @Nonnull Adornment getAdornmentBeforeRotation( @Nonnull Adornment adornment, int rotation )
    {
        // Shadow is read from a boolean, so it starts as 0 or 1. A value of 0 passes every
        // rotation unchanged.
        int topStyle = 0, bottomStyle = 0, leftStyle = 0, rightStyle = 0;
        int lineWidth = adornment.getLineWidth();
        int border = adornment.getBorderColor();
        int back = adornment.getBackColor();
        int shadow = adornment.isShadow() ? 1 : 0;
        int roundingWidth = adornment.getRoundingWidth();
        int roundingHeight = adornment.getRoundingHeight();
        int roundingPos = adornment.getRoundingPosition();

        // For each angle, every side takes the style of another side, and a shadow value from 1 to
        // 4 is cycled. For example, at 90 degrees shadow 1 becomes 2.
        switch( rotation )
        {
            case 90:
                leftStyle = adornment.getLeftStyle();
                bottomStyle = adornment.getBottomStyle();
                rightStyle = adornment.getRightStyle();
                topStyle = adornment.getTopStyle();
                switch( shadow )
                {
                    case 1:
                        shadow = 2;
                        break;
                    case 2:
                        shadow = 3;
                        break;
                    case 3:
                        shadow = 4;
                        break;
                    case 4:
                        shadow = 1;
                        break;
                }
                break;
            case 180:
                leftStyle = adornment.getBottomStyle();
                bottomStyle = adornment.getRightStyle();
                rightStyle = adornment.getTopStyle();
                topStyle = adornment.getLeftStyle();
                switch( shadow )
                {
                    case 1:
                        shadow = 3;
                        break;
                    case 2:
                        shadow = 4;
                        break;
                    case 3:
                        shadow = 1;
                        break;
                    case 4:
                        shadow = 2;
                        break;
                }
                break;
            case 270:
                leftStyle = adornment.getRightStyle();
                bottomStyle = adornment.getTopStyle();
                rightStyle = adornment.getLeftStyle();
                topStyle = adornment.getBottomStyle();
                switch( shadow )
                {
                    case 1:
                        shadow = 4;
                        break;
                    case 2:
                        shadow = 1;
                        break;
                    case 3:
                        shadow = 2;
                        break;
                    case 4:
                        shadow = 3;
                        break;
                }
                break;
            // Any other angle, including 0, returns the given adornment unchanged. A warning is
            // logged when warnings are enabled.
            default:
                if( BaseUtils.isWarning() )
                    BaseUtils.warning( "rotation on " + rotation + " degrees is not implemented" );
                return adornment;
        }
        // The constructor takes styles in the order left, bottom, right, top. Width, colors and
        // rounding are copied unchanged.
        return new Adornment( leftStyle, bottomStyle, rightStyle, topStyle, lineWidth, border, back, shadow, roundingWidth,
                              roundingHeight, roundingPos );
    }

}
