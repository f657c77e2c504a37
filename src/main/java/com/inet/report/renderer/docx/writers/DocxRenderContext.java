package com.inet.report.renderer.docx.writers;

import com.inet.lib.util.StringFunctions;
import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.files.MediaPart;
import com.inet.report.renderer.docx.files.RelationsPart;
import com.inet.report.renderer.docx.models.Hyperlink;
import com.inet.report.renderer.docx.models.TextBox;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state shared by the writers of the document content: the drawing ids, the element ids for the z-order,
 * the media and the hyperlink relationships. It also writes the DrawingML pieces that all drawings share.
 */
public class DocxRenderContext {

    /**
     * A target of XML markup: a ZIP entry or a buffer in memory.
     */
    public interface XmlWriter {

        /**
         * Writes markup; by default as UTF-8 into the output stream.
         *
         * @param text the markup
         * @throws IOException if writing fails
         */
        default void write( String text ) throws IOException {
            // Every default method ends up here, so an implementation that supplies only
            // getOutputStream writes UTF-8. Overriding write also changes writeString and append,
            // which delegate to it.
            getOutputStream().write( text.getBytes( StandardCharsets.UTF_8 ) );
        }

        /**
         * Writes markup, the same as {@link #write(String)} unless overridden.
         *
         * @param text the markup
         * @throws IOException if writing fails
         */
        default void writeString( String text ) throws IOException {
            write( text );
        }

        /**
         * Appends markup.
         *
         * @param text the markup
         * @throws IOException if writing fails
         */
        default void append( String text ) throws IOException {
            writeString( text );
        }

        /**
         * @return the stream that receives the bytes
         */
        OutputStream getOutputStream();

        /**
         * @return the stream that receives the bytes
         */
        default OutputStream getStream() {
            // getStream and getWriter are aliases that return the same byte stream; neither gives
            // a character writer.
            return getOutputStream();
        }

        /**
         * @return the stream that receives the bytes
         */
        default OutputStream getWriter() {
            return getOutputStream();
        }

        /**
         * @return the count of bytes written so far
         */
        int getSize();
    }

    private final MediaPart mediaPart;

    private final RelationsPart relationsPart;

    /**
     * One counter per context, so drawings from different writers using this context share one
     * z-order sequence.
     */
    private final ElementIdCounter elementIdCounter = new ElementIdCounter();

    private int drawingId;

    /**
     * Create a new context.
     *
     * @param mediaPart the media and relationships of the document part
     * @param relationsPart the content types of the package
     */
    public DocxRenderContext( @Nonnull MediaPart mediaPart, @Nonnull RelationsPart relationsPart ) {
        this.mediaPart = mediaPart;
        this.relationsPart = relationsPart;
    }

    /**
     * @return the counter of the element ids that order the drawings
     */
    public ElementIdCounter getElementIdCounter() {
        return elementIdCounter;
    }

    /**
     * @return a new unique id of a drawing object (wp:docPr)
     */
    public int nextDrawingId() {
        // Pre-increment makes the first id 1, and ids keep rising for the life of this context.
        return ++drawingId;
    }

    /**
     * Stores an image and returns its relationship id.
     *
     * @param data the encoded image: PNG, JPEG, GIF, BMP or EMF
     * @param key key of equal images or null
     * @return the relationship id for r:embed
     * @throws IOException if writing fails
     */
    public String addImage( @Nonnull byte[] data, @Nullable String key ) throws IOException {
        // Data that matches none of the checks below is stored as PNG.
        String extension = "png";
        String contentType = "image/png";
        // Each check reads leading signature bytes, and its length test keeps every index read
        // inside the array.
        if( data.length > 3 && ( data[0] & 0xFF ) == 0xFF && ( data[1] & 0xFF ) == 0xD8 ) {
            extension = "jpeg";
            contentType = "image/jpeg";
        } else if( data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' ) {
            extension = "gif";
            contentType = "image/gif";
        } else if( data.length > 2 && data[0] == 'B' && data[1] == 'M' ) {
            extension = "bmp";
            contentType = "image/bmp";
        } else if( data.length > 44 && data[0] == 1 && data[1] == 0 && data[2] == 0 && data[3] == 0 && data[40] == ' ' && data[41] == 'E' ) {
            extension = "emf";
            contentType = "image/x-emf";
        }
        // The content type is registered for the extension before the data is passed to the media
        // part.
        relationsPart.registerExtension( extension, contentType );
        return mediaPart.addImage( data, extension, key );
    }

