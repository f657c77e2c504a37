// Small working replacement for the graphics library's FontMetricsProvider: the font metrics that an output format
// measures text with.
package com.inet.graphics.buffered;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nullable;

/**
 * Provides font metrics for buffered graphics.
 */
public interface FontMetricsProvider {

    /**
     * Returns the metrics of a font.
     * @param f the font
     * @return the metrics or null to use the metrics of the Java font
     */
    @Nullable
    FontMetrics getFontMetrics( Font f );
}
