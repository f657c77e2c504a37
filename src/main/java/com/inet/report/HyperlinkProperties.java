package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * The hyperlink and the tool tip of an element, each of which can be computed by a property formula.
 */
@PublicApi
public interface HyperlinkProperties {

    /**
     * Get hyperlink url formula.
     * @return the value
     */
    FormulaField getHyperlinkUrlFormula();

    /**
     * Set hyperlink url formula.
     * @param newFormula the new value
     */
    void setHyperlinkUrlFormula( FormulaField newFormula );

    /**
     * Set hyperlink url.
     * @param newURLText the new value
     */
    void setHyperlinkUrl( String newURLText );

    /**
     * Get hyperlink url.
     * @return the value
     */
    String getHyperlinkUrl();

    /**
     * Get tool tips text.
     * @return the value
     */
    String getToolTipsText();

    /**
     * Set tool tips text.
     * @param text the new value
     */
    void setToolTipsText( String text );

    /**
     * Get tool tips text formula.
     * @return the value
     */
    FormulaField getToolTipsTextFormula();

    /**
     * Set tool tips text formula.
     * @param formula the new value
     */
    void setToolTipsTextFormula( FormulaField formula );
}