    /**
     * Registers the target of a hyperlink.
     *
     * @param url the target
     * @return the relationship id
     * @throws IOException if writing fails
     */
    public String registerHyperlink( @Nonnull String url ) throws IOException {
        return mediaPart.register( url );
    }

    /**
     * Writes the position and the size of an anchored drawing.
     *
     * @param x x in EMU
     * @param y y in EMU
     * @param w width in EMU
     * @param h height in EMU
     * @param floating true for a position relative to the enclosing table cell, false relative to the page margins
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writePosition( int x, int y, int w, int h, boolean floating, @Nonnull XmlWriter output ) throws IOException {
        // simplePos stays at 0,0; the placement comes from the offsets of positionH and positionV.
        // The order simplePos, positionH, positionV, extent follows the wp:anchor schema.
        output.write( "<wp:simplePos x=\"0\" y=\"0\"/>" );
        output.write( "<wp:positionH relativeFrom=\"" );
        // A floating drawing is placed relative to the column and paragraph holding it. Otherwise,
        // both axes use the page margins.
        output.write( floating ? "column" : "margin" );
        output.write( "\"><wp:posOffset>" );
        output.write( String.valueOf( x ) );
        output.write( "</wp:posOffset></wp:positionH>" );
        output.write( "<wp:positionV relativeFrom=\"" );
        output.write( floating ? "paragraph" : "margin" );
        output.write( "\"><wp:posOffset>" );
        output.write( String.valueOf( y ) );
        output.write( "</wp:posOffset></wp:positionV>" );
        writeExtent( w, h, output );
    }

    /**
     * Writes the size of a drawing.
     *
     * @param w width in EMU
     * @param h height in EMU
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeExtent( int w, int h, @Nonnull XmlWriter output ) throws IOException {
        output.write( "<wp:extent cx=\"" );
        // Negative sizes are written as 0, so a drawing never gets a negative extent.
        output.write( String.valueOf( Math.max( w, 0 ) ) );
        output.write( "\" cy=\"" );
        output.write( String.valueOf( Math.max( h, 0 ) ) );
        output.write( "\"/>" );
        output.write( "<wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/>" );
    }

    /**
     * Writes the non visual properties of a drawing.
     *
     * @param id the drawing id
     * @param name the kind of the drawing
     * @param description the description (tooltip) or null
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeDrawingProperties( int id, @Nonnull String name, @Nullable String description, @Nonnull XmlWriter output ) throws IOException {
        writeDrawingProperties( id, name, description, null, output );
    }

    /**
     * Writes the non visual properties of a drawing with a hyperlink.
     *
     * @param id the drawing id
     * @param name the kind of the drawing
     * @param description the description or null; the tooltip of the link is used if null
     * @param link the hyperlink or null
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeDrawingProperties( int id, @Nonnull String name, @Nullable String description, @Nullable Hyperlink link, @Nonnull XmlWriter output )
        throws IOException {
        // The link tooltip is used only when no description is given. An empty description is not
        // replaced and then writes no descr.
        if( description == null && link != null ) {
            description = link.getTooltip();
        }
        output.write( "<wp:docPr id=\"" );
        output.write( String.valueOf( id ) );
        output.write( "\" name=\"" );
        // name is written without XML encoding, so it must be plain text. The id is appended,
        // giving for example "Box 7".
        output.write( name );
        output.write( ' ' + String.valueOf( id ) );
        output.write( "\"" );
        if( description != null && !description.isEmpty() ) {
            output.write( " descr=\"" );
            output.write( StringFunctions.encodeXML( description ) );
            output.write( "\"" );
        }
        // A link with only a tooltip writes no hlinkClick, and the docPr element is closed as
        // empty.
        if( link != null && link.getUrl() != null ) {
            output.write( "><a:hlinkClick xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" r:id=\"" );
            // The target is registered each time a drawing with a URL is written.
            output.write( registerHyperlink( link.getUrl() ) );
            output.write( "\"/></wp:docPr>" );
        } else {
            output.write( "/>" );
        }
    }

    /**
     * Writes the transformation of a shape.
     *
     * @param w width in EMU
     * @param h height in EMU
     * @param rotation the rotation
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeTransform( int w, int h, @Nonnull TextBox.TextRotation rotation, @Nonnull XmlWriter output ) throws IOException {
        output.write( "<a:xfrm" );
        // Only a 180 degree rotation writes rot; every other rotation leaves the transform
        // unrotated.
        if( rotation == TextBox.TextRotation.ROTATE_180 ) {
            output.write( " rot=\"" );
            output.write( String.valueOf( rotation.getEmuAngle() ) );
            output.write( "\"" );
        }
        output.write( "><a:off x=\"0\" y=\"0\"/><a:ext cx=\"" );
        output.write( String.valueOf( Math.max( w, 0 ) ) );
        output.write( "\" cy=\"" );
        output.write( String.valueOf( Math.max( h, 0 ) ) );
        output.write( "\"/></a:xfrm>" );
    }

    /**
     * Writes a fill.
     *
     * @param color the color, -1 for no fill
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeFill( int color, @Nonnull XmlWriter output ) throws IOException {
        if( color == -1 ) {
            output.write( "<a:noFill/>" );
            return;
        }
        output.write( "<a:solidFill><a:srgbClr val=\"" );
        output.write( DocxUtils.toHexColor( color ) );
        output.write( "\"" );
        int alpha = DocxUtils.alphaToPercent( color );
        // Only values strictly between 0 and 100 write an alpha element. DrawingML counts alpha in
        // thousandths of a percent, so 50 is written as 50000.
        if( alpha > 0 && alpha < 100 ) {
            output.write( "><a:alpha val=\"" );
            output.write( String.valueOf( alpha * 1000 ) );
            output.write( "\"/></a:srgbClr>" );
        } else {
            output.write( "/>" );
        }
        output.write( "</a:solidFill>" );
    }

    /**
     * @param color the border color
     * @param style the line style
     * @return true, if a border with this color and style is drawn
     */
    public boolean isBorderVisible( int color, int style ) {
        // A color of -1 or style 0 hides the border, and writeOutline then writes an outline
        // without fill.
        return color != -1 && style != 0;
    }

