package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * The properties of a box: the rounded corners and the closing of the border at page breaks.
 */
@PublicApi
public interface BoxProperties {

    /**
     * Get corner ellipse height.
     * @return the value
     */
    int getCornerEllipseHeight();

    /**
     * Set corner ellipse height.
     * @param newValue the new value
     */
    void setCornerEllipseHeight( int newValue );

    /**
     * Get corner ellipse width.
     * @return the value
     */
    int getCornerEllipseWidth();

    /**
     * Set corner ellipse width.
     * @param newValue the new value
     */
    void setCornerEllipseWidth( int newValue );

    /**
     * Is close border on page break.
     * @return the value
     */
    boolean isCloseBorderOnPageBreak();

    /**
     * Set close border on page break.
     * @param newValue the new value
     */
    void setCloseBorderOnPageBreak( boolean newValue );
}
