package com.inet.chart3d.axis;

/**
 * An axis of a 3D plot whose ticks are the keys of the dataset: the categories or the series.
 */
public class LabelAxis3D extends Axis3D {

  /**
   * Creates an axis.
   * 
   * @param title the title, may be empty
   * @param type {@link AxisType#CATEGORY} or {@link AxisType#SERIES}
   */
  public LabelAxis3D( String title, AxisType type ) {
    super( title, type );
    // DATA and SECONDARY_DATA are refused; they belong to NumericAxis3D. The check can only follow
    // super, which must come first.
    if( type != AxisType.CATEGORY && type != AxisType.SERIES ) {
      throw new IllegalArgumentException( "A label axis shows categories or series." );
    }
  }
}
