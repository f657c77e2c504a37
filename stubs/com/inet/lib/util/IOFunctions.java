// Small working replacement for the utility library's IOFunctions: reading, copying and locating files and streams.
package com.inet.lib.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Functions for reading, copying and locating files and streams.
 */
public class IOFunctions {

    /**
     * Copies all bytes of a stream to another stream. Neither stream is closed.
     * @param in the source
     * @param out the target
     * @return the count of copied bytes
     * @throws IOException if reading or writing fails
     */
    public static long copyData( InputStream in, OutputStream out ) throws IOException {
        return in.transferTo( out );
    }

    /**
     * Reads all bytes of a stream; the stream is not closed.
     * @param in the stream
     * @return the bytes
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream in ) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Reads all bytes of a file.
     * @param file the file
     * @return the bytes
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( File file ) throws IOException {
        return Files.readAllBytes( file.toPath() );
    }

    /**
     * Reads all bytes of a stream as ISO-8859-1 text and closes the stream.
     * @param in the stream
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readAsciiString( InputStream in ) throws IOException {
        try( InputStream stream = in ) {
            return new String( stream.readAllBytes(), StandardCharsets.ISO_8859_1 );
        }
    }

    /**
     * Reads the content of a URL.
     * @param url the URL
     * @return the bytes
     * @throws IOException if reading fails, FileNotFoundException if there is no such file
     */
    public static byte[] getFileBuffer( URL url ) throws IOException {
        try( InputStream in = "file".equals( url.getProtocol() ) ? new FileInputStream( getFile( url ) ) : url.openStream() ) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the file of a file URL.
     * @param url a file URL
     * @return the file
     */
    public static File getFile( URL url ) {
        try {
            return new File( url.toURI() );
        } catch( URISyntaxException | IllegalArgumentException e ) {
            // a file URL with characters that a URI does not allow, e.g. spaces
            String path = EncodingFunctions.decodeUrlPath( url.getPath() );
            if( url.getHost() != null && !url.getHost().isEmpty() ) {
                path = "//" + url.getHost() + path;
            }
            return new File( path );
        }
    }

    /**
     * Returns the local file name of a file URL, otherwise the URL as text.
     * @param url the URL
     * @return the file name
     */
    public static String getFileName( URL url ) {
        if( "file".equals( url.getProtocol() ) ) {
            return getFile( url ).getPath();
        }
        return url.toString();
    }

    /**
     * Checks whether a URL names a local directory.
     * @param url the URL
     * @return true for a file URL of an existing directory
     */
    public static boolean isDirectory( URL url ) {
        return "file".equals( url.getProtocol() ) && getFile( url ).isDirectory();
    }

    /**
     * Returns the URL of a file.
     * @param file the file
     * @return the file URL
     * @throws MalformedURLException if no URL can be made of the file
     */
    public static URL getFileURL( File file ) throws MalformedURLException {
        return file.getAbsoluteFile().toURI().toURL();
    }

    /**
     * Returns the URL of a file name.
     * @param fileName the file name
     * @return the file URL
     * @throws MalformedURLException if no URL can be made of the name
     */
    public static URL getFileURL( String fileName ) throws MalformedURLException {
        return getFileURL( new File( fileName ) );
    }

    /**
     * Returns the URL for a text that is either a URL or a file name.
     * @param urlOrFile a URL such as "file:/..." or "http://...", or a file name
     * @return the URL
     * @throws MalformedURLException if the text has a scheme that no handler knows
     */
    public static URL getURLFromString( String urlOrFile ) throws MalformedURLException {
        int colon = urlOrFile.indexOf( ':' );
        // a colon at index 1 is a drive letter, not a scheme
        if( colon > 1 ) {
            try {
                return new URI( urlOrFile ).toURL();
            } catch( URISyntaxException | IllegalArgumentException e ) {
                return new URL( urlOrFile );
            }
        }
        return getFileURL( urlOrFile );
    }

    /**
     * Checks whether a path climbs out of its base directory with "..".
     * @param path the relative path
     * @return true if a ".." segment is present
     */
    public static boolean isPathTraversal( String path ) {
        if( path == null ) {
            return false;
        }
        for( String segment : path.replace( '\\', '/' ).split( "/" ) ) {
            if( segment.equals( ".." ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a stream starts with the signature of a zip file; the stream position does not change.
     * @param in a stream with mark support
     * @return true for a zip file
     * @throws IOException if reading fails
     */
    public static boolean isZipFile( InputStream in ) throws IOException {
        in.mark( 4 );
        try {
            byte[] head = in.readNBytes( 4 );
            return head.length == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        } finally {
            in.reset();
        }
    }

    /**
     * Deletes a directory with all its content; what can't be deleted stays.
     * @param dir the directory
     * @return true if the directory is gone
     */
    public static boolean deleteDir( File dir ) {
        if( !dir.exists() ) {
            return true;
        }
        try( Stream<Path> paths = Files.walk( dir.toPath() ) ) {
            for( Path p : (Iterable<Path>)paths.sorted( Comparator.reverseOrder() )::iterator ) {
                Files.deleteIfExists( p );
            }
        } catch( IOException e ) {
            return false;
        }
        return !dir.exists();
    }

    /**
     * Copies a directory with all its content; existing files are replaced.
     * @param source the directory to copy
     * @param target the target directory
     * @throws IOException if copying fails
     */
    public static void copyDirectory( File source, File target ) throws IOException {
        Path src = source.toPath();
        Path dst = target.toPath();
        try( Stream<Path> paths = Files.walk( src ) ) {
            for( Path p : (Iterable<Path>)paths::iterator ) {
                Path t = dst.resolve( src.relativize( p ).toString() );
                if( Files.isDirectory( p ) ) {
                    Files.createDirectories( t );
                } else {
                    Files.copy( p, t, StandardCopyOption.REPLACE_EXISTING );
                }
            }
        }
    }

    /**
     * Returns an image as PNG data URL.
     * @param image the image
     * @return the ASCII bytes of "data:image/png;base64,..."
     * @throws IOException if encoding fails
     */
    public static byte[] getDataURL( BufferedImage image ) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if( !ImageIO.write( image, "png", png ) ) {
            throw new IOException( "No PNG writer" );
        }
        return ( "data:image/png;base64," + Base64.getEncoder().encodeToString( png.toByteArray() ) ).getBytes( StandardCharsets.US_ASCII );
    }

    /**
     * Serializes a throwable with Java serialization.
     * @param t the throwable
     * @return the bytes
     */
    public static byte[] serialize( Throwable t ) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
            out.writeObject( t );
        } catch( IOException e ) {
            // a part of the throwable is not serializable: keep its class, message and stack
            bytes.reset();
            RuntimeException copy = new RuntimeException( t.toString() );
            copy.setStackTrace( t.getStackTrace() );
            try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
                out.writeObject( copy );
            } catch( IOException e2 ) {
                throw new IllegalStateException( e2 );
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Writes an IPv6 address in its canonical full form, e.g. "::1" as "0:0:0:0:0:0:0:1".
     * @param address the address
     * @return the normalized address, or the text unchanged if it is no IPv6 address
     */
    public static String normalizeIPv6( String address ) {
        String addr = address;
        int zone = addr.indexOf( '%' );
        if( zone >= 0 ) {
            addr = addr.substring( 0, zone );
        }
        if( addr.startsWith( "[" ) && addr.endsWith( "]" ) ) {
            addr = addr.substring( 1, addr.length() - 1 );
        }
        if( addr.indexOf( ':' ) < 0 || !addr.matches( "[0-9a-fA-F:.]+" ) ) {
            return address;
        }
        try {
            return InetAddress.getByName( addr ).getHostAddress().toLowerCase();
        } catch( UnknownHostException e ) {
            return address;
        }
    }
}
