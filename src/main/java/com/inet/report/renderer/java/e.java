package com.inet.report.renderer.java;

import java.util.Properties;

/**
 * The error document of the Java viewer format, for errors that happen before a report could be rendered.
 */
public class e
{
    /**
     * No instances.
     */
    private e()
    {
    }

    /**
     * Returns the error, or the prompt request, as document of the Java viewer format.
     *
     * @param t the error
     * @param parameters the request parameters
     * @return the document
     */
    public static byte[] getErrorData( Throwable t, Properties parameters )
    {
        return ReportEnvelopeWriter.toErrorBytes( t, parameters );
    }
}
