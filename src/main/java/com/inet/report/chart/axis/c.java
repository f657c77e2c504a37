package com.inet.report.chart.axis;

/**
 * A continuous value axis with markers.
 */
public interface c extends MarkedAxis {
}
