/*
 * Turns one Bar3D into a four-sided pyramid of five polygons. The base is the bar's face nearest
 * zero and the apex is the center of the opposite face, so positive and negative bars both point
 * away from zero. Each polygon gets a fill derived from the series paint and a center point used
 * to order it by depth, and the array goes back to the caller to draw.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.RenderContext3D;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Canvas3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

/**
 * Painter which builds a bar as a pyramid of four triangles and a base.
 */
class BarPainter extends ShapePainter {

  @Override
  public Polygon3D[] createBarPolygons( Bar3D bar, Canvas3D canvas, RenderContext3D context ) {
    // Zero counts as positive, so a zero bar's apex sits at its top center.
    boolean positive = bar.getValue() >= 0;
    Paint paint = context.getPlot().getPaint( bar.getRow(), bar.getColumn() );
    Paint shadow = PlotUtilities.getBrighter( paint );
    Paint shadow1 = PlotUtilities.getDarker( paint );
    // Positive bars use vertices 0 to 3 as the base and negative bars use 4 to 7. b4 takes the
    // third index and b3 the fourth, so the base quad b1, b2, b4, b3 follows index order.
    Point3D b1 = bar.getVertex( positive ? 0 : 4 );
    Point3D b2 = bar.getVertex( positive ? 1 : 5 );
    Point3D b4 = bar.getVertex( positive ? 2 : 6 );
    Point3D b3 = bar.getVertex( positive ? 3 : 7 );
    Point3D b5 = positive ? bar.getTopCenter() : bar.getBottomCenter();
    Polygon3D plane1 = new Polygon3D( new Point3D[] {b2, b5, b4 } );
    Polygon3D plane2 = new Polygon3D( new Point3D[] {b1, b5, b2 } );
    Polygon3D plane3 = new Polygon3D( new Point3D[] {b4, b5, b3 } );
    Polygon3D plane4 = new Polygon3D( new Point3D[] {b1, b5, b3 } );
    Polygon3D plane5 = new Polygon3D( new Point3D[] {b1, b2, b4, b3 } );
    plane1.setPaint( paint );
    plane2.setPaint( shadow1 );
    plane3.setPaint( shadow1 );
    plane4.setPaint( paint );
    plane5.setPaint( shadow );
    double halfw = bar.getWidth() / 2;
    double halfh = bar.getHeight() / 2;
    double halfd = bar.getDepth() / 2;
    // The apex moved half the height toward the base is the pyramid's middle, from which the
    // triangle centers are offset.
    Point3D bas = b5.translateY( positive ? -halfh : halfh ); //the middle of the pyramid

    // Each triangle's center lies a quarter of the width or depth from that middle, toward its
    // base edge. For example, width 10 gives halfw 5 and an x offset of 2.5.
    plane1.setCenter( bas.translateZ( -halfd / 2 ) );
    plane2.setCenter( bas.translateX( -halfw / 2 ) );
    plane3.setCenter( bas.translateX( halfw / 2 ) );
    plane4.setCenter( bas.translateZ( halfd / 2 ) );
    plane5.setCenter( positive ? bar.getBottomCenter() : bar.getTopCenter() );
    return new Polygon3D[] {plane1, plane2, plane3, plane4, plane5 };
  }

}
