package com.inet.report.jsonrpc;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * The servlet of the JSON-RPC requests of the reporting clients. It reads the method of a request
 * and hands the request to the {@link JsonRpcPacketHandler} registered for that command.
 */
public class JsonRpcServlet implements PluginServlet
{

    @Override
    public void init( @Nonnull ServletConfig config ) throws ServletException
    {
        // the handlers are looked up for each request
    }

    @Override
    public void destroy()
    {
        // nothing is held
    }

    @Override
    public @Nonnull String getPathSpec()
    {
        return "/jsonrpc";
    }

    @Override
    public void service( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp ) throws ServletException, IOException
    {
        // Only POST carries a body; any other method gets 405 before anything is read.
        if( !"POST".equals( req.getMethod() ) )
        {
            resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return;
        }
        // The body is kept as a string because it is parsed twice: here for the method, and again
        // by the handler through a new reader.
        String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        JsonRpcRequest request = JsonRpcPacketHandler.JSON.fromJson( new StringReader( body ), JsonRpcRequest.class, null );
        // A null request gives a null command. A null command matches no handler and ends in the
        // 404 below.
        String command = request == null ? null : request.getMethod();
        for( JsonRpcPacketHandler handler : ServerPluginManager.getInstance().get( JsonRpcPacketHandler.class ) )
        {
            if( handler.getCommand().equals( command ) )
            {
                // The output is buffered, so a failing handler writes nothing to the response and
                // the error can still be reported.
                StringWriter output = new StringWriter();
                try
                {
                    handler.handle( req, new StringReader( body ), output );
                }
                catch( IOException | ServletException | RuntimeException e )
                {
                    // IOException, ServletException and runtime exceptions pass unchanged. Only
                    // other throwables are wrapped.
                    throw e;
                }
                catch( Throwable th )
                {
                    throw new ServletException( th );
                }
                // The first handler whose command matches wins. The reply is encoded as UTF-8 to
                // match the declared charset.
                resp.setContentType( "application/json; charset=utf-8" );
                resp.getOutputStream().write( output.toString().getBytes( StandardCharsets.UTF_8 ) );
                return;
            }
        }
        resp.sendError( HttpServletResponse.SC_NOT_FOUND, "Unknown JSON-RPC method: " + command );
    }
}
