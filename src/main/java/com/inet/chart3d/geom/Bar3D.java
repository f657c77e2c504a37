package com.inet.chart3d.geom;

/**
 * The box of a bar in a 3D chart, with the data value it stands for. A bar of a negative value
 * goes down from the base.
 */
public class Bar3D extends Box3D {

  /**
   * Kept apart from the box so the sign is known to painters; PrismPainter tests value >= 0, so a
   * zero bar counts as positive.
   */
  private final double value;

  /**
   * Creates a bar.
   * 
   * @param origin the bottom corner with the smallest coordinates
   * @param width the extent along x
   * @param height the extent along y
   * @param depth the extent along z
   * @param row the dataset row
   * @param column the dataset column
   * @param value the data value
   */
  public Bar3D( Point3D origin, double width, double height, double depth, int row, int column, double value ) {
    super( origin, width, height, depth, row, column );
    this.value = value;
  }

  /**
   * @return the data value
   */
  public double getValue() {
    return value;
  }
}
