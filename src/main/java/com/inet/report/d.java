package com.inet.report;

/**
 * Start up of the reporting engine, under the short name that the plugin uses.
 */
public class d {

    /**
     * Registers the defaults of the engine configuration, for example the font path. The static initializer of
     * {@link ParameterApplier} does this, so it is loaded here.
     */
    public static void aj() {
        ParameterApplier.isUseNativeFonts();
    }
}
