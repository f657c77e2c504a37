package com.inet.report.jsonrpc;

import java.util.List;

/**
 * A JSON-RPC 1.0 request: the method to call, its parameters and the id that the result repeats.
 */
public class JsonRpcRequest
{

    /**
     * Set from the request body by JsonRpcPacketHandler.JSON; the class has no setters.
     */
    private String       method;

    private List<Object> params;

    private Object       id;

    /**
     * @return the name of the method, the command of a {@link JsonRpcPacketHandler}
     */
    public String getMethod()
    {
        return method;
    }
}
