package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigValues;
import com.inet.config.ConfigurationManager;
import com.inet.error.HasErrorCode;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.StaticLogger;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.viewer.PasswordEncoder;
import com.inet.viewer.ViewerUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Basic utility class for logging, string conversion, key stores and file type detection.
 */
@InternalApi
public class BaseUtils {


    /**
     * Set exactly once in the static initializer: the "test.versionOverride" system property if it
     * is readable and set, otherwise the built-in version string.
     */
    private static final String version;

    /** The logger for the reporting.*/
    private static Logger logger;

    /*
     * initialize the version
     */
    static {
        // Reading a system property can throw a SecurityException under a restrictive security
        // manager, so any failure falls back to the built-in version.
        String ver;
        try {
            ver = System.getProperty("test.versionOverride");
        } catch (Throwable ex) {
            ver = null;
        }
        if (ver == null) {
            ver = "26.10.227 (2026-10-26)";
        }
        version = ver;

        /*
         * initialize the logging, with a log to system.out until we retrieve the
         * real logger
         */
        logger = new StaticLogger("Reporting")
        {
            @Override
            protected void log( LogLevel level, String prefix, Object reason )
            {
                if( reason instanceof Throwable )
                {
                    ( (Throwable)reason ).printStackTrace();
                }
                else if( level.getValue() <= 1 )
                {
                    System.out.println( reason );
                }
            }
        };

        // Replaces the temporary console logger. Everything logged after this point goes through
        // the configured "Reporting" logger.
        logger = LogManager.getLogger("Reporting");
        ConfigurationManager.getInstance().addConfigurationMigrator( new com.inet.logging.impl.LogConfigurationMigrator() );

        /*
         * initialize the updateable class loader in the background because it can take some time
         */
        ForkJoinPool.commonPool().execute(LoaderUtils::getUpdateableClassLoader);
    }

    /**
     * Returns the version of the reporting engine.
     * @return the version
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Gets every error routed through error() and every printStackTrace() call that is not
     * downgraded to a warning, before the logger sees it.
     */
    interface ErrorListener {
        void error( Object reason );
    }

    private static ErrorListener errorListener;

    /**
     * Only one listener is kept. Setting a new one replaces the old one, and null turns
     * notification off.
     */
    static void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Every change to the log level setting is copied to the viewer. Debug mode there is on only
     * while the reporting log level is 4 or higher.
     */
    private static final ConfigValue<String> logLevelSetting = new ConfigValue<String>( ConfigKey.LOG_LEVELS )
    {
        @Override
        protected void setValue( String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // sync the viewer state
            ViewerUtils.setDebug(BaseUtils.logger.getLogLevel() >= 4);
        }
    };

    /**
     * Defines if paranoid output is loggable globally. This is the same as debug output.<br>
     * @return boolean
     */
    public static boolean isParanoid() {
        // Paranoid output has no level of its own, so this gives the same answer as isDebug().
        return BaseUtils.logger.isDebug();
    }

    /**
     * Defines if {@link java.util.logging.Level#FINE} is loggable globally.<br>
     * @return boolean
     */
    public static boolean isDebug() {
        return BaseUtils.logger.isDebug();
    }

    /**
     * Defines if {@link java.util.logging.Level#INFO} is loggable globally.<br>
     * @return boolean
     */
    public static boolean isInfo() {
        return BaseUtils.logger.isInfo();
    }

    /**
     * Defines if {@link java.util.logging.Level#WARNING} is loggable globally.<br>
     * @return boolean
     */
    public static boolean isWarning() {
        return BaseUtils.logger.isWarning();
    }

    /**
     * Defines if {@link java.util.logging.Level#SEVERE} is loggable globally.<br>
     * @return boolean
     */
    public static boolean isError() {
        return BaseUtils.logger.isError();
    }

    /**
    * Fatal error logging.
    *
    * @param reason The object to log.
    */
    public static void fatal(Object reason) {
        BaseUtils.logger.fatal( reason );
    }

