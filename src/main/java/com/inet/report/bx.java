package com.inet.report;

import java.util.Properties;

/**
 * Access to the settings and the data of an engine, under the short name that some callers use. The work is done
 * by {@link ParameterApplier}.
 */
public class bx {

    /**
     * Returns whether the fonts of the system are used without font mapping.
     * @return true for native fonts
     */
    public static boolean isUseNativeFonts() {
        return ParameterApplier.isUseNativeFonts();
    }

    /**
     * Returns the renderer of an engine.
     * @param engine the engine
     * @return the renderer
     */
    public static ReportRenderer<?> h( Engine engine ) {
        return ParameterApplier.getEngineState( engine );
    }

    /**
     * Parses the parameters of a query string into properties.
     * @param queryString the query string
     * @param properties the properties that receive the parameters
     * @param logErrors true to log parameters that are set twice
     */
    public static void c( String queryString, Properties properties, boolean logErrors ) {
        ParameterApplier.parseQueryString( queryString, properties, logErrors );
    }

    /**
     * Fetches the data of an engine without rendering it.
     * @param engine the engine
     * @return the data handler with the data
     * @throws ReportException if the data can not be fetched
     */
    public static ReportDataHandler getAdHocData( Engine engine ) throws ReportException {
        return ParameterApplier.getAdHocData( engine );
    }
}
