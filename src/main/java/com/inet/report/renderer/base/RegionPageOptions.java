package com.inet.report.renderer.base;

import com.inet.report.FormulaEvaluator;
import com.inet.report.Region;

/**
 * Base class of the region states that evaluate the page options of a region.
 * 
 *
 */
public class RegionPageOptions{
    private final Region region;

    /**
     * @param region
     */
    public RegionPageOptions( Region region ) {
        this.region = region;
    }

    /**
     * Check whether the area is rendered at the bottom of the current page.
     * 
     * @return true, to force the positioning of the area at the bottom of the page
     */
    public boolean isAtBottomOfPage() {
        // Every option passes both the region's formula and its static flag to FormulaEvaluator.
        // Nothing is cached, so each call evaluates again and the result may differ between calls.
        return FormulaEvaluator.evalBooleanProperty( region.getAtBottomOfPageFormula(), region.isAtBottomOfPage(), null );
    }

    /**
     * Check whether the page number is reset at the area.
     * 
     * @return true to reset the page number counter
     */
    public boolean isResetPageNumber() {
        return FormulaEvaluator.evalBooleanProperty( region.getResetPageNumberFormula(), region.isResetPageNumber(), null );
    }

    /**
     * Checks if a page break is added after the area
     */
    public boolean isNewPageAfter() {
        return FormulaEvaluator.evalBooleanProperty( region.getNewPageAfterFormula(), region.isNewPageAfter(), null );
    }

    /**
     * Checks if a page break is added before the area
     */
    public boolean isNewPageBefore() {
        return FormulaEvaluator.evalBooleanProperty( region.getNewPageBeforeFormula(), region.isNewPageBefore(), null );
    }
}