    /**
    * Error logging.
    * @param reason The object to log.
    */
    public static void error(Object reason) {

        // The listener is told first so it sees the reason even when the logger's level drops the
        // message.
        if( BaseUtils.errorListener != null )
        {
            BaseUtils.errorListener.error( reason );
        }

        BaseUtils.logger.error( reason );
    }

    /**
    * Warning logging.
    *
    * @param reason The object to log.
    */
    public static void warning(Object reason) {
        BaseUtils.logger.warn( reason );
    }

    /**
    * Info output.
    *
    * @param reason The object to log.
    */
    public static void info(Object reason) {
        BaseUtils.logger.info( reason );
    }

    /**
    * Debug output.
    *
    * @param reason The object to log.
    */
    public static void debug(Object reason) {
        BaseUtils.logger.debug( reason );
    }

    /**
    * Verbose debug output.
    * @param reason The object to log.
    */
    public static void paranoid(Object reason) {
        debug( reason );
    }

    /**
     * Is it possible to log.
     * @return <code>true</code> if logging is possible
     */
    public static boolean canLog() {
        return LogManager.getLogStream() != null;
    }

    /**
     * Shortcut for logging status messages.
     *
     * @param s The status message
     */
    public static void status(Object s) {
        BaseUtils.logger.status(s);
    }

    /**
    * Use only for exceptions that will NOT be thrown.
    *
    * @param t The Exception to show
    */
    public static void printStackTrace(Throwable t) {
        // Throwables carrying a negative error code are treated as warnings. They are logged as
        // warnings and never reach the error listener.
        if( t instanceof HasErrorCode && ( (HasErrorCode)t ).getErrorCode() < 0 ) {
            //warnings should not be registered as errors
            BaseUtils.logger.warn( t );
        } else {
            if( errorListener != null )
            {
                errorListener.error( t );
            }

            BaseUtils.logger.error( t );
        }
    }

    /**
    * Set the log level for the reporting logging.
    *
    * @param level the log level
    */
    public static void setLogLevel(int level) {
        BaseUtils.logger.setLogLevel( level );
    }

    /**
    * Get the stream to which all output should be directed.
    */
    public static PrintStream getLogStream() {
        return LogManager.getLogStream();
    }

    /**
     * Return the log level.
     * @return the log level
     */
    public static int getLogLevel()
    {
        return BaseUtils.logger.getLogLevel();
    }

    /**
    * Set the stream to which all output should be directed.
    */
    public static void setLogStream(PrintStream stream) {
        // The log stream is set for reporting first. If the viewer classes are missing on the
        // classpath, only a warning is logged and the reporting stream stays set.
        LogManager.setLogStream( stream );
        try {
            ViewerUtils.setLogStream(stream);
        } catch( NoClassDefFoundError ex ) {
            //viewer is not present
            BaseUtils.warning( ReportExceptionFactory.createReportExceptionWithCause( ex, ReportErrorCode.MissingViewer ) );
        }
    }


    /**
     * Convert a string to a all bytes array. Whe the String contains a non-ASCII char, only the lower 8 bit of each char are used.
     * This is equal to StandardCharsets.ISO_8859_1. Every char is converted into 1 byte.
     *
     * @param string The string to be converted
     * @return The converted bytes.
     */
    public static byte[] getBytes( final String string )
    {
        // Each char keeps only its low 8 bits. For example 'é' (0xE9) becomes byte 0xE9, while '€'
        // (0x20AC) becomes 0xAC, so chars above 0xFF lose information.
        final byte[] result = new byte[string.length()];
        for (int i = 0; i < string.length(); i++) {
            result[i] = (byte)string.charAt(i);
        }
        return result;
    }

    /**
     * Convert a string to a all bytes array of the UTF-8 string.
     *
     * @param string The string to be converted
     * @return The converted bytes.
     */
    public static byte[] getBytesUTF8( final String string )
    {
        return PasswordEncoder.getBytesUTF8( string );
    }

    /**
     * Converts a byte array into a UTF-8 string.
     *
     * @param bytes The array of bytes in UTF-8, null is a valid value which makes this method to return null.
     * @return The converted string.
     */
    public static String getStringUTF8( final byte[] bytes )
    {
        if( bytes == null )
        {
            return null;
        }
        return new String( bytes, StandardCharsets.UTF_8 );
    }

