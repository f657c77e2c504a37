// Stand-in for the server platform's MimeTypes: MIME types by file name extension and by the leading bytes of data.
package com.inet.http.utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MIME types of files.
 */
public class MimeTypes {

    private static final Map<String, String> BY_EXTENSION = new HashMap<>();

    private static final Map<String, String> BY_TYPE      = new HashMap<>();

    private static void add( String ext, String type ) {
        BY_EXTENSION.put( ext, type );
        BY_TYPE.putIfAbsent( type, ext );
    }

    static {
        add( "html", "text/html; charset=utf-8" );
        add( "htm", "text/html; charset=utf-8" );
        add( "css", "text/css; charset=utf-8" );
        add( "js", "application/javascript; charset=utf-8" );
        add( "json", "application/json; charset=utf-8" );
        add( "txt", "text/plain; charset=utf-8" );
        add( "csv", "text/csv; charset=utf-8" );
        add( "xml", "text/xml; charset=utf-8" );
        add( "svg", "image/svg+xml" );
        add( "png", "image/png" );
        add( "jpg", "image/jpeg" );
        add( "jpeg", "image/jpeg" );
        add( "gif", "image/gif" );
        add( "bmp", "image/bmp" );
        add( "tif", "image/tiff" );
        add( "tiff", "image/tiff" );
        add( "webp", "image/webp" );
        add( "ico", "image/x-icon" );
        add( "wmf", "image/x-wmf" );
        add( "emf", "image/x-emf" );
        add( "pdf", "application/pdf" );
        add( "ps", "application/postscript" );
        add( "rtf", "application/rtf" );
        add( "zip", "application/zip" );
        add( "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" );
        add( "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" );
        add( "xls", "application/vnd.ms-excel" );
        add( "odt", "application/vnd.oasis.opendocument.text" );
        add( "ods", "application/vnd.oasis.opendocument.spreadsheet" );
        add( "woff", "font/woff" );
        add( "woff2", "font/woff2" );
        add( "ttf", "font/ttf" );
        add( "otf", "font/otf" );
        add( "eml", "message/rfc822" );
    }

    /**
     * Returns the MIME type of a file name.
     * @param fileName the file name or path
     * @return the type, "application/octet-stream" for an unknown extension
     */
    @Nonnull
    public static String getMimeType( @Nonnull String fileName ) {
        int dot = fileName.lastIndexOf( '.' );
        String type = dot < 0 ? null : BY_EXTENSION.get( fileName.substring( dot + 1 ).toLowerCase( Locale.ROOT ) );
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Returns the usual file name extension of a MIME type.
     * @param mimeType the type, parameters such as a charset are ignored
     * @return the extension without dot, or null if unknown
     */
    @Nullable
    public static String getFileExtension( @Nonnull String mimeType ) {
        String type = mimeType.trim().toLowerCase( Locale.ROOT );
        String ext = BY_TYPE.get( type );
        if( ext != null ) {
            return ext;
        }
        int semi = type.indexOf( ';' );
        String base = semi < 0 ? type : type.substring( 0, semi ).trim();
        for( Map.Entry<String, String> e : BY_TYPE.entrySet() ) {
            String key = e.getKey();
            int s = key.indexOf( ';' );
            if( ( s < 0 ? key : key.substring( 0, s ) ).equals( base ) ) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the MIME type of data by its leading bytes.
     * @param data the data, null for none
     * @return the type, "application/octet-stream" if not recognized
     */
    @Nonnull
    public static String getMimeTypeFromData( @Nullable byte[] data ) {
        if( data == null ) {
            return "application/octet-stream";
        }
        if( starts( data, 0x89, 'P', 'N', 'G' ) ) {
            return "image/png";
        }
        if( starts( data, 0xFF, 0xD8, 0xFF ) ) {
            return "image/jpeg";
        }
        if( starts( data, 'G', 'I', 'F', '8' ) ) {
            return "image/gif";
        }
        if( starts( data, 'B', 'M' ) ) {
            return "image/bmp";
        }
        if( starts( data, 'I', 'I', 42, 0 ) || starts( data, 'M', 'M', 0, 42 ) ) {
            return "image/tiff";
        }
        if( starts( data, 'R', 'I', 'F', 'F' ) && data.length > 11 && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P' ) {
            return "image/webp";
        }
        if( starts( data, 0xD7, 0xCD, 0xC6, 0x9A ) ) {
            return "image/x-wmf";
        }
        if( starts( data, '%', 'P', 'D', 'F' ) ) {
            return "application/pdf";
        }
        String head = new String( data, 0, Math.min( data.length, 256 ), StandardCharsets.ISO_8859_1 ).trim().toLowerCase( Locale.ROOT );
        if( head.startsWith( "<svg" ) || ( head.startsWith( "<?xml" ) && head.contains( "<svg" ) ) ) {
            return "image/svg+xml";
        }
        return "application/octet-stream";
    }

    private static boolean starts( byte[] data, int... head ) {
        if( data.length < head.length ) {
            return false;
        }
        for( int i = 0; i < head.length; i++ ) {
            if( ( data[i] & 0xFF ) != head[i] ) {
                return false;
            }
        }
        return true;
    }
}
