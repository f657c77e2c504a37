package com.inet.report.renderer.rtf;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes images as PNG pictures (\pict\pngblip) into RTF streams, either inline in the text or in a frame at a fixed
 * position relative to the page margins.
 */
class RtfImageWriter {

    /** Starts a PNG picture; the width in hundredths of a millimeter follows. */
    static final byte[] imageWidthTag = BaseUtils.getBytes( "{\\pict\\pngblip\\picw" );
    /** The height of the picture follows. */
    static final byte[] imageHeightTag = BaseUtils.getBytes( "\\pich" );
    /** The hexadecimal picture data follows. */
    static final byte[] imageDataTag = BaseUtils.getBytes( "\n" );

    private static final byte[] pictStartTag = BaseUtils.getBytes( "{\\pict\\pngblip\\picw" );
    private static final byte[] pictHeightTag = BaseUtils.getBytes( "\\pich" );
    private static final byte[] pictWidthGoalTag = BaseUtils.getBytes( "\\picwgoal" );
    private static final byte[] pictHeightGoalTag = BaseUtils.getBytes( "\\pichgoal" );

    /**
     * The first four bytes of the PNG file signature; data starting with them is taken as PNG
     * without decoding.
     */
    private static final byte[] PNG_SIGNATURE = { (byte)0x89, 'P', 'N', 'G' };

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final RtfDocumentWriter context;

    /**
     * Used by the flowing writeImage when it is given no stream of its own.
     */
    private MemoryStream outputStream;

    /**
     * While null, every image gets a new stream that is added to the document writer.
     */
    private MemoryStream targetStream;

    /**
     * Inside a table the inline picture is not followed by a line break.
     */
    private boolean inTable;

    /**
     * @param context the document writer
     */
    RtfImageWriter( RtfDocumentWriter context ) {
        this.context = context;
    }

    /**
     * Sets the stream that receives the images of the flowing layout.
     * @param outputStream the stream
     */
    void setOutputStream( MemoryStream outputStream ) {
        this.outputStream = outputStream;
    }

    /**
     * Sets the stream that receives the images, for example the stream of a table; null for a new stream per image.
     * @param targetStream the stream or null
     */
    void setTargetStream( MemoryStream targetStream ) {
        this.targetStream = targetStream;
    }

    /**
     * Sets whether the images are written into a table.
     * @param inTable true inside a table
     */
    void setInTable( boolean inTable ) {
        this.inTable = inTable;
    }

    /**
     * Converts image data into the hexadecimal PNG data of a picture. Other formats than PNG are converted.
     * @param data the image data
     * @return the hexadecimal data, 64 characters a line
     */
    static byte[] encodeImage( byte[] data ) {
        byte[] png = toPng( data );
        // Two hex digits per byte plus one line break per 32 bytes, matching the loop below.
        StringBuilder hex = new StringBuilder( png.length * 2 + png.length / 32 + 1 );
        for( int i = 0; i < png.length; i++ ) {
            hex.append( HEX[( png[i] >> 4 ) & 0xF] ).append( HEX[png[i] & 0xF] );
            if( i % 32 == 31 ) {
                hex.append( '\n' );
            }
        }
        return BaseUtils.getBytes( hex.toString() );
    }

    private static byte[] toPng( byte[] data ) {
        // Only the first four bytes are compared; data shorter than four bytes is never treated as
        // PNG.
        if( data.length >= 4 && data[0] == PNG_SIGNATURE[0] && data[1] == PNG_SIGNATURE[1] && data[2] == PNG_SIGNATURE[2]
            && data[3] == PNG_SIGNATURE[3] ) {
            return data;
        }
        try {
            // ImageIO.read gives null when no reader knows the format. In that case, and on an
            // IOException, the original bytes are returned as they are.
            BufferedImage image = ImageIO.read( new ByteArrayInputStream( data ) );
            if( image != null ) {
                // The cast selects the RenderedImage overload of the encoder.
                return PNGEncoder.getPNGImageData( (RenderedImage)image );
            }
        } catch( IOException e ) {
            BaseUtils.debug( e );
        }
        return data;
    }

    private static byte[] getPngData( Image image, byte[] imageData ) {
        // Raw image data takes precedence over the decoded image.
        if( imageData != null ) {
            return toPng( imageData );
        }
        return PNGEncoder.getPNGImageData( image );
    }

    /**
     * Writes a picture with its display size.
     */
    private static void writePicture( MemoryStream out, byte[] pngData, int widthTwips, int heightTwips ) {
        out.write( pictStartTag );
        // Every size is at least 1, e.g. 1500 twips gives 100 here, and a width of 10 twips still
        // gives 1.
        out.writeIntAsString( Math.max( 1, widthTwips / 15 ) );
        out.write( pictHeightTag );
        out.writeIntAsString( Math.max( 1, heightTwips / 15 ) );
        out.write( pictWidthGoalTag );
        // The goal sizes are the displayed size in twips.
        out.writeIntAsString( Math.max( 1, widthTwips ) );
        out.write( pictHeightGoalTag );
        out.writeIntAsString( Math.max( 1, heightTwips ) );
        out.write( '\n' );
        out.write( encodeImage( pngData ) );
        out.write( '}' );
    }

