/*
 * Turns raster pixel data into a Flate-compressed RGB image for PostScript level 3. writeImage
 * writes a translate (unless the image is positioned), a scale, and an image dictionary that reads
 * the rest of currentfile through FlateDecode. It then picks a converter by ColorModel type; the
 * converter expands the pixels into 8-bit red, green and blue triples and deflates them into
 * deflateBuffer. writeImage appends that compressed buffer after the dictionary and adds a newline
 * and graphics-state restores. Below level 3, or with a null target stream or null pixel data,
 * nothing is written.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.lang.reflect.Array;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

class PostScriptImageEncoder {

     private PostScriptDocumentWriter documentWriter;

    /**
     * Stays 1 when the constructor gets a null writer, so writeImage then writes nothing.
     */
    private int level = 1;

    /**
     * Shared between deflateData, which fills it, and writeImage, which copies it after the image
     * dictionary and then resets it. A converter must therefore run before that copy.
     */
    private final MemoryStream deflateBuffer;


    PostScriptImageEncoder(PostScriptDocumentWriter conRef) {
        deflateBuffer = new MemoryStream();
        if (conRef == null) {
            return;
        }

        documentWriter = conRef;
        level = conRef.getLevel();
    }


    /**
     * Binds dicName to a FlateDecode filter over currentfile, so the compressed bytes must follow
     * these lines directly in the output. DeviceRGB with 8 bits per component means the data holds
     * three bytes per pixel. For width 100 and height 50 this writes /Width 100 and /ImageMatrix [
     * 100.0 0 0 50.0 0 0 ], because the doubles print with a decimal part. The scale written
     * before sizes the resulting unit square. writeImage does not use the returned name.
     */
    private String writeImageDictionary(double width, double height, String dicName, MemoryStream stream) {
        stream.writeASCII( "/" + dicName + " currentfile /FlateDecode filter def\n");
        stream.writeASCII( "q" + '\n');
        stream.writeASCII( "{  " + '\n');
        stream.writeASCII( " /DeviceRGB setcolorspace" + '\n');
        stream.writeASCII( "  << /ImageType 1" + '\n');
        stream.writeASCII( "     /Width " + ( int) width + '\n');
        stream.writeASCII( "     /Height " + ( int) height + '\n');
        stream.writeASCII( "     /BitsPerComponent 8" + '\n');
        stream.writeASCII( "     /Decode [0 1 0 1 0 1]" + '\n');
        stream.writeASCII( "     /ImageMatrix [ " + width + " 0 0 " + height + " 0 0 ]" + '\n');
        stream.writeASCII( "     /DataSource " + dicName + '\n');
        stream.writeASCII( "  >> image" + '\n');
        stream.writeASCII( "} exec" + '\n');
        return "imageData";
    }


    /**
     * Writes the pixel data as a deflate compressed RGB image (PostScript level 3 only).
     * If positioned is set, no translation is written and an additional restore follows the image.
     */
    protected void writeImage(int[] position, Image image, ColorModel colorModel, int width, int height, int scaleX, int scaleY, Object pixelData, MemoryStream imageStream, boolean positioned, boolean unusedFlag) {
        if ((level < 3) || (imageStream == null) || (pixelData == null)) {
            return;
        }

        // Output is built in a local stream and copied to imageStream only at the end, so an
        // unsupported color model returns below without writing anything.
        MemoryStream stream = new MemoryStream();

        if (!positioned) {
            // Needs position to hold at least two values whenever positioned is false.
            stream.writeASCII( position[0] + " " + position[1] + " translate \n");
        }

        stream.writeASCII( scaleX + " " + scaleY + " scale" + '\n');
        String dicName = "dictionaryNameF";
        writeImageDictionary( width, height, dicName, stream);
        if (colorModel instanceof ComponentColorModel) {
            // For a ComponentColorModel the image must be a BufferedImage, and the component count
            // serves as the number of samples per pixel.
            writeComponentColorImage( ( ( BufferedImage) image).getType(), ( ComponentColorModel) colorModel, pixelData, stream, colorModel.getColorSpace().getType() == ColorSpace.TYPE_RGB, colorModel.getNumComponents());
        } else if (colorModel instanceof DirectColorModel) {
            writeDirectColorImage( width, height, ( DirectColorModel) colorModel, pixelData, stream);
        } else if (colorModel instanceof IndexColorModel) {
            writeIndexedColorImage( width, height, ( IndexColorModel) colorModel, pixelData, stream);

        } else {
            return;
        }

        try {
            // If the converter deflated nothing, the buffer is still empty after the previous
            // reset, and the dictionary is followed only by the newline.
            deflateBuffer.writeTo( stream);
            deflateBuffer.reset();
        } catch (Exception exception) {
            BaseUtils.error( exception.getMessage());
        }

        stream.write( 0x0a);
        PsStreamUtils.restoreGraphicsState( stream);
        if (positioned) {
            PsStreamUtils.restoreGraphicsState( stream);
        }
        stream.writeTo( imageStream);
        stream.reset();
    }


    /**
     * An int array is read as packed pixels: red, green and blue come from bits 16-23, 8-15 and
     * 0-7, and the top byte is dropped. For example, 0xFF336699 gives 0x33, 0x66, 0x99. A short
     * array is instead converted through the color model.
     */
    private void writeDirectColorImage(int width, int height, DirectColorModel colorModel, Object rasterInfo, MemoryStream imageStream) {
        if (level < 3) {
            return;
        }

        byte[] pixels = null;
        int ind = 0;

        colorModel.getAlphaMask();
        int[] iData = null;
        if (rasterInfo instanceof int[]) {
            iData = ( int[]) rasterInfo;

            pixels = new byte[3 * iData.length];
            for (int i = 0; i < iData.length; i++) {
                int rgb = iData[i];

                pixels[ind++] = ( byte) ( rgb >> 16);
                pixels[ind++] = ( byte) ( rgb >> 8);
                pixels[ind++] = ( byte) ( rgb);


            }

            // Data that is neither an int nor a short array produces no bytes, so the dictionary
            // is followed by nothing.
            deflateData( pixels, pixels.length);
        } else if (rasterInfo instanceof short[]) {
            short[] sData = ( short[]) rasterInfo;
            pixels = new byte[3 * sData.length];
            for (int i = 0; i < sData.length; i++) {
                // Masking with 0xffff turns a negative short into its unsigned pixel value before
                // the lookup.
                int rgb = colorModel.getRGB( 0xffff & sData[i]);

                pixels[ind++] = ( byte) ( rgb >> 16);
                pixels[ind++] = ( byte) ( rgb >> 8);
                pixels[ind++] = ( byte) ( rgb);
            }
            deflateData( pixels, pixels.length);
        }

    }


    /**
     * Each entry is a palette index resolved by getRGB. Any array other than int is cast to a byte
     * array, so another type throws; the stack trace is printed and nothing is deflated.
     */
    private void writeIndexedColorImage(int width, int height, IndexColorModel colorModel, Object image, MemoryStream imageStream) {
        if (level < 3) {
            return;
        }

        byte[] pixels = null;

        int gx = 0;
        try {
            if (image instanceof int[]) {
                pixels = new byte[3 * ( ( int[]) image).length];

                for (int i = 0; i < ( ( int[]) image).length; i++) {
                    int rgb = colorModel.getRGB( ( ( int[]) image)[i]);

                    pixels[gx++] = ( byte) ( rgb >> 16);
                    pixels[gx++] = ( byte) ( rgb >> 8);
                    pixels[gx++] = ( byte) ( rgb);
                }
            } else {
                byte[] color = ( ( byte[]) image);

                pixels = new byte[3 * color.length];

                for (int i = 0; i < color.length; i++) {
                    // Masking with 0xff lets byte indexes 128 to 255 reach the upper palette
                    // entries instead of going negative.
                    int rgb = colorModel.getRGB( 0xff & color[i]);

                    pixels[gx++] = ( byte) ( rgb >> 16);
                    pixels[gx++] = ( byte) ( rgb >> 8);
                    pixels[gx++] = ( byte) ( rgb);
                }

            }

            deflateData( pixels, pixels.length);
        } catch (Exception exception) {
            BaseUtils.printStackTrace( exception);
        }
    }


    private void writeComponentColorImage(int imageType, ComponentColorModel colorModel, Object data, MemoryStream imageStream, boolean colorSpaceIsRgb, int pixelStride) {

        if (level < 3) {
            return;
        }

        byte[] pixels = null;

        byte[] dataArr = null;
        if (data instanceof byte[]) {
            dataArr = ( byte[]) data;

            int len = dataArr.length;

            int bgrOff = 0, rgbOff = 0;
            // Three output bytes per whole pixel; trailing bytes that do not fill a pixel are
            // dropped.
            pixels = new byte[3 * ( len / pixelStride)];

            // Other color spaces than RGB and gray leave the pixel array all zeros, so the image
            // comes out black.
            if (colorSpaceIsRgb) {
                if (pixelStride == 4) {
                    // skip the first byte of each pixel and reverse the order of the other three
                    int i = 0;
                    // The condition keeps four bytes available per pixel. Bytes 00 11 22 33 become
                    // 33 22 11, which for an A,B,G,R layout such as TYPE_4BYTE_ABGR gives R,G,B.
                    while (i < len - 3) {
                        byte b = dataArr[i++];
                        pixels[rgbOff++] = ( byte) ( 0xff & dataArr[i + 2]);
                        pixels[rgbOff++] = ( byte) ( 0xff & dataArr[i + 1]);
                        pixels[rgbOff++] = ( byte) ( 0xff & dataArr[i]);
                        i += 3;
                    }
                } else {
                    int off = 0;
                    // For TYPE_3BYTE_BGR the red sample is at offset 2, so bytes 10 20 30 become
                    // 30 20 10; other layouts are copied in stored order.
                    int red = imageType == BufferedImage.TYPE_3BYTE_BGR ? 2 : 0;
                    while (off < len) {

                        pixels[bgrOff++] = ( byte) ( 0xff & dataArr[off + red]);
                        pixels[bgrOff++] = ( byte) ( 0xff & dataArr[off + 1]);
                        pixels[bgrOff++] = ( byte) ( 0xff & dataArr[off + 2 - red]);
                        off += pixelStride;

                    }
                }
            } else if (pixelStride == 1) {
                // one gray sample per pixel gives three equal channels
                for (int i = 0; i < len; i++) {
                    pixels[bgrOff++] = dataArr[i];
                    pixels[bgrOff++] = dataArr[i];
                    pixels[bgrOff++] = dataArr[i];
                }
            }
        } else if (data instanceof short[] || data instanceof int[]) {
            // Wider samples are converted pixel by pixel through the color model.
            int n = colorModel.getNumComponents();
            int len = Array.getLength( data);
            // A scratch array of the data's own primitive type that holds one pixel's n samples
            // and is reused for each getRGB call. The loop stops once fewer than n samples remain.
            Object pixel = Array.newInstance( data.getClass().getComponentType(), n);
            pixels = new byte[3 * ( len / n)];
            int off = 0;
            for (int i = 0; i + n <= len; i += n) {
                System.arraycopy( data, i, pixel, 0, n);
                int rgb = colorModel.getRGB( pixel);
                pixels[off++] = ( byte) ( rgb >> 16);
                pixels[off++] = ( byte) ( rgb >> 8);
                pixels[off++] = ( byte) ( rgb);
            }
        } else {
            BaseUtils.error( " ComponentImageZip MISSING else  >>>>>> " + imageType);
        }
        // When data was not a byte, short or int array, pixels is null and deflateData returns
        // without output.
        deflateData( pixels, pixels == null ? 0 : pixels.length);
    }


    /**
     * Compresses the first length bytes into deflateBuffer, replacing its previous content. close
     * finishes the zlib stream that FlateDecode reads. end releases the Deflater, which closing
     * the stream does not do for a Deflater passed in. A null buffer leaves deflateBuffer as it
     * was, and any error is only logged.
     */
    private void deflateData(byte[] buffer, int length) {
        if (buffer == null) {
            return;
        }
        deflateBuffer.reset();
        try {
            Deflater deflator = new Deflater();

            deflator.setLevel( 8);

            DeflaterOutputStream myFlate = new DeflaterOutputStream( deflateBuffer, deflator, 256);

            myFlate.write( buffer, 0, length);

            myFlate.close();
            deflator.end();
        } catch (Throwable exception) {
            BaseUtils.error( exception.getMessage());
        }
    }

}
