package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.file.CombinedFileDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.html.viewer.HTMLViewer;
import com.inet.report.renderer.html.viewer.HTMLViewerImpl;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Helpers for the data that the HTML and SVG formats send: the entries of their packages and the
 * page of the HTML viewer.
 */
@InternalApi
public class RenderDataUtils {

    /**
     * Writes one entry of a package: the length of the name, the UTF-8 name, the length of the data
     * and the data. The lengths are 4 byte integers, the lowest byte first.
     *
     * @param out the stream of the package
     * @param fileName the name of the entry
     * @param data the content of the entry
     * @throws IOException if writing fails
     */
    public static void writeFileData( OutputStream out, String fileName, byte[] data ) throws IOException {
        // The length written is the count of UTF-8 bytes, not of chars: "ä.png" has 5 chars but
        // writes 6 as its name length.
        byte[] name = fileName.getBytes( StandardCharsets.UTF_8 );
        // The name and data lengths are written before their bytes, so a reader can split the
        // entries without a separator.
        out.write( intToByteArray( name.length ) );
        out.write( name );
        out.write( intToByteArray( data.length ) );
        out.write( data );
    }

    /**
     * The 4 bytes of an integer, the lowest byte first, as the entries of a package write them.
     *
     * @param value the value
     * @return the bytes
     */
    public static byte[] intToByteArray( int value ) {
        // Lowest byte first: 258 gives {2, 1, 0, 0}. A negative value keeps its two's complement
        // bytes, so -1 gives four 0xFF bytes.
        return new byte[] { (byte)value, (byte)( value >> 8 ), (byte)( value >> 16 ), (byte)( value >> 24 ) };
    }

    /**
     * The page of the HTML viewer for a request.
     *
     * @param request the request, its parameters select the report
     * @param response the response
     * @return the HTML page
     * @throws Exception if the page can't be created
     */
    public static byte[] getHtmlViewerData( HttpServletRequest request, HttpServletResponse response ) throws Exception {
        // Without a request the viewer gets an empty parameter set, and the null request and
        // response are passed on unchanged.
        Properties props = request == null ? new Properties() : com.inet.shared.servlet.ServletUtils.getAllParameters( request );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        getHtmlViewer().sendHtmlViewer( request, response, out, props );
        return out.toByteArray();
    }

    /**
     * The page of the HTML viewer without a request, for an exported archive.
     *
     * @return the HTML page
     * @throws Exception if the page can't be created
     */
    public static byte[] getHtmlViewerData() throws Exception {
        return getHtmlViewerData( null, null );
    }

    /**
     * The HTML viewer: one of a plugin, else the built-in one.
     */
    private static HTMLViewer getHtmlViewer() {
        // A viewer registered by a plugin takes precedence over the built-in one.
        HTMLViewer viewer = ServerPluginManager.getInstance().getOptionalInstance( HTMLViewer.class );
        return viewer != null ? viewer : HTMLViewerImpl.getInstance();
    }

    /**
     * Registers the script extension of the HTML viewer that this plugin ships, if it ships one, so that it is
     * combined with the scripts of the other plugins. The viewer page itself carries its base script.
     *
     * @param manager the plugin manager
     */
    public static void registerViewerScriptExtensions( ServerPluginManager manager ) {
        // The name is looked up next to HTMLViewerScriptResource in its package. It is null when
        // the script is not shipped, and then nothing is registered.
        URL script = HTMLViewerScriptResource.class.getResource( "htmlviewer.js" );
        if( script != null ) {
            manager.register( CombinedFileDescription.class, HTMLViewerScriptResource.fileDescription( script ) );
        }
    }
}
