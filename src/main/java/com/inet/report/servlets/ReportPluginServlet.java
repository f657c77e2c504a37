package com.inet.report.servlets;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigValue;
import com.inet.config.LicenseInfo;
import com.inet.error.BaseErrorCode;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.NetworkFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ParameterApplier;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.statistic.Accumulator;
import com.inet.report.util.WebUtils;
import com.inet.report.util.ParameterFilter;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the servlet entry point of the web servlet interface for the report
 * server. The servlet is registered for the URL PATTERN "/report". It could be
 * used for report viewer and in the Reportserver URL (.../report/reportserver)
 */
@InternalApi
public class ReportPluginServlet extends HttpServlet implements PluginServlet
{
  /**
   * /report is the ServletPath of this servlet. It is used as Bean for the UrlPattern.
   */
  public static final String SERVLET_PATH = "/report";

  /**
   * Set of remote IP addresses this license key is allowed to access.<br>
   * If this is <code>null</code> all remote are allowed.
   */
  private static CopyOnWriteArraySet<String> allowedClients;

  /**
   * Maximum size of "allowedClients". 0 if no limit is set.
   */
  private static int allowedClientCount;

  /**
   * Stays null until the background thread started by init assigns it, so init starts that thread
   * only while this is still null.
   */
  private static ConfigValue<String> licenseKeyConfig;

  @Override
  @Nonnull
  public String getPathSpec()
  {
    return SERVLET_PATH;
  }

  /**
   * Initializes the servlet and registers the license key listener in a background thread.
   */
  @Override
  public void init( @Nullable ServletConfig config ) throws ServletException
  {
    super.init( config );

    ServletUtils.setServletContext( Objects.requireNonNull( config ).getServletContext() );
    LogManager.getLogger( "Reporting" );
    if( licenseKeyConfig == null )
    {
      new Thread( "ReportPluginServlet.init" )
      {
        @Override
        public void run()
        {
          // Parameter handling is initialized before the license listener is created, and both run
          // off the init thread so servlet startup does not wait for them.
          ParameterApplier.initialize();

          // Creating this ConfigValue registers the license key listener; setValue re-reads the
          // current license each time it is called.
          licenseKeyConfig = new ConfigValue<String>( ConfigKey.LICENSEKEY )
          {
            /**
             * Reads the client restrictions of the current license.
             *
             * @param value The license key to be set of null if there is no license key
             */
            @Override
            protected void setValue( @Nullable String value ) throws IllegalArgumentException
            {
              LicenseInfo info = ConfigKeyParser.getCurrent();
              // For an invalid license, allowedClients and allowedClientCount keep whatever values
              // they had before.
              if( info.isValid() )
              {
                String count = info.getAttributes().get( "clientcount" );
                if( count != null )
                {
                  // With "clientcount" the set starts empty and checkClientAddress fills it. For
                  // example, "3" admits the first three distinct addresses. A non-numeric value
                  // makes parseInt throw NumberFormatException.
                  allowedClients = new CopyOnWriteArraySet<String>();
                  allowedClientCount = Integer.parseInt( count );
                }
                else
                {
                  // A standalone license fixes the set to this machine's own names and addresses.
                  // The count equals the set size, so any other address exceeds the limit.
                  if( Boolean.parseBoolean( info.getAttributes().get( "standalone" ) ) )
                  {
                    allowedClients = new CopyOnWriteArraySet<String>();
                    try
                    {
                      allowedClients.add( "localhost" );
                      allowedClients.add( "127.0.0.1" );
                      allowedClients.add( "127.0.1.1" );
                      // The address is normalized the same way checkClientAddress normalizes
                      // addresses that contain ':', so both forms compare equal.
                      allowedClients.add( IOFunctions.normalizeIPv6( "::1" ) );
                      InetAddress localhost = NetworkFunctions.getLocalHost();
                      allowedClients.add( NetworkFunctions.getLocalHostName().toLowerCase() );
                      allowedClients.add( localhost.getHostAddress().toLowerCase() );
                      for( Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces
                              .hasMoreElements(); )
                      {
                        NetworkInterface face = interfaces.nextElement();
                        for( Enumeration<InetAddress> addresses = face.getInetAddresses(); addresses.hasMoreElements(); )
                        {
                          InetAddress addr = addresses.nextElement();
                          allowedClients.add( addr.getHostAddress().toLowerCase() );
                        }
                      }
                    }
                    catch( Exception re )
                    {
                      // ignore any error
                    }
                    // If collecting addresses fails partway, the limit is whatever was collected
                    // up to that point.
                    allowedClientCount = allowedClients.size();
                  }
                  else
                  {
                    // null means no client restriction.
                    allowedClients = null;
                    allowedClientCount = 0;
                  }
                }
              }
            }
          };

        }

      }

      .start();
    }
  }

  /**
   * Called at shutdown of application
   */
  @Override
  public void destroy()
  {
    BaseUtils.info( "Servlet destroy called" );
    // The engine is shut down before the container's own destroy runs.
    Engine.shutdown();
    super.destroy();
  }

