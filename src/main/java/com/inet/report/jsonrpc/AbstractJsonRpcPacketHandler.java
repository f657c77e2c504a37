package com.inet.report.jsonrpc;

import com.inet.lib.json.JsonTypeResolver;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import jakarta.servlet.http.HttpServletRequest;

/**
 * An abstract implementation of {@link JsonRpcPacketHandler}. This implementation should make implementations easier,
 * because they can work with pure JSON-RPC objects.
 */
public abstract class AbstractJsonRpcPacketHandler implements JsonRpcPacketHandler
{

    private final JsonTypeResolver typeResolver;

    /**
     * Create new instance.
     *
     * @param typeResolver JSON Type resolver for current extension.
     */
    public AbstractJsonRpcPacketHandler( JsonTypeResolver typeResolver )
    {
        this.typeResolver = typeResolver;
    }

    /**
     * Final, so subclasses supply only the object-level handle below and cannot change the parse,
     * handle, write order.
     */
    @Override
    public final void handle( HttpServletRequest req, Reader jsonData, Writer output ) throws IOException
    {
        // The whole reader is parsed into one request using the resolver given at construction.
        JsonRpcRequest jsonRpcRequest = JSON.fromJson( jsonData, JsonRpcRequest.class, typeResolver );
        JsonRpcResult jsonRpcResult = handle( req, jsonRpcRequest );
        JSON.toJson( jsonRpcResult, output );
    }

    /**
     * Handle an request and create an result.
     *
     * @param req The request.
     * @param jsonRpcRequest the deserialized JSON object.
     * @return A response object.
     */
    protected abstract JsonRpcResult handle( HttpServletRequest req, JsonRpcRequest jsonRpcRequest );

}
