package com.inet.chart3d.painter;

import com.inet.chart3d.DatasetValues;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.RenderContext3D;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Canvas3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import org.jfree.data.category.CategoryDataset;

import java.awt.Paint;
import java.awt.Stroke;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Utilities for 3d painters.
 */
public class Painter3DUtils {

  /**
   * Draws 3D polygons onto a canvas 3D and sorts these polygons by depth.
   * 
   * @param polygons an array of polygons to be painted
   * @param canvas the canvas to draw on
   * @param context the rendering context
   */
  public static void drawSortedPolygons( Polygon3D[] polygons, Canvas3D canvas, RenderContext3D context ) {
    drawPolygons( polygons, canvas, context, true );
  }

  /**
   * Draws 3D polygons onto a canvas 3D
   * 
   * @param polygons an array of polygons to be painted
   * @param canvas the canvas to draw on
   * @param context the rendering context
   * @param sort true if the polygons have to be sorted, false otherwise
   */
  public static void drawPolygons( Polygon3D[] polygons, Canvas3D canvas, RenderContext3D context, boolean sort ) {
    if( sort ) {
      // Sorting reorders the caller's array in place, so the caller sees the polygons in painted
      // order afterwards.
      sortByDepth( canvas, polygons );
    }
    // draw all polygons
    Paint oldPaint = context.getPlot().getOutlinePaint();
    // The canvas stroke is saved so that each outline pass can restore it, leaving the stroke
    // unchanged after the loop.
    Stroke oldStroke = canvas.getStroke();
    Stroke outlineStroke = context.getPlot().getOutlineStroke();
    boolean drawOutline = context.getPlot().isDrawOutline();
    for( int i = 0; i < polygons.length; i++ ) {
      // Each polygon is filled with its own paint before its outline is drawn, so the outline lies
      // on top of the fill.
      canvas.setPaint( polygons[i].getPaint() );
      canvas.fillPolygon( polygons[i] );
      if( drawOutline ) {
        canvas.setPaint( oldPaint );
        canvas.setStroke( outlineStroke );
        canvas.drawPolygon( polygons[i] );
        canvas.setStroke( oldStroke );
      }
    }
  }

  /**
   * Painter's algorithm: polygons are drawn back to front, so nearer faces cover farther ones.
   */
  private static void sortByDepth( final Canvas3D canvas, Polygon3D[] polygons ) {
    Arrays.sort( polygons, new Comparator() {

      @Override
      public int compare( Object object1, Object object2 ) {
        Point3D point1 = ( ( Polygon3D )object1 ).getCenter();
        Point3D point2 = ( ( Polygon3D )object2 ).getCenter();
        // The projected x coordinate of the polygon's center serves as its depth key.
        double depth1 = canvas.project( point1 ).x();
        double depth2 = canvas.project( point2 ).x();
        // The arguments are swapped, so the order is descending: the largest depth value is drawn
        // first.
        return Double.compare( depth2, depth1 );
      }
    } );
  }

  /**
   * Draw the summarized value.
   * 
   * @param bar the bar 3D
   * @param canvas the canvas 3D
   * @param context the render context 3D
   * @param showValues show summary values
   * @param showKeys show dataset keys
   */
  public static void drawSummaryValue( Bar3D bar, Canvas3D canvas, RenderContext3D context, boolean showValues,
                                       boolean showKeys ) {
    Plot3D plot = context.getPlot();
    CategoryDataset dataset = plot.getDataset();
    // With both flags false the empty string is measured and drawn, so nothing is visible.
    String s = "";
    if( showValues ) {
      double value = DatasetValues.getValue( dataset, bar.getRow(), bar.getColumn() );
      s = plot.getSummaryValuesFormatter().format( value );
    }
    if( showKeys ) {
      // Key text goes before the formatted value; the leading space appears only when a value is
      // also shown.
      s = ( showValues ? " " : "" ) + dataset.getColumnKey( bar.getColumn() ).toString() + " "
          + dataset.getRowKey( bar.getRow() ).toString() + " " + s;
    }
    int textWidth = canvas.getGraphics().getFontMetrics( plot.getSummaryValuesFont() ).stringWidth( s );
    Point3D corner = bar.getTopCenter();
    Point3D p = canvas.project( corner );
    // Subtracting half the text width centers the label horizontally over the bar's projected top
    // center.
    int x = ( int )p.getScreenX() - textWidth / 2;
    // The baseline is lifted three pixels so the text sits just above the bar top.
    int y = ( int )p.getScreenY() - 3;
    canvas.setFont( plot.getSummaryValuesFont() );
    canvas.setPaint( plot.getSummaryValuesPaint() );
    canvas.getGraphics().drawString( s, x, y );
  }

}
