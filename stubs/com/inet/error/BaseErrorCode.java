// Stand-in for the platform's BaseErrorCode: the error codes of the platform that the reporting uses.
package com.inet.error;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Error codes of the platform. The message is the name of the code followed by its parameters.
 */
public enum BaseErrorCode implements ErrorCode {
    /** the user must log in */
    UserNotLoggedIn( 1 ),
    /** no access, or the file does not exist */
    AccessDeniedOrFileNotExists( 2 ),
    /** a path is not allowed */
    IllegalPath( 3 ),
    /** the licence is not valid */
    LicenseInvalid( 4 ),
    /** too many different clients */
    MaxClients( 5 );

    private final int number;

    BaseErrorCode( int number ) {
        this.number = number;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCodeNumber() {
        return number;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMsg( Object... params ) {
        return format( name(), params );
    }

    /**
     * Joins a message text with its parameters.
     * @param text the text
     * @param params the parameters, may be null
     * @return the message
     */
    static String format( String text, Object... params ) {
        if( params == null || params.length == 0 ) {
            return text;
        }
        return text + ": " + Arrays.stream( params ).map( String::valueOf ).collect( Collectors.joining( ", " ) );
    }
}