    /**
     * Converts a byte array into a UTF-8 string.
     *
     * @param bytes The array of bytes in UTF-8.
     * @param offset The first byte of the array to be used.
     * @param length The number of bytes of the array to be used.
     * @return The converted string.
     */
    public static String getStringUTF8( final byte[] bytes, final int offset, final int length )
    {
        return new String( bytes, offset, length, StandardCharsets.UTF_8 );
    }

    // The indent strings to avoid creating string by number
    private static final String[] indentCache = new String[] { makeIndent( 0 ), makeIndent( 1 ), makeIndent( 2 ), makeIndent( 3 ), makeIndent( 4 ), makeIndent( 5 ), makeIndent( 6 ), makeIndent( 7 ), makeIndent( 8 ), makeIndent( 9 ), makeIndent( 10 ) };

    /**
     * Get an indention String of two spaces per level.
     *
     * @param depth The indention level.
     * @return The indention
     */
    public static String getIndent( int depth )
    {
        // Depths 0 to 10 reuse the cached strings. Any other depth builds a new string, and
        // negative depths give an empty one.
        if( depth >= 0 && depth < indentCache.length )
        {
            return indentCache[depth];
        }
        return makeIndent( depth );
    }

    /**
     * Creates an indention of two spaces per level, negative levels give an empty string.
     * @param indent the indention level
     * @return the indention
     */
    private static String makeIndent( int indent )
    {
        // Two spaces per level: depth 3 gives 6 spaces.
        char[] chars = new char[Math.max( 0, indent ) * 2];
        Arrays.fill( chars, ' ' );
        return new String( chars );
    }

    /**
     * Splits the given parameter string to single items at the given separator.
     * The single parameters can be enclosed in quotes to use separators, too.
     *
     * @param values The parameter string
     * @param separator The regular expression of the separator
     * @return List of parameters.
     */
    public static List<Object> getParams( final String values, final String separator )
    {
        final List<Object> items = new ArrayList<>();
        if( values == null )
        {
            return items;
        }

        final ArrayList<String> splittedItems = new ArrayList<>();
        // Splitting on the quote character with limit -1 keeps empty trailing parts. Even indexes
        // are outside quotes and odd indexes are the quoted text, so a"b"c gives [a, b, c] with b
        // quoted.
        String[] parts = values.split( "\"", -1 );
        for( int i = 0; i < parts.length; i++ )
        {
            String aPart = parts[i];
            // Only text outside quotes is trimmed and split at the separator. Quoted text is added
            // as one item, with the separators inside it kept.
            if( i % 2 == 0 )
            {
                //strip leading and trailing characters up to ',' (whitespace, commas and similar)
                int first = 0;
                int last = aPart.length();
                char[] partArray = aPart.toCharArray();
                while( first < last )
                {
                    // Every char at or below ',' is stripped, which covers control chars, space, !
                    // " # $ % & ' ( ) * + and the comma itself, not only whitespace.
                    if( partArray[first + 0] <= ',' )
                    {
                        first++;
                    }
                    else
                    {
                        break;
                    }
                }
                while( first < last )
                {
                    if( partArray[last - 1] <= ',' )
                    {
                        last--;
                    }
                    else
                    {
                        break;
                    }
                }
                // substring is skipped when nothing was trimmed, so the original string instance
                // is reused.
                String substring = ( first > 0 || last < aPart.length() ) ? aPart.substring( first, last ) : aPart;
                if( !substring.isEmpty() )
                {
                    splittedItems.addAll( Arrays.asList( substring.split( separator ) ) );
                }
            }
            else
            {
                splittedItems.add( aPart );
            }
        }

        // Each item becomes the first type that fits, in this order: Integer, Double, Boolean
        // (case-insensitive), Date, then String. So "1" becomes Integer 1 and "1.5" becomes Double
        // 1.5.
        for( String aSplittedItem: splittedItems )
        {
            aSplittedItem = aSplittedItem.trim();
            try
            {
                items.add( Integer.parseInt( aSplittedItem ) );
            }
            catch( NumberFormatException ex )
            {
                try
                {
                    items.add( Double.parseDouble( aSplittedItem ) );
                }
                catch( NumberFormatException ex1 )
                {
                    if( aSplittedItem.equalsIgnoreCase( "true" ) )
                    {
                        items.add( true );
                    }
                    else if( aSplittedItem.equalsIgnoreCase( "false" ) )
                    {
                        items.add( false );
                    }
                    else if( aSplittedItem.startsWith( "\"" ) && aSplittedItem.endsWith( "\"" )
                             && aSplittedItem.length() > 1 )
                    {
                        items.add( aSplittedItem.substring( 1, aSplittedItem.length() - 1 ) );
                    }
                    else
                    {
                        try {
                            // The date format must match exactly, for example "2020-01-31 13:45:00
                            // UTC". Lenient parsing is off, so a value such as month 13 is
                            // rejected and the item stays a String.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                            sdf.setLenient(false);
                            Date date = sdf.parse( aSplittedItem );
                            if( date != null )
                            {
                                items.add( date );
                                continue;
                            }
                        } catch( Exception ex2 ) {
                            // not a date, add as string
                        }
                        items.add( aSplittedItem );
                    }
                }
            }
        }
        return items;
    }

