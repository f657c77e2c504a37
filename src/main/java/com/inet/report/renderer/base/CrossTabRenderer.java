package com.inet.report.renderer.base;

import com.inet.report.CrossTab;
import com.inet.report.renderer.crosstab.CrossTabLayout;
import com.inet.report.renderer.crosstab.CrossTabProcessor;

import javax.annotation.Nullable;

/**
 * The render state of a cross tab element of a section.
 */
public class CrossTabRenderer extends CrosstabElement
{

    /**
     * @param section the section of the cross tab
     * @param crossTab the cross tab
     */
    public CrossTabRenderer( SectionRenderer section, CrossTab crossTab )
    {
        super( section, crossTab );
    }

    /**
     * Returns the layout of the cross tab body that is being rendered.
     *
     * @return the layout, or null if no part of the cross tab is pending
     */
    @Nullable
    public CrossTabLayout getLayout()
    {
        CrossTabProcessor processor = getCrosstabRenderer();
        // A missing processor gives null rather than an exception, so callers must check for null.
        return processor == null ? null : processor.getBodyLayout();
    }
}
