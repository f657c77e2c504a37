package com.inet.report.renderer.pdf.sec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.inet.shared.utils.MemoryStream;

/**
 * The standard security handler, checked the way a PDF reader opens the file with the user password.
 */
public class PdfEncryptionTest {

    /** The padding string of the PDF specification. */
    private static final byte[] PADDING = HexFormat.of().parseHex( "28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A" );

    /**
     * The first element of the file /ID. The writer and the reader's key computation must get the
     * same bytes, because the file key is hashed from them.
     */
    private static final byte[] FILE_ID = HexFormat.of().parseHex( "00112233445566778899AABBCCDDEEFF" );

    /**
     * ISO-8859-1 maps each byte to one char, so the regular expressions below see the dictionary
     * byte for byte.
     */
    private static String dictionary( PdfEncryption encryption ) {
        MemoryStream out = new MemoryStream();
        encryption.writeEncryptionDictionary( out );
        return new String( out.toByteArray(), StandardCharsets.ISO_8859_1 );
    }

    /**
     * The space after the key keeps "U" from matching "/UE". A missing entry fails the test rather
     * than returning null.
     */
    private static byte[] hexEntry( String dictionary, String key ) {
        Matcher m = Pattern.compile( "/" + key + " <([0-9A-Fa-f]*)>" ).matcher( dictionary );
        assertTrue( m.find(), key + " in " + dictionary );
        return HexFormat.of().parseHex( m.group( 1 ) );
    }

