package com.inet.report.jsonrpc;

/**
 * A JSON-RPC 1.0 response: the result or the error of a request, with the id of the request.
 */
public class JsonRpcResult
{

    private final Object result;

    private final Object error;

    private final Object id;

    /**
     * @param result the result, null if the call failed
     * @param error the error, null if the call succeeded
     * @param id the id of the request
     */
    public JsonRpcResult( Object result, Object error, Object id )
    {
        // The id repeats the id of the request, so the client can match this reply to its call.
        this.result = result;
        this.error = error;
        this.id = id;
    }
}
