package com.inet.chart3d.geom;

import java.awt.Paint;

/**
 * A flat polygon in 3D space with its paint and the center used to sort it by depth.
 */
public class Polygon3D {

  private final Point3D[] points;

  private Paint paint;

  /**
   * Not updated when the paint or points change; only setCenter replaces it.
   */
  private Point3D center;

  /**
   * Creates a polygon; its center is the mean of the points until set otherwise.
   * 
   * @param points the corners in drawing order
   */
  public Polygon3D( Point3D[] points ) {
    // The array is copied, so later writes by the caller do not change the outline or its order.
    this.points = points.clone();
    double x = 0;
    double y = 0;
    double z = 0;
    for( Point3D p : points ) {
      x += p.x();
      y += p.y();
      z += p.z();
    }
    // Guards an empty array: the center is then the origin instead of NaN from 0 / 0.
    int n = Math.max( 1, points.length );
    center = new Point3D( x / n, y / n, z / n );
  }

  /**
   * @return the corners
   */
  public Point3D[] getPoints() {
    // Returns a copy, so callers cannot reorder the stored corners.
    return points.clone();
  }

  /**
   * @param paint the fill paint
   */
  public void setPaint( Paint paint ) {
    this.paint = paint;
  }

  /**
   * @return the fill paint
   */
  public Paint getPaint() {
    return paint;
  }

  /**
   * @param center the point that stands for the polygon when sorting by depth
   */
  public void setCenter( Point3D center ) {
    this.center = center;
  }

  /**
   * @return the point that stands for the polygon when sorting by depth
   */
  public Point3D getCenter() {
    return center;
  }
}
