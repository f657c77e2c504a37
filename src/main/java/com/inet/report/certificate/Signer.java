package com.inet.report.certificate;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * Signs one document: the bytes of the document are given to {@link #updateDigest(byte[])} and
 * {@link #updateDigestRange(byte[], int, int)}, then {@link #createSignature(boolean)} creates a detached
 * PKCS #7 (CMS) signature of them with the certificate chain. The signature always has the length of
 * {@link #getSignatureLength()} bytes, padded with zeros, so that a placeholder of this length can be written
 * into the document before the signature is known.
 */
public class Signer {

    private static final String   OID_DATA           = "1.2.840.113549.1.7.1";

    private static final String   OID_SIGNED_DATA    = "1.2.840.113549.1.7.2";

    private static final String   OID_CONTENT_TYPE   = "1.2.840.113549.1.9.3";

    private static final String   OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";

    private static final String   OID_SIGNING_TIME   = "1.2.840.113549.1.9.5";

    private static final String   OID_RSA            = "1.2.840.113549.1.1.1";

    private static final String   OID_DSA            = "1.2.840.10040.4.1";

    private static final String   OID_EC             = "1.2.840.10045.2.1";

    private static final char[]   HEX                = "0123456789ABCDEF".toCharArray();

    private final PrivateKey      key;

    private final X509Certificate certificate;

    private final Certificate[]   chain;

    private final String          digestAlgorithm;

    private final MessageDigest   digest;

    private final int             signatureLength;

    /**
     * Creates a signer.
     *
     * @param key the private key
     * @param certificate the certificate of the key
     * @param chain the certificate chain, with the certificate
     * @param digestAlgorithm the digest, e.g. "SHA-256"
     * @param keyLength the length of the key in bits
     * @throws IllegalArgumentException if the digest is not known
     */
    Signer( @Nonnull PrivateKey key, @Nonnull X509Certificate certificate, @Nonnull Certificate[] chain, @Nonnull String digestAlgorithm, int keyLength ) {
        this.key = key;
        this.certificate = certificate;
        this.chain = chain;
        this.digestAlgorithm = digestAlgorithm;
        try {
            this.digest = MessageDigest.getInstance( digestAlgorithm );
        } catch( GeneralSecurityException e ) {
            throw new IllegalArgumentException( "Unknown digest algorithm: " + digestAlgorithm, e );
        }
        int certificates = 0;
        for( Certificate cert : chain ) {
            try {
                certificates += cert.getEncoded().length;
            } catch( GeneralSecurityException e ) {
                throw new IllegalArgumentException( "Certificate can not be encoded", e );
            }
        }
        // the certificates, the signature value, the issuer, the attributes and the structure
        this.signatureLength = certificates + certificate.getIssuerX500Principal().getEncoded().length + 2 * ( keyLength / 8 ) + 1024;
    }

    /**
     * The length of the signature in bytes.
     *
     * @return the length
     */
    public int getSignatureLength() {
        return signatureLength;
    }

    /**
     * Creates the placeholder of the signature. It takes the same space in the document as the signature of
     * {@link #createSignature(boolean) createSignature( true )}.
     *
     * @param hex true if the caller writes every byte of the placeholder as two hex digits, as a PDF writer
     *            does for its /Contents; false for the placeholder already as hex digits
     * @return the zero bytes of the length of the signature, or twice as many '0' digits
     */
    public byte[] createPlaceholder( boolean hex ) {
        if( hex ) {
            // The caller writes each byte as two hex digits, so these signatureLength zero bytes
            // take as much room as the 2 * signatureLength digits of createSignature( true ).
            return new byte[signatureLength];
        }
        byte[] digits = new byte[2 * signatureLength];
        Arrays.fill( digits, (byte)'0' );
        return digits;
    }

    /**
     * Adds bytes of the document to the digest.
     *
     * @param data the bytes
     */
    public void updateDigest( byte[] data ) {
        digest.update( data );
    }

    /**
     * Adds a part of bytes of the document to the digest.
     *
     * @param data the bytes
     * @param offset the first byte
     * @param length the count of bytes
     */
    public void updateDigestRange( byte[] data, int offset, int length ) {
        digest.update( data, offset, length );
    }

    /**
     * Creates the signature of all bytes given to the digest.
     *
     * @param hex true for the signature as hex digits, e.g. for the /Contents of a PDF
     * @return the signature padded with zeros to {@link #getSignatureLength()} bytes, as hex digits twice as
     *         many chars
     * @throws IllegalStateException if signing fails or the signature is longer than expected
     */
    public byte[] createSignature( boolean hex ) {
        byte[] cms;
        try {
            // MessageDigest.digest() resets the digest, so call this once, after all bytes of the
            // document are given.
            cms = createSignedData( digest.digest() );
        } catch( GeneralSecurityException e ) {
            throw new IllegalStateException( "Signing failed: " + e.getMessage(), e );
        }
        // The placeholder already written has this fixed size; a longer signature can not fit into
        // it.
        if( cms.length > signatureLength ) {
            throw new IllegalStateException( "Signature too long: " + cms.length + " > " + signatureLength );
        }
        // Trailing zero bytes fill up to the placeholder length.
        byte[] padded = Arrays.copyOf( cms, signatureLength );
        if( !hex ) {
            return padded;
        }
        byte[] digits = new byte[2 * padded.length];
        for( int i = 0; i < padded.length; i++ ) {
            // High half first, upper-case digits: byte 0x3A gives "3A". The mask drops the sign
            // extension of negative bytes, so 0xF0 gives "F0".
            digits[2 * i] = (byte)HEX[( padded[i] >> 4 ) & 0xF];
            digits[2 * i + 1] = (byte)HEX[padded[i] & 0xF];
        }
        return digits;
    }

    /**
     * Creates the CMS signed data with the signed attributes content type, signing time and message digest.
     *
     * @param documentDigest the digest of the document
     * @return the DER encoding of the content info
     * @throws GeneralSecurityException if signing fails
     */
    private byte[] createSignedData( byte[] documentDigest ) throws GeneralSecurityException {
        // The digest algorithm identifier with NULL parameters (0x05 0x00).
        byte[] digestAlgorithmId = sequence( oid( getDigestOid() ), new byte[] { 0x05, 0x00 } );

        // UTCTime needs a two-digit year and the time in UTC; Locale.ROOT keeps the digits ASCII.
        SimpleDateFormat utc = new SimpleDateFormat( "yyMMddHHmmss'Z'", Locale.ROOT );
        utc.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        byte[][] attributes = {
            sequence( oid( OID_CONTENT_TYPE ), tlv( 0x31, oid( OID_DATA ) ) ),
            sequence( oid( OID_SIGNING_TIME ), tlv( 0x31, tlv( 0x17, utc.format( new Date() ).getBytes( StandardCharsets.US_ASCII ) ) ) ),
            sequence( oid( OID_MESSAGE_DIGEST ), tlv( 0x31, tlv( 0x04, documentDigest ) ) ) };
        // DER sorts the elements of a SET OF by their encoding
        Arrays.sort( attributes, Arrays::compareUnsigned );
        byte[] signedAttributes = tlv( 0x31, concat( attributes ) );

        String keyAlgorithm = key.getAlgorithm();
        String signatureKeyAlgorithm = "EC".equals( keyAlgorithm ) ? "ECDSA" : keyAlgorithm;
        // E.g. "SHA-256" with an RSA key gives "SHA256withRSA", with an EC key "SHA256withECDSA".
        Signature signature = Signature.getInstance( digestAlgorithm.replace( "-", "" ) + "with" + signatureKeyAlgorithm );
        signature.initSign( key );
        // The signature covers the attributes encoded as a SET (tag 0x31), not the document; the
        // document is bound only through the message digest attribute.
        signature.update( signedAttributes );
        byte[] signatureValue = signature.sign();
        // RSA gets NULL parameters, EC and DSA get no parameters.
        byte[] signatureAlgorithmId = "RSA".equals( keyAlgorithm ) ? sequence( oid( OID_RSA ), new byte[] { 0x05, 0x00 } )
                        : "EC".equals( keyAlgorithm ) ? sequence( oid( OID_EC ) ) : sequence( oid( OID_DSA ) );

        // Issuer and serial number name the signing certificate.
        byte[] signerIdentifier = sequence( certificate.getIssuerX500Principal().getEncoded(), integer( certificate.getSerialNumber() ) );
        // the signed attributes are implicitly tagged [0] in the signer info
        byte[] implicitAttributes = signedAttributes.clone();
        // Only the tag byte changes; length and content stay, so the signature made over the SET
        // form still verifies.
        implicitAttributes[0] = (byte)0xA0;
        // Version 1, as for an issuer and serial number signer identifier.
        byte[] signerInfo = sequence( integer( BigInteger.ONE ), signerIdentifier, digestAlgorithmId, implicitAttributes, signatureAlgorithmId,
                                      tlv( 0x04, signatureValue ) );

        byte[][] certificates = new byte[chain.length][];
        for( int i = 0; i < chain.length; i++ ) {
            certificates[i] = chain[i].getEncoded();
        }
        // The content info has only the data type and no content, which makes the signature
        // detached; the certificates go into the [0] field in chain order.
        byte[] signedData = sequence( integer( BigInteger.ONE ), tlv( 0x31, digestAlgorithmId ), sequence( oid( OID_DATA ) ),
                                      tlv( 0xA0, concat( certificates ) ), tlv( 0x31, signerInfo ) );
        return sequence( oid( OID_SIGNED_DATA ), tlv( 0xA0, signedData ) );
    }

    /**
     * The object identifier of the digest algorithm.
     *
     * @return the OID
     * @throws GeneralSecurityException if the digest is not supported in signatures
     */
    private String getDigestOid() throws GeneralSecurityException {
        // Only the dashed JDK names match here; a digest MessageDigest knows but not listed passes
        // the constructor and fails only in createSignature.
        switch( digestAlgorithm ) {
            case "SHA-1":
                return "1.3.14.3.2.26";
            case "SHA-256":
                return "2.16.840.1.101.3.4.2.1";
            case "SHA-384":
                return "2.16.840.1.101.3.4.2.2";
            case "SHA-512":
                return "2.16.840.1.101.3.4.2.3";
            case "SHA-224":
                return "2.16.840.1.101.3.4.2.4";
            case "MD5":
                return "1.2.840.113549.2.5";
            default:
                throw new GeneralSecurityException( "Digest algorithm not supported for signatures: " + digestAlgorithm );
        }
    }

    /**
     * Encodes a DER element.
     *
     * @param tag the tag
     * @param content the content
     * @return the element
     */
    private static byte[] tlv( int tag, byte[] content ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream( content.length + 6 );
        out.write( tag );
        int length = content.length;
        // Lengths below 128 take one byte; longer ones take 0x80 plus the count of length bytes,
        // e.g. 300 gives 0x82 0x01 0x2C.
        if( length < 0x80 ) {
            out.write( length );
        } else {
            // The count of bytes holding the significant bits: 300 has 9 bits, (9 + 7) / 8 = 2.
            int bytes = ( 32 - Integer.numberOfLeadingZeros( length ) + 7 ) / 8;
            out.write( 0x80 | bytes );
            for( int i = bytes - 1; i >= 0; i-- ) {
                out.write( length >> ( 8 * i ) );
            }
        }
        out.write( content, 0, content.length );
        return out.toByteArray();
    }

    /**
     * Encodes a DER sequence.
     *
     * @param elements the encoded elements
     * @return the sequence
     */
    private static byte[] sequence( byte[]... elements ) {
        return tlv( 0x30, concat( elements ) );
    }

    /**
     * Encodes a DER integer.
     *
     * @param value the value
     * @return the integer
     */
    private static byte[] integer( BigInteger value ) {
        // toByteArray gives the shortest two's complement form, with a leading zero when the top
        // bit is set, as a DER INTEGER needs.
        return tlv( 0x02, value.toByteArray() );
    }

    /**
     * Encodes a DER object identifier.
     *
     * @param oid the identifier in dotted form
     * @return the identifier
     */
    private static byte[] oid( String oid ) {
        String[] parts = oid.split( "\\." );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one byte, e.g. "1.2" gives 42.
        out.write( Integer.parseInt( parts[0] ) * 40 + Integer.parseInt( parts[1] ) );
        for( int i = 2; i < parts.length; i++ ) {
            long value = Long.parseLong( parts[i] );
            // Base-128 groups, high bit set on all but the last, e.g. 840 gives 0x86 0x48. The
            // minimum of one group still writes a byte for the value 0.
            int groups = Math.max( 1, ( 64 - Long.numberOfLeadingZeros( value ) + 6 ) / 7 );
            for( int g = groups - 1; g >= 0; g-- ) {
                int b = (int)( ( value >> ( 7 * g ) ) & 0x7F );
                out.write( g > 0 ? b | 0x80 : b );
            }
        }
        return tlv( 0x06, out.toByteArray() );
    }

    /**
     * Joins byte arrays.
     *
     * @param parts the arrays
     * @return the joined bytes
     */
    private static byte[] concat( byte[]... parts ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( byte[] part : parts ) {
            out.write( part, 0, part.length );
        }
        return out.toByteArray();
    }
}
