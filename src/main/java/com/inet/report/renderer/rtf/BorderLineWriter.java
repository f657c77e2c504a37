package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

/**
 * Writes drawing shapes ({\shp ...}) for boxes, borders, backgrounds and lines. Positions and sizes are in twips,
 * relative to the page or, in cell mode, to the table cell. Colors of shape properties have red in the low byte, as
 * the colors of the report.
 */
class BorderLineWriter {

    private static final int SHAPE_LINE = 20;

    /**
     * There are 914400 EMU per inch and 1440 twips per inch, so a 20 twip (1 point) line becomes
     * 12700 EMU.
     */
    private static final int EMU_PER_TWIP = 635;

    private final int x;

    private final int y;

    private final int width;

    private final int height;

    private final Adornment adornment;

    private final RtfDocumentWriter context;

    private final MemoryStream out;

    /**
     * Set by init, which isInvisible, writeOut and finish call on first use. Adornment changes
     * after that point are not read.
     */
    private boolean initialized;

    /**
     * Defaults to 1, a filled rectangle.
     */
    private int shapeType = 1;

    private boolean inBackground;

    private boolean filled = true;

    private boolean cellMode;

    private String url;

    private int backColor;

    private int lineColor;

    private int lineWidth;

    /** the style of all four sides, -1 if the sides differ */
    private int lineStyle;

    /**
     * Creates a writer for one shape.
     * @param x the horizontal position in twips
     * @param y the vertical position in twips
     * @param width the width in twips
     * @param height the height in twips
     * @param adornment the colors, line styles and line width of the shape
     * @param context the document writer
     * @param out the stream that receives the shape
     */
    BorderLineWriter( int x, int y, int width, int height, Adornment adornment, RtfDocumentWriter context, MemoryStream out ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.context = context;
        this.out = out;
    }

    /**
     * Reads the colors and line styles of the adornment.
     */
    void init() {
        initialized = true;
        // -1 from normalizeColor means no color, and the other methods treat it as "draw nothing".
        backColor = ColorTable.normalizeColor( adornment.getBackColor() );
        lineColor = ColorTable.normalizeColor( adornment.getBorderColor() );
        // A width of 0 still gives a line of 1 twip.
        lineWidth = Math.max( adornment.getLineWidth(), 1 );
        int top = adornment.getTopStyle();
        if( top == adornment.getBottomStyle() && top == adornment.getLeftStyle() && top == adornment.getRightStyle() ) {
            lineStyle = top;
        } else {
            // With mixed styles, writeOut draws the closed shape without a line and finish adds
            // the sides one by one.
            lineStyle = -1;
        }
    }

    /**
     * Returns whether the shape has neither a background nor a visible line.
     * @return true if nothing would be seen
     */
    boolean isInvisible() {
        if( !initialized ) {
            init();
        }
        // Invisible only when there is no line color or no side has a style, and there is also no
        // back color or filling is off.
        boolean noLine = lineColor == -1 || ( adornment.getTopStyle() == 0 && adornment.getBottomStyle() == 0 && adornment.getLeftStyle() == 0
            && adornment.getRightStyle() == 0 );
        return noLine && ( backColor == -1 || !filled );
    }

    /**
     * Sets the kind of the shape: 1 rectangle, 2 rounded rectangle, 3 ellipse, 20 line.
     * @param shapeType the shape type
     */
    void setShapeType( int shapeType ) {
        this.shapeType = shapeType;
    }

    /**
     * Sets whether the shape is behind the text.
     * @param inBackground true for behind the text
     */
    void setInBackground( boolean inBackground ) {
        this.inBackground = inBackground;
    }

    /**
     * Sets whether the background of the adornment fills the shape.
     * @param filled true to fill
     */
    void setFilled( boolean filled ) {
        this.filled = filled;
    }

    /**
     * Sets whether the position is relative to the table cell instead of the page.
     * @param cellMode true for cell relative positions
     */
    void setCellMode( boolean cellMode ) {
        this.cellMode = cellMode;
    }

    /**
     * Sets the target of a hyperlink on the shape.
     * @param url the URL or null
     */
    void setUrl( String url ) {
        this.url = url;
    }

    /**
     * Writes the shape. A line shape uses the top line style of the adornment; a closed shape gets a line only if all
     * four sides have the same style, the other sides are written by {@link #finish()}.
     */
    void writeOut() {
        if( !initialized ) {
            init();
        }
        boolean line = shapeType == SHAPE_LINE;
        // A line shape takes its style from getLineStyle, where a height of 0 marks a horizontal
        // line; a closed shape uses the common style, -1 when the sides differ.
        int style = line ? adornment.getLineStyle( height == 0 ) : lineStyle;
        // A line is never filled and never gets a shadow. A style of 0 or -1 passes no line color,
        // so the shape then carries only its fill. The shadow uses the border color.
        writeShape( out, x, y, width, height, shapeType, filled && !line ? backColor : -1, style > 0 ? lineColor : -1, style, lineWidth,
                    inBackground, cellMode, url, adornment.isShadow() && !line ? ColorTable.normalizeColor( adornment.getBorderColor() ) : -1 );
    }

    /**
     * Writes the sides of a closed shape whose sides have different line styles as single lines.
     */
    void finish() {
        if( !initialized ) {
            init();
        }
        // Nothing to add when one style covers all sides (writeOut drew it), for a line shape, or
        // when there is no line color.
        if( lineStyle != -1 || shapeType == SHAPE_LINE || lineColor == -1 ) {
            return;
        }
        // The bottom side sits at y + height and the right side at x + width; sides with style 0
        // are skipped by writeSide.
        writeSide( adornment.getTopStyle(), x, y, width, 0 );
        writeSide( adornment.getBottomStyle(), x, y + height, width, 0 );
        writeSide( adornment.getLeftStyle(), x, y, 0, height );
        writeSide( adornment.getRightStyle(), x + width, y, 0, height );
    }

