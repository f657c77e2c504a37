package com.inet.report;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.annotation.Nullable;

/**
 * The private key of a signature with its certificate and the chain of the certificate, read from a key store.
 */
public class KeyCertificatePair implements SignatureData {

    private final PrivateKey privateKey;

    private final Certificate certificate;

    /**
     * Null when the key store gave no chain. The array is kept as passed in and
     * getCertificateChain returns that same array.
     */
    private final Certificate[] certificateChain;

    /**
     * Creates the pair.
     * @param privateKey the private key
     * @param certificate the certificate of the key
     * @param certificateChain the chain of the certificate, can be null
     */
    KeyCertificatePair( PrivateKey privateKey, Certificate certificate, @Nullable Certificate[] certificateChain ) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public Certificate getCertificate() {
        return certificate;
    }

    @Override
    @Nullable
    public Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
