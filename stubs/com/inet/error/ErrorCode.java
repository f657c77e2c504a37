// Stand-in for the platform's ErrorCode: an error with a number and a message, and helpers to throw any throwable.
package com.inet.error;

/**
 * An error code: a number and a message with parameters. Enums of error codes implement it.
 */
public interface ErrorCode {

    /**
     * Returns the number of the error.
     * @return the number
     */
    int getErrorCodeNumber();

    /**
     * Returns the message of the error.
     * @param params the message parameters
     * @return the message
     */
    String getMsg( Object... params );

    /**
     * Returns the error code with a number: one of {@link BaseErrorCode}, else a code that carries only the number.
     * @param number the number
     * @return the error code
     */
    static ErrorCode valueOf( int number ) {
        for( BaseErrorCode code : BaseErrorCode.values() ) {
            if( code.getErrorCodeNumber() == number ) {
                return code;
            }
        }
        return new ErrorCode() {
            @Override
            public int getErrorCodeNumber() {
                return number;
            }

            @Override
            public String getMsg( Object... params ) {
                return BaseErrorCode.format( "Error " + number, params );
            }

            @Override
            public String toString() {
                return "Error " + number;
            }
        };
    }

    /**
     * Throws any throwable, checked or not, without declaring it. The return type lets a caller
     * write {@code throw ErrorCode.throwAny( e );} so that the compiler sees the end of the path.
     * @param t the throwable
     * @param <T> the type the compiler takes for the thrown throwable
     * @return never returns
     * @throws T always
     */
    @SuppressWarnings( "unchecked" )
    static <T extends Throwable> RuntimeException throwAny( Throwable t ) throws T {
        throw (T)t;
    }
}