    /**
     * Attempt to detect valid key store.
     * @param keyStoreType the type of the key store
     * @param keyStorePathOrUrl the path or URL of the key store
     * @param keyStorePassword the key store password
     * @param keyNameSetInConfig key name stored in config or empty string
     * @param keyPasswordSetInConfig key password stored in config or empty string
     * @return null if key structure is valid or an error message when an error occurs.
     */
    @SuppressFBWarnings(value="URLCONNECTION_SSRF_FD", justification = "Caller must check it")
    public static String validateKeyStore(final String keyStoreType, final String keyStorePathOrUrl, final String keyStorePassword, final String keyNameSetInConfig, final String keyPasswordSetInConfig )
    {
        // Returns null only when the type, path and password are all non-blank, the store loads,
        // and a key with a certificate can be read.
        String errorText = null;
        KeyStore ks = null;
        if( keyStoreType != null && keyStoreType.trim().length() != 0 )
        {
            if( keyStorePathOrUrl != null && keyStorePathOrUrl.trim().length() != 0 )
            {
                if( keyStorePassword != null && keyStorePassword.trim().length() != 0 )
                {
                    final char[] keyPW = keyStorePassword.toCharArray();
                    try
                    {
                        ks = KeyStore.getInstance( keyStoreType );
                    }
                    catch( KeyStoreException ex )
                    {
                        // unsupported key store type
                        errorText = ex.getMessage();
                    }
                    if (ks != null)
                    {
                        try ( InputStream ksInputStream = IOFunctions.getURLFromString( keyStorePathOrUrl ).openStream() )
                        {
                            ks.load( ksInputStream, keyPW );
                        }
                        catch( final FileNotFoundException e )
                        {
                            // Invalid path
                            errorText = "file " + keyStorePathOrUrl + " not found";
                        }
                        catch( final IOException e )
                        {
                            // Invalid password, file invalid, etc

                            String errorMessage = e.getMessage();
                            if (errorMessage == null)
                            {
                                errorMessage = e.getClass().getSimpleName();
                            }

                            // Messages that mention a password are passed through unchanged. Other
                            // load failures are explained by checking the file's actual format.
                            if (errorMessage.indexOf( "password" ) == -1) // says if a password is wrong
                            {
                                // Getting message to user
                                final String typeOfStore = BaseUtils.detectKeyStoreType( keyStorePathOrUrl );

                                if( typeOfStore != null )
                                {
                                    if( ! typeOfStore.equalsIgnoreCase( keyStoreType ) )
                                    {
                                        errorText = "Incorrect keystore format. Please try to take " + typeOfStore + " format";
                                    }
                                    else
                                    {
                                        // For PKCS12, only the text before the first ':' is kept.
                                        // A ':' at the very end leaves the message whole.
                                        if (keyStoreType.equalsIgnoreCase( "PKCS12" )) // we should show more correct message than it gives us for PKCS12
                                        {
                                            int seperator = errorMessage.indexOf( ':' );
                                            if (seperator != -1 && seperator < errorMessage.length() - 1)
                                            {
                                                errorMessage = errorMessage.substring( 0, seperator );
                                            }
                                            errorMessage = "Keystore was tampered with, or password was incorrect: " + errorMessage;
                                        }
                                        errorText = errorMessage;
                                    }
                                }
                                else
                                {
                                    errorText = "Unknown format of key store";
                                }
                            }
                            else
                            {
                                errorText = errorMessage;
                            }
                        }
                        catch( final NoSuchAlgorithmException e )
                        {
                            // bad JRE
                            errorText = e.getMessage();
                        }
                        catch( final CertificateException e )
                        {
                            // Invalid signature database
                            errorText = e.getMessage();
                        }
                    }
                }
                else
                {
                    errorText = "key store password not defined";
                }
            }
            else
            {
                errorText = "key store path not defined";
            }
        }
        else
        {
            errorText = "key store type not defined";
        }
        if (ks != null && errorText == null)
        {
            try
            {
                // Called with isShortMessage true, so the RuntimeExceptions raised there carry the
                // short messages meant for the user.
                getSignatureData( ks, keyStorePassword, keyNameSetInConfig, keyPasswordSetInConfig, keyStorePathOrUrl, keyStoreType, true );
            }
            catch( final RuntimeException ex )
            {
                errorText = ex.getMessage();
            }
            catch( final Throwable e )
            {
                // Invalid signature database
                String localizedMessage = e.getLocalizedMessage();
                // localizedMessage may be null here, and then indexOf or the concatenation below
                // would behave accordingly.
                if (keyStoreType.equalsIgnoreCase( "PKCS12" )) // we should show more correct message than it gives us for PKCS12
                {
                    int seperator = localizedMessage.indexOf( ':' );
                    if (seperator != -1 && seperator < localizedMessage.length() - 1)
                    {
                        localizedMessage = localizedMessage.substring( 0, seperator );
                    }
                }
                errorText = "incorrect key password: " + localizedMessage;
            }
        }
        return errorText;
    }