    /**
     * Returns the DrawingML dash type of a line style.
     *
     * @param style the line style: 0 none, 1 single, 2 double, 3 dashed, 4 dotted
     * @return 0 solid, 1 dashed, 2 dotted
     */
    public int toBorderType( int style ) {
        switch( style ) {
            case 3:
                // Only dashed and dotted get a dash type. None, single and double all map to
                // solid; double is drawn through cmpd in writeOutline.
                return 1;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Writes the outline of a shape.
     *
     * @param color the border color
     * @param style the line style
     * @param type the dash type of {@link #toBorderType(int)}
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeOutline( int color, int style, int type, @Nonnull XmlWriter output ) throws IOException {
        // Without a given width, the outline is 15 twips wide.
        writeOutline( color, style, type, 15, output );
    }

    /**
     * Writes the outline of a shape.
     *
     * @param color the border color
     * @param style the line style
     * @param type the dash type of {@link #toBorderType(int)}
     * @param lineWidth the line width in twips
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeOutline( int color, int style, int type, int lineWidth, @Nonnull XmlWriter output ) throws IOException {
        if( !isBorderVisible( color, style ) ) {
            output.write( "<a:ln><a:noFill/></a:ln>" );
            return;
        }
        output.write( "<a:ln w=\"" );
        // Widths under 5 twips are raised to 5, so a visible border never has zero width.
        output.write( String.valueOf( DocxUtils.twipsToEmu( Math.max( lineWidth, 5 ) ) ) );
        output.write( style == 2 ? "\" cmpd=\"dbl\">" : "\">" );
        // The color is never -1 here because of the visibility check above, so this always writes
        // a solid fill.
        writeFill( color, output );
        if( type == 1 ) {
            output.write( "<a:prstDash val=\"dash\"/>" );
        } else if( type == 2 ) {
            output.write( "<a:prstDash val=\"sysDot\"/>" );
        }
        output.write( "</a:ln>" );
    }

    /**
     * Writes the shadow of a shape.
     *
     * @param output the target
     * @param color the border color, the shadow is drawn in it; black if no border color is set
     * @throws IOException if writing fails
     */
    public void writeShadow( @Nonnull XmlWriter output, int color ) throws IOException {
        // DrawingML counts dist in EMU and dir in 60000ths of a degree. This gives a shadow 3 pt
        // away at 45 degrees.
        output.write( "<a:effectLst><a:outerShdw dist=\"38100\" dir=\"2700000\" algn=\"tl\" rotWithShape=\"0\"><a:srgbClr val=\"" );
        output.write( color == -1 ? "000000" : DocxUtils.toHexColor( color ) );
        output.write( "\"/></a:outerShdw></a:effectLst>" );
    }
}
