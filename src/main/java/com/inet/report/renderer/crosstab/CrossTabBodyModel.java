package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

import java.util.ArrayList;

/**
 * CrossTab Model representing the body of the CrossTab (the data values)
 *
 * <p>This model extends CrossTabLayout and manages the 2D structure of the main data area
 * where the crosstab computed values are displayed. The body contains the data cells at the
 * intersections of row and column groups.</p>
 *
 * <p><strong>Layout Modes:</strong></p>
 * <ul>
 *   <li><strong>Horizontal Summary</strong> - The summary cells of a {@link CellRow} are laid out side by side as columns</li>
 *   <li><strong>Vertical Summary</strong> - The summary cells of a {@link CellRow} are stacked as rows</li>
 * </ul>
 */
public class CrossTabBodyModel extends CrossTabLayout
{
  /**
   * Two-dimensional array of cell rows containing the actual data cells
   */
  private final CellRow[][] cellGrid;

  /**
   * Mapping of the visible indices in summary direction to the positions in the cell grid.
   */
  private final CellPosition[] cellPositions;

  /**
   * Creates a new body model.
   * @param cellGrid The cell rows for the body.
   * @param layoutConfig The layout config.
   * @param context The CrossTabContext.
   */
  CrossTabBodyModel( CellRow[][] cellGrid, CrossTabLayoutConfig layoutConfig, CrossTabContext context )
  {
    // Row 0 defines the group layout for the whole grid. Every other row (horizontal) or column
    // (vertical) is assumed to hold groups of the same sizes.
    super( layoutConfig, context );
    int columnCount = 0;
    int rowCount = cellGrid.length;

    // Build cell positions mapping
    ArrayList<CellPosition> positions = new ArrayList<>();

    // An empty grid leaves both counts at 0, so the model ends up with a null grid and no
    // positions.
    if( rowCount > 0 )
    {
      // Horizontal summary: each summary cell of a group becomes its own column. Example: groups
      // of 2 and 3 cells give 5 columns mapped to (0,0),(0,1),(1,0),(1,1),(1,2).
      if( layoutConfig.isHorizontalSummary() )
      {
        CellRow[] firstRow = cellGrid[0];
        for( int group = 0; group < firstRow.length; group++ )
        {
          // Column widths come only from the first row, so later rows must have the same cell
          // counts per group.
          int innerCount = firstRow[group].getCells().length;
          columnCount += innerCount;
          for( int item = 0; item < innerCount; item++ )
          {
            positions.add( new CellPosition( group, item ) );
          }
        }
      }
      else
      {
        // Vertical summary: columns are the groups themselves, and the rows are expanded by the
        // summary cells of column 0.
        columnCount = cellGrid[0].length;

        if( columnCount > 0 )
        {
          rowCount = 0;
          for( int group = 0; group < cellGrid.length; group++ )
          {
            // Each group's size is read from its first column; the other columns of that group
            // must match it.
            int innerCount = cellGrid[group][0].getCells().length;
            rowCount += innerCount;
            for( int item = 0; item < innerCount; item++ )
            {
              positions.add( new CellPosition( group, item ) );
            }
          }
        }
      }
    }

    // Convert to array for fast indexed access
    cellPositions = positions.toArray( new CellPosition[positions.size()] );

    // A zero count on either axis leaves the grid null, skips all layout, and never sets the
    // counts. Callers must cope with getCells() returning null.
    if( columnCount <= 0 || rowCount <= 0 )
    {
      this.cellGrid = null;
    }
    else
    {
      this.cellGrid = cellGrid;
      // The counts are set first because layoutCells and applyCellStyles read them and return
      // early on zero. Sizes are initialised last, after borders and styles are on the cells.
      setColumnCount( columnCount );
      setRowCount( rowCount );
      layoutCells();
      applyCellStyles();
      initSizes();
    }
  }