    /**
     * Try to get the signature data. If a key name is configured only this key is read. If not the first
     * key is used from the key store. For all keys the configured key password is used. If this is not
     * configured the key store password is used. Also the certificate chain is read if available.
     *
     * @param keystore the keystore from the report
     * @param keystorePassword the key store password
     * @param keyNameInConfig the name of the signature key. Can be null if no key is defined.
     * @param keyPasswordInConfig the signature password from the report configuration. Can be null
     *                            if no key password is defined.
     * @param keyStorePath filepath/url of the keystore
     * @param keyStoreType the type of the key store, for example "JKS", "PKCS12" or "JCEKS".
     * @param isShortMessage <code>true</code>, to throw only a short message without cause;
     * <code>false</code>, to throw a detailed message with the cause.
     * @return the signature
     * @throws RuntimeException if an exception is thrown because of an error.
     * @throws NullPointerException When the parameters keystorePassword, keyPasswordInConfig and keyStoreType
     * are null
     */
    @Nonnull
    public static KeyCertificatePair getSignatureData(@Nonnull KeyStore keystore, @Nonnull String keystorePassword, @Nullable String keyNameInConfig,
                                                @Nullable String keyPasswordInConfig, @Nonnull String keyStorePath,
                                                @Nonnull String keyStoreType, boolean isShortMessage) throws RuntimeException
    {
        PrivateKey key = null;
        String keyName = keyNameInConfig;
        String keyPassword = keyPasswordInConfig;
        Certificate tmpCert = null;
        Certificate[] certs = null;

        // If no password in config is defined, just take password from signature
        if (keyPassword == null || keyPassword.length() == 0)
        {
            keyPassword = keystorePassword;
        }
        // Try to get signature
        try
        {
            // keyPassword is null only if both passwords are null. Then toCharArray throws
            // NullPointerException, which the Throwable handler below turns into "Loading key
            // error".
            final char[] keyPassword2 = keyPassword.toCharArray();
            if( keyName != null && keyName.length() != 0 )
            {
                // Get the signature with desired name configured in report
                key = (PrivateKey)keystore.getKey( keyName, keyPassword2 );
            }
            else
            {
                // Browse through keys while not got.
                for( final Enumeration<String> e = keystore.aliases(); key == null && e.hasMoreElements(); )
                {
                    keyName = e.nextElement();
                    key = (PrivateKey)keystore.getKey( keyName, keyPassword2 );
                }
            }
        }
        catch( final UnrecoverableKeyException e )
        {
            // possibly wrong password
            if( keyPasswordInConfig != null && keyPasswordInConfig.length() != 0 )
            {
                // The password hint is given only when a key password was configured explicitly.
                // Otherwise the message shows the underlying error.
                raiseKeyError( "Key error: key password may be wrong", e, "Key password may be wrong", isShortMessage );
            }
            else
            {
                raiseKeyError( "Read key from " + keyStorePath + " failed:" + e.getMessage(), e, "Read key failed: " + e.getMessage(), isShortMessage );
            }
        }
        catch( final NoSuchAlgorithmException e )
        {
            // bad JRE installation
            raiseKeyError( "Getting private key from " + keyStorePath + " failed because the algorithm for this key is not available: " + e.getMessage(),
                           e,
                           "Algorithm is not available: " + e.getMessage(),
                           isShortMessage );
        }
        catch( final KeyStoreException e )
        {
            // Key store was not initialized
            raiseKeyError( "Cannot access keys in " + keyStorePath + ": " + e.getMessage(), e, "Cannot access key " + e.getMessage(), isShortMessage );
        }
        catch( final Throwable e )
        {
            // Password or keystore format may be wrong
            String errorMsg = e.getLocalizedMessage();
            if( keyStoreType.equalsIgnoreCase( "PKCS12" ) ) // we should show more correct message than it gives us for PKCS12
            {
                int seperator = errorMsg.indexOf( ':' );
                if( seperator != -1 && seperator < errorMsg.length() - 1 )
                {
                    errorMsg = errorMsg.substring( 0, seperator );
                }
            }
            throw new RuntimeException( "Loading key error: " + errorMsg, e );
        }

        if ( key == null )
        {
            if( keyNameInConfig != null && keyNameInConfig.length() != 0 )
            {
                raiseKeyError( "Key error: key name may be wrong", null, "Key name may be wrong", isShortMessage );
            }
            else
            {
                raiseKeyError( "Key error: No key has been found in key store", null, "No key has been found", isShortMessage );
            }
        }

        // If no key was found, raiseKeyError has already thrown, so keyName here always names the
        // alias the key came from.
        try
        {
            // Load the certificate for the key
            tmpCert = keystore.getCertificate( keyName );
            // load the chain of certificates for the key
            certs = keystore.getCertificateChain( keyName );
        }
        catch( final KeyStoreException e )
        {
            // key store was not correctly loaded
            raiseKeyError( "Reading of certificate from " + keyStorePath + " failed: " + e.getMessage(), e, "Reading of certificate failed: " + e.getMessage(), isShortMessage );
        }

        if( tmpCert == null )
        {
            // No Certificate defined
            raiseKeyError( "Certificate from " + keyStorePath + " is null", null, "certificate is not defined", isShortMessage );
        }
        // A missing certificate chain is not an error. The pair is returned with a null chain.
        if( certs == null && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Certificate chain not found" );
        }
        return new KeyCertificatePair( key, tmpCert, certs );
    }

