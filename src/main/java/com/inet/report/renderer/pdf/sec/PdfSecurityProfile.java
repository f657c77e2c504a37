package com.inet.report.renderer.pdf.sec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * The security settings of a PDF export: the permission flags, the encryption parameters from the report properties
 * and the document identifier.
 */
public class PdfSecurityProfile
{
    /**
     * The algorithm used when encryption is needed without a chosen algorithm. The system property
     * "pdf.encryption.algorithm" may name another one of RC4_40, RC4_128, AES_128 and AES_256.
     */
    static final String DEFAULT_ALG = System.getProperty( "pdf.encryption.algorithm", "AES_256" ).toUpperCase( Locale.ROOT );

    /**
     * Bits 7, 8 and 13 to 32 of the /P value are reserved and must be set.
     */
    private static final int RESERVED = 0xFFFFF0C0;

    /**
     * This sets the print bit 3 and bit 12 together, counting bits from 1.
     */
    private static final int PRINT = 1 << 2 | 1 << 11;

    private static final int MODIFY = 1 << 3;

    private static final int COPY = 1 << 4;

    private static final int ANNOTATE = 1 << 5;

    private static final int FILL_FORMS = 1 << 8;

    private static final int ACCESSIBILITY = 1 << 9;

    private static final int ASSEMBLE = 1 << 10;

    /**
     * No instances.
     */
    private PdfSecurityProfile()
    {
    }

    /**
     * Returns whether passwords are checked by the rules of the AES 256 bit handler, which accepts any Unicode
     * characters up to 127 bytes, instead of the older handlers, which accept Latin-1 characters up to 32.
     *
     * @return true if the default algorithm is AES_256
     */
    public static boolean isExtendedMode()
    {
        return "AES_256".equals( DEFAULT_ALG );
    }

    /**
     * Returns the /P value of the encryption dictionary. Copying and printing follow the arguments, the other
     * permissions, including text extraction for accessibility, are granted.
     *
     * @param clipboardEnabled whether copying to the clipboard is allowed
     * @param printingEnabled whether printing is allowed
     * @return the permission flags
     */
    public static int permissionFlags( boolean clipboardEnabled, boolean printingEnabled )
    {
        // With both arguments false the result is 0xFFFFF7E8 (-2072). With both true it is
        // 0xFFFFFFFC (-4).
        int flags = RESERVED | MODIFY | ANNOTATE | FILL_FORMS | ACCESSIBILITY | ASSEMBLE;
        if( clipboardEnabled )
        {
            flags |= COPY;
        }
        if( printingEnabled )
        {
            flags |= PRINT;
        }
        return flags;
    }

    /**
     * Reads the encryption parameters of the report properties: "algtype", "upass" (user password) and "opass" (owner
     * password). A password without an algorithm requests the default algorithm.
     *
     * @param properties the report properties, can be null
     * @return an array of algorithm, user password and owner password; the algorithm is null if no encryption is
     *         requested
     */
    public static String[] securityParams( @Nullable Properties properties )
    {
        String[] params = new String[3];
        if( properties == null )
        {
            return params;
        }
        String alg = properties.getProperty( "algtype" );
        String userPassword = properties.getProperty( "upass" );
        String ownerPassword = properties.getProperty( "opass" );
        // A blank algtype counts as absent.
        if( alg != null && alg.trim().isEmpty() )
        {
            alg = null;
        }
        // Empty passwords do not request encryption. An algtype without passwords still does.
        if( alg == null && ( ( userPassword != null && !userPassword.isEmpty() ) || ( ownerPassword != null && !ownerPassword.isEmpty() ) ) )
        {
            alg = "DEFAULT_ALG";
        }
        params[0] = alg;
        params[1] = userPassword;
        params[2] = ownerPassword;
        return params;
    }

    /**
     * Creates the identifier of an encrypted document from the time of printing.
     *
     * @param time the time of printing in milliseconds
     * @return 16 bytes
     */
    public static byte[] seedFromTime( long time )
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            md5.update( Long.toString( time ).getBytes( StandardCharsets.US_ASCII ) );
            // Adding nanoTime gives documents printed in the same millisecond different
            // identifiers. The result therefore cannot be reproduced from the time alone.
            md5.update( Long.toString( System.nanoTime() ).getBytes( StandardCharsets.US_ASCII ) );
            return md5.digest();
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Creates the identifier of a document that needs one without encryption, like PDF/A.
     *
     * @param time the time of printing in milliseconds
     * @return 16 bytes
     */
    public static byte[] createDocumentId( long time )
    {
        // The identifier is built the same way as for encrypted documents.
        return seedFromTime( time );
    }
}
