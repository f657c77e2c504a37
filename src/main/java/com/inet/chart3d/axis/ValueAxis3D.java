package com.inet.chart3d.axis;

import java.text.NumberFormat;

/**
 * An axis of a 3D plot whose ticks are values.
 */
public abstract class ValueAxis3D extends Axis3D {

  /**
   * Null until set, which means the automatic format. The instance is kept as given, so later
   * changes to it show in the labels.
   */
  private NumberFormat numberFormat;

  /**
   * Creates an axis.
   * 
   * @param title the title, may be empty
   * @param type the role of the axis
   */
  protected ValueAxis3D( String title, AxisType type ) {
    super( title, type );
  }

  /**
   * @return the format of the tick labels, null for the automatic format
   */
  public NumberFormat getNumberFormat() {
    return numberFormat;
  }

  /**
   * @param format the format of the tick labels, null for the automatic format
   */
  public void setNumberFormat( NumberFormat format ) {
    this.numberFormat = format;
  }
}
