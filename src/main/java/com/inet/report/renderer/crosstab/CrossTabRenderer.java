package com.inet.report.renderer.crosstab;

import com.inet.lib.util.ColorUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.controller.CellRenderer;
import com.inet.report.renderer.doc.controller.CellTag;
import com.inet.report.renderer.doc.controller.HtmlTag;
import com.inet.report.renderer.doc.controller.TagMarker;
import com.inet.report.renderer.doc.tagging.HeaderScope;
import com.inet.report.renderer.pdf.model.structure.StructType;

import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Renders a completed crosstab model to a {@link CellRenderer}.
 *
 * <p>Uses a two-pass approach:</p>
 * <ol>
 *   <li><b>Pass 1</b> – traverse all cells, collecting background fills and grid lines.</li>
 *   <li><b>Pass 2</b> – emit all background shapes first, then the cell elements, then grid lines,
 *       so that backgrounds sit behind elements and lines sit on top.</li>
 * </ol>
 */
public class CrossTabRenderer extends CrossTabProcessor
{
  /**
   * The output controller.
   */
  private final CellRenderer controller;

  /**
   * The completed cell grid model.
   */
  private CrossTabCellGrid model;

  /**
   * The current output x position.
   */
  private int originX;

  /**
   * The current output y position.
   */
  private int originY;

  /**
   * The accumulated background fills, keyed by color.
   */
  private Map<Integer, BackgroundFill> backgroundFills;

  /**
   * The accumulated horizontal grid lines.
   */
  private Map<CrossTabGridLineFormat, List<GridLine>> horizontalLines;

  /**
   * The accumulated vertical grid lines.
   */
  private Map<CrossTabGridLineFormat, List<GridLine>> verticalLines;

  /**
   * The rendered cross tab.
   */
  private final CrossTab crossTab;

  /**
   * If true, table structure tags are emitted around the table, rows and cells.
   */
  private final boolean tagged;

  /**
   * Create a renderer that outputs to the given controller.
   *
   * @param crossTab The cross tab.
   * @param controller The output controller.
   * @param tagged If true, table structure tags are emitted.
   */
  public CrossTabRenderer(CrossTab crossTab, CellRenderer controller, boolean tagged)
  {
    // The model, origin and line/fill maps are set per render call, not here.
    this.controller = controller;
    this.crossTab = crossTab;
    this.tagged = tagged;
  }


  /**
   * Collect background fills and grid lines from the model and render it.
   */
  @Override
  protected int render( CrossTabCellGrid model, int originX, int originY ) throws ReportException
  {
    // The model and origin are stored in fields because the collecting and rendering helpers read
    // them.
    this.model = model;
    this.originX = originX;
    this.originY = originY;

    int[] columnWidths = model.getColumnWidths();
    int[] rowHeights = model.getRowHeights();

    // Fresh maps on every call, so fills and lines from an earlier render never carry over.
    backgroundFills = new HashMap<>();
    horizontalLines = new HashMap<>();
    verticalLines = new HashMap<>();

    // Collecting must run first: backgrounds are emitted before any element, and lines after all
    // elements.
    collectGridLines( columnWidths, rowHeights );

    // Returns the table id assigned by the controller.
    return renderCells( columnWidths, rowHeights );
  }

