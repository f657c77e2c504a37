package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The number format settings from which a spreadsheet writer creates its number styles.
 */
@InternalApi
public interface NumberFormatting extends NumberFormatProperties {

    /**
     * @return true if the sign of the value is reversed for display
     */
    boolean isReverseSignForDisplay();
}
