package com.inet.chart3d.painter;

import com.inet.chart3d.RenderContext3D;
import com.inet.chart3d.geom.Box3D;
import com.inet.chart3d.geom.Canvas3D;

/**
 * Draws the faces of a block of an area or surface in a 3D plot.
 */
public interface FacePainter {

  /**
   * Draws a block. Its top vertices lie at the values of the neighbouring data points.
   * 
   * @param block the block
   * @param canvas the canvas to draw on
   * @param context the rendering context
   */
  void drawBlock( Box3D block, Canvas3D canvas, RenderContext3D context );

  /**
   * Returns the painter for blocks with all visible faces (areas) or with the sides only (surfaces).
   * 
   * @param sidesOnly true for the sides only
   * @return the painter
   */
  static FacePainter create( boolean sidesOnly ) {
    // Each call returns a new painter. true gives the sides-only painter, used for surfaces; false
    // the one for all visible faces, used for areas.
    return sidesOnly ? new BlockSidesPainter() : new BlockFacesPainter();
  }
}