  /**
   * Walk all cells and collect background fills and grid lines.
   */
  private void collectGridLines( int[] columnWidths, int[] rowHeights )
  {
    // x and y are offsets from the origin. They advance by every column and row, including cells
    // covered by spans that return null, so positions stay aligned.
    int x = 0;
    int y = 0;
    for( int row = 0; row < rowHeights.length; row++ )
    {
      for( int col = 0; col < columnWidths.length; col++ )
      {
        CrossTabCell cell = model.getCell( col, row );
        if( cell != null )
        {
          // A span adds the sizes of the covered tracks. Example: heights {20, 30, 25} with row 1
          // and rowSpan 2 give h0 = 55.
          int colSpan = cell.getColSpan();
          int rowSpan = cell.getRowSpan();

          int x0 = originX + x;
          int y0 = originY + y;
          // Each cell draws only its top and left lines; inner bottom and right edges come from
          // the next cell's top and left.
          int w0 = CrossTabArrays.sum( columnWidths, col, col + colSpan );
          int h0 = CrossTabArrays.sum( rowHeights, row, row + rowSpan );

          // top border (share with upper neighbor)
          addHorizontalLine( x0, y0, x0 + w0, y0, cell.getTopLine() );
          // left border (share with left neighbor)
          addVerticalLine( x0, y0, x0, y0 + h0, cell.getLeftLine() );
          // bottom border on last table row
          if( row + rowSpan - 1 == rowHeights.length - 1 )
          {
            // Outer bottom and right lines are drawn inside the cell, shifted back by the border
            // size so they stay within the table size.
            int bs = cell.getBottomBorderSize();
            addHorizontalLine( x0, y0 + h0 - bs, x0 + w0, y0 + h0 - bs, cell.getBottomLine() );
          }
          // right border on last table column
          if( col + colSpan - 1 == columnWidths.length - 1 )
          {
            int rs = cell.getRightBorderSize();
            addVerticalLine( x0 + w0 - rs, y0, x0 + w0 - rs, y0 + h0, cell.getRightLine() );
          }

          // Fills are gathered per color and emitted in one pass before the elements.
          addBackground( x0, y0, w0, h0, cell.getBackColor() );
        }
        // x advances even for null cells.
        x = x + columnWidths[col];
      }
      y = y + rowHeights[row];
      x = 0;
    }
  }

  /**
   * Render background fills, then all cells, then grid lines.
   */
  private int renderCells( int[] columnWidths, int[] rowHeights ) throws ReportException
  {
    // With tagging, the table tag opened here is closed by the final end marker, after the grid
    // lines.
    if(tagged) {
      controller.startTag( HtmlTag.Table );
    }
    controller.beginBackground();
    int w = CrossTabArrays.sum( columnWidths, 0, columnWidths.length );
    int h = CrossTabArrays.sum( rowHeights, 0, rowHeights.length );
    // The table size is the plain sum of all column widths and row heights.
    int tableId = controller.addTable(originX, originY, w, h, crossTab);
    // Pass 2a: background fills (behind elements)
    if( backgroundFills != null )
    {
      for( BackgroundFill bg : backgroundFills.values() )
      {
        controller.fillBackground( bg.getShape(), bg.getColor() );
      }
    }
    controller.endBackground();


    // Pass 2b: elements on top of backgrounds
    int x = 0;
    int y = 0;
    // tdColspan stays 0 until a description cell is met, so before that any cell with col > 0 gets
    // column header scope.
    int tdColspan = 0;
    for( int row = 0; row < rowHeights.length; row++ )
    {
      // Each row opens a TR tag that is closed by the end marker after its last cell.
      if( tagged )
      {
        controller.startTag( HtmlTag.TR );
      }
      for( int col = 0; col < columnWidths.length; col++)
      {
        CrossTabCell cell = model.getCell( col, row );
        if( cell != null )
        {
          if( cell instanceof DescriptionCell )
          {
            DescriptionCell descriptionCell = (DescriptionCell) cell;
            CellAdornment adornment = toAdornment( cell );
            CrossTabDescriptionSection dSection = descriptionCell.getDescriptionSection();
            // The description's column span marks where row headers end. Example: a span of 2
            // gives row scope to columns 0 and 1 and column scope from column 2.
            tdColspan = descriptionCell.getColSpan();
            if( tagged )
            {
              controller.startCell( new CellTag( StructType.TH, HeaderScope.Both, tdColspan,
                  descriptionCell.getRowSpan() ) );
            }
            controller.renderDescriptionSection( dSection, descriptionCell.getHeight(), adornment, originX, originY );
            if( tagged )
            {
              controller.addMarker( TagMarker.ElementEndMarker );
            }
          }
          else if( cell instanceof CrossTabCell2 )
          {
            CrossTabCell2 cell2 = (CrossTabCell2)cell;
            int colSpan = cell2.getColSpan();
            int rowSpan = cell2.getRowSpan();

            // Header cells may span several tracks; on the last track the outer border is taken
            // off so content stays clear of the line drawn inside.
            int w0 = CrossTabArrays.sum( columnWidths, col, col + colSpan );
            int h0 = CrossTabArrays.sum( rowHeights, row, row + rowSpan );
            if( col + colSpan - 1 == columnWidths.length - 1 )
            {
              w0 -= cell2.getRightBorderSize();
            }
            if( row + rowSpan - 1 == rowHeights.length - 1 )
            {
              h0 -= cell2.getBottomBorderSize();
            }

            Insets inset = cell2.getInsets();
            int x0 = originX + x + inset.left;
            int y0 = originY + y + inset.top;
            if( tagged )
            {
              controller.startCell( new CellTag( StructType.TH,
                  col >= Math.max( tdColspan, 1 ) ? HeaderScope.Column : HeaderScope.Row,
                  colSpan, rowSpan ) );
            }
            Element rendered = cell2.layoutElement( x0, y0, w0, h0 );
            controller.renderElement( rendered );
            if( tagged )
            {
              controller.addMarker( TagMarker.ElementEndMarker );
            }
          }
          else if( cell instanceof ElementCell )
          {
            ElementCell cell2 = (ElementCell)cell;
            Insets inset = cell2.getInsets();
            // Element cells cover a single track; spans are not read for them.
            int w0 = columnWidths[col];
            int h0 = rowHeights[row];
            // Same as for header cells: the outer right and bottom line width is taken off on the
            // last column and row.
            if( col == columnWidths.length - 1 )
            {
              w0 -= cell2.getRightBorderSize();
            }
            if( row == rowHeights.length - 1 )
            {
              h0 -= cell2.getBottomBorderSize();
            }

            int x0 = originX + x + inset.left;
            int y0 = originY + y + inset.top;
            if( tagged )
            {
              controller.startTag( HtmlTag.TD );
            }

            Element rendered = cell2.layoutElement( x0, y0, w0, h0 );
            controller.renderElement( rendered );
            if( tagged )
            {
              controller.addMarker( TagMarker.ElementEndMarker );
            }
          }
        }
        // The cell position offsets advance by every column and row, whether or not a cell is
        // found.
        x = x + columnWidths[col];
      }
      y = y + rowHeights[row];
      x = 0;
      if( tagged )
      {
        // Closes the TR opened for this row.
        controller.addMarker( TagMarker.ElementEndMarker );
      }
    }

    // Lines are drawn last so they sit on top of backgrounds and elements.
    controller.beginGridLines();
    // Pass 2c: grid lines on top of everything
    for( List<GridLine> gridLineList : horizontalLines.values() )
    {
      for( GridLine line : gridLineList )
      {
        controller.drawGridLine( line.getLine(), line.getFormat() );
      }
    }

    for( List<GridLine> gridLineList : verticalLines.values() )
    {
      for( GridLine line : gridLineList )
      {
        controller.drawGridLine( line.getLine(), line.getFormat() );
      }
    }

    controller.endGridLines();
    if( tagged )
    {
      // Closes the Table tag opened at the start.
      controller.addMarker( TagMarker.ElementEndMarker );
    }
    return tableId;
  }

