// Stand-in for the platform's WrappedRuntimeException: carries a checked exception through code that can't throw it.
package com.inet.error;

/**
 * Wraps a checked exception in a runtime exception.
 */
public class WrappedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the wrapper.
     * @param cause the wrapped exception
     */
    public WrappedRuntimeException( Throwable cause ) {
        super( cause.getMessage(), cause );
    }
}