  /**
   * Apply the {@link CrossTabLayoutConfig} to configure which borders to render for the cells.
   */
  @Override
  void layoutCells()
  {
    // Gives every visible cell its parent, its visible position and its borders. Visible indices
    // are mapped back to (group, item) through cellPositions.
    int columnCount = getColumnCount();
    int rowCount = getRowCount();
    CrossTabLayoutConfig ci = getLayoutConfig();

    if( columnCount == 0 || rowCount == 0 )
    {
      return;
    }

    boolean isHorizontalSummary = ci.isHorizontalSummary();

    for( int y = 0; y < rowCount; y++ )
    {
      for( int x = 0; x < columnCount; x++ )
      {
        // rowIndex is the position of the cell inside its summary group, not a table row.
        int rowIndex = 0;
        boolean alignedToRowLeft = true;
        boolean alignedToRowRight = true;
        CellRow cellRow;

        if( isHorizontalSummary )
        {
          // In horizontal mode the summary expansion runs along x, so the position lookup uses x.
          // In vertical mode it uses y.
          CellPosition pos = cellPositions[x];
          rowIndex = pos.itemIndex();
          cellRow = cellGrid[y][pos.groupIndex()];
        }
        else
        {
          CellPosition pos = cellPositions[y];
          rowIndex = pos.itemIndex();
          cellRow = cellGrid[pos.groupIndex()][x];
        }

        ElementCell[] dataCells = cellRow.getCells();
        ElementCell dataCell = dataCells[rowIndex];

        // First and last in the group are both true for a group of one cell, which then gets plain
        // grid borders.
        if( rowIndex != 0 )
        {
          alignedToRowLeft = false;
        }

        if( rowIndex != dataCells.length - 1 )
        {
          alignedToRowRight = false;
        }

        // register this as parent
        dataCell.setParent( this );

        // set position
        dataCell.setColumnIndex( x );
        // Cells store visible coordinates, so two cells of one group get adjacent indices.
        dataCell.setRowIndex( y );

        applyBorders( dataCell, x, y, columnCount, rowCount, isHorizontalSummary, alignedToRowLeft,
            alignedToRowRight );
      }
    }
  }

  /**
   * Apply the borders from {@link CrossTabLayoutConfig} on each cell.
   *
   * @param dataCell The data cell.
   * @param x The current cell index horizontally.
   * @param y The current cell index vertically.
   * @param columnCount Number of columns.
   * @param rowCount Number of rows.
   * @param isHorizontalSummary Set to true for horizontal or false for vertical summary.
   * @param alignedToRowLeft Indicates if the data cell is the first cell of its summary group.
   * @param alignedToRowRight Indicates if the data cell is the last cell of its summary group.
   */
  private void applyBorders( ElementCell dataCell, int x, int y, int columnCount, int rowCount,
                             boolean isHorizontalSummary, boolean alignedToRowLeft, boolean alignedToRowRight )
  {
    // Sets lines and padding for one cell. Outer lines apply at table edges, inner grid lines
    // elsewhere. Sides that face another cell of the same summary group get no line and no
    // padding, so the group reads as one block.
    boolean isFirstRow = false;
    boolean isFirstCol = false;
    boolean isLastRow = false;
    boolean isLastCol = false;
    if( y == 0 )
    {
      isFirstRow = true;
    }
    if( x == 0 )
    {
      isFirstCol = true;
    }
    if( y == rowCount - 1 )
    {
      isLastRow = true;
    }
    if( x == columnCount - 1 )
    {
      isLastCol = true;
    }

    CrossTabLayoutConfig ci = getLayoutConfig();
    // now set borders and determine padding
    // default borders are the inner grid lines, the outer borders are set at the table edges
    CrossTabGridLineFormat top = ci.getHorizontalGridLine();
    CrossTabGridLineFormat left = ci.getVerticalGridLine();
    CrossTabGridLineFormat bottom = ci.getHorizontalGridLine();
    CrossTabGridLineFormat right = ci.getVerticalGridLine();
    // A one-cell group behaves like an ordinary grid cell: only the table-edge sides are replaced.
    if( alignedToRowLeft && alignedToRowRight )
    {
      // single cell in its summary group
      if( isFirstRow )
      {
        top = ci.getTopLine();
      }
      if( isFirstCol )
      {
        left = ci.getLeftLine();
      }
      if( isLastRow )
      {
        bottom = ci.getBottomLine();
      }
      if( isLastCol )
      {
        right = ci.getRightLine();
      }
    }
    else
    { // cell within a summary group
      if( isHorizontalSummary )
      {

        // A cell that is not last in its group can never be the last column, so its right side is
        // always inside the group.
        if( alignedToRowLeft )
        {
          // left side
          dataCell.setPaddingRight( false );
          if( isFirstRow )
          {
            top = ci.getTopLine();
          }
          if( isFirstCol )
          {
            left = ci.getLeftLine();
          }
          right = null; // no right border
          if( isLastRow )
          {
            bottom = ci.getBottomLine();
          }
        }
        else if( alignedToRowRight )
        {
          // right side
          dataCell.setPaddingLeft( false );
          // A cell that is not first in its group can never be at x == 0, so the outer left line
          // is not checked here.
          if( isFirstRow )
          {
            top = ci.getTopLine();
          }
          left = null; // no left border
          if( isLastRow )
          {
            bottom = ci.getBottomLine();
          }
          if( isLastCol )
          {
            right = ci.getRightLine();
          }
        }
        else
        {
          // in the middle
          dataCell.setPaddingLeft( false );
          dataCell.setPaddingRight( false );
          // A middle cell is never at the left or right table edge, so only the top and bottom
          // edges are checked.
          if( isFirstRow )
          {
            top = ci.getTopLine();
          }
          left = null; // no left border
          if( isLastRow )
          {
            bottom = ci.getBottomLine();
          }
          right = null; // no right border
        }
      }
      else
      {

        // Vertical mode mirrors the horizontal cases: the first cell of a group is the top one,
        // and its bottom side faces the group.
        if( alignedToRowLeft )
        {
          // top side
          dataCell.setPaddingBottom( false );
          if( isFirstRow )
          {
            top = ci.getTopLine();
          }
          if( isFirstCol )
          {
            left = ci.getLeftLine();
          }
          bottom = null; // no bottom border
          if( isLastCol )
          {
            right = ci.getRightLine();
          }
        }
        else if( alignedToRowRight )
        {
          // bottom side
          dataCell.setPaddingTop( false );
          top = null; // no top border
          // A cell that is not first in its vertical group cannot be in row 0, so the outer top
          // line is not checked.
          if( isFirstCol )
          {
            left = ci.getLeftLine();
          }
          if( isLastRow )
          {
            bottom = ci.getBottomLine();
          }
          if( isLastCol )
          {
            right = ci.getRightLine();
          }
        }
        else
        {
          // in the middle
          dataCell.setPaddingTop( false );
          dataCell.setPaddingBottom( false );
          top = null; // no top border
          if( isFirstCol )
          {
            left = ci.getLeftLine();
          }
          bottom = null; // no bottom border
          if( isLastCol )
          {
            right = ci.getRightLine();
          }
        }
      }
    }

    // A null line means no line is drawn on that side.
    dataCell.setLeftLine( left );
    dataCell.setRightLine( right );
    dataCell.setTopLine( top );
    dataCell.setBottomLine( bottom );
  }

