/*
 * Wraps bytes that are already JPEG-encoded as a PDF image. The static factory parses the JPEG
 * header first and builds an image only when parsing succeeds. The dictionary then adds the DCT
 * filter and picks a gray or RGB color space from the parsed component count.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.DctInfo;
import com.inet.report.renderer.pdf.writers.JpegParser;
import com.inet.shared.utils.MemoryStream;

/**
 * A PDF image with DCT (JPEG) compressed data. This implementation does NOT actually do any compression.
 */
public class DctImage extends PdfImage
{
    private DctInfo decoderInfo;

    private DctImage( PdfContext context, byte[] data, int width, int height, DctInfo decoderInfo ) {
        super( context, data, width, height );
        this.decoderInfo = decoderInfo;
    }

    @Override
    protected void writeImageBody( MemoryStream os ) {
        super.writeImageBody( os );
        // Written after the base entries so that the viewer decodes the unchanged JPEG bytes
        // itself.
        os.writeASCII( "/Filter /DCTDecode\n" );
    }

    @Override
    protected boolean isCompression() {
        return false;
    }

    @Override
    protected String colorSpaceName() {
        // A null info falls back to RGB: a one-component JPEG gives /DeviceGray, and a
        // three-component one gives /DeviceRGB.
        return decoderInfo != null && decoderInfo.getComponentCount() == 1 ? "/DeviceGray" : "/DeviceRGB";
    }

    public static DctImage fromJpegData( PdfContext context, byte[] data, int width, int height ) {
        DctInfo decoderInfo = new JpegParser( data, width, height ).parse();
        if( decoderInfo != null ) {
            return new DctImage( context, data, width, height, decoderInfo );
        }
        // The parser rejected the data, so callers get null instead of an image and must handle
        // it.
        return null;
    }
}
