package com.inet.report.renderer.pdf.model.report;

/**
 * A position on a report page in twips.
 */
public interface Point
{
    /**
     * @return the x position
     */
    int getX();

    /**
     * @return the y position
     */
    int getY();
}
