package com.inet.report.renderer;

import com.inet.report.AbstractValueElement;

/**
 * Checks value elements for the page layout.
 */
public final class ValueElementUtils {

    private ValueElementUtils() {
    }

    /**
     * @param element the value element
     * @return true if the element is bound to a field and not suppressed
     */
    public static boolean isPrintable( AbstractValueElement element ) {
        // Only the fixed suppress flag is read; a suppress formula is not evaluated here.
        return element.getField() != null && !element.isSuppress();
    }
}
