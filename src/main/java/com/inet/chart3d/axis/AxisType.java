package com.inet.chart3d.axis;

/**
 * The role of an axis of a 3D plot: the categories along the width, the series along the depth,
 * and the data values along the height.
 */
public enum AxisType {
  /** The categories (the columns of the dataset). */
  CATEGORY,
  /** The series (the rows of the dataset). */
  SERIES,
  /** The data values. */
  DATA,
  /** The data values, at the opposite side of the plot. */
  SECONDARY_DATA
}
