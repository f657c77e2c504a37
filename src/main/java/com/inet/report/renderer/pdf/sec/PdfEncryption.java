package com.inet.report.renderer.pdf.sec;

import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler of a PDF document. It holds the file key that {@link PdfEncryptionFactory} computed
 * from the passwords, encrypts strings and streams object by object, and writes the encryption dictionary.
 */
public class PdfEncryption
{
    private static final byte[] SALT = { 's', 'A', 'l', 'T' };

    private final SecureRandom random = new SecureRandom();

    private final int version;

    private final int revision;

    private final byte[] fileKey;

    private final byte[] owner;

    private final byte[] user;

    private final byte[] ownerKey;

    private final byte[] userKey;

    private final byte[] perms;

    private final int permissions;

    private final boolean encryptMetadata;

    /**
     * Key of the object chosen last. It starts as the file key so encrypt works before any
     * initObjectKey call, and it changes per object, so one instance serves one object at a time.
     */
    private byte[] objectKey;

    /**
     * Creates the handler.
     *
     * @param version the /V value: 1 RC4 40 bit, 2 RC4 128 bit, 4 AES 128 bit, 5 AES 256 bit
     * @param revision the /R value of the standard security handler
     * @param fileKey the file encryption key
     * @param owner the /O string
     * @param user the /U string
     * @param ownerKey the /OE string, only for revision 6
     * @param userKey the /UE string, only for revision 6
     * @param perms the /Perms string, only for revision 6
     * @param permissions the /P value
     * @param encryptMetadata whether the metadata stream is encrypted
     */
    PdfEncryption( int version, int revision, byte[] fileKey, byte[] owner, byte[] user, byte[] ownerKey, byte[] userKey, byte[] perms,
                   int permissions, boolean encryptMetadata )
    {
        this.version = version;
        this.revision = revision;
        this.fileKey = fileKey;
        this.owner = owner;
        this.user = user;
        this.ownerKey = ownerKey;
        this.userKey = userKey;
        this.perms = perms;
        this.permissions = permissions;
        this.encryptMetadata = encryptMetadata;
        this.objectKey = fileKey;
    }

    /**
     * Selects the object whose data is encrypted by the next calls of {@link #encrypt(byte[])}.
     *
     * @param objectNumber the number of the object
     * @param generation the generation of the object
     */
    public void initObjectKey( int objectNumber, int generation )
    {
        if( isAes256() )
        {
            objectKey = fileKey; // revision 6 uses the file key for all objects
            return;
        }
        try
        {
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            md5.update( fileKey );
            // Only the low three bytes of the object number and the low two of the generation
            // enter the hash, low byte first. For example, object 300 gives 0x2C, 0x01, 0x00.
            md5.update( new byte[] { (byte)objectNumber, (byte)( objectNumber >> 8 ), (byte)( objectNumber >> 16 ), (byte)generation,
                                     (byte)( generation >> 8 ) } );
            if( version == 4 )
            {
                // Only AES 128 (version 4) appends the salt after the object bytes. RC4 object
                // keys are hashed without it.
                md5.update( SALT );
            }
            byte[] hash = md5.digest();
            // The object key is five bytes longer than the file key, capped at 16. A 5-byte RC4 40
            // key gives 10 bytes, and a 16-byte key gives 16.
            int length = Math.min( fileKey.length + 5, 16 );
            objectKey = new byte[length];
            System.arraycopy( hash, 0, objectKey, 0, length );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Encrypts the data of a string or stream with the key of the current object.
     *
     * @param data the plain data
     * @return the encrypted data; for AES the random initialization vector comes first
     */
    public MemoryStream encrypt( @Nonnull byte[] data )
    {
        // The 32 spare bytes cover the 16-byte IV plus up to one block of PKCS5 padding.
        MemoryStream out = new MemoryStream( data.length + 32 );
        if( version >= 4 )
        {
            try
            {
                // A fresh random IV is used for every call and written before the ciphertext so a
                // reader can recover it. For example, 20 plain bytes become 16 + 32 = 48 bytes.
                byte[] iv = new byte[16];
                random.nextBytes( iv );
                Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
                cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( objectKey, "AES" ), new IvParameterSpec( iv ) );
                out.write( iv );
                out.write( cipher.doFinal( data ) );
            }
            catch( GeneralSecurityException e )
            {
                throw new IllegalStateException( e );
            }
        }
        else
        {
            // RC4 output has exactly the input length and no IV.
            out.write( rc4( objectKey, data ) );
        }
        return out;
    }

    /**
     * Writes the entries of the encryption dictionary, with the dictionary delimiters.
     *
     * @param out the target stream
     */
    public void writeEncryptionDictionary( @Nonnull MemoryStream out )
    {
        // This /Length is in bits: 40 for version 1, 256 for version 5, and 128 for the others.
        out.writeASCII( "<< /Filter /Standard /V " + version + " /R " + revision + " /Length " + ( version == 1 ? 40 : isAes256() ? 256 : 128 ) );
        if( version >= 4 )
        {
            // Inside the crypt filter /Length counts bytes, so it is 32 for AESV3 and 16 for
            // AESV2.
            out.writeASCII( " /CF << /StdCF << /AuthEvent /DocOpen /CFM " + ( isAes256() ? "/AESV3 /Length 32" : "/AESV2 /Length 16" )
                            + " >> >> /StmF /StdCF /StrF /StdCF" );
            // /EncryptMetadata is only written for the AES handlers. The RC4 handlers are always
            // created with metadata encrypted.
            if( !encryptMetadata )
            {
                out.writeASCII( " /EncryptMetadata false" );
            }
        }
        out.writeASCII( "\n/O " );
        PdfStringWriter.writeHex( owner, out );
        out.writeASCII( "\n/U " );
        PdfStringWriter.writeHex( user, out );
        // /OE, /UE and /Perms exist only for revision 6. In the other revisions these fields are
        // null.
        if( isAes256() )
        {
            out.writeASCII( "\n/OE " );
            PdfStringWriter.writeHex( ownerKey, out );
            out.writeASCII( "\n/UE " );
            PdfStringWriter.writeHex( userKey, out );
            out.writeASCII( "\n/Perms " );
            PdfStringWriter.writeHex( perms, out );
        }
        out.writeASCII( "\n/P " + permissions + " >>" );
    }

    /**
     * @return true for the AES 256 bit handler of revision 6
     */
    private boolean isAes256()
    {
        return version == 5;
    }

    /**
     * Encrypts or decrypts with the RC4 stream cipher.
     *
     * @param key the key
     * @param data the data
     * @return the result
     */
    static byte[] rc4( byte[] key, byte[] data )
    {
        // This is the key schedule. An empty key makes i % key.length throw ArithmeticException.
        int[] s = new int[256];
        for( int i = 0; i < 256; i++ )
        {
            s[i] = i;
        }
        for( int i = 0, j = 0; i < 256; i++ )
        {
            j = ( j + s[i] + ( key[i % key.length] & 0xFF ) ) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] result = new byte[data.length];
        // The state is rebuilt on every call, so the same call both encrypts and decrypts, and the
        // calls do not depend on each other.
        for( int n = 0, i = 0, j = 0; n < data.length; n++ )
        {
            i = ( i + 1 ) & 0xFF;
            j = ( j + s[i] ) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            result[n] = (byte)( data[n] ^ s[( s[i] + s[j] ) & 0xFF] );
        }
        return result;
    }
}
