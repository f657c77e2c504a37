package com.inet.report.servlets;

import com.inet.html.utils.Base64;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.report.plugins.ReportingServerPlugin;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * This servlet is used for showing images of a HtmZip report. For this purpose the servlet will stream the requested
 * files from within the Zip report.<br>
 * <br>
 * It is used for a Url of following structure:
 * <code><i>&lt;server&gt;</i>/reportserver/htmzipviewer/<i>&lt;base64 encoded filepath of the Zip file&gt;</i>/<i>&lt;image name to stream&gt;</i></code>
 *
 */
public class HtmZipViewerServlet implements PluginServlet
{

  @Override
  public void init( @Nonnull ServletConfig config ) throws ServletException
  {
    // Nothing to do.
  }

  @Override
  public void destroy()
  {
    // Nothing to do.
  }

  @Override
  public @Nonnull String getPathSpec()
  {
    return "/htmzipviewer";
  }

  /**
   * {@inheritDoc}
   * <p>
   * For security measurements it is necessary to check that the path to the report file does not perform any directory
   * traversal operations.
   *
   * @throws IOException If the resource stream cannot be opened or ZIP entries cannot be read.
   * @throws ServletException If the call does not contain enough or correct information.
   */
  @Override
  public void service( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp )
          throws ServletException, IOException
  {
    String path = req.getPathInfo();
    if( path != null && !StringFunctions.isEmpty( path ) )
    {
      // A path ending in "/reportserver" gets an empty response.
      if( path.endsWith( "/reportserver" ) )
      {
        return;
      }
      if( path.startsWith( "/" ) )
      {
        // The leading slash is removed so split[0] is the encoded Zip path. For example,
        // "/<enc>/img/a.png" splits into three parts.
        path = path.substring( 1 );
      }

      @Nonnull
      String[] split = path.split( "/" );
      // Only images in the Zip root or one subdirectory deep can be addressed; any other segment
      // count is rejected.
      if( split.length == 2 || split.length == 3 )
      {
        @Nonnull
        String filepathEncoded = new String( Base64.decode( split[0] ) );
        String filepath = EncodingFunctions.decodeUrlParameter( filepathEncoded );

        if( StringFunctions.isEmpty( filepath ) )
        {
          throw new ClientMessageException( ReportingServerPlugin.MSG.getMsg( "viewer.htmlzip.emptyPathGiven" ) );
        }
        // An unparseable value throws MalformedURLException, which is an IOException.
        URL report = new URL( filepath );
        // Both the traversal check and the location permission check run before the URL is opened.
        if( IOFunctions.isPathTraversal( report.getPath() ) )
        {
          throw new ClientMessageException( ReportingServerPlugin.MSG.getMsg( "viewer.htmlzip.wrongPathGiven" ) );
        }
        String imagePath;
        if( split.length == 2 )
        {
          imagePath = split[1]; // where images are in the root of the Zip file.
        }
        else
        {
          imagePath = String.join( "/", split[1], split[2] ); // where images are embedded in a subdirectory.
        }

        URLPermissionChecker.checkReportLocation( report );
        streamZipEntry( resp, report, imagePath );
      }
      else
      {
        throw new ClientMessageException( ReportingServerPlugin.MSG.getMsg( "viewer.htmlzip.wrongPathGiven" ) );
      }
    }
    else
    {
      throw new ClientMessageException( ReportingServerPlugin.MSG.getMsg( "viewer.htmlzip.noPathGiven" ) );
    }
  }

  /**
   * Stream a requested entry from within a Zip file.
   *
   * @param response the response as output stream for the Zip file.
   * @param zipUrl Url of the Zip file.
   * @param entryPath the path to the specific entry within the Zip file.
   * @throws IOException If the resource stream cannot be opened or ZIP entries cannot be read.
   * @throws FileNotFoundException If entry could not be found in the Zip file.
   */
  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "The URL is checked against allowed resource before streaming a requested file from it." )
  private void streamZipEntry( HttpServletResponse response, URL zipUrl, String entryPath )
          throws IOException, FileNotFoundException
  {
    try (InputStream urlStream = zipUrl.openStream())
    {
      try (ZipInputStream zip = new ZipInputStream( urlStream ))
      {
        ZipEntry entry = null;
        while((entry = zip.getNextEntry()) != null )
        {
          // The entry name must match exactly, including case and the '/' separator.
          if( entry.getName().equals( entryPath ) )
          {
            // ZipInputStream reads end at the end of the current entry, so only this entry is
            // copied. The no-op close leaves the Zip stream to the try-with-resources blocks.
            InputStream entryStream = new FastBufferedInputStream( zip )
            {
              @Override
              public void close() throws IOException
              {
                // Don't close the underlying Zip stream here
              }
            };
            response.setContentType( MimeTypes.getMimeType( entryPath ) );
            IOFunctions.copyData( entryStream, response.getOutputStream() );
            return;
          }
        }
      }
    }
    // Reached only when no entry matched, after both streams are closed.
    throw new FileNotFoundException( entryPath );
  }

}
