package com.inet.report;

/**
 * Start up of the reporting engine.
 */
public class EngineStartup {

    /**
     * Registers the defaults of the engine configuration, for example the font path. The static initializer of
     * {@link ParameterApplier} does this, so it is loaded here.
     */
    public static void registerConfigDefaults() {
        // The result is ignored; the call only forces ParameterApplier to initialize.
        ParameterApplier.isUseNativeFonts();
    }
}
