package com.inet.report.renderer.xlsx;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * This is a helper class acting like the table element in the generated xlsx document.
 * It manages the row blocks of the sheet, the merge cells and the hyperlinks.
 */
class XlsxTable {
  /** The writer that holds the outline level of the rows */
  private final XmlWriter writer;

  private XlsxStyleWriter styles;

  /** Widths of the table columns */
  private int[] columnWidths;

  /** Start offsets of the columns, the first entry is 0 and the last one is the total width */
  private int[] columnOffsets;

  /** List of all row block information gathered so far, index represents the block index */
  private final ArrayList<Row> blocks;

  /** Special cells which will be merged during writing out the xlsx output */
  private final ArrayList<LayoutBox> mergeCells;

  /** Hyperlinks for output */
  private final ArrayList<LayoutBox> hyperlinks;
  private ArrayList<LayoutBox> extraCells;
  private int startRow; //xlsx merge cells only in this table
  /** The total number of blocks */
  private int blockCount;

  /**
   * Create a new table using the style writer and the column widths of the given writer.
   * 
   * @param xmlWriter the writer providing the style writer and the column widths
   */
  XlsxTable( XmlWriter xmlWriter ) {
    this.writer = xmlWriter;
    this.styles = xmlWriter.getStyleWriter();
    this.columnWidths = xmlWriter.getColumnWidths();

    columnOffsets = new int[columnWidths.length + 1];
    columnOffsets[0] = 0;
    int off = 0;
    for (int i = 0; i < columnWidths.length; i++) {
      off += columnWidths[i];
      columnOffsets[i + 1] = off;
    }

    this.blocks = new ArrayList<>();
    blockCount = 0;

    this.mergeCells = new ArrayList<>();
    this.hyperlinks = new ArrayList<>();
  }

  /**
   * Get the layouted list of row blocks.
   * 
   * @return the rows
   */
  public ArrayList<Row> getBlocks() {
    return blocks;
  }

