package com.inet.report.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the key and the certificates of a signature and creates the {@link Signer} that signs one document.
 */
public class SignatureProcessor {

    private final int           keyLength;

    private final PrivateKey    key;

    private final Certificate   certificate;

    private final Certificate[] chain;

    private final String        digestAlgorithm;

    /**
     * Creates a processor with the digest SHA-256.
     *
     * @param keyLength the length of the key in bits
     * @param key the private key
     * @param certificate the certificate of the key
     * @param chain the chain of the certificate, can be null
     */
    SignatureProcessor( int keyLength, @Nonnull PrivateKey key, @Nonnull Certificate certificate, @Nullable Certificate[] chain ) {
        this( keyLength, key, certificate, chain, "SHA-256" );
    }

    private SignatureProcessor( int keyLength, PrivateKey key, Certificate certificate, Certificate[] chain, String digestAlgorithm ) {
        this.keyLength = keyLength;
        this.key = key;
        this.certificate = certificate;
        // A missing or empty chain becomes a chain of the certificate alone, so the signature
        // always carries at least the signing certificate.
        this.chain = chain == null || chain.length == 0 ? new Certificate[] { certificate } : chain;
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * Returns a processor with the same key for another digest algorithm.
     *
     * @param digestAlgorithmName the name of the digest, e.g. "SHA1" or "SHA-256"
     * @return the processor
     */
    SignatureProcessor forDigest( @Nonnull String digestAlgorithmName ) {
        // Trimmed and upper-cased, so " sha256 " and "SHA256" end up the same.
        String name = digestAlgorithmName.trim().toUpperCase();
        // "SHA1" and "SHA256" are the names of the configuration, the JDK knows "SHA-1" and "SHA-256"
        if( name.matches( "SHA\\d+" ) ) {
            // E.g. "SHA256" becomes "SHA-256" and "SHA1" becomes "SHA-1"; names that already have
            // a dash, or "MD5", stay as they are.
            name = "SHA-" + name.substring( 3 );
        }
        // An unchanged digest returns this instance rather than a copy.
        if( name.equals( digestAlgorithm ) ) {
            return this;
        }
        return new SignatureProcessor( keyLength, key, certificate, chain, name );
    }

    /**
     * The certificate of the signature.
     *
     * @return the certificate
     */
    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * Creates the signer of one document.
     *
     * @return the signer
     * @throws IllegalStateException if the certificate is no X.509 certificate
     */
    public Signer createSigner() {
        // The signer needs the issuer and serial number of an X.509 certificate to name the signer
        // in the signature.
        if( !( certificate instanceof X509Certificate ) ) {
            throw new IllegalStateException( "Only X.509 certificates can sign: " + certificate.getType() );
        }
        return new Signer( key, (X509Certificate)certificate, chain, digestAlgorithm, keyLength );
    }
}
