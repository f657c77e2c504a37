package com.inet.report;

import javax.annotation.Nonnull;

/**
 * Holds the place of a chart in a section while a report is read: the element that stands at the
 * chart's place and the chart that replaces it once all fields and groups of the report are known.
 */
public class ChartPlaceholder {

    private final Section section;

    private final Element placeholder;

    private final Chart2 chart;

    /**
     * Creates a placeholder.
     *
     * @param section the section of the chart
     * @param placeholder the element at the place of the chart
     * @param chart the chart that replaces the element
     */
    public ChartPlaceholder( @Nonnull Section section, @Nonnull Element placeholder, @Nonnull Chart2 chart ) {
        this.section = section;
        this.placeholder = placeholder;
        this.chart = chart;
    }

    /**
     * @return the chart that replaces the element
     */
    @Nonnull
    public Chart2 getChart() {
        return chart;
    }

    /**
     * Puts the chart into the section at the place and size of the element, and removes the element.
     */
    public void replace() {
        // Position and size are copied from the placeholder before it leaves the section.
        chart.setX( placeholder.getX() );
        chart.setY( placeholder.getY() );
        chart.setWidth( placeholder.getWidth() );
        chart.setHeight( placeholder.getHeight() );
        // The contains checks mean a second call removes nothing and does not append the chart
        // twice; it only copies the bounds again.
        if( section.contains( placeholder ) ) {
            section.remove( placeholder );
        }
        if( !section.contains( chart ) ) {
            section.appendElement( chart );
        }
    }
}
