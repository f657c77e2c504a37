// Stand-in for the platform's AccessDeniedException: access to a resource was refused.
package com.inet.permissions;

import java.net.URL;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

/**
 * Access to a resource was refused.
 */
public class AccessDeniedException extends SecurityException implements HasErrorCode {

    private static final long serialVersionUID = 1L;

    private final int         errorCode;

    private URL               url;

    /**
     * Creates the exception with an error code.
     * @param code the error code
     * @param params the parameters of the message
     */
    public AccessDeniedException( ErrorCode code, Object[] params ) {
        super( code.getMsg( params ) );
        this.errorCode = code.getErrorCodeNumber();
    }

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public AccessDeniedException( String message ) {
        super( message );
        this.errorCode = BaseErrorCode.AccessDeniedOrFileNotExists.getErrorCodeNumber();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the URL that was refused.
     * @param url the URL
     */
    public void setUrl( URL url ) {
        this.url = url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        return url == null ? super.getMessage() : super.getMessage() + " (" + url + ")";
    }
}
