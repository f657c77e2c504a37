package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * A PDF image with JPX compressed data. This implementation does NOT actually do any compression.
 */
public class JpxImage extends PdfImage
{

    /**
     * Constructor.
     *
     * @param context the context instance containing common data structures.
     * @param raw the raw data to add to the PDF.
     * @param width image width
     * @param height image height
     */
    public JpxImage( PdfContext context, byte[] raw, int width, int height ) {
        super( context, raw, width, height );
        // JPX data carries its own color space, so none is written.
        writeColorSpace = false;
    }

    @Override
    protected void writeImageBody( MemoryStream os ) {
        super.writeImageBody( os );
        os.writeASCII( "/Filter /JPXDecode\n" );
    }

    @Override
    protected boolean isCompression() {
        // The data is already encoded; compressing it again would only waste work.
        return false;
    }
}