    private void writeSide( int style, int sx, int sy, int sw, int sh ) {
        if( style > 0 ) {
            writeShape( out, sx, sy, sw, sh, SHAPE_LINE, -1, lineColor, style, lineWidth, inBackground, cellMode, null, -1 );
        }
    }

    /**
     * Draws a single line, for example a border line of a table.
     * @param x the horizontal position in twips
     * @param y the vertical position in twips
     * @param width the width, 0 for a vertical line
     * @param height the height, 0 for a horizontal line
     * @param style the line style: 1 single, 2 double, 3 dashed, 4 dotted, 0 none
     * @param thickness the line width in twips
     * @param color the line color
     * @param writer the document writer
     * @param out the stream
     */
    static void drawLine( int x, int y, int width, int height, int style, int thickness, int color, RtfDocumentWriter writer, MemoryStream out ) {
        int lineColor = ColorTable.normalizeColor( color );
        if( style <= 0 || lineColor == -1 || ( width <= 0 && height <= 0 ) ) {
            return;
        }
        writeShape( out, x, y, Math.max( width, 0 ), Math.max( height, 0 ), SHAPE_LINE, -1, lineColor, style, Math.max( thickness, 1 ), false,
                    false, null, -1 );
    }

    /**
     * Writes one shape.
     */
    private static void writeShape( MemoryStream out, int x, int y, int width, int height, int shapeType, int fillColor, int lineColor,
                                    int lineStyle, int lineWidth, boolean inBackground, boolean cellMode, String url, int shadowColor ) {
        // Without a fill and a line nothing would be visible, so no shape group is written.
        if( fillColor == -1 && lineColor == -1 ) {
            return;
        }
        out.write( BaseUtils.getBytes( "{\\shp{\\*\\shpinst\\shpleft" ) );
        out.writeIntAsString( x );
        out.write( BaseUtils.getBytes( "\\shptop" ) );
        out.writeIntAsString( y );
        out.write( BaseUtils.getBytes( "\\shpright" ) );
        // RTF shapes take the right and bottom edges, not width and height.
        out.writeIntAsString( x + width );
        out.write( BaseUtils.getBytes( "\\shpbottom" ) );
        out.writeIntAsString( y + height );
        if( cellMode ) {
            // In cell mode the shape is anchored to the column horizontally and to the paragraph
            // vertically; otherwise it is anchored to the page on both axes.
            out.write( BaseUtils.getBytes( "\\shpfhdr0\\shpbxcolumn\\shpbxignore\\shpbypara\\shpbyignore" ) );
        } else {
            out.write( BaseUtils.getBytes( "\\shpfhdr0\\shpbxpage\\shpbxignore\\shpbypage\\shpbyignore" ) );
        }
        // Wrap type 3 is no wrapping. shpfblwtxt 1 puts the shape below the text, matching
        // fBehindDocument further down.
        out.write( BaseUtils.getBytes( "\\shpwr3\\shpwrk0\\shpfblwtxt" ) );
        out.write( inBackground ? '1' : '0' );
        out.write( BaseUtils.getBytes( "\\shpz0\n" ) );
        writeProperty( out, "shapeType", String.valueOf( shapeType ) );
        if( fillColor != -1 ) {
            writeProperty( out, "fFilled", "1" );
            // The mask keeps only the RGB bytes, with red low, so pure red 0x0000FF is written as
            // 255.
            writeProperty( out, "fillColor", String.valueOf( fillColor & 0xFFFFFF ) );
        } else {
            writeProperty( out, "fFilled", "0" );
        }
        if( lineColor != -1 && lineStyle > 0 ) {
            writeProperty( out, "fLine", "1" );
            writeProperty( out, "lineColor", String.valueOf( lineColor & 0xFFFFFF ) );
            writeProperty( out, "lineWidth", String.valueOf( lineWidth * EMU_PER_TWIP ) );
            // Style 1 (single) needs no property; 2 maps to the double compound line, 3 to dashes,
            // 4 to dots. Unknown styles stay solid.
            switch( lineStyle ) {
                case 2:
                    writeProperty( out, "lineStyle", "1" );
                    break;
                case 3:
                    writeProperty( out, "lineDashing", "1" );
                    break;
                case 4:
                    writeProperty( out, "lineDashing", "2" );
                    break;
                default:
                    break;
            }
        } else {
            writeProperty( out, "fLine", "0" );
        }
        if( shadowColor != -1 ) {
            writeProperty( out, "fShadow", "1" );
            writeProperty( out, "shadowColor", String.valueOf( shadowColor & 0xFFFFFF ) );
        }
        // A null or blank URL writes no hyperlink.
        if( url != null && !url.trim().isEmpty() ) {
            // Backslashes must be escaped first, or the backslashes added for the braces would be
            // doubled again: "a{b" becomes "a\{b".
            String link = url.replace( "\\", "\\\\" ).replace( "{", "\\{" ).replace( "}", "\\}" );
            writeProperty( out, "pihlShape", "{\\*\\hl{\\hlfr " + link + "}{\\hlsrc " + link + "}}" );
        }
        if( inBackground ) {
            writeProperty( out, "fBehindDocument", "1" );
        }
        out.write( BaseUtils.getBytes( "}}\n" ) );
    }

    private static void writeProperty( MemoryStream out, String name, String value ) {
        // The value is written as is, so callers must escape RTF braces and backslashes
        // themselves, as is done for the URL.
        out.write( BaseUtils.getBytes( "{\\sp{\\sn " + name + "}{\\sv " + value + "}}" ) );
    }
}