    /**
     * Detect type of key store of this file.
     *
     * @param keyStorePathOrUrl An URL
     * @return Type of keystore we can recognise. One of "JKS", "PKCS12" or "JCEKS", or null
     */
    @SuppressFBWarnings(value="URLCONNECTION_SSRF_FD", justification = "Caller must check it")
    private static String detectKeyStoreType(String keyStorePathOrUrl) {
        String result = null;
        try (InputStream is = IOFunctions.getURLFromString( keyStorePathOrUrl ).openStream())
        {
            byte[] b = new byte[4];
            // A single read may return fewer than 4 bytes. Bytes that were not filled stay 0 and
            // so match none of the signatures below.
            is.read( b );

            // PKCS12 is matched only by a DER SEQUENCE with a two-byte length, 0x30 0x82. Files
            // using other length encodings are not recognised.
            if( b[0] == 0x30 && b[1] == ( (byte)0x82 ) )
            {
                // PKCS12: DER encoded ASN.1 sequence
                result = "PKCS12";
            }
            else if( b[0] == (byte)0xfe && b[1] == (byte)0xed && b[2] == (byte)0xfe && b[3] == (byte)0xed )
            {
                // JKS magic number
                result = "JKS";
            }
            else if( b[0] == (byte)0xce && b[1] == (byte)0xce && b[2] == (byte)0xce && b[3] == (byte)0xce )
            {
                // JCEKS magic number
                result = "JCEKS";
            }
        }
        catch( Throwable e )
        {
            // file can not be read, type unknown
        }
        return result;
    }

