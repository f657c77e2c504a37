package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.doc.Adornment;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The models of the parts of a cross tab for one rendering: the body, the top and the left header and the
 * description, with the format settings and the render state of the cross tab.
 */
public class CrossTabContext {

    @Nonnull
    private final CrossTabFormatSettings formatSettings;

    @Nonnull
    private final CrossTabState state;

    @Nonnull
    private final CrossTabBodyModel body;

    @Nonnull
    private final CrossTabHeader2 topHeader;

    @Nonnull
    private final CrossTabHeader2 leftHeader;

    @Nonnull
    private final CrossTabDescriptionModel description;

    /**
     * Builds the models. The body comes first, because the headers map their positions onto it.
     * @param descriptionSection the description section
     * @param rowContainers the cells of the row header
     * @param columnContainers the cells of the column header
     * @param cells the cells of the body
     * @param summarySize the count of summaries
     * @param formatSettings the format settings
     * @param state the render state of the cross tab
     */
    CrossTabContext( CrossTabDescriptionSection descriptionSection, List<CrossTabCell2> rowContainers, List<CrossTabCell2> columnContainers,
                     CellRow[][] cells, int summarySize, @Nonnull CrossTabFormatSettings formatSettings, @Nonnull CrossTabState state ) {
        this.formatSettings = formatSettings;
        this.state = state;
        // Read once and passed to every factory, so that all four parts use the same orientation
        // of the summaries.
        boolean summaryHorizontal = formatSettings.isSummaryHorizontal();
        // The factories get this context before all its fields are set. While the body is built,
        // the headers and the description are still null, so a factory must not ask for a part
        // that is built after it.
        this.body = CrossTabBodyFactory.createBody( cells, summarySize, formatSettings, this, summaryHorizontal );
        this.topHeader = HeaderFactory.createHeader( columnContainers, true, summarySize, formatSettings, this, summaryHorizontal );
        this.leftHeader = HeaderFactory.createHeader( rowContainers, false, summarySize, formatSettings, this, summaryHorizontal );
        // the columns of the body are those of the top header, its rows those of the left header
        body.shareSizes( topHeader, leftHeader );
        // Built last, after the sizes of the body and the headers are shared.
        this.description = DescriptionModelFactory.createDescriptionModel( descriptionSection, summarySize, formatSettings, this, summaryHorizontal );
    }

    /**
     * @return the format settings
     */
    @Nonnull
    CrossTabFormatSettings getFormatSettings() {
        return formatSettings;
    }

    /**
     * @return the border and background of the cross tab
     */
    Adornment getAdornment() {
        // Callers check the result for null; CrossTabLayout.getBackColor reads null as no
        // background.
        return formatSettings.getAdornment();
    }

    /**
     * @return the render state of the cross tab
     */
    @Nonnull
    CrossTabState getRendererProvider() {
        return state;
    }

    @Nonnull
    CrossTabBodyModel getBodyModel() {
        return body;
    }

    @Nonnull
    CrossTabHeader2 getTopHeader() {
        return topHeader;
    }

    @Nonnull
    CrossTabHeader2 getLeftHeader() {
        return leftHeader;
    }

    @Nonnull
    CrossTabDescriptionModel getDescription() {
        return description;
    }

    /**
     * The thickness that the writer draws a border line with.
     * @param size the width of the line
     * @param shadow true if the line has a shadow
     * @return the drawn thickness
     */
    int adjustBorderSize( int size, boolean shadow ) {
        return state.getBorderThickness( size, shadow );
    }
}
