package com.inet.report.jsonrpc;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Json;

import java.io.Reader;
import java.io.Writer;

import jakarta.servlet.http.HttpServletRequest;

/**
 * JSON RPC V1 handler. This is one command handler.
 */
@InternalApi
public interface JsonRpcPacketHandler
{

    /**
     * Json helper instance.
     */
    Json JSON = new Json();

    /**
     * @return The main command it the {@link JsonRpcRequest}.
     */
    String getCommand();

    /**
     * Deserialize the objects and handle the request data.
     *
     * @param req HTTP request.
     * @param jsonData The data for the request.
     * @param output The output of this proceed.
     * @throws Throwable if any error occur.
     */
    void handle( HttpServletRequest req, Reader jsonData, Writer output ) throws Throwable;
}
