package com.inet.report.certificate;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.report.Engine;

import javax.annotation.Nonnull;

/**
 * The certificate factory that is used when the signing of PDF files is switched on in the configuration: all
 * reports are signed with the key of the keystore that the configuration names.
 */
public class DefaultCertificateInfoFactory implements CertificateInfoFactory {

    private final String keyStoreType;

    private final String keyStorePath;

    private final String keyStorePassword;

    private final String keyAlias;

    private final String keyPassword;

    /**
     * Reads the settings of the keystore.
     *
     * @param config the configuration
     * @throws IllegalArgumentException if the configuration names no keystore or the keystore can not be loaded
     */
    public DefaultCertificateInfoFactory( @Nonnull Configuration config ) throws IllegalArgumentException {
        // Each setting falls back to the default of its key when the configuration has no value.
        keyStoreType = get( config, ConfigKey.SIGN_KEYSTORE_TYPE );
        keyStorePath = get( config, ConfigKey.SIGN_KEYSTORE_FILE );
        keyStorePassword = get( config, ConfigKey.SIGN_KEYSTORE_PASSWORD );
        keyAlias = get( config, ConfigKey.SIGN_KEY_NAME );
        keyPassword = get( config, ConfigKey.SIGN_KEY_PASSWORD );
        // fail early on a wrong configuration; the instance is cached
        CertificateInfo.getInstance( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword, null );
    }

    /**
     * Reads a setting.
     *
     * @param config the configuration
     * @param key the key
     * @return the value or the default of the key
     */
    private static String get( Configuration config, ConfigKey key ) {
        return config.get( key.getKey(), key.getDefault() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CertificateInfo getCertificateInfo( Engine engine ) {
        // The engine is not used: every report gets the certificate of the same five settings read
        // in the constructor.
        return CertificateInfo.getInstance( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword, null );
    }
}
