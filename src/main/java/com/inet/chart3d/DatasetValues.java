package com.inet.chart3d;

import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.Chart3DStyle;

import org.jfree.data.category.CategoryDataset;

/**
 * Reads the values of a 3D plot from its dataset and maps the chart styles to the drawing styles
 * of {@link Plot3D}.
 */
public final class DatasetValues {

  private DatasetValues() {
  }

  /**
   * Returns a value of the dataset; a missing value counts as 0.
   * 
   * @param dataset the dataset
   * @param row the row (series)
   * @param column the column (category)
   * @return the value
   */
  public static double getValue( CategoryDataset dataset, int row, int column ) {
    // A null dataset or an index outside the dataset gives 0 instead of reaching the dataset
    // lookup.
    if( dataset == null || row < 0 || column < 0 || row >= dataset.getRowCount() || column >= dataset.getColumnCount() ) {
      return 0;
    }
    Number value = dataset.getValue( row, column );
    // NaN and infinite values count as 0, like missing ones, so one such cell cannot stretch the
    // value range or give a non-finite height.
    if( value == null || Double.isNaN( value.doubleValue() ) || Double.isInfinite( value.doubleValue() ) ) {
      return 0;
    }
    return value.doubleValue();
  }

  /**
   * Returns the drawing style of {@link Plot3D} for a 3D chart style.
   * 
   * @param style a {@link Chart3DStyle}
   * @return one of the style constants of {@link Plot3D}
   */
  public static int toChartStyle( ChartStyle style ) {
    if( Chart3DStyle.PYRAMID.equals( style ) ) {
      return Plot3D.PYRAMID;
    } else if( Chart3DStyle.OCTAGON.equals( style ) ) {
      return Plot3D.OCTAGON;
    } else if( Chart3DStyle.CUTCORNER.equals( style ) ) {
      return Plot3D.CUTCORNER;
    } else if( Chart3DStyle.CYLINDER.equals( style ) ) {
      return Plot3D.CYLINDER;
    } else if( Chart3DStyle.CONE.equals( style ) ) {
      return Plot3D.CONE;
    } else if( Chart3DStyle.FLOATING_CUBES.equals( style ) ) {
      return Plot3D.FLOATING_CUBES;
    } else if( Chart3DStyle.AREA_CONNECTED_SERIES.equals( style ) ) {
      return Plot3D.AREA_CONNECTED_SERIES;
    } else if( Chart3DStyle.AREA_CONNECTED_GROUPS.equals( style ) ) {
      return Plot3D.AREA_CONNECTED_GROUPS;
    } else if( Chart3DStyle.SURFACE.equals( style ) ) {
      return Plot3D.SURFACE;
    } else if( Chart3DStyle.SURFACE_SOLID.equals( style ) ) {
      return Plot3D.SURFACE_SOLID;
    } else if( Chart3DStyle.SURFACE_HONEYCOMB.equals( style ) ) {
      return Plot3D.SURFACE_HONEYCOMB;
    }
    // Any other style, including null, is drawn as boxes.
    return Plot3D.BAR;
  }
}
