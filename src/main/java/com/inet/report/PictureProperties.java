package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * The properties of a picture: its size, the alignment, growing and shrinking to the image and the scaling of the image.
 */
@PublicApi
public interface PictureProperties {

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
     * Get hor align.
     * @return the value
     */
    int getHorAlign();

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
     * Get can grow formula.
     * @return the value
     */
    FormulaField getCanGrowFormula();

    /**
     * Is can shrink.
     * @return the value
     */
    boolean isCanShrink();


    /**
     * Get can shrink formula.
     * @return the value
     */
    FormulaField getCanShrinkFormula();


    /**
     * Get scaling option.
     * @return the value
     */
    int getScalingOption();

    /**
     * Set scaling option.
     * @param scalingOption the new value
     */
    void setScalingOption( int scalingOption );



    /**
     * Get width rendering factor.
     * @return the value
     */
    double getWidthRenderingFactor();

    /**
     * Get height rendering factor.
     * @return the value
     */
    double getHeightRenderingFactor();
}
