package com.inet.report;

import java.util.ResourceBundle;

/**
 * The settings of the engine that the renderers read: the font mode and the translations of a report.
 */
class EngineSettings {

    /**
     * Returns whether the fonts of the system are used without font mapping.
     * @return true for native fonts
     */
    static boolean isUseNativeFonts() {
        // Calling ParameterApplier also runs its static initializer, which registers the
        // configuration defaults; both methods only delegate.
        return ParameterApplier.isUseNativeFonts();
    }

    /**
     * Returns the translations of a report for its locale.
     * @param renderer the renderer of the report
     * @return the bundle or null if the report has no translations
     */
    static ResourceBundle getTranslationBundle( ReportRenderer<?> renderer ) {
        return ParameterApplier.getReportDefaultBundle( renderer );
    }
}