  /**
   * Executes the request. After decode of properties this method will be
   * called.
   */
  public void doExecRequest( @Nonnull Properties props, @Nonnull HttpServletRequest req,
                             HttpServletResponse res ) throws Exception
  {
    // The checker is read on every request, so a changed configuration applies without a restart.
    WebUtils.execRequestCache( req, res, res.getOutputStream(), props, PropertiesCheckerConfig.propertiesChecker.get() );

  }

  /**
   * Registers the client address and fails if the licensed number of clients is exceeded.
   */
  private static final void checkClientAddress( String addr ) throws ReportException
  {
    // null means every remote address is allowed.
    if( allowedClients == null )
    {
      return;
    }
    // A ':' marks an IPv6 address. Normalizing it lets one address written in different notations
    // count only once.
    if( addr.indexOf( ':' ) >= 0 )
    {
      addr = IOFunctions.normalizeIPv6( addr );
    }
    if( !allowedClients.contains( addr ) )
    {
      // The address is added first and the limit checked afterwards. A rejected address is removed
      // again so it takes no slot. For example, with a limit of 2 and {a, b} registered, c makes
      // the size 3; c is removed and the error lists [a, b]. Requests never remove admitted
      // addresses; only a new set from setValue clears them.
      allowedClients.add( addr );
      if( allowedClients.size() > allowedClientCount )
      {
        allowedClients.remove( addr );
        String list = allowedClients.toString();
        ApplicationDescription descr = ServerPluginManager.getInstance()
                .getSingleInstance( ApplicationDescription.class );
        throw ReportExceptionFactory.createReportException( BaseErrorCode.MaxClients,
                                                            LicenseKeyInfo.getCurrent().getLicenseText(), list, addr,
                                                            descr.getDefaultSupportAddress() );
      }
    }
  }

  /**
   * Subclasses can override this method to do something after the request properties are collected.
   *
   * @param req The request.
   * @param res The response.
   * @param props The properties of the request.
   * @throws ServletException
   * @throws IOException
   */
  public void afterPropertiesStoredHook( HttpServletRequest req, HttpServletResponse res, Properties props )
          throws ServletException, IOException
  {
    // no code
  }
  /**
   * Entry point of each request sent to this servlet.
   *
   * @throws IOException If an I/O error occurs.
   */
  @Override
  public void service( @Nullable HttpServletRequest req, @Nullable HttpServletResponse res ) throws ServletException,
          IOException
  {
    Objects.requireNonNull( req );
    Objects.requireNonNull( res );

    // The parameters of the request will be saved in the properties.
    // Then the method decodeProps() will be called to add more information into the properties.
    // At last the properties will be passed as parameters to
    // WebUtils.execRequestCache()
    String method = req.getMethod();
    Objects.requireNonNull( method );
    String requestURI = req.getRequestURI();
    // This liveness probe gets 204 with no body and skips counting, client checks and report
    // handling.
    if( method.equals( "HEAD" ) && requestURI != null && requestURI.endsWith( "/reportserver" ) )
    {
      // Leave the answer blank, that means, the page is alive
      res.setStatus( HttpServletResponse.SC_NO_CONTENT );
    }
    else
    {
      // Every request is counted here, but a report request is counted only after the client check
      // passes.
      Accumulator.incTotalRequest();
      Properties props = ServletUtils.getAllParameters( req );
      ParameterFilter.removeDisabledParams( props );

      try
      {
        // A decoding failure is only logged, and processing continues with the properties as they
        // are.
        ReportKeyFactory.decodeProps( props );
      }
      catch( Exception ex )
      {
        BaseUtils.printStackTrace( ex );
      }
      String cookie = req.getHeader( "Cookie" );
      if( cookie != null && cookie.length() > 0 )
      {
        props.put( "cookie", cookie );
      }
      com.inet.report.util.ServletUtils.setContextProperties( req, props );
      props.put( "locale", ClientLocale.getThreadLocale().toString() );
      // A "timezone" request parameter takes precedence over the detected client timezone.
      if( !props.containsKey( "timezone" ) )
      {
        props.put( "timezone", ClientTimezone.getTimeZone().getID() );
      }

      try
      {
        // The hook runs before logging and report resolution, so changes a subclass makes to
        // props, including "report", are seen by both.
        afterPropertiesStoredHook( req, res, props );

        ReportLocator.logProperties( props, "after properties stored" );

        ReportLocator.resolveReportParam( props );

        // The client limit is checked only after the report is resolved. Exceeding it goes to the
        // error page like any other exception.
        checkClientAddress( SessionStore.getRemoteAddr() );

        Accumulator.incReportRequest();
        ParameterApplier.decodeExportFormat( props );
        doExecRequest( props, req, res );
      }
      catch( Exception e )
      {
        ServletErrorHandler.sendErrorPage( req, res, e );
      }
    }
  }
}
