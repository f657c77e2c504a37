package com.inet.report.encode;

import com.inet.report.FormulaField;
import com.inet.report.PictureProperties;

/**
 * The picture properties of a picture that is drawn without an element, for example into an image of a given size:
 * it does not grow or shrink and is aligned at the top left.
 */
public class StandalonePictureProperties implements PictureProperties {

    /**
     * Width and height are kept as set, without any check.
     */
    private int width;

    private int height;

    private int scalingOption;

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth( int width ) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight( int height ) {
        this.height = height;
    }

    @Override
    public int getHorAlign() {
        // Together with getVerAlign this is the fixed top left alignment the class describes.
        return 1;
    }

    @Override
    public int getVerAlign() {
        return 1;
    }

    @Override
    public boolean isCanGrow() {
        // Growing and shrinking are always off, so no formula is given for them.
        return false;
    }

    @Override
    public FormulaField getCanGrowFormula() {
        return null;
    }

    @Override
    public boolean isCanShrink() {
        return false;
    }


    @Override
    public FormulaField getCanShrinkFormula() {
        return null;
    }


    @Override
    public int getScalingOption() {
        return scalingOption;
    }

    @Override
    public void setScalingOption( int scalingOption ) {
        this.scalingOption = scalingOption;
    }



    @Override
    public double getWidthRenderingFactor() {
        // The picture is not scaled in either direction.
        return 1;
    }

    @Override
    public double getHeightRenderingFactor() {
        return 1;
    }
}
