package com.inet.report.servlets;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.plugins.drive.DriveReportPermissionChecker;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.util.ReportSourceUtils;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utils to locate reports
 */
public class ReportLocator
{

  /**
   * Flag for Servlet API availability based on if the ServletContext class is available.
   */
  private static final boolean servletApiAvailable;

  /**
   * The servlet context lookup in findReportUrl is skipped when the jakarta servlet API is not on
   * the classpath.
   */
  static
  {
    boolean servletApiAvailableTemp = true;
    try
    {
      Class.forName( "jakarta.servlet.ServletContext" );
    }
    catch( Throwable e )
    {
      servletApiAvailableTemp = false;
    }
    servletApiAvailable = servletApiAvailableTemp;
  }

  /**
   * caches the some URLs for reuse
   */
  private static final HashMap<String, URL> urlCache;

  /**
   * indicates if the drive plugin is available or not
   */
  private static final boolean driveAvailable;

  static
  {
    // Only found URLs are added to the cache, and this class never removes entries, so a miss is
    // looked up again on every call.
    urlCache = new HashMap<String, URL>();
    // Whether the drive plugin is loaded is read once, when the class initializes.
    driveAvailable = ServerPluginManager.getInstance().isPluginLoaded("drive");
  }

  /**
   * Translate the report param to a correct format, use servlet request context to resolve the filename
   *
   * @param props
   * @return the resolved report or classname
   */
  public static String resolveReportParam( @Nonnull Properties props )
  {
    String paramname = "report";
    String report = props.getProperty( paramname );
    String contextPath = props.getProperty( "application_context", "" );

    if( report != null && !contextPath.isEmpty() && report.startsWith( contextPath ) )
    {
      // The context prefix and its separator are stripped. For example, "/app" with "/app/x.rpt"
      // gives "x.rpt" (4 + 1 = 5 characters cut); "/app/" cuts 5 as well.
      report = report.substring( contextPath.length() + ( contextPath.endsWith( "/" ) ? 0 : 1 ) );
      props.put( paramname, report );
    }
    if( report == null )
    {
      // A "reports" parameter means the report is created from that parameter, so props are left
      // unchanged.
      String classInit = props.getProperty( "reports" );
      if( classInit != null )
      {
        return ""; // report created by the parameter "reports"
      }
      report = props.getProperty( "context" );
      if( report == null )
      {
        return "";
      }
      // Paths under "/.well-known" are not reports.
      if( report.startsWith( "/.well-known" ) )
      {
        return ""; // no report
      }
      // remove leading slash
      if( report.startsWith( "/" ) )
      {
        report = report.substring( 1 );
      }
      props.put( paramname, report );
      props.remove( "context" );
    }
    return RendererFactoryManager.getInstance().reportFileToInitParam( report, props );
  }

  /**
   * Show al values of the properties
   *
   * @param props the values to log
   * @param info an additional info to the log message
   */
  public static void logProperties( @Nonnull Properties props, String info )
  {
    if( !BaseUtils.isInfo() )
    {
      return;
    }

    BaseUtils.info( StringFunctions.listProperties( props, info ) );
  }

  /**
   * Find a report for a filename.<br>
   * Searches the context directory of the servlet.
   *
   * @param relpath A filename.
   * @return The found report.
   */
  private static URL findReportUrl( String relpath )
  {
    if( relpath.indexOf( ':' ) <= 2 )
    {
      try
      {
        // len of file must be >0
        if( relpath.length() == 0 )
        {
          return null;
        }
        // change relative path to an absolute path
        String absPath = relpath.startsWith( "/" ) ? relpath : "/" + relpath;
        URL url = null;
        // try to found by servlet context
        if( servletApiAvailable )
        {
          final ServletContext context = ServletUtils.getServletContext();
          if( context != null )
          {
            // A servlet resource is tried first, then the context's real file path.
            url = context.getResource( absPath );
            if( url == null )
            {
              String path = context.getRealPath( absPath );
              if( path != null )
              {
                url = ReportSourceUtils.resolveReportUrl( "file:", path );
                if( url != null )
                {
                  return url;
                }
              }
            }
          }
        }
        if( url != null )
        {
          // A URL inside the current working directory is rewritten as a file URL holding only the
          // part after that directory's URL.
          String curDir = IOFunctions.getFileURL( new File( "" ).getAbsolutePath() ).toString();
          String scheme = url.toString();
          if( !scheme.startsWith( curDir ) )
          {
            return url;
          }
          return new URL( "file", null, scheme.substring( curDir.length() ) );
        }
        // try relative to current dir
        url = ReportSourceUtils.resolveReportUrl( "file:", absPath );
        if( url != null )
        {
          return url;
        }
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "Could not find Resource from '" + absPath + "'" );
        }
      }
      catch( MalformedURLException ex )
      {
        // scheme is unknown !
      }
      // The drive is tried when local lookup found nothing or threw MalformedURLException.
      if( driveAvailable )
      {
        try
        {
          // check to file in the drive
          URL url = new URL( new URL( "drive:/" ), EncodingFunctions.encodeFileUrlPath( relpath ) );
          try
          {
            DriveEntry entry = DriveReportPermissionChecker.getDriveEntry( url );
            // if the entry has a content it can be a report file
            return entry != null && entry.hasFeature( Content.class ) ? url : null;
          }
          catch( AccessDeniedException noAccess )
          {
            // return the URL even if the user may not access the entry
            return url;
          }
        }
        catch( FileNotFoundException notFound )
        {
          return null;
        }
        catch( MalformedURLException notFound )
        {
          return null;
        }
      }
    }
    else
    {
      URL url = ReportSourceUtils.resolveReportUrl( null, relpath );
      if( url != null )
      {
        return url;
      }
    }
    return null;
  }

  /**
   * Find a report for a filename.<br>
   * The name can be a file URL, a Windows path, an URL or a path relative to the servlet context.
   *
   * @param reportFile A filename.
   * @return The found report.
   */
  @Nullable
  public static URL getReportUrl( final String reportFile )
  {
    URL url;
    synchronized( urlCache )
    {
      url = urlCache.get( reportFile );
    }
    if( url == null )
    {
      // check if its an URL
      try
      {
        String reportName = reportFile;
        // "file:C:/x" has its second ':' at index 6 and becomes "file:/C:/x".
        if( reportName.startsWith( "file:" ) && reportName.indexOf( ':', 5 ) == 6 )
        {
          // handle "file:" URLs with a drive letter
          reportName = reportName.substring( 0, 5 ) + "/" + reportName.substring( 5 );
          url = new URL( reportName );
        }
        else
        {
          int log = reportName.indexOf( ':' );
          // A single character before ':' is a Windows drive letter, so a file URL is built from
          // it.
          if( log == 1 )
          {
            // don't let url create "W"/"w" scheme for windows drives, use file!
            url = IOFunctions.getFileURL( reportName );
          }
          else if( log > 1 )
          {
            url = new URL( reportName );
          }
          else
          {
            url = findReportUrl( reportName );
          }
        }
      }
      catch( MalformedURLException ex )
      {
        // scheme is unknown !
      }
      if( url != null )
      {
        synchronized( urlCache )
        {
          urlCache.put( reportFile, url );
        }
      }
      else
      {
        return null;
      }
    }
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "Found report URL " + reportFile + " maps to: " + url );
    }
    return url;
  }

}
