// Stand-in for the platform's HasErrorCode: a throwable that carries an error code number.
package com.inet.error;

/**
 * A throwable with an error code number; a negative number marks a warning.
 */
public interface HasErrorCode {

    /**
     * Returns the error code number.
     * @return the number
     */
    int getErrorCode();
}