  /**
   * Apply the cell styles to all data cells if there are summaries.
   */
  @Override
  void applyCellStyles()
  {
    int columnCount = getColumnCount();
    int rowCount = getRowCount();
    // Styles are applied only when there are summaries. A summary size of 0 or less leaves the
    // cells as laid out.
    int summarySize = getLayoutConfig().getSummarySize();

    if( columnCount == 0 || rowCount == 0 || summarySize <= 0 )
    {
      return;
    }

    for( int y = 0; y < rowCount; y++ )
    {
      for( int x = 0; x < columnCount; x++ )
      {
        // getCell maps the visible position back through cellPositions, so the same cell objects
        // as in layoutCells are styled.
        ElementCell dataCell = (ElementCell)getCell( x, y );
        applyRowFormat( dataCell, y );
        applyColumnFormat( dataCell, x );
        applyRowBorder( dataCell, y );
        applyColumnBorder( dataCell, x );
        applyColumnBackground( dataCell, x );
        applyRowBackground( dataCell, y );
      }
    }
  }

  /**
   * Compute the row bounds between the given indices, including borders and padding.
   *
   * @param firstIndex First row index.
   * @param lastIndex Last row index.
   * @return The computed bounds, or null if there are no row heights.
   */
  int[] computeRowBounds( int firstIndex, int lastIndex )
  {
    // Returns null while row heights are not yet initialised, for example for a body with an empty
    // grid.
    int[] heights = getRowHeights();
    if( heights == null )
    {
      return null;
    }
    CrossTabLayoutConfig ci = getLayoutConfig();
    int borderTop = ci.getTopBorderSize();
    int borderBottom = ci.getBottomBorderSize();
    int padding = ci.getVerticalPadding();
    // The top border, vertical padding and bottom border are passed along so the slice includes
    // them.
    return CrossTabArrays.sliceWithPadding( heights, firstIndex, lastIndex, borderTop, padding, borderBottom );
  }

  /**
   * Compute the column bounds between the given indices, including borders and padding.
   *
   * @param firstIndex First column index.
   * @param lastIndex Last column index.
   * @return The computed bounds, or null if there are no column widths.
   */
  int[] computeColumnBounds( int firstIndex, int lastIndex )
  {
    int[] widths = getColumnWidths();
    if( widths == null )
    {
      return null;
    }
    CrossTabLayoutConfig ci = getLayoutConfig();
    int borderLeft = ci.getLeftBorderSize();
    int borderRight = ci.getRightBorderSize();
    int padding = ci.getHorizontalPadding();
    return CrossTabArrays.sliceWithPadding( widths, firstIndex, lastIndex, borderLeft, padding,
        borderRight );
  }

