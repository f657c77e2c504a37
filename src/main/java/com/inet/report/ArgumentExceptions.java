package com.inet.report;

/**
 * Creates the exceptions for invalid arguments.
 */
public class ArgumentExceptions {

    /**
     * Creates the exception for an argument that must not be null.
     * @param name the name of the argument
     * @return the exception
     */
    public static IllegalArgumentException nullArgument( String name ) {
        // The exception is only created, not thrown, so the caller must write the throw.
        return new IllegalArgumentException( "The argument '" + name + "' must not be null." );
    }
}
