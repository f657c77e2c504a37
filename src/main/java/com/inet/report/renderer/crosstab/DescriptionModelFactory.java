package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabDescriptionSection;

/**
 * Factory for creating CrossTabDescriptionModel instances.
 */
class DescriptionModelFactory {

    /**
     * Create a description model for the given section.
     *
     * @param descriptionSection The section.
     * @param summarySize Size of the summary set.
     * @param fs The format settings.
     * @param paGen The CrossTab context.
     * @param isSummaryHorizontal Are we in a horizontal summary mode?
     * @return The description model
     */
    static CrossTabDescriptionModel createDescriptionModel( CrossTabDescriptionSection descriptionSection,
                                                            int summarySize, CrossTabFormatSettings fs,
                                                            CrossTabContext paGen, boolean isSummaryHorizontal ) {

        // The description gets no lines, no background and no padding. Only the summary settings
        // are shared with the body config.
        CrossTabLayoutConfig descriptionConfig = new CrossTabLayoutConfig( 1, 1, summarySize,
            fs.isSummaryHorizontal(), null, null, null, null, null, null, false, 0, 0, isSummaryHorizontal );
        CrossTabDescriptionModel ret = new CrossTabDescriptionModel(
            descriptionSection, descriptionConfig, paGen );

        // The model is dumped only in debug mode.
        if( BaseUtils.isDebug() ) {
            ret.dump( BaseUtils.getLogStream() );
        }

        return ret;
    }
}
