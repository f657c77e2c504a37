package com.inet.chart3d.geom;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

/**
 * Draws 3D geometry onto a Graphics2D. The scene is turned by the rotation around the vertical
 * axis and tilted by the elevation, then projected with a perspective of the given viewing
 * distance onto the screen, centered at the given screen point and scaled by the given factor.
 */
public class Canvas3D {

  private final Graphics2D g2;

  /**
   * Sines and cosines are computed once here, since project runs for every corner of every polygon
   * on each draw.
   */
  private final double sinRotation;

  private final double cosRotation;

  private final double sinElevation;

  private final double cosElevation;

  private final double distance;

  private final double scale;

  private final double centerX;

  private final double centerY;

  /**
   * Creates a canvas.
   * 
   * @param g2 the graphics to draw on
   * @param rotation the rotation around the vertical axis in degrees
   * @param elevation the tilt towards the viewer in degrees
   * @param distance the viewing distance in scene units, 0 or less for a parallel projection
   * @param scale the screen pixels per scene unit
   * @param centerX the screen x of the scene origin
   * @param centerY the screen y of the scene origin
   */
  public Canvas3D( Graphics2D g2, double rotation, double elevation, double distance, double scale, double centerX, double centerY ) {
    this.g2 = g2;
    // Angles arrive in degrees; Math.sin and Math.cos need radians.
    double r = Math.toRadians( rotation );
    double e = Math.toRadians( elevation );
    sinRotation = Math.sin( r );
    cosRotation = Math.cos( r );
    sinElevation = Math.sin( e );
    cosElevation = Math.cos( e );
    this.distance = distance;
    this.scale = scale;
    this.centerX = centerX;
    this.centerY = centerY;
  }

  /**
   * Projects a point. The x value of the result is the depth (larger is farther away), and the
   * screen coordinates are set.
   * 
   * @param p the point
   * @return the projected point
   */
  public Point3D project( Point3D p ) {
    // turn around the vertical (y) axis
    double x1 = p.x() * cosRotation + p.z() * sinRotation;
    // After this turn, x1 becomes the horizontal screen direction and z1 the depth before tilting.
    double z1 = -p.x() * sinRotation + p.z() * cosRotation;
    // tilt around the horizontal (x) axis, so the viewer looks down on the scene: farther points
    // appear higher, higher points come nearer
    double y2 = p.y() * cosElevation + z1 * sinElevation;
    // z2 is the final depth: larger values are farther from the viewer.
    double z2 = -p.y() * sinElevation + z1 * cosElevation;
    // Perspective shrinks far points: e.g. distance 10, z2 = 5 gives 10 / 15, about 0.67. The 1e-6
    // floor keeps the divisor above zero for points at or behind the viewer. A distance of 0 or
    // less gives factor 1, a parallel projection.
    double factor = distance > 0 ? distance / Math.max( 1e-6, distance + z2 ) : 1;
    double sx = centerX + x1 * factor * scale;
    // Screen y grows downward, so the scene height is subtracted.
    double sy = centerY - y2 * factor * scale;
    // Depth goes into x so callers can sort projected points by x(); x1 and y2 fill the other
    // slots.
    return new Point3D( z2, y2, x1, sx, sy );
  }

  /**
   * Returns the outline of a polygon on the screen.
   */
  private GeneralPath toPath( Polygon3D polygon ) {
    GeneralPath path = new GeneralPath();
    Point3D[] points = polygon.getPoints();
    for( int i = 0; i < points.length; i++ ) {
      // Each corner is projected anew on every fill or draw; nothing is cached.
      Point3D p = project( points[i] );
      if( i == 0 ) {
        path.moveTo( (float)p.getScreenX(), (float)p.getScreenY() );
      } else {
        path.lineTo( (float)p.getScreenX(), (float)p.getScreenY() );
      }
    }
    // Closing joins the last corner back to the first, so polygons list each corner once.
    path.closePath();
    return path;
  }

  /**
   * Fills a polygon with the current paint.
   * 
   * @param polygon the polygon
   */
  public void fillPolygon( Polygon3D polygon ) {
    g2.fill( toPath( polygon ) );
  }

  /**
   * Draws the outline of a polygon with the current paint and stroke.
   * 
   * @param polygon the polygon
   */
  public void drawPolygon( Polygon3D polygon ) {
    g2.draw( toPath( polygon ) );
  }

  /**
   * @param paint the paint of the next drawing operations
   */
  public void setPaint( Paint paint ) {
    g2.setPaint( paint );
  }

  /**
   * @param stroke the stroke of the next drawing operations
   */
  public void setStroke( Stroke stroke ) {
    g2.setStroke( stroke );
  }

  /**
   * @return the current stroke
   */
  public Stroke getStroke() {
    return g2.getStroke();
  }

  /**
   * @param font the font of the next texts
   */
  public void setFont( Font font ) {
    g2.setFont( font );
  }

  /**
   * @return the graphics the canvas draws on
   */
  public Graphics2D getGraphics() {
    return g2;
  }
}
