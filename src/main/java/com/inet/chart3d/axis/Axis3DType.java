package com.inet.chart3d.axis;

/**
 * Names the axes of a 3D plot by the dataset part they show.
 */
public enum Axis3DType {
  /** The axis of the columns (categories). */
  COLUMN_AXIS( AxisType.CATEGORY ),
  /** The axis of the rows (series). */
  ROW_AXIS( AxisType.SERIES ),
  /** The axis of the summary values. */
  SUMMARY_AXIS( AxisType.DATA ),
  /** The second axis of the summary values, at the opposite side. */
  SECOND_SUMMARY_AXIS( AxisType.SECONDARY_DATA );

  /**
   * Each constant has its own role; no two constants share one, so the role alone tells which axis
   * is meant.
   */
  private final AxisType type;

  private Axis3DType( AxisType type ) {
    this.type = type;
  }

  /**
   * @return the role of the axis
   */
  public AxisType getAxisType() {
    return type;
  }
}
