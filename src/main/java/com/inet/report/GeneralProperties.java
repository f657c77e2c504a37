package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * The general properties of every element: position, size, suppression, alignment, growing and keeping together, each of which can be computed by a property formula.
 */
@PublicApi
public interface GeneralProperties {

    /**
     * Get x.
     * @return the value
     */
    int getX();

    /**
     * Set x.
     * @param x the new value
     */
    void setX( int x );

    /**
     * Get y.
     * @return the value
     */
    int getY();

    /**
     * Set y.
     * @param y the new value
     */
    void setY( int y );

    /**
     * Get width.
     * @return the value
     */
    int getWidth();

    /**
     * Set width.
     * @param width the new value
     */
    void setWidth( int width );

    /**
     * Get height.
     * @return the value
     */
    int getHeight();

    /**
     * Set height.
     * @param height the new value
     */
    void setHeight( int height );

    /**
     * Is suppress.
     * @return the value
     */
    boolean isSuppress();

    /**
     * Set suppress.
     * @param suppress the new value
     */
    void setSuppress( boolean suppress );

    /**
     * Get suppress formula.
     * @return the value
     */
    FormulaField getSuppressFormula();

    /**
     * Set suppress formula.
     * @param formula the new value
     */
    void setSuppressFormula( FormulaField formula );

    /**
     * Is keep together.
     * @return the value
     */
    boolean isKeepTogether();

    /**
     * Set keep together.
     * @param keepTogether the new value
     */
    void setKeepTogether( boolean keepTogether );

    /**
     * Get keep together formula.
     * @return the value
     */
    FormulaField getKeepTogetherFormula();

    /**
     * Set keep together formula.
     * @param formula the new value
     */
    void setKeepTogetherFormula( FormulaField formula );

    /**
     * Set suppress if duplicated.
     * @param newValue the new value
     */
    void setSuppressIfDuplicated( boolean newValue );

    /**
     * Is suppress if duplicated.
     * @return the value
     */
    boolean isSuppressIfDuplicated();

    /**
     * Set suppress if duplicated formula.
     * @param newFormula the new value
     */
    void setSuppressIfDuplicatedFormula( FormulaField newFormula );

    /**
     * Get suppress if duplicated formula.
     * @return the value
     */
    FormulaField getSuppressIfDuplicatedFormula();

    /**
     * Get can grow count.
     * @return the value
     */
    int getCanGrowCount();

    /**
     * Set can grow count.
     * @param newValue the new value
     */
    void setCanGrowCount( int newValue );

    /**
     * Get hor align formula.
     * @return the value
     */
    FormulaField getHorAlignFormula();

    /**
     * Set hor align formula.
     * @param newFormula the new value
     */
    void setHorAlignFormula( FormulaField newFormula );

    /**
     * Set hor align.
     * @param value the new value
     */
    void setHorAlign( int value );

    /**
     * Get hor align.
     * @return the value
     */
    int getHorAlign();

    /**
     * Get ver align formula.
     * @return the value
     */
    FormulaField getVerAlignFormula();

    /**
     * Set ver align formula.
     * @param newFormula the new value
     */
    void setVerAlignFormula( FormulaField newFormula );

    /**
     * Set ver align.
     * @param value the new value
     */
    void setVerAlign( int value );

    /**
     * Get ver align.
     * @return the value
     */
    int getVerAlign();

    /**
     * Is can grow.
     * @return the value
     */
    boolean isCanGrow();

    /**
     * Set can grow.
     * @param canGrow the new value
     */
    void setCanGrow( boolean canGrow );

    /**
     * Get can grow formula.
     * @return the value
     */
    FormulaField getCanGrowFormula();

    /**
     * Set can grow formula.
     * @param newFormula the new value
     */
    void setCanGrowFormula( FormulaField newFormula );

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
