package com.inet.report.certificate;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.SignatureData;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * The class contains all information needed to sign output.
 *
 */
@PublicApi
public class CertificateInfo {

    /** type of keyStore: JKS ,P12*/
    private String keyStoreType;

    /** path to file or URL to store*/
    @Nonnull
    private String keyStorePath;

    /** The password that is used while the keystore is being created*/
    private String keyStorePassword;

    /** alias of key to sign*/
    private String keyAlias;

    /** password of the key*/
    private String keyPassword;

    /**
     * digest algorithm name to create signature
     */
    private String digestAlgorithmName;

    private SignatureProcessor processor;

    /** Properties-Hashcode -> CertificateInfo */
    private static HashMap<Integer, CertificateInfo> instances = new HashMap<>();

    /**
     * Constructor
     *
     * @param keyStoreType type of keyStore
     * @param keyStorePath path to file or URL to store
     * @param keyStorePassword password
     * @param keyAlias alias of key to sign
     * @param keyPassword password of the key
     * @param digestAlgorithmName digest algorithm name to create signature
     */
    private CertificateInfo( String keyStoreType, @Nonnull String keyStorePath, String keyStorePassword, String keyAlias, String keyPassword,
            String digestAlgorithmName ) {
        super();
        this.keyStoreType = keyStoreType;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
        this.digestAlgorithmName = digestAlgorithmName;
    }

