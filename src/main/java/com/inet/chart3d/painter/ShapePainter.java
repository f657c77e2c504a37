package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.RenderContext3D;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Canvas3D;
import com.inet.chart3d.geom.Polygon3D;

/**
 * Builds the faces of a bar of a 3D plot in a given shape.
 */
public abstract class ShapePainter {

  /**
   * Creates the faces of a bar, each with its paint and the center used for depth sorting.
   * 
   * @param bar the bar
   * @param canvas the canvas
   * @param context the rendering context
   * @return the faces
   */
  public abstract Polygon3D[] createBarPolygons( Bar3D bar, Canvas3D canvas, RenderContext3D context );

  /**
   * Returns the painter for the bar shape of a 3D chart style.
   * 
   * @param chartStyle one of the style constants of {@link Plot3D}
   * @return the painter
   */
  public static ShapePainter create( int chartStyle ) {
    // Any style not listed falls back to a plain four-sided box. CYLINDER and CONE approximate the
    // round with 24 sides; CUTCORNER trims a quarter from each end of the box edges.
    switch( chartStyle ) {
      case Plot3D.PYRAMID:
        return new BarPainter();
      case Plot3D.OCTAGON:
        return new PrismPainter( 8, false, 0 );
      case Plot3D.CUTCORNER:
        return new PrismPainter( 8, false, 0.25 );
      case Plot3D.CYLINDER:
        return new PrismPainter( 24, false, 0 );
      case Plot3D.CONE:
        return new PrismPainter( 24, true, 0 );
      default:
        return new PrismPainter( 4, false, 0 );
    }
  }
}
