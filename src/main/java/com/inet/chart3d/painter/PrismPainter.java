package com.inet.chart3d.painter;

import com.inet.chart3d.RenderContext3D;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Canvas3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.jfree.chart.plot.PlotUtilities;

import java.awt.Paint;

/**
 * Painter which builds a bar as a prism over a regular polygon (a box, an octagon, a cylinder),
 * or as a cone that narrows to the top.
 */
class PrismPainter extends ShapePainter {

  private final int sides;

  private final boolean cone;

  /**
   * Only read when above 0; it then replaces the regular polygon, so sides is ignored.
   */
  private final double cut;

  /**
   * @param sides the number of sides of the base
   * @param cone true to narrow the bar to a point at its end
   * @param cut the part of the edges cut off at the corners of a square base, 0 for none
   */
  PrismPainter( int sides, boolean cone, double cut ) {
    this.sides = sides;
    this.cone = cone;
    this.cut = cut;
  }

  /**
   * Returns the corners of the base in the x-z plane, relative to the center, for a base of
   * width w and depth d.
   */
  private double[][] baseCorners( double w, double d ) {
    if( cut > 0 ) {
      // With a cut, the base is an octagon made by trimming each box edge by cut at both ends.
      // E.g. w = 4, cut 0.25: cx = 2 * 0.5 = 1, so the front edge runs from x -1 to 1 and the side
      // edges sit at x ±2.
      double cx = w / 2 * ( 1 - 2 * cut );
      double cz = d / 2 * ( 1 - 2 * cut );
      return new double[][] { { -cx, -d / 2 }, { cx, -d / 2 }, { w / 2, -cz }, { w / 2, cz }, { cx, d / 2 }, { -cx, d / 2 }, { -w / 2, cz },
                      { -w / 2, -cz } };
    }
    double[][] corners = new double[sides][];
    // a square base keeps the corners of the bar; other bases are inscribed in the bar's box
    double start = sides == 4 ? Math.PI / 4 : Math.PI / sides;
    double scale = sides == 4 ? Math.sqrt( 2 ) : 1;
    for( int i = 0; i < sides; i++ ) {
      double a = start + 2 * Math.PI * i / sides;
      corners[i] = new double[] { -Math.sin( a ) * w / 2 * scale, -Math.cos( a ) * d / 2 * scale };
    }
    return corners;
  }

  @Override
  public Polygon3D[] createBarPolygons( Bar3D bar, Canvas3D canvas, RenderContext3D context ) {
    // Zero counts as positive, so a zero cone points up.
    boolean positive = bar.getValue() >= 0;
    Paint paint = context.getPlot().getPaint( bar.getRow(), bar.getColumn() );
    Paint light = PlotUtilities.getBrighter( paint );
    Paint dark = PlotUtilities.getDarker( paint );
    Point3D bottom = bar.getBottomCenter();
    Point3D top = bar.getTopCenter();
    // Only width and depth shape the base; the height comes from the bottom and top centers.
    double[][] corners = baseCorners( bar.getWidth(), bar.getDepth() );
    int n = corners.length;
    Point3D[] low = new Point3D[n];
    Point3D[] high = new Point3D[n];
    for( int i = 0; i < n; i++ ) {
      low[i] = bottom.translateX( corners[i][0] ).translateZ( corners[i][1] );
      high[i] = top.translateX( corners[i][0] ).translateZ( corners[i][1] );
    }
    // For a negative value the roles swap: the top vertices form the base, and a cone points at
    // the bottom center.
    Point3D apex = positive ? top : bottom;
    Point3D[] base = positive ? low : high;
    Point3D[] end = positive ? high : low;
    // n sides plus the base face, plus the end face unless it is a cone; every slot is filled
    // below.
    Polygon3D[] polygons = new Polygon3D[n + ( cone ? 1 : 2 )];
    for( int i = 0; i < n; i++ ) {
      // Wraps to 0 so the last side closes the ring.
      int j = ( i + 1 ) % n;
      Polygon3D side = cone ? new Polygon3D( new Point3D[] { base[i], apex, base[j] } )
                      : new Polygon3D( new Point3D[] { base[i], end[i], end[j], base[j] } );
      // faces turned to the left get the darker shade, faces to the right the base color
      side.setPaint( corners[i][0] + corners[j][0] < 0 ? dark : paint );
      polygons[i] = side;
    }
    // Base and end faces both get the lighter shade, setting them apart from the sides.
    Polygon3D basePolygon = new Polygon3D( base );
    basePolygon.setPaint( light );
    polygons[n] = basePolygon;
    if( !cone ) {
      Polygon3D endPolygon = new Polygon3D( end );
      endPolygon.setPaint( light );
      polygons[n + 1] = endPolygon;
    }
    return polygons;
  }
}
