/*
 * Draws one Box3D block in its series paint, choosing which of its four side faces to show from
 * the block's visible-sides code and the dataset's size. Polygons are drawn unsorted, one call at
 * a time, so the fixed call order decides which faces cover others: sides 1 and 2 first, then the
 * face over vertices 4 to 7, then sides 3 and 4.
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
 * Class which implements drawing of block faces.
 */
class BlockFacesPainter implements FacePainter {

  @Override
  public void drawBlock( Box3D block, Canvas3D canvas, RenderContext3D context ) {
    Plot3D plot = context.getPlot();
    int rows = plot.getDataset().getRowCount();
    int columns = plot.getDataset().getColumnCount();
    Paint paint = plot.getPaint( block.getRow(), block.getColumn() );

    Point3D b1 = block.getVertex( 0 );
    Point3D b2 = block.getVertex( 1 );
    Point3D b3 = block.getVertex( 2 );
    Point3D b4 = block.getVertex( 3 );
    Point3D b5 = block.getVertex( 4 );
    Point3D b6 = block.getVertex( 5 );
    Point3D b7 = block.getVertex( 6 );
    Point3D b8 = block.getVertex( 7 );
    // Each side plane joins two adjacent vertices of 0 to 3 with their partners in 4 to 7. Plane1
    // spans indices 1,5,6,2, plane2 spans 0,4,5,1, plane3 spans 2,6,7,3 and plane4 spans 0,4,7,3.
    Polygon3D plane1 = new Polygon3D( new Point3D[] {b2, b6, b7, b3 } );
    Polygon3D plane2 = new Polygon3D( new Point3D[] {b1, b5, b6, b2 } );
    Polygon3D plane3 = new Polygon3D( new Point3D[] {b3, b7, b8, b4 } );
    Polygon3D plane4 = new Polygon3D( new Point3D[] {b1, b5, b8, b4 } );
    // Planes 5 and 6 split the quad 4,5,6,7 along its 4-6 diagonal into two triangles that are
    // always drawn together.
    Polygon3D plane5 = new Polygon3D( new Point3D[] {b5, b6, b7 } );
    Polygon3D plane6 = new Polygon3D( new Point3D[] {b5, b7, b8 } );
    plane1.setPaint( paint );
    plane2.setPaint( paint );
    plane3.setPaint( paint );
    plane4.setPaint( paint );
    plane5.setPaint( paint );
    plane6.setPaint( paint );
    boolean showSide1 = false;
    boolean showSide2 = false;
    boolean showSide3 = false;
    boolean showSide4 = false;
    int visibleFaces = block.getVisibleSides();
    // Codes 1 to 4 show a single side: 1 shows side 2, 2 shows side 1, 3 shows side 3 and 4 shows
    // side 4. Codes 5 to 8 show pairs; for example, 7 shows sides 4 and 2. Any other code shows
    // none.
    switch( visibleFaces ) {
      case 1:
        showSide2 = true;
        break;
      case 2:
        showSide1 = true;
        break;
      case 3:
        showSide3 = true;
        break;
      case 4:
        showSide4 = true;
        break;
      case 5:
        showSide1 = true;
        showSide2 = true;
        break;
      case 6:
        showSide1 = true;
        showSide3 = true;
        break;
      case 7:
        showSide4 = true;
        showSide2 = true;
        break;
      case 8:
        showSide4 = true;
        showSide3 = true;
        break;
    }
    // A dataset with exactly two columns always adds side 3, and one with exactly two rows always
    // adds side 1, on top of what the code chose.
    if( columns == 2 ) {
      showSide3 = true;
    }
    if( rows == 2 ) {
      showSide1 = true;
    }
    if( showSide1 ) {
      Painter3DUtils.drawPolygons( new Polygon3D[] {plane1 }, canvas, context, false ); //non sorted
    }
    if( showSide2 ) {
      Painter3DUtils.drawPolygons( new Polygon3D[] {plane2 }, canvas, context, false ); //non sorted
    }
    Painter3DUtils.drawPolygons( new Polygon3D[] {plane5, plane6 }, canvas, context, false ); //non sorted
    if( showSide3 ) {
      Painter3DUtils.drawPolygons( new Polygon3D[] {plane3 }, canvas, context, false ); //non sorted
    }
    if( showSide4 ) {
      Painter3DUtils.drawPolygons( new Polygon3D[] {plane4 }, canvas, context, false ); //non sorted
    }
  }

}
