package com.inet.report.renderer.html;

import com.inet.viewer.RenderData;
import com.inet.viewer.archive.search.SearchHandler;

import javax.annotation.Nonnull;

/**
 * Searches the pages of a report that is shown in the HTML viewer. The pages are rendered for the
 * HTML format, so the render data's key carries the HTML export format.
 */
public class HtmlSearchHandler extends SearchHandler {

    /**
     * Creates a search handler for the pages of a report in the HTML format.
     *
     * @param renderData the render data of the report
     */
    public HtmlSearchHandler( @Nonnull RenderData renderData ) {
        // Only hands the render data to SearchHandler; all searching is done there.
        super( renderData );
    }
}