    /**
     * Check the magic value in the given byte array. Detected file formats are:
     * <PRE>
     * CRYSTAL_REPORTS:    at least 512 bytes, byte 0-7: 0xd0cf11e0a1b11ae1
     * XML (zipped):       byte 0-1: 0x504b
     * CLEAR_REPORTS:      XML declaration followed by a root element starting with "inet"
     * </PRE>
     * @param puffer The file start to check.
     * @return the magic value or {@link #FILE_INVALID} if the data is not a know file type.
     */
    public static int checkSig(byte[] puffer) {

        // This check must come first: the '<' search below reads puffer[0] without a bounds check.
        if (puffer == null || puffer.length == 0) {
            return FILE_INVALID;
        }

        /*
         * OLE compound document magic:
         */
        if (puffer.length >= 512 && puffer[ 0 ] == (byte)0xD0 && puffer[ 1 ] == (byte)0xCF && puffer[ 2 ] == (byte)0x11 && puffer[ 3 ] == (byte)0xE0
            && puffer[ 4 ] == (byte)0xA1 && puffer[ 5 ] == (byte)0xB1 && puffer[ 6 ] == (byte)0x1A && puffer[ 7 ] == (byte)0xE1 ) {
            return FILE_CRYSTAL_REPORTS;
        }

        /*
         * zipped content
         */
        if (puffer.length > 2 && puffer[ 0 ] == (byte)0x50 && puffer[ 1 ] == (byte)0x4b) {
            return FILE_XML;
        }

        /*
         * xml contents, search the first "<"
         */
        int i = 0; //number of elements before the magic matching bytes
        // Skips any prefix, such as a byte order mark, up to the first '<'. If no '<' exists, the
        // result is FILE_INVALID.
        while ((puffer[ i ] & 0xFF) != '<') {
            i++;
            if (i >= puffer.length) {
                return FILE_INVALID;
            }
        }

        // Needs more than 60 bytes after the '<' and an "<?xml" declaration matched
        // case-insensitively. The |0x20 turns upper-case X, M and L into lower case.
        if (puffer.length > i + 60 && puffer[ i ] == (byte)'<' && puffer[ i + 1 ] == (byte)'?' && (puffer[ i + 2 ] | 0x20) == (byte)'x' && (puffer[ i + 3 ] | 0x20) == (byte)'m' && (puffer[ i + 4 ] | 0x20) == (byte)'l') {

            //search for the next "<" skip all element starts with "&" "?" "!" or "%"
            i = i + 4;
            // Moves to the next '<' that does not start a processing instruction, comment, DOCTYPE
            // or entity-like construct, so that it reaches the root element.
            do {
                i++;
                if (i >= puffer.length) {
                    return FILE_INVALID;
                }
            } while (puffer[ i ] != '<' || ( i + 1 < puffer.length && ( puffer[ i + 1 ] == '&' || puffer[ i + 1 ] == '?' || puffer[ i + 1 ] == '%' || puffer[ i + 1 ] == '!' ) ));

            // The root element must start with "inet" in this exact case, for example
            // "<inetReport", and at least 7 bytes from the '<' must be present.
            if (i + 6 < puffer.length) {
                if (puffer[ i + 1 ] == 'i' && puffer[ i + 2 ] == 'n' && puffer[ i + 3 ] == 'e' && puffer[ i + 4 ] == 't') {
                    return FILE_CLEAR_REPORTS;
                } else {
                    return FILE_INVALID;
                }
            } else
                return FILE_INVALID;
        }

        return FILE_INVALID;
    }


