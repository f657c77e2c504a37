/*
 * Draws only the four side faces of one Box3D block, unsorted and in call order, without the face
 * over vertices 4 to 7. Sides 1 and 3 are always drawn. Sides 2 and 4 depend on the block's
 * visible-sides code, with the same code-to-side mapping as BlockFacesPainter.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.RenderContext3D;
import com.inet.chart3d.geom.Box3D;
import com.inet.chart3d.geom.Canvas3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;

import java.awt.Paint;

/**
 * Class which implements drawing of block sides.
 */
class BlockSidesPainter implements FacePainter {

  @Override
  public void drawBlock( Box3D block, Canvas3D canvas, RenderContext3D context ) {
    Plot3D plot = context.getPlot();
    Paint paint = plot.getPaint( block.getRow(), block.getColumn() );
    // Side 2 is filled with the paint of the same row at column minus one, so it takes that
    // series' colour rather than this block's.
    Paint paint1 = plot.getPaint( block.getRow(), block.getColumn() - 1 );
    Point3D b1 = block.getVertex( 0 );
    Point3D b2 = block.getVertex( 1 );
    Point3D b3 = block.getVertex( 2 );
    Point3D b4 = block.getVertex( 3 );
    Point3D b5 = block.getVertex( 4 );
    Point3D b6 = block.getVertex( 5 );
    Point3D b7 = block.getVertex( 6 );
    Point3D b8 = block.getVertex( 7 );
    // The planes use the same vertex indices as in BlockFacesPainter, so both painters' sides line
    // up.
    Polygon3D plane1 = new Polygon3D( new Point3D[] {b2, b6, b7, b3 } );
    Polygon3D plane2 = new Polygon3D( new Point3D[] {b1, b5, b6, b2 } );
    Polygon3D plane3 = new Polygon3D( new Point3D[] {b3, b7, b8, b4 } );
    Polygon3D plane4 = new Polygon3D( new Point3D[] {b1, b5, b8, b4 } );
    plane1.setPaint( paint );
    plane2.setPaint( paint1 );
    plane3.setPaint( paint );
    plane4.setPaint( paint );
    boolean showSide2 = false;
    boolean showSide4 = false;
    int visibleFaces = block.getVisibleSides();
    // Codes 1, 5 and 7 show side 2, and codes 4, 7 and 8 show side 4. Code 7 shows both, and any
    // other code shows neither.
    if( visibleFaces == 1 || visibleFaces == 7 || visibleFaces == 5 ) {
      showSide2 = true;
    }
    if( visibleFaces == 4 || visibleFaces == 7 || visibleFaces == 8 ) {
      showSide4 = true;
    }

    Painter3DUtils.drawPolygons( new Polygon3D[] {plane1 }, canvas, context, false ); //non sorted
    if( showSide2 ) {
      Painter3DUtils.drawPolygons( new Polygon3D[] {plane2 }, canvas, context, false ); //non sorted
    }
    Painter3DUtils.drawPolygons( new Polygon3D[] {plane3 }, canvas, context, false ); //non sorted
    if( showSide4 ) {
      Painter3DUtils.drawPolygons( new Polygon3D[] {plane4 }, canvas, context, false ); //non sorted
    }
  }

}
