package com.inet.report.renderer.pdf.model;

import com.inet.report.ValueExceptions;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.shared.utils.MemoryStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

/**
 * A special image that is used for soft masks to create transparency.
 *
 */
public class SoftMaskImage extends PdfObject
{

    private byte[] data;

    private int width;

    private int height;

    /**
     * Creates an object with a specified size and the provided data.
     *
     * @param image the image for which the alpha channel will be extracted
     */
    public SoftMaskImage( PdfContext document, BufferedImage image ) throws IllegalStateException
    {
        // The alpha bytes are extracted before the PDF/A transparency check in the other
        // constructor runs.
        this( document, image.getWidth(), image.getHeight(), extractAlphaChannel( image ) );
    }

    private static byte[] extractAlphaChannel( BufferedImage img )
    {
        // Reads one int element per pixel and takes its top 8 bits, so the image must store packed
        // ARGB ints. Example: 0x80FF0000 gives alpha 128.
        DataBuffer db = img.getData().getDataBuffer();
        int w = img.getWidth();
        int h = img.getHeight();
        // One byte per pixel, matching /BitsPerComponent 8 and /DeviceGray.
        int imageSize = w * h;
        byte[] alpha = new byte[imageSize];
        for( int i = 0; i < imageSize; i++ )
        {
            int src = db.getElem( i );
            alpha[i] = ( byte )( ( src >> 24 ) & 0xff );
        }
        return alpha;
    }

    /**
     * Creates an object with the given data.
     */
    public SoftMaskImage( PdfContext document, int width, int height, byte[] data ) throws IllegalStateException
    {
        super( document, StorageType.INDIRECT );
        this.width = width;
        this.height = height;
        this.data = data;

        // PDF/A does not support transparency
        if( getDocument().getConfig().isNoTransparency() )
        {
            throw ValueExceptions.createException( ReportErrorCode.PDFA_TransparentColorsUsed );
        }
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfObject#writeDictEntries(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeDictEntries( MemoryStream stream1 )
    {
        stream1.writeASCII( "/BitsPerComponent 8\n/Type /XObject\n/Subtype /Image\n/Width " + width + "\n/Height " + height + "\n/ColorSpace /DeviceGray\n" );
    }

    /**
     * Returns the resource key of this image.
     */
    public String getKey()
    {
        // The key depends on the object number, e.g. object 12 gives "img12".
        return "img" + getObjectNumber();
    }

    @Override
    protected byte[] buildContent()
    {
        return data;
    }
}
