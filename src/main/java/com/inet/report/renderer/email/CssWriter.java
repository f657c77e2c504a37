package com.inet.report.renderer.email;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.email.TableCell.BorderStyle;
import com.inet.shared.utils.MemoryStream;

import java.awt.Insets;

import javax.annotation.Nullable;

/**
 * Writes the inline {@code style} attributes of the email's table cells. Mail clients ignore style
 * sheets, so every cell carries its borders and paddings itself.
 */
class CssWriter
{
    /**
     * Writes a style attribute with the four borders of a cell; a missing border is written as none.
     *
     * @param top The top border or null.
     * @param left The left border or null.
     * @param bottom The bottom border or null.
     * @param right The right border or null.
     * @param stream The target stream.
     */
    static void writeStyle( @Nullable BorderStyle top, @Nullable BorderStyle left, @Nullable BorderStyle bottom, @Nullable BorderStyle right,
                            MemoryStream stream )
    {
        // Same output as writeBorderStyle: zero padding and four explicit borders.
        writeBorderStyle( top, left, bottom, right, stream );
    }

    /**
     * Writes a style attribute with the four borders of a cell and no padding.
     *
     * @param top The top border or null.
     * @param left The left border or null.
     * @param bottom The bottom border or null.
     * @param right The right border or null.
     * @param stream The target stream.
     */
    static void writeBorderStyle( @Nullable BorderStyle top, @Nullable BorderStyle left, @Nullable BorderStyle bottom,
                                  @Nullable BorderStyle right, MemoryStream stream )
    {
        // Zero padding keeps the cell's outer size at the column and row sizes of the grid plus
        // its borders.
        stream.writeASCII( " style=\"padding:0;" );
        writeBorders( top, left, bottom, right, stream );
        stream.write( '"' );
    }

    /**
     * Writes the style attribute of a grid cell.
     *
     * @param top The top border or null.
     * @param left The left border or null.
     * @param bottom The bottom border or null.
     * @param right The right border or null.
     * @param spanHint The number of lines of the cell's text; a single line is not wrapped.
     * @param stream The target stream.
     */
    static void writeCellStyle( @Nullable BorderStyle top, @Nullable BorderStyle left, @Nullable BorderStyle bottom, @Nullable BorderStyle right,
                                int spanHint, MemoryStream stream )
    {
        stream.writeASCII( " style=\"padding:0;overflow:hidden;" );
        // A hint of 0 or less is treated like a single line and also gets nowrap.
        if ( spanHint <= 1 )
        {
            stream.writeASCII( "white-space:nowrap;" );
        }
        writeBorders( top, left, bottom, right, stream );
        stream.write( '"' );
    }

    /**
     * Writes the style attribute of a table cell with the borders of a cell adornment.
     *
     * @param adornment The borders of the cell.
     * @param spanHint The number of lines of the cell's text; a single line is not wrapped.
     * @param stream The target stream.
     * @param padding Optional padding of the cell, in twips.
     */
    static void writeCellStyle( CellAdornment adornment, int spanHint, MemoryStream stream, @Nullable Insets padding )
    {
        // A style of 0 gives a null border, which is written as none.
        BorderStyle top = toBorder( adornment.getTopStyle(), adornment.getTopBorderColor(), adornment.getTopLineWidth() );
        BorderStyle left = toBorder( adornment.getLeftStyle(), adornment.getLeftBorderColor(), adornment.getLeftLineWidth() );
        BorderStyle bottom = toBorder( adornment.getBottomStyle(), adornment.getBottomBorderColor(), adornment.getBottomLineWidth() );
        BorderStyle right = toBorder( adornment.getRightStyle(), adornment.getRightBorderColor(), adornment.getRightLineWidth() );
        stream.writeASCII( " style=\"" );
        if ( padding != null )
        {
            stream.writeASCII( "padding:" );
            // The CSS shorthand order is top, right, bottom, left, unlike the field order of
            // Insets. Each value is converted from twips to pixels.
            stream.writeIntAsString( HtmlUtils.twipsToPixels( padding.top ) );
            stream.writeASCII( "px " );
            stream.writeIntAsString( HtmlUtils.twipsToPixels( padding.right ) );
            stream.writeASCII( "px " );
            stream.writeIntAsString( HtmlUtils.twipsToPixels( padding.bottom ) );
            stream.writeASCII( "px " );
            stream.writeIntAsString( HtmlUtils.twipsToPixels( padding.left ) );
            stream.writeASCII( "px;" );
        }
        else
        {
            stream.writeASCII( "padding:0;" );
        }
        if ( spanHint <= 1 )
        {
            stream.writeASCII( "white-space:nowrap;" );
        }
        writeBorders( top, left, bottom, right, stream );
        stream.write( '"' );
    }

    /**
     * Writes the style attribute of an element with the borders of its adornment.
     *
     * @param adornment The adornment.
     * @param stream The target stream.
     */
    static void writeAdornment( Adornment adornment, MemoryStream stream )
    {
        // The adornment has one color and one width for all sides; only the style differs per
        // side.
        int color = adornment.getBorderColor();
        int width = adornment.getLineWidth();
        stream.writeASCII( " style=\"" );
        writeBorders( toBorder( adornment.getTopStyle(), color, width ), toBorder( adornment.getLeftStyle(), color, width ),
                      toBorder( adornment.getBottomStyle(), color, width ), toBorder( adornment.getRightStyle(), color, width ), stream );
        stream.write( '"' );
    }

    /**
     * The width of a border in pixels.
     *
     * @param border The border or null.
     * @return The width, 0 for no border.
     */
    static int getBorderWidth( @Nullable BorderStyle border )
    {
        // A null border and style 0 both mean no border, so a width of 0.
        if ( border == null || border.getStyle() == 0 )
        {
            return 0;
        }
        // At least 1 pixel, so a thin visible border is not rounded away.
        int width = Math.max( 1, HtmlUtils.twipsToPixels( border.getSize() ) );
        // a double line needs room for two lines and the gap
        return border.getStyle() == 2 ? Math.max( 3, width ) : width;
    }

    private static @Nullable BorderStyle toBorder( int style, int color, int size )
    {
        return style == 0 ? null : new BorderStyle( style, color, size );
    }

    private static void writeBorders( @Nullable BorderStyle top, @Nullable BorderStyle left, @Nullable BorderStyle bottom,
                                      @Nullable BorderStyle right, MemoryStream stream )
    {
        // All four sides are always written, a missing one as none, so no side is left to the mail
        // client's defaults.
        writeBorder( "border-top", top, stream );
        writeBorder( "border-left", left, stream );
        writeBorder( "border-bottom", bottom, stream );
        writeBorder( "border-right", right, stream );
    }

    private static void writeBorder( String name, @Nullable BorderStyle border, MemoryStream stream )
    {
        stream.writeASCII( name );
        stream.write( ':' );
        int width = getBorderWidth( border );
        // Returning here also keeps border from being dereferenced when it is null.
        if ( width == 0 )
        {
            stream.writeASCII( "none;" );
            return;
        }
        stream.writeIntAsString( width );
        stream.writeASCII( "px " );
        // Style 2 is double, 3 dashed and 4 dotted. Any other non-zero style is solid.
        switch( border.getStyle() )
        {
            case 2:
                stream.writeASCII( "double" );
                break;
            case 3:
                stream.writeASCII( "dashed" );
                break;
            case 4:
                stream.writeASCII( "dotted" );
                break;
            default:
                stream.writeASCII( "solid" );
                break;
        }
        stream.write( ' ' );
        HtmlUtils.writeColor( stream, border.getColor() );
        stream.write( ';' );
    }
}
