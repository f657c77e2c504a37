package com.inet.report;

import java.util.Properties;

/**
 * Applies the parameters of a request to the engine of a renderer, under the short name that some callers use.
 */
public class bd {

    /**
     * Applies the report properties, prompt values and user properties to the engine of the renderer.
     *
     * @param renderer the renderer whose engine is set up
     * @param properties the parameters, for example "promptonrefresh"
     * @param hasReport true if the engine already has its report, so no report file is required
     * @throws ReportException if a parameter is invalid or a prompt value is requested
     */
    public static void a( ReportRenderer<?> renderer, Properties properties, boolean hasReport ) throws ReportException {
        Engine engine = renderer.getEngine();
        ParameterApplier.applyParameters( null, engine, properties, null, null, hasReport );
    }
}
