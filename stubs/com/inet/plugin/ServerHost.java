// Stand-in for the server platform's host: starts the reporting plug-in and serves its servlets with an embedded Jetty on this machine.
package com.inet.plugin;

import java.io.IOException;
import java.util.EnumSet;

import javax.annotation.Nonnull;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.inet.config.ConfigurationManager;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogManager;
import com.inet.report.plugins.ReportingServerPlugin;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The host: it starts the reporting plug-in through the plug-in manager (preInit,
 * registerExtension, init) and serves every registered {@link PluginServlet} at its path with an
 * embedded Jetty bound to 127.0.0.1. The port is the setting {@value #PORT_SETTING} (a system
 * property or a value of the configuration file), 9000 by default.
 */
public class ServerHost {

    /** The setting with the port. */
    public static final String PORT_SETTING = "report.port";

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
        if( manager.getState() != ServerPluginManager.ServerPluginManagerState.INIT ) {
            manager.init( new ServerPluginDescription[] { ServerPluginDescription.create( new ReportingServerPlugin(), null ) } );
        }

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
            servlet.service( req, resp );
        }

        @Override
        public void destroy() {
            servlet.destroy();
            super.destroy();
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
