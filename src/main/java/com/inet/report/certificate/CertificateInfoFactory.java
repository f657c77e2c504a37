package com.inet.report.certificate;

import com.inet.annotations.PublicApi;
import com.inet.report.Engine;

/**
 * Provides the certificate information used to sign the output of an engine.
 *
 */
@PublicApi
public interface CertificateInfoFactory {

    /**
     * A object with all data for signig will be returned.
     *
     * @param engine the engine whose output is signed
     * @return the certificate information
     */
    public CertificateInfo getCertificateInfo(Engine engine);

}