    /**
     * return instance of certificate properties
     *
     * @param keyStoreType type of keyStore
     * @param keyStorePath path to file or URL to store
     * @param keyStorePassword password
     * @param keyAlias alias of key to sign
     * @param keyPassword password of the key
     * @param digestAlgorithmName digest algorithm name to create signature (can be null, default "SHA1" used in this case)
     * @return an instance of CertificateInfo
     * @throws IllegalArgumentException if a required parameter is missing or the keystore can not be loaded
     */
    public static synchronized CertificateInfo getInstance( @Nonnull String keyStoreType, @Nonnull String keyStorePath, @Nonnull String keyStorePassword, String keyAlias, String keyPassword,
            String digestAlgorithmName ) throws IllegalArgumentException {
        //check params
        String invalidParam = null;
        // Only the first failing check is reported. The key-password fallback is reached only when
        // type, path and store password are all present.
        if( keyStoreType == null || keyStoreType.length() == 0 ) {
            invalidParam = "keystore type is not defined";
        } else if( keyStorePath == null || keyStorePath.length() == 0 ) {
            invalidParam = "keystore file is not defined";
        } else if( keyStorePassword == null || keyStorePassword.length() == 0 ) {
            invalidParam = "keystore password is not defined";
        } else if( keyPassword == null || keyPassword.length() == 0 ) {
            keyPassword = keyStorePassword;
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "key password is not defined: keystore password will be used" );
            }
        }
        if( invalidParam != null ) {
            throw new IllegalArgumentException( "sign pdf failed: " + invalidParam );
        }
        // The default is applied before hashing, so a null digest name and "SHA1" map to the same
        // cached instance.
        if( digestAlgorithmName == null || digestAlgorithmName.length() == 0 ) {
            digestAlgorithmName = "SHA1";
        }
        // Instances are cached by a hash of all six settings. The passwords are hashed in their
        // stored form, before decryption.
        Integer hashcode = hashOf( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword, digestAlgorithmName );
        CertificateInfo result = instances.get( hashcode );
        if( result == null ) {
            Integer hashcode2 = null;
            if( keyPassword == null || keyPassword.length() == 0 ) {
                keyPassword = keyStorePassword;
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "key password is not defined: keystore password will be used" );
                }
                //add  second hashcode for same key and key password equals key storepassword
                hashcode2 = hashOf( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword, digestAlgorithmName );
            }
            try {
                //decrypt passwords
                keyStorePassword = Encryption.decrypt( keyStorePassword );
                keyPassword = Encryption.decrypt( keyPassword );
                // If the key password decrypts to an empty string, the keystore password is used
                // for the key.
                if( keyPassword.length() == 0 ) {
                    keyPassword = keyStorePassword;
                }
                result = new CertificateInfo( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword, digestAlgorithmName );
                result.initProcessor();
                // An instance is cached only after initProcessor succeeded. A failed call caches
                // nothing, so the next call tries again.
                instances.put( hashcode, result );
                if( hashcode2 != null ) {
                    instances.put( hashcode2, result );
                }
                return result;
            } catch( Throwable t ) {
                // Every failure, including keystore loading, is rethrown as
                // IllegalArgumentException with the original as cause.
                throw new IllegalArgumentException( "sign pdf failed: " + t.getMessage(), t );
            }
        }
        return result;
    }

    /**
     * load keystore, get key and init SignatureProcessor
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "only static conetnt is load")
    private void initProcessor() {
        //load key store
        KeyStore ks;
        try {
            ks = KeyStore.getInstance( keyStoreType );
        } catch( KeyStoreException e ) {
            throw new RuntimeException( "invalid or unknown type of keyStore: " + keyStoreType, e );
        }
        try( InputStream is = IOFunctions.getURLFromString( keyStorePath ).openStream() ) {
            ks.load( is, keyStorePassword.toCharArray() );
            if( !ks.aliases().hasMoreElements() ) {
                throw new RuntimeException( "Key store has no entries" );
            }
        } catch( RuntimeException re ) {
            throw re;
        } catch( FileNotFoundException e ) {
            throw new RuntimeException( "file " + keyStorePath + " not found", e );
        } catch( Exception e ) {
            throw new RuntimeException( "key store loading from  " + keyStorePath + " failed:" + e.getMessage(), e );
        }
        //get signature data
        SignatureData signatureData = BaseUtils.getSignatureData( ks, keyStorePassword, keyAlias, keyPassword, keyStorePath, keyStoreType, false );
        PrivateKey key = signatureData.getPrivateKey();
        try {
            int keyLength = 0;
            // Key length is the RSA modulus or the DSA parameter p in bits. For example, a
            // 2048-bit RSA key gives 2048. Any other algorithm is rejected.
            final String algorithm = key.getAlgorithm();
            if( "RSA".equals( algorithm ) ) {
                keyLength = ((RSAKey)key).getModulus().bitLength();
            } else if( "DSA".equals( algorithm ) ) {
                keyLength = ((DSAKey)key).getParams().getP().bitLength();
            } else {
                throw new RuntimeException( "Signature encryption with " + algorithm + " is not supported" );
            }
            // Without a processor, getSignatureProcessor throws IllegalStateException and
            // getCertificate returns null.
            if( keyLength != 0 ) {
                processor = new SignatureProcessor( keyLength, key, signatureData.getCertificate(), signatureData.getCertificateChain() );
            } else if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "key string is empty: no signature will be  set" );
            }
        } catch( Throwable ex ) {
            //generator throw exception
            throw new RuntimeException( "Key size can not be determned: " + ex.getMessage(), ex );
        }
    }

    /**
     * creates hashcode for given properties
     *
     * @param keyStoreType type of keyStore
     * @param keyStorePath path to file or URL to store
     * @param keyStorePassword password
     * @param keyAlias alias of key to sign
     * @param keyPassword password of the key
     * @param digestAlgorithmName digest algorithm name to create signature (can be null)
     * @return hashcode as Integer object
     * @throws IllegalArgumentException if the keystore type, path or password is null
     */
    private static Integer hashOf( String keyStoreType, String keyStorePath, String keyStorePassword, String keyAlias, String keyPassword, String digestAlgorithmName )
        throws IllegalArgumentException {
        // Type, path and store password must be non-null. Alias, key password and digest name may
        // be null and then add 0.
        if( keyStoreType == null ) {
            throw new IllegalArgumentException( "keyStoreType is null" );
        } else if( keyStorePath == null ) {
            throw new IllegalArgumentException( "keyStorePath is null" );
        } else if( keyStorePassword == null ) {
            throw new IllegalArgumentException( "keyStorePassword is null" );
        }
        final int prime = 31;
        int result = 1;
        result = prime * result + (digestAlgorithmName == null ? 0 : digestAlgorithmName.hashCode());
        result = prime * result + (keyAlias == null ? 0 : keyAlias.hashCode());
        result = prime * result + (keyPassword == null ? 0 : keyPassword.hashCode());
        result = prime * result + keyStorePassword.hashCode();
        result = prime * result + keyStorePath.hashCode();
        result = prime * result + keyStoreType.hashCode();
        return result;
    }

    /**
     * return certificate processor
     *
     * @param customDigestAlgorithmName custom digest algorithm name
     * @return SignatureProcessor
     */
    public SignatureProcessor getSignatureProcessor( String customDigestAlgorithmName ) {
        if( processor == null ) {
            throw new IllegalStateException( "processor is not initialized" );
        }
        // A null custom digest falls back to the digest configured for this instance, which is
        // "SHA1" unless another was given.
        if( customDigestAlgorithmName == null ) {
            customDigestAlgorithmName = digestAlgorithmName;
        }
        return processor.forDigest( customDigestAlgorithmName );
    }

    /**
     * Get the signing certificate.
     *
     * @return the certificate
     */
    public Certificate getCertificate() {
        if( processor != null ) {
            return processor.getCertificate();
        }
        return null;
    }

}