  /**
   * Add a horizontal line to the line map, merging with existing lines where possible.
   *
   * @param x1 The line start x coordinate.
   * @param y1 The line start y coordinate.
   * @param x2 The line end x coordinate.
   * @param y2 The line end y coordinate.
   * @param format The line format.
   */
  private void addHorizontalLine( int x1, int y1, int x2, int y2, CrossTabGridLineFormat format )
  {
    addLine( x1, y1, x2, y2, format, horizontalLines );
  }

  /**
   * Add a vertical line to the line map, merging with existing lines where possible.
   *
   * @param x1 The line start x coordinate.
   * @param y1 The line start y coordinate.
   * @param x2 The line end x coordinate.
   * @param y2 The line end y coordinate.
   * @param format The line format.
   */
  private void addVerticalLine( int x1, int y1, int x2, int y2, CrossTabGridLineFormat format )
  {
    addLine( x1, y1, x2, y2, format, verticalLines );
  }

  /**
   * Add a line to the specified line map
   *
   * @param x1 The line start x coordinate.
   * @param y1 The line start y coordinate.
   * @param x2 The line end x coordinate.
   * @param y2 The line end y coordinate.
   * @param format The line format.
   * @param lines The line map.
   */
  private void addLine( int x1, int y1, int x2, int y2, CrossTabGridLineFormat format, Map<CrossTabGridLineFormat, List<GridLine>> lines )
  {
    // A null format or a fully transparent color draws nothing, so no line is stored.
    if( format == null || ColorUtils.getAlpha( format.color ) == 0 )
    {
      // invisible format
      return;
    }
    // Lines are grouped by format, so only lines with equal formats are ever merged.
    List<GridLine> list = lines.get( format );
    if( list == null )
    {
      list = new ArrayList<>();
      lines.put( format, list );
    }
    Line2D.Float newLine = new Line2D.Float( x1, y1, x2, y2 );
    // The first line sharing an endpoint and orientation absorbs the new segment. Otherwise the
    // segment is stored as its own line.
    for( GridLine gridLine : list )
    {
      if( gridLine.canMerge( newLine ) )
      {
        gridLine.mergeWith( newLine );
        return;
      }
    }
    list.add( new GridLine( newLine, format ) );
  }

