// Stand-in for the server platform's host: starts the reporting plug-in and serves its servlets with an embedded Jetty on this machine.
package com.inet.plugin;

import java.io.IOException;
import java.util.EnumSet;

import javax.annotation.Nonnull;

import org.eclipse.jetty.ee10.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.inet.config.ConfigurationManager;
import com.inet.drive.api.DriveURLStreamHandler;
import com.inet.http.PluginServlet;
import com.inet.http.error.HttpFailedException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.report.plugins.ReportingServerPlugin;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The host: it starts the reporting plug-in through the plug-in manager (preInit,
 * registerExtension, init) and serves every registered {@link PluginServlet} at its path and every
 * {@link WebAPIExtension} below "/api/" + its name with an embedded Jetty bound to 127.0.0.1. The
 * platform plug-ins that have stand-ins ({@link #PLATFORM_PLUGINS}) count as loaded; the platform's
 * web interface (remotegui) is not part of the host. Errors of the served servlets go to the error
 * pages of the plug-ins. The port is the setting {@value #PORT_SETTING} (a system property or a value
 * of the configuration file), 9000 by default.
 */
public class ServerHost {

    /** The setting with the port. */
    public static final String PORT_SETTING = "report.port";

    /** The platform plug-ins that have stand-ins and count as loaded. */
    static final String[]      PLATFORM_PLUGINS = { "drive", "webapi.core", "repository", "theme" };

    /** The path of the error pages. */
    private static final String ERROR_PATH      = "/error";

    private final Server       server;

    private ServerHost( @Nonnull Server server ) {
        this.server = server;
    }

    /**
     * Starts the plug-in and the server on the port of the setting.
     * @param args not used
     * @throws Exception if the server can't start
     */
    public static void main( String[] args ) throws Exception {
        int port = Integer.parseInt( ConfigurationManager.getInstance().getCurrent().get( PORT_SETTING, "9000" ).trim() );
        start( port ).server.join();
    }

    /**
     * Starts the plug-in and the server.
     * @param port the port, 0 for any free port
     * @return the running host
     * @throws Exception if the server can't start
     */
    @Nonnull
    public static ServerHost start( int port ) throws Exception {
        ServerPluginManager manager = ServerPluginManager.getInstance();
        if( manager.getState() == ServerPluginManager.ServerPluginManagerState.INIT ) {
            // started without the platform, e.g. by the library: start it again with the platform
            manager.reset();
        }
        manager.addPlatformPlugins( PLATFORM_PLUGINS );
        DriveURLStreamHandler.register();
        manager.init( new ServerPluginDescription[] { ServerPluginDescription.create( new ReportingServerPlugin(), null ) } );

        Server server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( port );
        server.addConnector( connector );

        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        context.addFilter( new FilterHolder( new RequestFilter() ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        for( PluginServlet servlet : manager.get( PluginServlet.class ) ) {
            context.addServlet( new ServletHolder( new PluginServletAdapter( servlet ) ), servlet.getPathSpec() + "/*" );
            LogManager.getApplicationLogger().info( "Servlet " + servlet.getClass().getName() + " at " + servlet.getPathSpec() );
        }
        context.addServlet( new ServletHolder( new WebAPIServlet() ), "/api/*" );
        // the error answers of the servlets get the error pages of the plug-ins
        ErrorPageErrorHandler errorPages = new ErrorPageErrorHandler();
        errorPages.addErrorPage( 400, 599, ERROR_PATH );
        context.setErrorHandler( errorPages );
        context.addServlet( new ServletHolder( new ErrorServlet() ), ERROR_PATH );
        server.setHandler( context );
        server.start();
        LogManager.getApplicationLogger().status( "Server started at http://127.0.0.1:" + connector.getLocalPort() + "/" );
        return new ServerHost( server );
    }

    /**
     * Returns the port the server listens at.
     * @return the port
     */
    public int getPort() {
        return ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
    }

    /**
     * Stops the server.
     * @throws Exception if stopping fails
     */
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Serves a plug-in servlet in the servlet container.
     */
    private static class PluginServletAdapter extends HttpServlet {

        private static final long   serialVersionUID = 1L;

        private final transient PluginServlet servlet;

        PluginServletAdapter( @Nonnull PluginServlet servlet ) {
            this.servlet = servlet;
        }

        @Override
        public void init( ServletConfig config ) throws ServletException {
            super.init( config );
            servlet.init( config );
        }

        @Override
        protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
            try {
                servlet.service( req, resp );
            } catch( Exception e ) {
                sendError( req, resp, e );
            }
        }

        @Override
        public void destroy() {
            servlet.destroy();
            super.destroy();
        }
    }

    /**
     * Sends the error page of the plug-ins for an error of a served request.
     * @param req the request
     * @param resp the response
     * @param e the error
     */
    private static void sendError( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull Exception e ) {
        if( ServletErrorHandler.isClientAbort( e ) ) {
            LogManager.getApplicationLogger().debug( e );
            return;
        }
        ServletErrorHandler.sendErrorPage( req, resp, e );
    }

    /**
     * Serves the web API: a request to "/api/" + name + sub path goes to the {@link WebAPIExtension}
     * of that name.
     */
    private static class WebAPIServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
            String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring( 1 );
            int slash = path.indexOf( '/' );
            String name = slash < 0 ? path : path.substring( 0, slash );
            String subPath = slash < 0 ? "" : path.substring( slash );
            try {
                WebAPIExtension extension = ServerPluginManager.getInstance().getOptionalInstanceByName( WebAPIExtension.class, name );
                if( extension == null || !extension.handle( req, resp, subPath ) ) {
                    resp.sendError( HttpServletResponse.SC_NOT_FOUND, "No web API at " + req.getRequestURI() );
                }
            } catch( Exception e ) {
                sendError( req, resp, e );
            }
        }
    }

    /**
     * Sends the error page of the plug-ins for an error status that a served servlet answered with.
     */
    private static class ErrorServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
            if( req.getDispatcherType() != DispatcherType.ERROR ) {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            int status = (Integer)req.getAttribute( RequestDispatcher.ERROR_STATUS_CODE );
            ServletErrorHandler.sendErrorPage( req, resp, new HttpFailedException( status, (String)req.getAttribute( RequestDispatcher.ERROR_MESSAGE ) ) );
        }
    }

    /**
     * Makes the request of the current thread known to the platform for the time of the request.
     */
    private static class RequestFilter implements Filter {

        @Override
        public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
            SessionStore.setHttpServletRequest( (HttpServletRequest)request );
            try {
                chain.doFilter( request, response );
            } finally {
                SessionStore.setHttpServletRequest( null );
            }
        }
    }
}
