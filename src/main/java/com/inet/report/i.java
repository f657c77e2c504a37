package com.inet.report;

/**
 * Creates the exceptions for invalid arguments, under the short name that some callers use.
 */
public class i {

    /**
     * Creates the exception for an argument that must not be null.
     * @param name the name of the argument
     * @return the exception
     */
    public static IllegalArgumentException d( String name ) {
        return new IllegalArgumentException( "The argument '" + name + "' must not be null." );
    }
}
