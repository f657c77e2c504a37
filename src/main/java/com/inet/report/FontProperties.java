package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * The font properties of an element: font name, size, style, color, underline and strikeout, each of which can be computed by a property formula.
 */
@PublicApi
public interface FontProperties {

    /**
     * Set font size.
     * @param newValue the value
     */
    void setFontSize( int newValue );

    /**
     * Get font size.
     * @return the value
     */
    int getFontSize();

    /**
     * Set font size formula.
     * @param newFormula the value
     */
    void setFontSizeFormula( FormulaField newFormula );

    /**
     * Get font size formula.
     * @return the value
     */
    FormulaField getFontSizeFormula();

    /**
     * Get font name.
     * @return the value
     */
    String getFontName();

    /**
     * Set font name.
     * @param newValue the value
     */
    void setFontName( String newValue );

    /**
     * Set font name formula.
     * @param newFormula the value
     */
    void setFontNameFormula( FormulaField newFormula );

    /**
     * Get font name formula.
     * @return the value
     */
    FormulaField getFontNameFormula();

    /**
     * Get font style.
     * @return the value
     */
    int getFontStyle();

    /**
     * Set font style.
     * @param fontStyle the value
     */
    void setFontStyle( int fontStyle );

    /**
     * Set font style formula.
     * @param newFormula the value
     */
    void setFontStyleFormula( FormulaField newFormula );

    /**
     * Get font style formula.
     * @return the value
     */
    FormulaField getFontStyleFormula();

    /**
     * Set italic.
     * @param newValue the value
     */
    void setItalic( boolean newValue );

    /**
     * Is italic.
     * @return the value
     */
    boolean isItalic();

    /**
     * Is underline.
     * @return the value
     */
    boolean isUnderline();

    /**
     * Get underline formula.
     * @return the value
     */
    FormulaField getUnderlineFormula();

    /**
     * Is strikeout.
     * @return the value
     */
    boolean isStrikeout();

    /**
     * Get strikeout formula.
     * @return the value
     */
    FormulaField getStrikeoutFormula();

    /**
     * Set underline.
     * @param newValue the value
     */
    void setUnderline( boolean newValue );

    /**
     * Set underline formula.
     * @param newFormula the value
     */
    void setUnderlineFormula( FormulaField newFormula );

    /**
     * Set strikeout.
     * @param newValue the value
     */
    void setStrikeout( boolean newValue );

    /**
     * Set strikeout formula.
     * @param newFormula the value
     */
    void setStrikeoutFormula( FormulaField newFormula );

    /**
     * Is bold.
     * @return the value
     */
    boolean isBold();

    /**
     * Set bold.
     * @param newValue the value
     */
    void setBold( boolean newValue );

    /**
     * Set font color.
     * @param newValue the value
     */
    void setFontColor( int newValue );

    /**
     * Set font color formula.
     * @param newFormula the value
     */
    void setFontColorFormula( FormulaField newFormula );

    /**
     * Get font color.
     * @return the value
     */
    int getFontColor();

    /**
     * Get font color formula.
     * @return the value
     */
    FormulaField getFontColorFormula();

    /**
     * Set font size twips.
     * @param newValue the value
     */
    void setFontSizeTwips( int newValue );

    /**
     * Get font size twips.
     * @return the value
     */
    int getFontSizeTwips();
}
