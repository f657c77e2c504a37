package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.encode.EmfOutput;
import com.inet.shared.utils.MemoryStream;

/**
 * Collects the drawing of a graphics element as Enhanced Metafile and writes it as picture (\pict\emfblip) in a frame
 * at the position of the element.
 */
class RtfGraphicsWriter {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final RtfDocumentWriter context;

    /**
     * Null while no metafile is open; closeStream then writes nothing.
     */
    private EmfOutput output;

    /**
     * @param context the document writer
     */
    RtfGraphicsWriter( RtfDocumentWriter context ) {
        this.context = context;
    }

    /**
     * Starts a new metafile with the size of the open graphics area of the layout.
     * @return the metafile that receives the drawing
     */
    EmfOutput openStream() {
        RtfLayoutBase layout = context.getRtfLayout();
        // The metafile takes the size of the graphics area that is open at this moment.
        output = new EmfOutput( layout.getGraphicsWidth(), layout.getGraphicsHeight(), false );
        return output;
    }

    /**
     * Writes the finished metafile as picture in a frame.
     * @param writer the document writer that receives the frame
     * @param x the horizontal position relative to the left margin in pixels of 15 twips
     * @param y the vertical position relative to the top margin in pixels of 15 twips
     */
    void closeStream( RtfDocumentWriter writer, int x, int y ) {
        if( output == null ) {
            return;
        }
        byte[] data = output.toByteArray();
        // Cleared first so that a second closeStream can't write the same picture again.
        output = null;
        RtfLayoutBase layout = writer.getRtfLayout();
        // The graphics area may already have been released to 0; at least 1 keeps the frame and
        // the picture from having no size.
        int width = Math.max( 1, layout.getGraphicsWidth() );
        int height = Math.max( 1, layout.getGraphicsHeight() );
        MemoryStream out = new MemoryStream();
        out.write( '{' );
        out.write( RtfTextWriter.pardCode );
        out.write( RtfBodyWriter.horizontalMarginTag );
        out.write( RtfBodyWriter.verticalMarginTag );
        out.write( RtfUtils.posXCode );
        // Pixels of 15 twips, e.g. x = 10 gives 150 twips.
        out.writeIntAsString( x * 15 );
        out.write( RtfUtils.posYCode );
        out.writeIntAsString( y * 15 );
        out.write( RtfUtils.absWidthCode );
        out.writeIntAsString( width );
        out.write( RtfUtils.absHeightCode );
        out.writeIntAsString( height );
        out.write( RtfTextWriter.fontSize2Code );
        // the size of a metafile picture is given in hundredths of a millimeter
        out.write( BaseUtils.getBytes( " {\\pict\\emfblip\\picw" ) );
        // Twips to hundredths of a millimeter: 1440 twips (one inch) * 127 / 72 = 2540.
        out.writeIntAsString( width * 127 / 72 );
        out.write( BaseUtils.getBytes( "\\pich" ) );
        out.writeIntAsString( height * 127 / 72 );
        out.write( BaseUtils.getBytes( "\\picwgoal" ) );
        out.writeIntAsString( width );
        out.write( BaseUtils.getBytes( "\\pichgoal" ) );
        out.writeIntAsString( height );
        out.write( '\n' );
        // Two hex digits per byte plus one line break per 32 bytes.
        StringBuilder hex = new StringBuilder( data.length * 2 + data.length / 32 + 1 );
        for( int i = 0; i < data.length; i++ ) {
            // Masking after the shift undoes the sign extension of a negative byte.
            hex.append( HEX[( data[i] >> 4 ) & 0xF] ).append( HEX[data[i] & 0xF] );
            // A line break after every 32 bytes gives lines of 64 hex characters.
            if( i % 32 == 31 ) {
                hex.append( '\n' );
            }
        }
        out.write( BaseUtils.getBytes( hex.toString() ) );
        out.write( '}' );
        out.write( RtfTextWriter.parCode );
        out.write( BaseUtils.getBytes( "}\n" ) );
        writer.addObject( 0, out );
    }
}
