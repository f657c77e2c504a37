package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * The border of an element: the line styles of its four sides, the border color, the background color, a drop shadow and the tight horizontal border, each of which can be computed by a property formula.
 */
@PublicApi
public interface BorderProperties {

    /**
     * Set fore color.
     * @param newForeColor the new value
     */
    void setForeColor( int newForeColor );

    /**
     * Get fore color.
     * @return the value
     */
    int getForeColor();

    /**
     * Set fore color formula.
     * @param newFF the new value
     */
    void setForeColorFormula( FormulaField newFF );

    /**
     * Get fore color formula.
     * @return the value
     */
    FormulaField getForeColorFormula();

    /**
     * Get bottom line style.
     * @return the value
     */
    int getBottomLineStyle();

    /**
     * Set bottom line style.
     * @param newBottomLineStyle the new value
     */
    void setBottomLineStyle( int newBottomLineStyle );

    /**
     * Get bottom line style formula.
     * @return the value
     */
    FormulaField getBottomLineStyleFormula();

    /**
     * Set bottom line style formula.
     * @param newFormula the new value
     */
    void setBottomLineStyleFormula( FormulaField newFormula );

    /**
     * Get top line style.
     * @return the value
     */
    int getTopLineStyle();

    /**
     * Set top line style.
     * @param newTopLineStyle the new value
     */
    void setTopLineStyle( int newTopLineStyle );

    /**
     * Get top line style formula.
     * @return the value
     */
    FormulaField getTopLineStyleFormula();

    /**
     * Set top line style formula.
     * @param newFF the new value
     */
    void setTopLineStyleFormula( FormulaField newFF );

    /**
     * Set left line style.
     * @param newLeftLineStyle the new value
     */
    void setLeftLineStyle( int newLeftLineStyle );

    /**
     * Get left line style.
     * @return the value
     */
    int getLeftLineStyle();

    /**
     * Set left line style formula.
     * @param newFF the new value
     */
    void setLeftLineStyleFormula( FormulaField newFF );

    /**
     * Get left line style formula.
     * @return the value
     */
    FormulaField getLeftLineStyleFormula();

    /**
     * Set right line style.
     * @param newRightLineStyle the new value
     */
    void setRightLineStyle( int newRightLineStyle );

    /**
     * Get right line style.
     * @return the value
     */
    int getRightLineStyle();

    /**
     * Set right line style formula.
     * @param newFF the new value
     */
    void setRightLineStyleFormula( FormulaField newFF );

    /**
     * Get right line style formula.
     * @return the value
     */
    FormulaField getRightLineStyleFormula();

    /**
     * Set tight horizontal.
     * @param newFlag the new value
     */
    void setTightHorizontal( boolean newFlag );

    /**
     * Set tight horizontal formula.
     * @param newFormula the new value
     */
    void setTightHorizontalFormula( FormulaField newFormula );

    /**
     * Is tight horizontal.
     * @return the value
     */
    boolean isTightHorizontal();

    /**
     * Get tight horizontal formula.
     * @return the value
     */
    FormulaField getTightHorizontalFormula();

    /**
     * Set drop shadow.
     * @param dropShadow the new value
     */
    void setDropShadow( boolean dropShadow );

    /**
     * Is drop shadow.
     * @return the value
     */
    boolean isDropShadow();

    /**
     * Set drop shadow formula.
     * @param newFF the new value
     */
    void setDropShadowFormula( FormulaField newFF );

    /**
     * Get drop shadow formula.
     * @return the value
     */
    FormulaField getDropShadowFormula();

    /**
     * Get back color.
     * @return the value
     */
    int getBackColor();

    /**
     * Set back color.
     * @param backColor the new value
     */
    void setBackColor( int backColor );

    /**
     * Get back color formula.
     * @return the value
     */
    FormulaField getBackColorFormula();

    /**
     * Set back color formula.
     * @param formula the new value
     */
    void setBackColorFormula( FormulaField formula );
}
