// Small working replacement for the HTML engine's RenderContext: the settings a view tree is laid out and painted
// with: the component that measures the text, the locale of the line breaking and fractional widths.
package com.inet.html.views;

import java.awt.Container;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Settings for laying out and painting a view tree.
 */
public class RenderContext {

    private Container textContainer;

    private Locale locale = Locale.getDefault();

    private boolean fraction;

    /**
     * Sets the component whose font metrics measure the text.
     * @param textContainer the component
     */
    public void setTextContainer( @Nullable Container textContainer ) {
        this.textContainer = textContainer;
        if( textContainer != null ) {
            textContainer.setLocale( locale );
        }
    }

    /**
     * Returns the component whose font metrics measure the text.
     * @return the component or null
     */
    @Nullable
    public Container getTextContainer() {
        return textContainer;
    }

    /**
     * Sets the locale that lines are broken for.
     * @param locale the locale
     */
    public void setLocale( @Nullable Locale locale ) {
        this.locale = locale != null ? locale : Locale.getDefault();
        if( textContainer != null ) {
            textContainer.setLocale( this.locale );
        }
    }

    /**
     * Returns the locale.
     * @return the locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets whether text is laid out and painted with fractional widths.
     * @param fraction true for fractional widths
     */
    public void setFraction( boolean fraction ) {
        this.fraction = fraction;
    }

    /**
     * Returns whether text is laid out and painted with fractional widths.
     * @return true for fractional widths
     */
    public boolean isFraction() {
        return fraction;
    }
}
