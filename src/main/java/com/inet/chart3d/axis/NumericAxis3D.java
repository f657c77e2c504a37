package com.inet.chart3d.axis;

/**
 * The axis of the data values of a 3D plot.
 */
public class NumericAxis3D extends ValueAxis3D {

  /**
   * Creates an axis.
   * 
   * @param title the title, may be empty
   * @param type {@link AxisType#DATA} or {@link AxisType#SECONDARY_DATA}
   */
  public NumericAxis3D( String title, AxisType type ) {
    super( title, type );
    // CATEGORY and SERIES are refused here; those roles belong to LabelAxis3D.
    if( type != AxisType.DATA && type != AxisType.SECONDARY_DATA ) {
      throw new IllegalArgumentException( "A numeric axis shows data values." );
    }
  }
}
