package com.inet.report;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.annotation.Nullable;

/**
 * The key and the certificates of a signature.
 */
public interface SignatureData {

    /**
     * Returns the private key of the signature.
     * @return the key
     */
    PrivateKey getPrivateKey();

    /**
     * Returns the certificate of the key.
     * @return the certificate
     */
    Certificate getCertificate();

    /**
     * Returns the chain of the certificate.
     * @return the chain or null if the key store has none
     */
    @Nullable
    Certificate[] getCertificateChain();
}