    private MemoryStream getTarget() {
        if( targetStream != null ) {
            return targetStream;
        }
        MemoryStream stream = new MemoryStream();
        // Each call without a target stream adds another object to the document.
        context.addObject( 0, stream );
        return stream;
    }

    /**
     * Writes an image of the styled layout.
     * @param image the image, used if no data is given
     * @param imageData the image data or null
     * @param imageKey the key of the image in the image cache
     * @param imageBounds x, y, width and height relative to the page margins
     * @param positioned true for a frame at the position, false for an image inline in a table cell
     */
    void writeImage( Image image, byte[] imageData, String imageKey, int[] imageBounds, boolean positioned ) {
        // An image without data only logs a warning; no frame or picture is written.
        if( image == null && imageData == null ) {
            BaseUtils.warning( "RTF: image without data: " + imageKey );
            return;
        }
        byte[] png = getPngData( image, imageData );
        MemoryStream out = getTarget();
        if( positioned ) {
            // imageBounds holds x, y, width and height in that order; the frame takes all four,
            // the picture only the size.
            out.write( '{' );
            out.write( RtfTextWriter.pardCode );
            out.write( RtfBodyWriter.horizontalMarginTag );
            out.write( RtfBodyWriter.verticalMarginTag );
            out.write( RtfUtils.posXCode );
            out.writeIntAsString( imageBounds[0] );
            out.write( RtfUtils.posYCode );
            out.writeIntAsString( imageBounds[1] );
            out.write( RtfUtils.absWidthCode );
            out.writeIntAsString( imageBounds[2] );
            out.write( RtfUtils.absHeightCode );
            out.writeIntAsString( imageBounds[3] );
            out.write( RtfTextWriter.fontSize2Code );
            // The space ends the font size control word before the picture group.
            out.write( ' ' );
            writePicture( out, png, imageBounds[2], imageBounds[3] );
            out.write( RtfTextWriter.parCode );
            out.write( '}' );
            out.write( '\n' );
        } else {
            writePicture( out, png, imageBounds[2], imageBounds[3] );
            if( !inTable ) {
                out.write( '\n' );
            }
        }
    }

    /**
     * Writes an image in a frame with a hyperlink.
     * @param image the image, used if no data is given
     * @param imageData the image data or null
     * @param imageKey the key of the image in the image cache
     * @param frameBounds the bounds of the surrounding frame
     * @param imageBounds x, y, width and height relative to the page margins
     * @param adornment the adornment of the frame
     * @param url the hyperlink or null
     */
    void writeAdornedImage( Image image, byte[] imageData, String imageKey, int[] frameBounds, int[] imageBounds, Adornment adornment, String url ) {
        // A blank URL is treated like no URL.
        if( url != null && !url.trim().isEmpty() ) {
            MemoryStream out = getTarget();
            RtfUtils.writeHyperlink( out, url );
            MemoryStream oldTarget = targetStream;
            // The target is pointed at the stream that holds the open hyperlink, so writeImage
            // writes into that field instead of a new stream. It is restored afterwards.
            targetStream = out;
            // Inside the hyperlink the picture is written inline, without its own frame.
            writeImage( image, imageData, imageKey, imageBounds, false );
            targetStream = oldTarget;
            // Closes the hyperlink group only after the picture is inside it.
            out.write( RtfTextWriter.groupEndCode );
        } else {
            writeImage( image, imageData, imageKey, imageBounds, true );
        }
    }

    /**
     * Writes an image of a rich text inline into the text.
     * @param image the image
     * @param imageBounds x, y, width and height; the size is used
     * @param out the text stream
     */
    void writeChunkImage( BufferedImage image, int[] imageBounds, MemoryStream out ) {
        writePicture( out, PNGEncoder.getPNGImageData( (RenderedImage)image ), imageBounds[2], imageBounds[3] );
    }

    /**
     * Writes an image of the flowing layout inline into the text.
     * @param image the image, used if no data is given
     * @param imageData the image data or null
     * @param borderBounds the bounds of the border
     * @param imageBounds x, y, width and height; the size is used
     * @param adornment the adornment, its background shades the paragraph
     * @param out the stream, null for the output stream
     */
    void writeImage( Image image, byte[] imageData, int[] borderBounds, int[] imageBounds, Adornment adornment, MemoryStream out ) {
        if( image == null && imageData == null ) {
            return;
        }
        // A null stream means the output stream of the flowing layout, so that stream must have
        // been set before.
        MemoryStream stream = out != null ? out : outputStream;
        // The shading is written only when normalizeColor gives a color other than -1.
        if( adornment != null && ColorTable.normalizeColor( adornment.getBackColor() ) != -1 ) {
            stream.write( ColorTable.BACKGROUND_TAG );
            stream.writeIntAsString( context.getListWriter().getColorIndex( ColorTable.normalizeColor( adornment.getBackColor() ) ) );
            stream.write( ' ' );
        }
        writePicture( stream, getPngData( image, imageData ), imageBounds[2], imageBounds[3] );
    }
}
