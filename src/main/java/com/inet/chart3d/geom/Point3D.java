package com.inet.chart3d.geom;

/**
 * A point in 3D space. A projected point (see {@link Canvas3D#project(Point3D)}) also carries its
 * screen coordinates; its x value is then the depth in viewing direction.
 */
public class Point3D {

  /**
   * All fields are final and translations return new points, so points can be shared between boxes
   * and polygons.
   */
  private final double x;

  private final double y;

  private final double z;

  private final double screenX;

  private final double screenY;

  /**
   * Creates a point.
   * 
   * @param x the x coordinate (width)
   * @param y the y coordinate (height)
   * @param z the z coordinate (depth)
   */
  public Point3D( double x, double y, double z ) {
    // A point built this way has screen coordinates 0, 0; they mean something only on results of
    // Canvas3D.project.
    this( x, y, z, 0, 0 );
  }

  /**
   * Creates a projected point.
   * 
   * @param x the x coordinate
   * @param y the y coordinate
   * @param z the z coordinate
   * @param screenX the x coordinate on the screen
   * @param screenY the y coordinate on the screen
   */
  public Point3D( double x, double y, double z, double screenX, double screenY ) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.screenX = screenX;
    this.screenY = screenY;
  }

  /**
   * @return the x coordinate
   */
  public double x() {
    return x;
  }

  /**
   * @return the y coordinate
   */
  public double y() {
    return y;
  }

  /**
   * @return the z coordinate
   */
  public double z() {
    return z;
  }

  /**
   * @return the x coordinate on the screen of a projected point
   */
  public double getScreenX() {
    return screenX;
  }

  /**
   * @return the y coordinate on the screen of a projected point
   */
  public double getScreenY() {
    return screenY;
  }

  /**
   * @param dx the distance
   * @return a point moved along the x axis
   */
  public Point3D translateX( double dx ) {
    // The new point carries no screen coordinates, so moving a projected point drops them.
    return new Point3D( x + dx, y, z );
  }

  /**
   * @param dy the distance
   * @return a point moved along the y axis
   */
  public Point3D translateY( double dy ) {
    return new Point3D( x, y + dy, z );
  }

  /**
   * @param dz the distance
   * @return a point moved along the z axis
   */
  public Point3D translateZ( double dz ) {
    return new Point3D( x, y, z + dz );
  }

  @Override
  public String toString() {
    // Screen coordinates are left out of the text.
    return "(" + x + ", " + y + ", " + z + ")";
  }
}
