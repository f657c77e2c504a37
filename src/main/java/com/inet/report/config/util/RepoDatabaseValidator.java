package com.inet.report.config.util;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.Encryption;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Object to validate repository database settings.
 *
 */
public class RepoDatabaseValidator {

    /**
     * Delimiter used between database settings.
     */
    public static final String JDBC_INFO_DELIMITER = ";";

    private String userName = "";
    private String password = "";
    private String jdbcUrl = "";
    private String driverClassName = "";
    private final String invalidMessage;

    /**
     * Create an instance to validate given URI.
     *
     * @param jdbcInfo The jdbc info with encrypted password.
     * @param invalidMessage A fallback message if there are no valid jdbc settings.
     */
    public RepoDatabaseValidator( URI jdbcInfo, String invalidMessage )
    {
        this.invalidMessage = invalidMessage;
        String info = jdbcInfo.toString();
        for( int i = 3; i > 0; i-- ){
            int index = info.lastIndexOf( JDBC_INFO_DELIMITER );
            if( index != -1 ){
                String value = info.substring( index + 1 );
                info = info.substring( 0, index );
                switch( i ){
                    case 3:
                        driverClassName = value;
                        break;
                    case 2:
                        password = Encryption.decrypt( value );
                        break;
                    case 1:
                        // The URL is only set once all three delimiters were found. With fewer, it
                        // stays "" and validateSettings returns the fallback message without
                        // connecting.
                        jdbcUrl = info;
                        userName = value;
                        break;
                }
            }
        }
    }

    /**
     * Create an instance to validate given information.
     *
     * @param jdbc the JDBC URL
     * @param user the user name (may be null)
     * @param password the password or encrypted password (may be null)
     * @param driverClass the jdbc driver class (maybe null)
     * @param invalidMessage A fallback message if there are no valid jdbc settings.
     */
    public RepoDatabaseValidator( String jdbc, String user, String password, String driverClass,
            String invalidMessage )
    {
        this.invalidMessage = invalidMessage;
        driverClassName = driverClass;
        jdbcUrl = jdbc;
        userName = user;
        this.password = password;
        // Nulls become "" so that validateSettings can call length() and concatenate without null
        // checks.
        if( driverClassName == null ){
            driverClassName = "";
        }
        if( jdbcUrl == null ){
            jdbcUrl = "";
        }
        if( userName == null ){
            userName = "";
        }
        if( this.password == null ){
            this.password = "";
        }
    }

    /**
     * Validates the jdbc settings.
     *
     * @return <code>null</code> if the jdbc settings are valid or otherwise an error message.
     */
    public String validateSettings()
    {
        Connection connect = null;
        try {
            // The URIs are built only to check syntax. The second one is the combined form the URI
            // constructor parses, with the password encrypted, so a value that cannot round-trip
            // is rejected before any connect.
            new URI( jdbcUrl );
            new URI( jdbcUrl + RepoDatabaseValidator.JDBC_INFO_DELIMITER + userName
                    + RepoDatabaseValidator.JDBC_INFO_DELIMITER + Encryption.encrypt( password )
                    + RepoDatabaseValidator.JDBC_INFO_DELIMITER + driverClassName );
        } catch( URISyntaxException e ) {
            return truncateMessage(e.getMessage());
        }
        // An empty URL never attempts a connection and falls through to the fallback message.
        if( jdbcUrl.length() > 0 ){
            Driver driver = null;
            Properties info = new Properties();
            if( userName.length() > 0 ){
                info.put( "user", userName );
            }
            if( password.length() > 0 ){
                info.put( "password", password );
            }
            try {
                if( driverClassName.length() > 0 ){
                    try {
                        // Any Throwable from loading, instantiating or casting the driver is
                        // turned into the returned message instead of propagating.
                        driver = (Driver)LoaderUtils.classForName( driverClassName, this ).newInstance();
                    } catch( Throwable e ) {
                        return truncateMessage(e.getClass().getName() + ": " + e.getMessage());
                    }
                }
                if( driver != null ){
                    // By the JDBC contract, Driver.connect returns null when the driver does not
                    // accept the URL, which leads to the fallback message below.
                    connect = driver.connect( jdbcUrl, info );
                } else {
                    connect = DriverManager.getConnection( jdbcUrl, info );
                }
                if( connect != null ){
                    return null;
                }
                return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
            } catch( SQLException e ) {
                return truncateMessage(e.getMessage());
            } finally {
                // The connection exists only for the test and is closed on every path. A failing
                // close is ignored because the result is already decided.
                if( connect != null ){
                    try {
                        connect.close();
                    } catch( SQLException e ) {
                        // OK
                    }
                }
            }
        }
        return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
    }

    /**
     * Truncates the message to at most 200 characters.
     *
     * @param message the message
     * @return the message.
     */
    private String truncateMessage( String message )
    {
        // A null message, such as from an exception without one, is returned unchanged.
        if ( message != null && message.length() > 200 ){
            return message.substring(0, 200);
        } else {
            return message;
        }
    }

}