  /**
   * Add the given value as a merge cell.
   * 
   * @param value layoutbox containing a xlsxValue as renderer element.
   */
  void addMergeCell( LayoutBox value ) {
    if( value == null ) {
      return;
    }

    int height = value.getHeight();
    int width = value.getWidth();
    // set height for global merge cells
    if( width > 1 && height == 0 ) {
      value.setHeight( 1 );
      height = 1;
    }
    if( width < 1 || height < 1 ) {
      // invalid value
      return;
    }

    if( width == 1 && height == 1 ) {
      // nothing to do here
      return;
    }

    // we assume that usually we are inserting elements in order of hierarchy.
    for( int i = mergeCells.size() - 1; i >= 0; i-- ) {
      LayoutBox mergeCell = mergeCells.get( i );
      if( mergeCell.getOwnerX() < startRow ) {
        break;
      }
      if( value.resolveOverlap( mergeCell ) ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "XlsxTable.addMergeCell design error: element overlapping cell"
              + " row: " + value.getY() + " column: " + (value.getX() + 1) );
        }
        return;
      }
    }
    mergeCells.add( value );
  }

  /**
   * 
   * @param range the range to check if there is a merge cell.
   * @return boolean true if the provided range overlaps a merged cell.
   */
  boolean overlapsMergeCell( Rectangle range ) {
    if( mergeCells.isEmpty() || range == null ) {
      return false;
    }
    // A zero or negative extent is widened to 1 on the caller's Rectangle itself, so a point still
    // hits a merge cell it lies in.
    if( range.width <= 0 ) {
      range.width = 1;
    }
    if( range.height <= 0 ) {
      range.height = 1;
    }

    // we start at the end of the list, since most of the time the last added value / the last added table block
    // will be the target of an overlap.
    for( int i = mergeCells.size() - 1; i >= 0; i-- ) {
      LayoutBox mergeCell = mergeCells.get( i );

      if( range.intersects( mergeCell.getBounds() ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Export all registered merge cells to the given xml writer.
   * 
   * @param writer the target writer
   * @throws ReportException
   */
  void writeMergeCells( XmlWriter writer ) throws ReportException {
    if( mergeCells.isEmpty() ) {
      return;
    }
    writer.startElement( "mergeCells" );
    writer.writeAttribute( "count", String.valueOf( mergeCells.size() ) );

    for( LayoutBox value : mergeCells ) {
      int height = value.getHeight();
      int width = value.getWidth();

      // The start is built from the X column name plus the Y row number unchanged, so Y is already
      // used as the 1-based sheet row. Width 2 and height 3 at X=0, Y=5 give A5:B7.
      String start = toColumnName( value.getX() ) + value.getY();
      String end = toColumnName( value.getX() + width - 1 ) + (value.getY() + height - 1);

      writer.startChildElement( "mergeCell" );
      writer.writeAttribute( "ref", start + ":" + end );
    }

    writer.endElement();
  }

  /**
   * Add an element as an hyperlink for an excel table.
   * The element's name is used as display text.
   *
   * @param value layoutBox containing an named element to add as hyperlink.
   */
  void addHyperlink( LayoutBox value ) {
    if( value == null ) {
      return;
    }
    hyperlinks.add( value );
  }

  public void addExtraCell( LayoutBox absoluteLayoutBox ) {
    if( extraCells == null ) {
      extraCells = new ArrayList<>();
    }
    extraCells.add( absoluteLayoutBox );
  }

  @Nullable
  public ArrayList<LayoutBox> getExtraCells() {
    return extraCells;
  }

  /**
   * Writes the hyperlink entries to the sheet.
   * 
   * @param writer
   * @throws ReportException
   */
  void writeHyperlinks( XmlWriter writer ) throws ReportException {
    if( hyperlinks.isEmpty() ) {
      return;
    }
    writer.startElement( "hyperlinks" );

    for( LayoutBox value : hyperlinks ) {
      // An outline level of -1 marks a box without a relationship id. Otherwise the level is
      // written as the number of the rId reference.
      if( value.getOutlineLevel() == -1 ) {
        // no id
        continue;
      }
      String name = value.getName();

      if( name == null ) {
        continue;
      }

      int height = value.getHeight();
      int width = value.getWidth();

      String start = toColumnName( value.getX() ) + value.getY();
      String end = toColumnName( value.getX() + width - 1 ) + (value.getY() + height - 1);

      writer.startChildElement( "hyperlink" );
      writer.writeAttribute( "ref", start + ":" + end );
      writer.writeAttribute( "display", name );
      writer.writeAttribute( "r:id", "rId" + value.getOutlineLevel() );
    }

    writer.endElement();
  }

  /**
   * Add a cellformat to the given area.
   * 
   * @param x column where to start applying a new style.
   * @param y row where to start applying a new style.
   * @param width number of columns to apply the style from the column offset 'width'.
   * @param height number of points to apply the style to, starting from y point offset height.
   * @param floorRowRange heights of the rows of the area.
   * @param cellBorder the fill color to apply, integer color definition.
   * @param cellFormat the style writer used to register the formats.
   * @param force if true the cellformat is forced and a new rows are generated as required.
   * @param extraHeight
   */
  void applyStyle( int x, int y, int width, int height, int[] floorRowRange, int cellBorder, XlsxStyleWriter cellFormat,
                   boolean force, int extraHeight ) {
    if( floorRowRange == null || cellFormat == null ) {
      return;
    }
    // first block, looked up before new blocks are added
    int firstRow = findBlockIndex( y );

    // The area's right edge becomes the column before the column nearest x + width. If that lookup
    // fails, the style runs to the last column.
    int endX = getColumnStart( x + width ) - 1; // Table end exclusive border
    if( endX < 0 ) {
      endX = columnWidths.length - 1;
    }

    // add or extend the new row to the startrows
    boolean modifyBlocks = false;
    CellFormat cellValue = new CellFormat( cellFormat, null, cellBorder, 1, 0, 0 );
    cellValue.setStyleXf( cellFormat.getOrAddCellFormat( cellValue ) );

    if( !force ) {
      modifyBlocks = true;
    } else {
      // extend a previous / last row.
      int lastRowY = y;
      int currentBlockCount = 0;
      if( !blocks.isEmpty() ) {
        int end = blocks.get( blocks.size() - 1 ).getEnd();
        if( end < lastRowY ) {
          blockCount++;
          blocks.add( new Row( end, lastRowY, columnWidths, blockCount, cellValue ) );
        } else if( end > lastRowY ) {
          lastRowY = end;
        }
      }
      // rowY is the cumulative height of the first i+1 row ranges minus extraHeight. For ranges
      // 20,30,40 with extraHeight 20, the values are 0 (skipped), 30 and 70, each measured from y.
      for( int i = 0; i < floorRowRange.length; i++ ) {
        int rowY = 0;
        for( int j = 0; j <= i; j++ ) {
          rowY += floorRowRange[j];
        }
        rowY -= extraHeight;
        if( rowY <= 0 ) {
          // cell ends before y offset or begins after y offset , no lines for us .
          continue;
        }
        if( rowY > height ) {
          // cell ends after the given area, no lines for us .
          break;
        }
        // New blocks are only appended for areas starting at column 0, so a block always spans the
        // full row. Any row the existing blocks already cover switches on modifyBlocks instead.
        if( y + rowY > lastRowY ) {
          // the row ends below the last block, so add a new block.
          if( x == 0 ) {
            blockCount++;
            int rowEnd = y + rowY;
            // Areas ending at least two columns before the table end use the Row constructor that
            // takes the column range 0..endX.
            if( endX < columnWidths.length - 2 ) {
              // add an empty row as this is not on a boundary
              blocks.add( new Row( 0, endX, lastRowY, rowEnd, columnWidths, blockCount, cellValue, cellFormat ) );
            } else {
              blocks.add( new Row( lastRowY, rowEnd, columnWidths, blockCount, cellValue ) );
            }
            lastRowY = rowEnd;
          }
        } else {
          // the row is already covered by existing blocks.
          modifyBlocks = true;
        }
      }

      // A cellBorder of -1 means no colour. Forced calls still append blocks but leave existing
      // cells alone.
      if( cellBorder == -1 ) {
        // no color to apply
        modifyBlocks = false;
      }
    }

    // handle cell borders for relevant tables rows.
    boolean addCellBlock = firstRow != -1 && firstRow + 1 <= blockCount && x == 0;

    if( !modifyBlocks ) {
      //no lines for this situation.
      return;
    }
    if( columnWidths == null ) {
      return;
    }
    // ignore very small areas
    if( height / 20.0 < 1.5 ) {
      return;
    }
    firstRow = findBlockIndex( y );
    if( firstRow == -1 ) {
      return;
    }

    // find the first column.
    int startColum = getColumnStart( x );
    if( startColum == -1 ) {
      return;
    }

    int endY = findBlockIndex( y + height );
    // findBlockIndex can return blocks.size() at most, which the next loop already excludes, so
    // this clamp only matters for larger values. A -1 here makes the loop below run zero times.
    if( endY > blocks.size() ) {
      endY = blocks.size() - 1;
    }
    for( int i = firstRow; i < endY; i++ ) {
      Row row = blocks.get( i );

      for( int j = startColum; j <= endX; j++ ) {
        if( addCellBlock ) {
          // The copy keeps other cells that share the same CellFormat instance from picking up
          // this fill.
          CellFormat cellValueInner = row.getCell( j ).getCellValue().copy();
          cellValueInner.setFillId( cellFormat.getOrAddFillColor( cellBorder ) );
          cellValueInner.setStyleXf( cellFormat.getOrAddCellFormat( cellValueInner ) );
          row.getCell( j ).setCellValue( cellValueInner );
        } else {
          // add used cell values
          row.getCell( j ).setCellValue( cellValue );
        }
      }
    }
  }

  /**
   * Expand a row with a style.
   * @param lineStyle the line style to apply
   * @param targetY the y position of the first row where a new style shall be applied.
   * @param extend the number of rows
   */
  void setRowFormat( int lineStyle, int targetY, int extend ) {
    if( extend <= 0 ) {
      return;
    }
    final int rowIndex = findBlockIndex( targetY );
    if( rowIndex == -1 ) {
      return;
    }

    // The entire range is skipped rather than clipped when it would pass the last block.
    if( rowIndex + extend > blocks.size() ) {
      return;
    }

    // Border styles outside 0..9 fall back to 0.
    if( lineStyle < 0 || lineStyle > 9 ) {
      // unsupported style, reset to default
      lineStyle = 0;
    }

    for( int i = rowIndex; i < rowIndex + extend; i++ ) {
      Row row = blocks.get( i );
      row.setBorderStyle( lineStyle );
    }

  }

  /**
   * Looks up the left column offset of x.
   *
   * @param x offset for which the lookup should find a bigger value in the array.
   * @return the index of the bigger array entry
   */
  int getColumnFloor( int x ) {
    //Note this code is very similar to the main task of getColumnStart(x),
    //but not using ceiling values
    int i = 0;
    for( ; i < columnOffsets.length - 1; i++ ) {
      if( columnOffsets[i + 1] > x && x >= columnOffsets[i] ) {
        return i;
      }
    }
    // No column holds x here, so this yields the last column index. With columnOffsets 0,100,250,
    // x=300 gives 1. For a negative x it also gives 1, not -1, unlike getColumnStart.
    return i - 1;
  }

  /**
   * Looks up the column start offset for x.
   *
   * @param x offset for which the lookup should find a bigger value in the array.
   * @return the index of the bigger array entry
   */
  int getColumnStart( int x ) {
    if( x < 0 ) {
      // error case to x
      return -1;
    }
    int i = 0;
    for( ; i < columnOffsets.length; i++ ) {
      int offset = columnOffsets[i];

      if( offset == x ) {
        // exact match
        return i;
      }
      if( offset > x ) {
        // Usually the next value would be the better match.
        // So we need to find the inbetween point
        return (x < (columnOffsets[i - 1] + offset) / 2) ? i - 1 : i;
      }
    }
    // no column, but someone wants a cell.
    return i - 1;
  }

  /**
   * Looks up the column end offset for x.
   *
   * @param x offset for which the lookup should find a bigger value in the array.
   * @return the index of the bigger array entry
   */
  int getColumnEnd( int x ) {
    if( x < 0 ) {
      // error case to x
      return -1;
    }

    int i = 0;
    for( ; i < columnOffsets.length; i++ ) {
      int offset = columnOffsets[i];
      if( offset == x ) {
        // exact match
        return i;
      }
      if( offset > x ) {
        // Usually the next value would be the better match.
        // So we need to find the inbetween point
        return (x < (columnOffsets[i - 1] + offset) / 2) ? i - 1 : i;
      }
    }
    // no column, but someone wants a cell.
    return i;
  }

  /**
   * Tries to find the block containing y, and returns the index of that
   * block in the list if present, otherwise -1 is returned.
   *
   * @param y position of a block
   * @return -1 or the index of the block
   */
  int findBlockIndex( int y ) {
    // We start at the end of the list, since most often we are searching here
    // at current last rows
    for( int i = blocks.size() - 1; i >= 0; i-- ) {
      Row row = blocks.get( i );
      int start = row.getStart();
      int end = row.getEnd();

      if( start <= y && y < end ) {
        return i;
      }
      // we need the border, but this is the end
      if( y >= end && row.getIndex() == blocks.size() ) {
        return i + 1;
      }
    }

    return -1;
  }

  /**
   * Returns the value of the cell in the block at blockIndex with the column index of x, or null.
   *
   * @param blockIndex the index of the block
   * @param x the column index
   * @return the valueWriter cell at blockIndex/x
   */
  LayoutBox getBlockCell( int blockIndex, int x ) {
    LayoutBox cell = null;

    // An index of -1 or blocks.size() from findBlockIndex, or -1 from getColumnStart, ends up here
    // and yields null. Column indexes above the row's width are not checked here.
    if( 0 <= blockIndex && blockIndex < blocks.size() && x >= 0 ) {
      Row block = blocks.get( blockIndex );
      if( block != null ) {
        cell = block.getCell( x );
      }
    }
    return cell;
  }

  /**
   * Extracts the cell at the x and y coordinates.
   *
   * @param x column
   * @param y row
   * @return the valueWriter cell at x/y
   */
  LayoutBox getCellAt( int x, int y ) {
    int colIndex = getColumnStart( x );
    int rowIndex = findBlockIndex( y );
    return getBlockCell( rowIndex, colIndex );
  }

  /**
   * Converts a column index to a xlsx column name.
   *
   * @param index 0 based excel column index
   * @return the column name e.g by excels first column A for index 0
   */
  static String toColumnName( int index ) {
    StringBuilder b = new StringBuilder();

    if( index < 0 ) {
      return "";
    }

    do {
      // Bijective base 26 with no zero digit, which is why index is reduced by one after each
      // division. 0 gives A, 25 gives Z, 26 gives AA, 701 gives ZZ, 702 gives AAA.
      b.append( (char)('A' + (index % 26)) );
      index = index / 26 - 1;
    } while( index >= 0 );
    return b.reverse().toString();
  }

  /**
   * This methods fills up spanned cells if any, and set the cell value elements.
   *
   * @param value the cell value to use
   */
  void fillMergedCells( LayoutBox value ) {
    if( value == null ) {
      return;
    }
    CellFormat xlsxCellFormat = value.getCellValue().copy(); // copy to not affect other cells
    int height = value.getHeight();
    int width = value.getWidth();
    if( width == 1 && height == 1 ) {
      // single cell, nothing to fill
      return;
    }

    int rowIndex = value.getY();
    int columnIndex = value.getX();
    // Y is 1-based, so block i-1 holds sheet row i. Rows past the existing blocks are skipped. The
    // top-left cell keeps its own value, and all other covered cells share one copy.
    for( int i = rowIndex - 1; i < rowIndex + height - 1; i++ ) {
      if( i >= blocks.size() ) {
        // out off position
        break;
      }
      Row block = blocks.get( i );
      for( int j = columnIndex; j < columnIndex + width; j++ ) {
        if( i == rowIndex - 1 && j == columnIndex ) {
          // We already add the element by it self at this position
          continue;
        }
        block.getCell( j ).setCellValue( xlsxCellFormat );
      }
    }
  }

  /**
   * Applies the borders for a element shown on the source table.
   * 
   * @param value where to apply the style
   * @param cellValue the styles to apply. border color, width.
   * @param startRow index of the row that gets the top border.
   * @param endX index of the row that gets the bottom border.
   * @param absHeight number of columns to cover.
   * @param absWidth number of rows to cover.
   */
  void applyCellBorders( LayoutBox value, CellFormat cellValue, int startRow, int endX, int absHeight, int absWidth ) {
    // Here the parameter names are swapped in meaning: absHeight is the column count, absWidth the
    // row count, and endX the last row index.
    if( startRow == endX && absHeight == 1 ) {
      // only set a new cell value
      cellValue.setStyleXf( styles.getOrAddCellFormat( cellValue ) );
      value.setCellValue( cellValue );
      return;
    }

    // Converts the 1-based Y to a block index, the same way fillMergedCells does.
    int rowIndex = value.getY() - 1;
    int columnIndex = value.getX();

    CellAdornment cytedOffset = cellValue.getAdornment();

    //points or non-drawable border case
    boolean noBorder = !BorderWriter.hasBorders( cytedOffset );
    if( noBorder ) {
      cellValue = cellValue.copy();
      cellValue.setStyleXf( styles.getOrAddCellFormat( cellValue ) );
      for( int i = 0; i < absWidth; i++ ) {
        Row block = rowIndex + i < blocks.size() ? blocks.get( rowIndex + i ) : null;
        if( block == null ) {
          continue;
        }
        for( int j = columnIndex; j < columnIndex + absHeight; j++ ) {
          block.getCell( j ).setCellValue( cellValue );
        }
      }
      return;
    }
    int backColor = cytedOffset.getBackColor();
    int topStyle = cytedOffset.getTopStyle();
    int bottomStyle = cytedOffset.getBottomStyle();
    int leftStyle = cytedOffset.getLeftStyle();
    int rightStyle = cytedOffset.getRightStyle();
    int colorTop = cytedOffset.getTopBorderColor();
    int colorBottom = cytedOffset.getBottomBorderColor();
    int colorLeft = cytedOffset.getLeftBorderColor();
    int colorRight = cytedOffset.getRightBorderColor();
    int topLineWidth = cytedOffset.getTopLineWidth();
    int bottomLineWidth = cytedOffset.getBottomLineWidth();
    int leftLineWidth = cytedOffset.getLeftLineWidth();
    int rightLineWidth = cytedOffset.getRightLineWidth();

    for( int i = 0; i < absWidth; i++ ) {
      Row block = rowIndex + i < blocks.size() ? blocks.get( rowIndex + i ) : null;
      if( block == null ) {
        // row not present
        continue;
      }
      for( int j = columnIndex; j < columnIndex + absHeight; j++ ) {
        CellFormat cellValueCopy = cellValue.copy();
        // Every bordered cell is given number format 35 before its border and style are
        // registered.
        cellValueCopy.setNumFmt( 0, 35 );
        CellAdornment cell;
        // Each cell keeps only the outer edges of the area: top on the first row, bottom on the
        // last row, left on the first column and right on the last column. Inner edges are set to
        // 0 so neighbouring cells do not show doubled lines.
        if( rowIndex + i == startRow ) {
          if( absHeight == 1 ) {
            // single cell row
            cell = new CellAdornment( topStyle, leftStyle, 0, rightStyle, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          } else if( j == columnIndex ) {
            // start of the line
            int bottomStyleInner = 0;
            if( startRow == endX && absWidth == 1 ) {
              // as only line take bottom
              bottomStyleInner = bottomStyle;
            }
            cell = new CellAdornment( topStyle, leftStyle, bottomStyleInner, 0, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          } else if( j == columnIndex + absHeight - 1 ) {
            // end of the line .
            int bottomStyleInner = 0;
            if( startRow == endX && absWidth == 1 ) {
              // as only line take bottom
              bottomStyleInner = bottomStyle;
            }
            cell = new CellAdornment( topStyle, 0, bottomStyleInner, rightStyle, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          } else {
            // both left and right are not set
            int bottomStyleInner = 0;
            if( startRow == endX && absWidth == 1 ) {
              // as only line take bottom
              bottomStyleInner = bottomStyle;
            }
            cell = new CellAdornment( topStyle, 0, bottomStyleInner, 0, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          }
        } else if( rowIndex + i == endX ) {
          // end of a parent block
          if( absHeight == 1 ) {
            // single cell row
            cell = new CellAdornment( 0, leftStyle, bottomStyle, rightStyle, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          } else if( j == columnIndex ) {
            // start of the line
            cell = new CellAdornment( 0, leftStyle, bottomStyle, 0, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          } else if( j == columnIndex + absHeight - 1 ) {
            // end of the line
            cell = new CellAdornment( 0, 0, bottomStyle, rightStyle, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          } else {
            // both left and right are not set
            cell = new CellAdornment( 0, 0, bottomStyle, 0, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          }
        } else {
          // NO top or bottom is set here.
          if( absHeight == 1 ) {
            // single cell row
            cell = new CellAdornment( 0, leftStyle, 0, rightStyle, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          } else if( j == columnIndex ) {
            // start of the line
            cell = new CellAdornment( 0, leftStyle, 0, 0, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          } else if( j == columnIndex + absHeight - 1 ) {
            // end of the line
            cell = new CellAdornment( 0, 0, 0, rightStyle, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          } else {
            // no top or bottom or outofhorizontal
            cell = new CellAdornment( 0, 0, 0, 0, topLineWidth, leftLineWidth,
                bottomLineWidth, rightLineWidth, colorTop, colorLeft, colorBottom, colorRight, backColor );
          }
        }
        // Borders and cell formats are deduplicated through the style writer, so equal adornments
        // share one id.
        cellValueCopy.setBorderId( styles.getOrAddBorder( cell ) );
        cellValueCopy.setStyleXf( styles.getOrAddCellFormat( cellValueCopy ) );
        LayoutBox cellTemp = block.getCell( j );
        if( value != null ) {
          cellTemp.setCellValue( cellValueCopy );
        }
      }
    }
  }

  /**
   * @param startRow y offset
   */
  void setStartRow( int startRow ) {
    // Sets the lower bound for the overlap scan in addMergeCell. Merge cells whose owner lies
    // before this offset are no longer checked.
    this.startRow = startRow;
  }

  /**
   * Starts a band of the report: merge cells that end above it are not checked for overlaps again.
   *
   * @param y the top of the band in twips
   */
  void startBand( int y ) {
    setStartRow( y );
  }

  /**
   * Adds the rows of a container and its background.
   *
   * @see #applyStyle(int, int, int, int, int[], int, XlsxStyleWriter, boolean, int)
   */
  void addContainer( int x, int y, int width, int height, int[] rowHeights, int backColor, XlsxStyleWriter styles, boolean force,
                     int extraHeight ) {
    applyStyle( x, y, width, height, rowHeights, backColor, styles, force, extraHeight );
  }

  /**
   * Gives the rows of a container the current outline level of the writer, so that the rows of a group can be
   * collapsed. Excel knows at most 7 outline levels.
   *
   * @param rowCount the number of rows of the sheet after the container was added
   * @param y the top of the container in twips
   * @param count the number of rows of the container's band
   */
  void markRepeatedRows( int rowCount, int y, int count ) {
    int level = Math.min( writer.getRepeatedRowCount(), 7 );
    int first = findBlockIndex( y );
    if( first < 0 ) {
      first = Math.max( rowCount - count, 0 );
    }
    int last = Math.min( first + count, Math.min( rowCount, blocks.size() ) );
    for( int i = first; i < last; i++ ) {
      blocks.get( i ).setOutlineLevel( level );
    }
  }

  /**
   * @param y a position in twips
   * @return the index of the row at the position, -1 if none
   */
  int getRowIndex( int y ) {
    return findBlockIndex( y );
  }

  /**
   * @param x a position in twips
   * @return the index of the column at the position, -1 if none
   */
  int getColumnIndex( int x ) {
    return getColumnStart( x );
  }

  /**
   * @param rowIndex the index of the row
   * @param columnIndex the index of the column
   * @return the cell or null
   */
  LayoutBox getBox( int rowIndex, int columnIndex ) {
    return getBlockCell( rowIndex, columnIndex );
  }

  /**
   * @param x a position in twips
   * @param y a position in twips
   * @return the cell at the position or null
   */
  LayoutBox findBoxAt( int x, int y ) {
    return getCellAt( x, y );
  }

  /**
   * Adds a cell whose name and link id are written as hyperlink of the sheet.
   *
   * @see #addHyperlink(LayoutBox)
   */
  void addDefinedName( LayoutBox cell ) {
    addHyperlink( cell );
  }

  /**
   * Adds a cell with a comment.
   *
   * @see #addExtraCell(LayoutBox)
   */
  void addComment( LayoutBox cell ) {
    addExtraCell( cell );
  }

  /**
   * Adds a cell that spans several columns or rows.
   *
   * @see #addMergeCell(LayoutBox)
   */
  void mergeBox( LayoutBox cell ) {
    addMergeCell( cell );
  }

  /**
   * Gives the covered cells of a merged cell the cell's format.
   *
   * @see #fillMergedCells(LayoutBox)
   */
  void updateBox( LayoutBox cell ) {
    fillMergedCells( cell );
  }
}