    public static final int FILE_INVALID = 0;
    public static final int FILE_CRYSTAL_REPORTS = 1;
    public static final int FILE_CLEAR_REPORTS = 2;
    public static final int FILE_XML = 4;
    public static final int FILE_DIRECTORY = 5;

    /**
     * Same as {@link #checkSig(byte[])} for the first 512 bytes of the stream.
     *
     * @param in The InputStream to scan
     * @return the detected file type, see {@link #checkSig(byte[])}
     * @throws IOException if data from the InputStream couldn't be read for the analyze.
     */
    public static int checkSig(InputStream in) throws IOException {
        // The stream is read until 512 bytes are in or the stream ends. A short stream leaves the
        // rest zero-filled, and checkSig still sees a 512-byte array. Because of that length, the
        // OLE signature check always has room here.
        final byte[] firstBytes = new byte[ 512 ];
        int sz = 0;//number of bytes read
        while (sz < 512) {
            int len = in.read(firstBytes, sz, 512 - sz);
            if (len < 0) {
                break;
            }
            sz += len;
        }
        return checkSig(firstBytes);
    }

    /**
     * Logs the currently used memory on the runtime.
     *
     * @param debugPoint The point in code.<br>
     */
    public static void debugMemory(String debugPoint) {
        if (isParanoid()) {
            Runtime rt = Runtime.getRuntime();
            long total = rt.totalMemory();
            long free = rt.freeMemory();
            long max = rt.maxMemory();
            // Each value is converted to whole MB separately and rounded down, so used = total -
            // free can be off by one from the exact figure.
            long totalMB = (total / 1024) / 1024;
            long freeMB = (free / 1024) / 1024;
            long maxMB = (max / 1024) / 1024;
            long usedMB = totalMB - freeMB;
            paranoid("Memory at \"" + debugPoint + "\": max=" + maxMB
                     + " MB\ttotal=" + totalMB + " MB\tfree=" + freeMB
                     + " MB\tused=" + usedMB + " MB");
        }
    }


    public static final Class UTILS_CLASS = BaseUtils.class;

    /**
     * Raise an error configurable for a console application
     *
     * @param consoleMessage detailed error message
     * @param ex the cause of the detailed error
     * @param viewerMessage short error message
     * @param isShortMessage <code>true</code>, to throw only the short message without cause;
     * <code>false</code>, to throw the detailed message with the cause.
     */
    private static void raiseKeyError( String consoleMessage, @Nullable Exception ex, String viewerMessage, boolean isShortMessage )
    {
        // The short message leaves out the cause and the key store path. The detailed message
        // keeps both.
        if( isShortMessage )
        {
            throw new RuntimeException( viewerMessage );
        }
        throw new RuntimeException( consoleMessage, ex );
    }

    /**
     * When the engine, driver or log file setting changes, the viewer is pointed at the current
     * reporting log stream again.
     */
    private static final ConfigValues logConfig = new ConfigValues(
        new ConfigKey[] { ConfigKey.LOG_ENGINE, ConfigKey.LOG_DRIVER, ConfigKey.LOG_FILE } )
    {
        @Override
        protected void changed()
        {
            try
            {
                ViewerUtils.setLogStream( LogManager.getLogStream() );
            }
            catch( NoClassDefFoundError ex )
            {
                //viewer is not present
                BaseUtils.warning( ReportExceptionFactory.createReportExceptionWithCause( ex, ReportErrorCode.MissingViewer ) );
            }
        }
    };

}
