package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ComponentLayout;

import javax.annotation.Nonnull;

/**
 * Informs the backend about the current element position.
 */
public class RowPositionItem implements ComponentItem
{

    private Object customData;

    private int startX;

    private int startY;

    /**
     * Informs the backend about the current element position.
     * @param component starts as reference
     * @param startX the absolute x position
     * @param startY the absolute y position
     */
    public RowPositionItem( ReportComponent component, int startX, int startY )
    {
        // Only the custom data is kept, read once here, so the command does not hold on to the
        // component.
        this.customData = component.getCustomData();
        this.startX = startX;
        this.startY = startY;
    }

    /**
     * The positions passed on are absolute, as given at construction.
     */
    @Override
    public void write( @Nonnull ComponentLayout layout ) throws ReportException
    {
        layout.startReportComponent( customData, startX, startY );
    }

}