    /**
     * Algorithm 2 of the specification: the file key from the user password, as a reader computes it.
     */
    private static byte[] readerFileKey( String dictionary, String userPassword, int revision, int keyLength ) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        // Pads the password to 32 bytes with the start of the padding string. For example, "user"
        // gives 4 password bytes and then 28 padding bytes. This holds only for passwords of at
        // most 32 Latin-1 characters, where the character count equals the byte count.
        byte[] pw = Arrays.copyOf( userPassword.getBytes( StandardCharsets.ISO_8859_1 ), 32 );
        System.arraycopy( PADDING, 0, pw, userPassword.length(), 32 - userPassword.length() );
        md5.update( pw );
        md5.update( hexEntry( dictionary, "O" ) );
        Matcher p = Pattern.compile( "/P (-?\\d+)" ).matcher( dictionary );
        assertTrue( p.find() );
        int permissions = Integer.parseInt( p.group( 1 ) );
        // /P goes into the hash as four bytes, low-order first. For example, -4 becomes FC FF FF
        // FF.
        md5.update( new byte[] { (byte)permissions, (byte)( permissions >> 8 ), (byte)( permissions >> 16 ), (byte)( permissions >> 24 ) } );
        md5.update( FILE_ID );
        byte[] hash = md5.digest();
        // Only revision 3 and later rehash, 50 times over the first keyLength bytes. Revision 2
        // uses the single digest.
        for( int i = 0; revision >= 3 && i < 50; i++ ) {
            hash = md5.digest( Arrays.copyOf( hash, keyLength ) );
        }
        // keyLength is 5 bytes for 40 bits and 16 bytes for 128 bits.
        return Arrays.copyOf( hash, keyLength );
    }

    @Test
    public void rc4KnownVector() {
        // The published RC4 test vector for key "Key" and plaintext "Plaintext".
        byte[] cipher = PdfEncryption.rc4( "Key".getBytes( StandardCharsets.US_ASCII ), "Plaintext".getBytes( StandardCharsets.US_ASCII ) );
        assertArrayEquals( HexFormat.of().parseHex( "BBF316E8D940AF0AD3" ), cipher );
    }

    @Test
    public void rc4FortyBitUserPasswordOpensDocument() throws Exception {
        int permissions = PdfSecurityProfile.permissionFlags( false, true );
        PdfEncryption encryption = PdfEncryptionFactory.create( "rc4-40", "user", "owner", permissions, true, new Date(), FILE_ID );
        String dict = dictionary( encryption );
        assertTrue( dict.startsWith( "<< /Filter /Standard /V 1 /R 2 /Length 40" ), dict );
        assertTrue( dict.endsWith( "/P " + permissions + " >>" ), dict );

        // algorithm 6: the user password is right if RC4(file key, padding) gives /U
        byte[] key = readerFileKey( dict, "user", 2, 5 );
        // In revision 2, /U is the padding string encrypted with the file key.
        assertArrayEquals( hexEntry( dict, "U" ), PdfEncryption.rc4( key, PADDING ) );

        // algorithm 1: object 7 decrypts with MD5(key, object number, generation) cut to key length + 5
        encryption.initObjectKey( 7, 0 );
        byte[] cipher = encryption.encrypt( "BT (Hello) Tj ET".getBytes( StandardCharsets.US_ASCII ) ).toByteArray();
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        md5.update( key );
        // The object number as three low-order-first bytes, then the generation as two bytes.
        md5.update( new byte[] { 7, 0, 0, 0, 0 } );
        // Cut to the key length plus 5, capped at 16. With a 5-byte key that gives 10 bytes.
        byte[] objectKey = Arrays.copyOf( md5.digest(), 10 );
        assertEquals( "BT (Hello) Tj ET", new String( PdfEncryption.rc4( objectKey, cipher ), StandardCharsets.US_ASCII ) );
    }

    @Test
    public void aes128StreamsDecryptWithSaltedObjectKey() throws Exception {
        // An empty user password and a null owner password.
        PdfEncryption encryption = PdfEncryptionFactory.create( "AES_128", "", null, PdfSecurityProfile.permissionFlags( true, true ), true,
                                                                new Date(), FILE_ID );
        String dict = dictionary( encryption );
        assertTrue( dict.contains( "/V 4 /R 4 /Length 128 /CF << /StdCF << /AuthEvent /DocOpen /CFM /AESV2 /Length 16 >> >> /StmF /StdCF /StrF /StdCF" ), dict );

        // algorithm 5: first 16 bytes of /U are RC4 of MD5(padding, ID) with the key, then 19 rounds with key XOR i
        byte[] key = readerFileKey( dict, "", 4, 16 );
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        md5.update( PADDING );
        // digest() resets md5, so the same instance starts a new hash below.
        byte[] check = PdfEncryption.rc4( key, md5.digest( FILE_ID ) );
        for( int i = 1; i <= 19; i++ ) {
            byte[] roundKey = key.clone();
            for( int j = 0; j < roundKey.length; j++ ) {
                // Round i encrypts with every key byte XORed with i, for rounds 1 to 19.
                roundKey[j] ^= i;
            }
            check = PdfEncryption.rc4( roundKey, check );
        }
        // Only the first 16 bytes of /U are checked; the last 16 are not compared.
        assertArrayEquals( check, Arrays.copyOf( hexEntry( dict, "U" ), 16 ) );

        encryption.initObjectKey( 3, 0 );
        byte[] data = encryption.encrypt( "stream data".getBytes( StandardCharsets.US_ASCII ) ).toByteArray();
        md5.update( key );
        md5.update( new byte[] { 3, 0, 0, 0, 0 } );
        // AES object keys append "sAlT". Key length 16 + 5 = 21 is capped at 16, so the whole MD5
        // digest is the AES key.
        md5.update( "sAlT".getBytes( StandardCharsets.US_ASCII ) );
        Cipher aes = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        // The first 16 bytes of the stream are the IV; the rest is CBC data with PKCS#5 padding.
        aes.init( Cipher.DECRYPT_MODE, new SecretKeySpec( md5.digest(), "AES" ), new IvParameterSpec( data, 0, 16 ) );
        assertEquals( "stream data", new String( aes.doFinal( data, 16, data.length - 16 ), StandardCharsets.US_ASCII ) );
    }

    @Test
    public void aes256DictionaryAndUnknownAlgorithm() {
        // A non-ASCII user password. Passing false here, where the other tests pass true, goes
        // with the expected /EncryptMetadata false.
        String dict = dictionary( PdfEncryptionFactory.create( "DEFAULT_ALG", "ü-user", "owner", -4, false, new Date(), FILE_ID ) );
        assertTrue( dict.startsWith( "<< /Filter /Standard /V 5 /R 6 /Length 256" ), dict );
        assertTrue( dict.contains( "/CFM /AESV3 /Length 32" ) && dict.contains( "/EncryptMetadata false" ), dict );
        // Revision 6 sizes: /U and /O are a 32-byte hash plus two 8-byte salts, /UE is a 32-byte
        // encrypted key, and /Perms is one 16-byte AES block.
        assertEquals( 48, hexEntry( dict, "U" ).length );
        assertEquals( 48, hexEntry( dict, "O" ).length );
        assertEquals( 32, hexEntry( dict, "UE" ).length );
        assertEquals( 16, hexEntry( dict, "Perms" ).length );

        // An unknown algorithm name is refused instead of falling back to a default.
        assertThrows( IllegalArgumentException.class, () -> PdfEncryptionFactory.create( "DES", "", "", -4, true, new Date(), FILE_ID ) );
    }

    @Test
    public void permissionsAndParameters() {
        assertEquals( -4, PdfSecurityProfile.permissionFlags( true, true ) );
        // -4 is 0xFFFFFFFC. This value has 4, 16 and 2048 cleared, which are permission bits 3, 5
        // and 12 (print, copy, high-quality print).
        assertEquals( 0xFFFFF7E8, PdfSecurityProfile.permissionFlags( false, false ) );

        Properties props = new Properties();
        // A blank algorithm with no password means no encryption. An owner password alone selects
        // DEFAULT_ALG and leaves the user password null.
        props.setProperty( "algtype", " " );
        assertNull( PdfSecurityProfile.securityParams( props )[0], "blank algorithm and no password: no encryption" );
        props.setProperty( "opass", "o" );
        assertArrayEquals( new String[] { "DEFAULT_ALG", null, "o" }, PdfSecurityProfile.securityParams( props ) );
    }
}
