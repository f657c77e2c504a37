package com.inet.report.renderer.base;

/**
 * Exception caused by a render process
 */
public class RenderException extends Exception
{
    /**
     * Error code constant
     */
    public int errorCode;

    /**
     * The level of the group that was rolled back.
     */
    public int groupLevel;

    /**
     * Creates a new exception with the given error code.
     * @param errorCode the error code
     */
    public RenderException( int errorCode )
    {
        // The code is kept as given; this class does not restrict its range.
        this.errorCode = errorCode;
    }
}
