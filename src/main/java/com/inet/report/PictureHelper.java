package com.inet.report;

import com.inet.report.encode.Decoder;

import java.util.Base64;

import javax.annotation.Nullable;

/**
 * Access to the data of embedded pictures. A picture can hold its image inline, as a data URL or as Base64 text,
 * instead of an embedded picture of the report.
 */
public class PictureHelper {

    /**
     * Returns the inline image data of a picture.
     * @param picture the picture
     * @return the data URL or Base64 text, null if the picture has no inline data
     */
    @Nullable
    public static String getImageData( Picture picture ) {
        return picture.imageData;
    }

    /**
     * Decodes inline image data.
     * @param data a data URL or Base64 text
     * @return the bytes of the image or null if the data is not valid
     */
    @Nullable
    public static byte[] decodeImageData( String data ) {
        String base64 = data;
        // A data URL needs ";base64" right before the first comma, otherwise the result is null.
        // Text without the "data:" prefix is decoded as Base64 as is.
        if( data.startsWith( "data:" ) ) {
            int comma = data.indexOf( ',' );
            if( comma < 0 || !data.substring( 0, comma ).endsWith( ";base64" ) ) {
                return null;
            }
            base64 = data.substring( comma + 1 );
        }
        try {
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet. Invalid input is logged and gives null.
            return Base64.getMimeDecoder().decode( base64 );
        } catch( IllegalArgumentException e ) {
            BaseUtils.warning( "Invalid image data: " + e.getMessage() );
            return null;
        }
    }

    /**
     * Returns the decoder of the embedded data of a picture.
     * @param picture the picture
     * @return the decoder or null if the picture has no embedded data
     */
    @Nullable
    public static Decoder getDecoder( Picture picture ) {
        return picture.getDecoder();
    }
}