  /**
   * Translate a visible index (elementIndex in fragment generation) to the actual model index.
   *
   * @param visibleIndex Visible index from fragment generation (elementX or elementY).
   * @param isRow true if translating row index, false for column index.
   * @return Model index (the index itself if no translation is needed, otherwise the groupIndex).
   */
  int toModelIndex( int visibleIndex, boolean isRow )
  {
    CrossTabLayoutConfig ci = getLayoutConfig();
    boolean isHorizontal = ci.isHorizontalSummary(); // true = horizontal summary
    // Along the axis that is not expanded by summaries, visible and model indices are the same. A
    // null grid also maps every index to itself.
    if( isHorizontal == isRow || cellGrid == null )
    {
      return visibleIndex;
    }
    // One past the last position maps to the group count so it can serve as an exclusive end.
    // Example: groups of 2 and 3 cells give visible 3 → group 1 and visible 5 → 2.
    if( cellPositions.length == visibleIndex )
    {
      // index behind the last position, return the group count for this direction
      if( isHorizontal )
      {
        return cellGrid[0].length;
      }
      // Vertical
      return cellGrid.length;
    }
    else
    {
      CellPosition pos = cellPositions[visibleIndex];
      return pos.groupIndex(); // Return groupIndex from position mapping
    }
  }

  /**
   * Translate a model index to the visible index.
   * This requires iterating through visible indices to find matching groupIndex.
   *
   * @param modelIndex Model index (groupIndex for horizontal summary).
   * @param isRow true if translating row index, false for column index.
   * @return Visible index (position in summary arrays).
   */
  int toVisibleIndex( int modelIndex, boolean isRow )
  {
    CrossTabLayoutConfig ci = getLayoutConfig();
    boolean isHorizontal = ci.isHorizontalSummary(); // true = horizontal summary

    // Along the axis that is not expanded by summaries, model and visible indices are the same
    if( isHorizontal == isRow )
    {
      // No position mapping is needed on this axis.
      return modelIndex;
    }

    // find the first visible position with a groupIndex not smaller than modelIndex
    for( int visIdx = 0; visIdx < cellPositions.length; visIdx++ )
    {
      // Returns the first visible index of the group. Example: groups of 2 and 3 cells give model
      // 1 → visible 2, and any model index above the last group → 5.
      CellPosition pos = cellPositions[visIdx];
      if( pos.groupIndex() >= modelIndex )
      {
        return visIdx;
      }
    }

    // If not found, return at the end
    return cellPositions.length;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  CrossTabCell getCell( int x, int y )
  {
    // Coordinates are visible indices. Anything outside the expanded grid yields null instead of
    // throwing.
    if( getLayoutConfig().isHorizontalSummary() )
    {
      // horizontal
      if( x < 0 || x >= cellPositions.length || y < 0 || y >= cellGrid.length )
      {
        // out of cell area
        return null;
      }

      // x is already bounded by cellPositions.length, so pos is always valid here.
      CellPosition pos = cellPositions[x];

      return cellGrid[y][pos.groupIndex()].getCells()[pos.itemIndex()];
    }
    else
    {
      // vertical
      if( x < 0 || x >= getColumnCount() || y < 0 || y >= cellPositions.length )
      {
        // out of cell area
        return null;
      }

      // y indexes the summary expansion in vertical mode; x is the group column directly.
      CellPosition pos = cellPositions[y];

      return cellGrid[pos.groupIndex()][x].getCells()[pos.itemIndex()];
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  CrossTabCell findCell( int x, int y )
  {
    return getCell( x, y );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  CrossTabCell findLeftCell( int x, int y )
  {
    // The body reports no neighbouring cell to the left.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  CrossTabCell findTopCell( int x, int y )
  {
    // The body reports no neighbouring cell above.
    return null;
  }

  /**
   * The cell rows this body represents.
   *
   * @return The rows.
   */
  public CellRow[][] getCells()
  {
    // Null when the model was built from a grid with zero columns or rows.
    return cellGrid;
  }

  /**
   * Record to store position mapping for a visible index.
   *
   * @param groupIndex The outer array index (groupIndex).
   * @param itemIndex The inner array index (within the group).
   */
  private record CellPosition(int groupIndex, int itemIndex)
  {
  }

}
