package com.inet.report;

import java.text.Format;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper or API functions to access {@link Element} internal states.
 */
public class ElementHelper {

    /**
     * Sets the cached render value of the element.
     *
     * @param element the element
     * @param value the value any object e.g. String or Image
     */
    public static void setElementValue( Element element, Object value ) {
        element.renderCache = value;
    }

    /**
     * Get the value set by {@link #setElementValue(com.inet.report.Element, java.lang.Object)}.
     *
     * @param element the element
     * @return the value any object e.g. String or Image
     */
    public static Object getElementValue( Element element ) {
        return element.renderCache;
    }

    /**
     * Copies the {@link #setElementValue(com.inet.report.Element, java.lang.Object)} value
     * into the value used for the layout.
     *
     * @param element the element
     */
    public static void commitElementValue( Element element ) {
        element.layoutCache = element.renderCache;
    }

    /**
     * Marks whether a cross tab is laid out to its end; one that is not continues in the next part of its section.
     *
     * @param crossTab the cross tab
     * @param finished true if the last part of the cross tab is laid out
     */
    public static void setCrossTabEnabled( CrossTab crossTab, boolean finished ) {
        crossTab.dirty = !finished;
    }

    /**
     * Reset the internal states.
     * 
     * @param p the paragraph
     */
    public static void resetParagraph( Paragraph p ) {
        p.setLayoutData( null );
    }

    /**
     * Returns the string value.
     *
     * @param e the element
     * @param report the report
     * @param value the value
     * @return the string value out of the value.
     */
    public static @Nonnull String formatValue( AbstractValueElement e, ReportRenderer<?> report, Object value ) {
        return e.formatValue( report, value );
    }

    /**
     * Set an element to visible.
     *
     * @param element the element to set.
     * @param visible <code>true</code> to set the element visible
     */
    public static void setElementVisible( Element element, boolean visible ) {
        // The dirty flag carries visibility inverted: visible means not dirty.
        element.dirty = !visible;
    }

    /**
     * Returns the format of the element. May be <code>null</code>.
     *
     * @param element the element
     * @return the current format of this element.
     */
    public static @Nullable Format getElementFormat( AbstractValueElement element ) {
        return element.getCachedFormat();
    }
}