  /**
   * Add a rectangle area to the background fill map, merging with existing fills of the same color.
   *
   * @param x The fill area x start position.
   * @param y The fill area y start position.
   * @param w The fill area width.
   * @param h The fill area height.
   * @param color The fill color.
   */
  private void addBackground( int x, int y, int w, int h, int color )
  {
    // Fills of color 0xffffffff are skipped and never reach the background map.
    if( color == 0xffffffff )
    {
      return;
    }
    Integer hashKey = color;
    Rectangle2D.Float rect = new Rectangle2D.Float( x, y, w, h );
    // One fill per color; further rectangles of that color are appended to its path.
    var fill = backgroundFills.get( hashKey );
    if( fill == null )
    {
      backgroundFills.put( hashKey, new BackgroundFill( rect, color ) );
    }
    else
    {
      fill.appendRect( rect );
    }
  }

  /**
   * A horizontal or vertical line.
   */
  static class GridLine
  {

    /**
     * The line format.
     */
    private final CrossTabGridLineFormat format;

    /**
     * The line.
     */
    private final Line2D line;

    /**
     * Indicator for horizontal lines.
     */
    private final boolean horizontal;

    /**
     * Create a new line instance.
     *
     * @param line The line.
     * @param format The line format.
     */
    GridLine( final Line2D line, final CrossTabGridLineFormat format )
    {
      this.line = line;
      this.format = format;
      this.horizontal = isHorizontal( line );
    }

    /**
     * The format of the line.
     *
     * @return The line format.
     */
    CrossTabGridLineFormat getFormat()
    {
      return format;
    }

    /**
     * The line.
     *
     * @return The line.
     */
    Line2D getLine()
    {
      return line;
    }

    /**
     * Internal check to distinguish between horizontal and vertical lines.
     *
     * @param line2 The line to check.
     * @return <code>true</code> if the line is horizontal, <code>false</code> otherwise.
     */
    private boolean isHorizontal( final Line2D line2 )
    {
      // A zero-length line has Y1 == Y2 and so counts as horizontal.
      return line2.getY1() == line2.getY2();
    }

    /**
     * Check if the given line can be merged with this line.
     *
     * @param line2 The line.
     * @return <code>true</code> if the line can be merged, <code>false</code> otherwise.
     */
    boolean canMerge( final Line2D line2 )
    {
      // Beware, this check must be symmetric. A.canMerge(B) must be the same as B.canMerge(A)
      return (line.getP2().equals( line2.getP1() ) || line.getP1().equals( line2.getP2() )) && // same endpoints?
          ((horizontal && isHorizontal( line2 )) || (!horizontal && !isHorizontal( line2 ))); // horizontal with horizontal or vertical with vertical
    }

    /**
     * Merge the given line with the line by adjusting the end points, assuming that both lines share a common end point.
     *
     * @param line2 The line.
     */
    void mergeWith( final Line2D line2 )
    {
      // The stored line is changed in place to span both segments.
      if( line.getP2().equals( line2.getP1() ) )
      {
        // we are left, mergable part is right
        line.setLine( line.getP1(), line2.getP2() );
      }
      else if( line.getP1().equals( line2.getP2() ) )
      {
        // we are right, mergable part is left
        line.setLine( line2.getP1(), line.getP2() );
      }
    }
  }

  /**
   * Background fill.
   */
  static class BackgroundFill
  {

    private final GeneralPath path;

    private final int color;

    BackgroundFill( Rectangle2D rectangle, int color )
    {
      path = new GeneralPath( rectangle );
      this.color = color;
    }

    void appendRect( Rectangle2D rectangle )
    {
      // A rectangle that overlaps the path is connected to it; a separate one starts a new
      // subpath.
      boolean replace = path.intersects( rectangle );
      path.append( rectangle, replace );
    }

    Shape getShape()
    {
      return path;
    }

    int getColor()
    {
      return color;
    }
  }

  @Override
  protected int measureElement( @Nonnull Element element )
  {
    return controller.measureElement(element);
  }
}
