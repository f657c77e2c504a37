package com.inet.report;

import com.inet.annotations.PublicApi;

import java.util.Properties;

/**
 * Checks and changes the parameters of a report request before the report is run, for example to reject
 * parameters that a user may not set. An implementation is configured with its class name or provided by a
 * plugin.
 */
@PublicApi
public interface PropertiesChecker {

    /**
     * Checks the parameters of a request before the report is looked up in the cache.
     * @param props the parameters, can be changed
     * @param req the request, can be null
     * @throws ReportException to reject the request
     */
    void checkProperties( Properties props, Object req ) throws ReportException;

    /**
     * Checks the parameters of a request after the engine was created with the report.
     * @param engine the engine of the report
     * @param props the parameters, can be changed
     * @param req the request, can be null
     * @throws ReportException to reject the request
     */
    void checkProperties( Engine engine, Properties props, Object req ) throws ReportException;
}
