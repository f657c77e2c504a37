package com.inet.report.chart.axis;

/**
 * An axis that can be the category axis of a continuous plot: a continuous number or date axis.
 */
public interface ContinuousAxis {
}
