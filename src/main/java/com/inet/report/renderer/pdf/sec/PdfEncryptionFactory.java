package com.inet.report.renderer.pdf.sec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates the {@link PdfEncryption} of the standard security handler from the algorithm name and the passwords.
 * Supported algorithms are RC4_40, RC4_128, AES_128 and AES_256; "DEFAULT_ALG" selects {@link PdfSecurityProfile#DEFAULT_ALG}.
 */
public class PdfEncryptionFactory
{
    private static final byte[] PADDING = { (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,
                                            (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
                                            (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
                                            (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A };

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * No instances.
     */
    private PdfEncryptionFactory()
    {
    }

    /**
     * Creates the encryption.
     *
     * @param algorithm the algorithm name, or "DEFAULT_ALG"
     * @param userPassword the password to open the document, null or empty for none
     * @param ownerPassword the password for full access; if empty a random one is used so that the permissions hold
     * @param permissions the /P value
     * @param encryptMetadata whether the metadata stream is encrypted
     * @param printTime the time of printing, mixed into the random owner password
     * @param fileId the first element of the document /ID
     * @return the encryption
     * @throws IllegalArgumentException if the algorithm is unknown
     */
    public static PdfEncryption create( String algorithm, @Nullable String userPassword, @Nullable String ownerPassword, int permissions,
                                        boolean encryptMetadata, Date printTime, byte[] fileId )
    {
        // The name is normalized, so " aes-128" selects AES_128. Any other name reaches the
        // default branch below.
        String alg = algorithm.trim().toUpperCase( Locale.ROOT ).replace( '-', '_' );
        if( "DEFAULT_ALG".equals( alg ) )
        {
            alg = PdfSecurityProfile.DEFAULT_ALG;
        }
        String user = userPassword != null ? userPassword : "";
        String owner = ownerPassword;
        if( owner == null || owner.isEmpty() )
        {
            byte[] seed = new byte[16];
            RANDOM.nextBytes( seed );
            // Without an owner password, a random one is built: the print time in hex plus 32 hex
            // digits from 16 random bytes. The user password then cannot open the document with
            // full rights.
            owner = Long.toHexString( printTime.getTime() ) + toHex( seed );
        }
        try
        {
            switch( alg )
            {
                case "RC4_40":
                    // The RC4 handlers ignore the encryptMetadata argument and always encrypt
                    // metadata.
                    return createRc4OrAes128( 1, 2, 5, user, owner, permissions, true, fileId );
                case "RC4_128":
                    return createRc4OrAes128( 2, 3, 16, user, owner, permissions, true, fileId );
                case "AES_128":
                    return createRc4OrAes128( 4, 4, 16, user, owner, permissions, encryptMetadata, fileId );
                case "AES_256":
                    return createAes256( user, owner, permissions, encryptMetadata );
                default:
                    throw new IllegalArgumentException( "Unknown PDF encryption algorithm: " + algorithm
                                                        + ". Supported are RC4_40, RC4_128, AES_128 and AES_256." );
            }
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * The algorithms 2 to 5 of the standard security handler for revisions 2 to 4.
     */
    private static PdfEncryption createRc4OrAes128( int version, int revision, int keyLength, String userPassword, String ownerPassword,
                                                    int permissions, boolean encryptMetadata, byte[] fileId )
                                                                                                              throws GeneralSecurityException
    {
        // algorithm 3: the owner string
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        byte[] hash = md5.digest( pad( ownerPassword ) );
        if( revision >= 3 )
        {
            // Revisions 3 and 4 rehash 50 more times, each time over only the first keyLength
            // bytes of the previous hash.
            for( int i = 0; i < 50; i++ )
            {
                hash = md5.digest( Arrays.copyOf( hash, keyLength ) );
            }
        }
        byte[] ownerRc4Key = Arrays.copyOf( hash, keyLength );
        // The /O string is the padded user password, RC4-encrypted with a key taken only from the
        // owner password. It is 32 bytes.
        byte[] owner = PdfEncryption.rc4( ownerRc4Key, pad( userPassword ) );
        if( revision >= 3 )
        {
            owner = xorRounds( ownerRc4Key, owner );
        }

        // algorithm 2: the file key
        md5.reset();
        md5.update( pad( userPassword ) );
        md5.update( owner );
        // The /P value enters low byte first, including its sign bits. For example, -4 gives FC FF
        // FF FF.
        md5.update( new byte[] { (byte)permissions, (byte)( permissions >> 8 ), (byte)( permissions >> 16 ), (byte)( permissions >> 24 ) } );
        // The file ID must equal the first /ID element written to the trailer. Otherwise readers
        // derive a different file key.
        md5.update( fileId );
        if( revision >= 4 && !encryptMetadata )
        {
            // This extra input is used only from revision 4 on, and only when metadata stays
            // unencrypted. It must match the /EncryptMetadata entry.
            md5.update( new byte[] { (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF } );
        }
        hash = md5.digest();
        if( revision >= 3 )
        {
            for( int i = 0; i < 50; i++ )
            {
                hash = md5.digest( Arrays.copyOf( hash, keyLength ) );
            }
        }
        byte[] fileKey = Arrays.copyOf( hash, keyLength );

        // algorithm 4 and 5: the user string
        byte[] user;
        if( revision == 2 )
        {
            // Revision 2 stores the padding string RC4-encrypted with the file key, 32 bytes, as
            // /U.
            user = PdfEncryption.rc4( fileKey, PADDING );
        }
        else
        {
            // Revisions 3 and 4 encrypt the 16-byte MD5 of the padding and the file ID with 20 RC4
            // passes in total.
            md5.reset();
            md5.update( PADDING );
            md5.update( fileId );
            byte[] encrypted = xorRounds( fileKey, PdfEncryption.rc4( fileKey, md5.digest() ) );
            user = Arrays.copyOf( encrypted, 32 ); // arbitrary padding to 32 bytes
        }
        return new PdfEncryption( version, revision, fileKey, owner, user, null, null, null, permissions, encryptMetadata );
    }

    /**
     * The algorithms 8 to 10 of the standard security handler for revision 6.
     */
    private static PdfEncryption createAes256( String userPassword, String ownerPassword, int permissions, boolean encryptMetadata )
                                                                                                                                    throws GeneralSecurityException
    {
        // For revision 6 the file key is random and does not come from the passwords. /UE and /OE
        // only wrap it.
        byte[] fileKey = randomBytes( 32 );
        byte[] userPw = saslPrep( userPassword );
        byte[] ownerPw = saslPrep( ownerPassword );

        byte[] userValidationSalt = randomBytes( 8 );
        byte[] userKeySalt = randomBytes( 8 );
        // /U is 48 bytes: the 32-byte hash, the 8-byte validation salt and the 8-byte key salt, in
        // that order.
        byte[] user = concat( hash2B( userPw, userValidationSalt, new byte[0] ), userValidationSalt, userKeySalt );
        // The 32-byte file key is exactly two AES blocks, so no padding is needed.
        byte[] userKey = aesNoPadding( hash2B( userPw, userKeySalt, new byte[0] ), fileKey );

        byte[] ownerValidationSalt = randomBytes( 8 );
        byte[] ownerKeySalt = randomBytes( 8 );
        // The owner hashes take the complete 48-byte /U as extra input, so /U must be built first.
        byte[] owner = concat( hash2B( ownerPw, ownerValidationSalt, user ), ownerValidationSalt, ownerKeySalt );
        byte[] ownerKey = aesNoPadding( hash2B( ownerPw, ownerKeySalt, user ), fileKey );

        byte[] permsPlain = new byte[16];
        permsPlain[0] = (byte)permissions;
        permsPlain[1] = (byte)( permissions >> 8 );
        permsPlain[2] = (byte)( permissions >> 16 );
        permsPlain[3] = (byte)( permissions >> 24 );
        // Bytes 4 to 7 are 0xFF. Byte 8 mirrors encryptMetadata, and bytes 12 to 15 are random.
        Arrays.fill( permsPlain, 4, 8, (byte)0xFF );
        permsPlain[8] = (byte)( encryptMetadata ? 'T' : 'F' );
        permsPlain[9] = 'a';
        permsPlain[10] = 'd';
        permsPlain[11] = 'b';
        System.arraycopy( randomBytes( 4 ), 0, permsPlain, 12, 4 );
        // ECB without padding works here because the input is exactly one 16-byte block.
        Cipher ecb = Cipher.getInstance( "AES/ECB/NoPadding" );
        ecb.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( fileKey, "AES" ) );
        byte[] perms = ecb.doFinal( permsPlain );

        return new PdfEncryption( 5, 6, fileKey, owner, user, ownerKey, userKey, perms, permissions, encryptMetadata );
    }

    /**
     * The hash of algorithm 2.B.
     */
    private static byte[] hash2B( byte[] password, byte[] salt, byte[] userData ) throws GeneralSecurityException
    {
        byte[] k = MessageDigest.getInstance( "SHA-256" ).digest( concat( password, salt, userData ) );
        Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );
        for( int round = 0;; round++ )
        {
            byte[] block = concat( password, k, userData );
            // The block is repeated 64 times. Since 64 is a multiple of 16, the length always
            // suits AES without padding.
            byte[] k1 = new byte[block.length * 64];
            for( int i = 0; i < 64; i++ )
            {
                System.arraycopy( block, 0, k1, i * block.length, block.length );
            }
            // The first 16 bytes of K are the AES-128 key and the next 16 are the IV. Each of the
            // three digests yields at least 32 bytes.
            cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( k, 0, 16, "AES" ), new IvParameterSpec( k, 16, 16 ) );
            byte[] e = cipher.doFinal( k1 );
            int sum = 0;
            for( int i = 0; i < 16; i++ )
            {
                sum += e[i] & 0xFF;
            }
            // The sum of the first 16 bytes of E, mod 3, picks the next digest.
            String digest = sum % 3 == 0 ? "SHA-256" : sum % 3 == 1 ? "SHA-384" : "SHA-512";
            k = MessageDigest.getInstance( digest ).digest( e );
            // At least 64 rounds run. After that the loop stops once the last byte of E is at most
            // round - 31. For example, round 63 needs a value of 32 or less.
            if( round >= 63 && ( e[e.length - 1] & 0xFF ) <= round + 1 - 32 )
            {
                break;
            }
        }
        // SHA-384 and SHA-512 results are cut to 32 bytes.
        return Arrays.copyOf( k, 32 );
    }

    /**
     * Encrypts the file key with AES 256 in CBC mode with a zero initialization vector and no padding.
     */
    private static byte[] aesNoPadding( byte[] key, byte[] data ) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );
        cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "AES" ), new IvParameterSpec( new byte[16] ) );
        return cipher.doFinal( data );
    }

    /**
     * Prepares a password for revision 6: normalized and UTF-8, at most 127 bytes.
     */
    private static byte[] saslPrep( String password )
    {
        byte[] bytes = Normalizer.normalize( password, Normalizer.Form.NFKC ).getBytes( StandardCharsets.UTF_8 );
        // Longer passwords keep only their first 127 bytes.
        return bytes.length > 127 ? Arrays.copyOf( bytes, 127 ) : bytes;
    }

    /**
     * Pads or truncates a password to 32 bytes with the padding string of the specification.
     */
    private static byte[] pad( String password )
    {
        // Characters outside Latin-1 become '?' here.
        byte[] bytes = password.getBytes( StandardCharsets.ISO_8859_1 );
        byte[] result = new byte[32];
        int length = Math.min( bytes.length, 32 );
        System.arraycopy( bytes, 0, result, 0, length );
        // For example, a 5-byte password is followed by the first 27 bytes of the padding.
        System.arraycopy( PADDING, 0, result, length, 32 - length );
        return result;
    }

    /**
     * The 19 additional RC4 rounds with the key XOR the round number of revision 3 and 4.
     */
    private static byte[] xorRounds( byte[] key, byte[] data )
    {
        byte[] result = data;
        byte[] roundKey = new byte[key.length];
        for( int i = 1; i <= 19; i++ )
        {
            for( int j = 0; j < key.length; j++ )
            {
                // Each round i XORs every key byte with i. Round 19 flips the bits 0x13.
                roundKey[j] = (byte)( key[j] ^ i );
            }
            result = PdfEncryption.rc4( roundKey, result );
        }
        return result;
    }

    private static byte[] randomBytes( int count )
    {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes( bytes );
        return bytes;
    }

    private static byte[] concat( byte[]... parts )
    {
        int length = 0;
        for( byte[] part : parts )
        {
            length += part.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for( byte[] part : parts )
        {
            System.arraycopy( part, 0, result, pos, part.length );
            pos += part.length;
        }
        return result;
    }

    private static String toHex( byte[] bytes )
    {
        StringBuilder builder = new StringBuilder( bytes.length * 2 );
        for( byte b : bytes )
        {
            // Each byte becomes two lowercase hex digits, with the sign masked off.
            builder.append( Character.forDigit( ( b >> 4 ) & 0x0F, 16 ) ).append( Character.forDigit( b & 0x0F, 16 ) );
        }
        return builder.toString();
    }
}
