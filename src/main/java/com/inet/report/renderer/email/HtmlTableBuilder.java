/*
 * Turns laid-out blocks into a grid of HTML table cells indexed [column][row], then writes that
 * grid as tr and td markup. Callers use create, then renderBlock once per block, then writeHtml;
 * prepare does nothing. renderBlock first fills the block's area with 1x1 cells in the block's
 * background, then places its elements, boxes and lines in the block's item order. placeCell trims
 * any existing cell that overlaps a new one, then records the new cell as an origin slot plus
 * covered slots. Lines become borders on the cells along them, and writeHtml skips covered slots
 * so each spanning cell is written once with colspan and rowspan.
 */
package com.inet.report.renderer.email;

import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Builds an HTML table from block-level and flexible layout content.
 */
public class HtmlTableBuilder {

    /**
     * Subtracted from every block Y so page-relative block positions map onto rows; renderBlock
     * removes it from line positions before placeLine, which then uses their Y as is.
     */
    private final int yOffset;
    /**
     * Maps X positions to column indexes and back; the catch in placeElement shows getColumnIndex
     * can throw IllegalArgumentException for an X that is not on a column boundary.
     */
    private final ColumnLayout columns;
    private final RowLayout rows;

    /**
     * Grid indexed [column][row]: null is a slot never filled, a non-covered GridSlot is where a
     * cell starts, and a covered GridSlot is a slot taken by a cell that starts above or to the
     * left.
     */
    private GridSlot[][] cells;

    /**
     * Creates a new table builder.
     * 
     * @param yOffset
     *            the page-relative Y offset removed from absolute block positions
     * @param columns
     *            the column boundaries
     * @param rows
     *            the row boundaries
     */
    private HtmlTableBuilder( int yOffset, ColumnLayout columns, RowLayout rows ) {
        this.yOffset = yOffset;
        this.columns = columns;
        this.rows = rows;

        // Columns are the first dimension, so every access in this class reads cells[x][y].
        this.cells = new GridSlot[columns.getColumnCount()][rows.getRowCount()];
    }

    /**
     * Creates a new HTML table builder.
     * 
     * @param yOffset
     *            the page-relative Y offset removed from absolute block positions
     * @param columns
     *            the column boundaries
     * @param rows
     *            the row boundaries
     * @return the table builder
     */
    public static HtmlTableBuilder create( int yOffset, ColumnLayout columns, RowLayout rows ) {
        // The only way to get an instance, since the constructor is private.
        return new HtmlTableBuilder( yOffset, columns, rows );
    }

    /**
     * Does nothing in this implementation.
     */
    public void prepare() {
        // nothing to do
    }

    /**
     * Places block content into the table grid.
     * 
     * @param block
     *            the block
     */
    public void renderBlock( LayoutBlock block ) {

        // Copied because the loop below consumes each list from the front, which leaves the
        // block's own lists as they were.
        List<ContentElement> elements = new ArrayList<>( block.getElements() );
        List<ElementBox> boxes = new ArrayList<>( block.getBoxes() );
        List<LineElement> lines = new ArrayList<>( block.getLines() );

        // Runs before any item so that every slot the block covers holds a 1x1 cell in the block's
        // background; the items then replace or trim those cells.
        fillEmptySlots( block );

        // Each entry says which list the next item comes from, so elements, boxes and lines are
        // placed in their original interleaving; more entries of a type than that list holds make
        // remove(0) throw IndexOutOfBoundsException.
        for( LayoutBlock.ItemType itemType : block.getItemOrder() ) {
            switch( itemType ) {
                case ELEMENT:
                    placeElement( block, elements.remove( 0 ) );
                    break;

                case BOX:
                    placeBox( block, boxes.remove( 0 ) );
                    break;

                case LINE:
                    LineElement line = lines.remove( 0 );
                    // Line coordinates are block-relative; setPosition changes the line object
                    // itself to grid coordinates (block X added, block Y minus yOffset added),
                    // because placeLine reads them as absolute.
                    line.setPosition( block.getX() + line.getX(), block.getY() - yOffset + line.getY() );
                    placeLine( line, block.getBackColor() );
                    break;
            }
        }
    }

    /**
     * Places a content element into the grid.
     * 
     * @param block
     *            the block containing the element
     * @param element
     *            the element
     */
    private void placeElement( LayoutBlock block, ContentElement element ) {
        // Element X is relative to the block, so the block X is added before mapping to columns.
        int xStart = block.getX() + element.getX();
        int xEnd = xStart + element.getWidth();
        int colStart = columns.getColumnIndex( xStart );
        int colSpanColumn;
        try {
            // Example for a flexible element with columns at 0, 50 and 100, xStart 0 and xEnd 70:
            // the search stops at boundary 100, finds 70-50=20 no more than 100-70=30, and ends on
            // column 1, giving a colSpan of 1. If xEnd lies past every boundary, the loop stops at
            // the column count.
            colSpanColumn = columns.getColumnIndex( xEnd );
        } catch( IllegalArgumentException ex ) {
            // a flexible element may end where there is no column boundary;
            // for any other element this is an error
            if( !( element instanceof FlexibleElement ) ) {
                // Any other element is expected to end exactly on a boundary, so the exception
                // goes to the caller.
                throw ex;
            }
            // start from the column found for the start...
            colSpanColumn = colStart;
            // ... and search to the right for the first column boundary (the right edge too) after the end...
            while( colSpanColumn < columns.getColumnCount() ) {
                // move to next column...
                colSpanColumn++;
                // ...and check if the end lies before the start of this column (or the right edge)...
                if( columns.getColumnX( colSpanColumn ) > xEnd ) {
                    // ... then end on whichever column boundary is nearer to the end
                    if( xEnd - columns.getColumnX( colSpanColumn - 1 ) <= columns.getColumnX( colSpanColumn ) - xEnd ) {
                        // end on old column...
                        colSpanColumn--;
                    }
                    break;
                }
            }
        }

        // Clamped to at least 1 because TableCell rejects spans below 1, which would happen when
        // start and end map to the same index.
        int colSpan = Math.max( 1, colSpanColumn - colStart );

        // Block Y is page-relative, so yOffset is removed before adding the element's
        // block-relative Y.
        int yStart = block.getY() - yOffset + element.getY();
        int yEnd = yStart + element.getHeight();
        int rowStart = rows.getRowIndex( yStart );
        int rowSpan = Math.max( 1, rows.getRowIndex( yEnd ) - rowStart );

        Adornment adornment = element.getAdornment();
        // The element's own background wins; -1 means none, and then the block's background is
        // used.
        int backColor = resolveBackColor( block, adornment );

        TableCell cell = new TableCell( element, colSpan, rowSpan, backColor );

        // The block background fills any slots split off from cells this one overlaps, and the
        // element's adornment supplies the new cell's borders.
        placeCell( cell, colStart, rowStart, block.getBackColor(), adornment );
        String url = element.getURL();
        if( url != null ) {
            cell.setUrl( url );
        }
        String title = element.getTitle();
        if( title != null ) {
            cell.setTitle( title );
        }
    }

    /**
     * Places an element box into the grid.
     * 
     * @param block
     *            the block containing the box
     * @param box
     *            the box
     */
    private void placeBox( LayoutBlock block, ElementBox box ) {
        // A box with its own background becomes one spanning cell whose borders come from its
        // adornment through placeCell; a box without one draws its outline as four separate lines
        // instead.
        int boxColor = box.getAdornment().getBackColor();
        if( boxColor != -1 ) {
            int xStart = block.getX() + box.getX();
            int xEnd = xStart + box.getWidth();
            int colStart = columns.getColumnIndex( xStart );
            int colSpan = Math.max( 1, columns.getColumnIndex( xEnd ) - colStart );

            int yStart = block.getY() - yOffset + box.getY();
            int yEnd = yStart + box.getHeight();
            int rowStart = rows.getRowIndex( yStart );
            int rowSpan = Math.max( 1, rows.getRowIndex( yEnd ) - rowStart );

            TableCell cell = new TableCell( colSpan, rowSpan, boxColor );
            // Passing the box adornment gives the cell the box's four border styles.
            placeCell( cell, colStart, rowStart, block.getBackColor(), box.getAdornment() );

            String url = box.getURL();
            if( url != null ) {
                cell.setUrl( url );
            }
            String title = box.getTitle();
            if( title != null ) {
                cell.setTitle( title );
            }

        } else {
            // Without a background, a link or title must go on every cell under the box, so those
            // cells are gathered, missing ones created, rather than replaced.
            if( box.getURL() != null || box.getTitle() != null ) {
                int xStart = block.getX() + box.getX();
                int xEnd = xStart + box.getWidth();
                int colStart = columns.getColumnIndex( xStart );
                int colEnd = columns.getColumnIndex( xEnd );

                int yStart = block.getY() - yOffset + box.getY();
                int yEnd = yStart + box.getHeight();
                int rowStart = rows.getRowIndex( yStart );
                int rowEnd = rows.getRowIndex( yEnd );

                int sectionColor = block.getBackColor();
                List<TableCell> cellList = collectCells( colStart, colEnd, rowStart, rowEnd, sectionColor );

                // Transparent cells under a linked box take the block's background; cells that
                // already have a color keep it.
                if( sectionColor != -1 ) {
                    cellList.stream().forEach( cell -> {
                        if( cell.getBackColor() == -1 ) {
                            cell.setBackColor( sectionColor );
                        }
                    } );
                }

                if( box.getURL() != null ) {
                    for( TableCell cell : cellList ) {
                        cell.setUrl( box.getURL() );
                    }
                }
                if( box.getTitle() != null ) {
                    for( TableCell cell : cellList ) {
                        cell.setTitle( box.getTitle() );
                    }
                }
            }

            // The four outline lines share the adornment's border color and width but each has its
            // own side style; they are placed whether or not the box has a link or title.
            Adornment adornment = box.getAdornment();
            int color = adornment.getBorderColor();
            int lineSize = adornment.getLineWidth();

            int lineX = block.getX() + box.getX();
            int lineY = block.getY() - yOffset + box.getY();

            // Top and left start at the box corner, bottom is shifted by the height and right by
            // the width; a zero height or width is what makes placeLine treat each as horizontal
            // or vertical.
            LineElement top = new LineElement( lineX, lineY, box.getWidth(), 0, adornment.getTopStyle(), color, lineSize );
            LineElement left = new LineElement( lineX, lineY, 0, box.getHeight(), adornment.getLeftStyle(), color, lineSize );
            LineElement bottom = new LineElement( lineX, lineY + box.getHeight(), box.getWidth(), 0, adornment.getBottomStyle(), color,
                                                  lineSize );
            LineElement right = new LineElement( lineX + box.getWidth(), lineY, 0, box.getHeight(), adornment.getRightStyle(), color,
                                                 lineSize );

            placeLine( top, block.getBackColor() );
            placeLine( left, block.getBackColor() );
            placeLine( bottom, block.getBackColor() );
            placeLine( right, block.getBackColor() );
        }
    }

    /**
     * Returns the adornment background unless it is -1, otherwise the block background, which may
     * itself be -1.
     */
    private int resolveBackColor( LayoutBlock block, Adornment adornment ) {
        int sectionColor = block.getBackColor();
        if( adornment.getBackColor() != -1 ) {
            sectionColor = adornment.getBackColor();
        }
        return sectionColor;
    }

    /**
     * Turns a line into a border on the cells along it: the side is TOP or LEFT when the line lies
     * on the first slot's start boundary, otherwise BOTTOM or RIGHT.
     */
    private void placeLine( LineElement line, int sectionColor ) {
        // Only a width above 0 counts as horizontal; every other line, including one with zero
        // width and zero height, is handled as vertical.
        boolean isHorizontal = line.getWidth() > 0;

        int xStart = line.getX();
        int xEnd = xStart + line.getWidth();
        int colStart = columns.getColumnIndex( xStart );
        // A horizontal line covers one row and the columns between its ends; a vertical line
        // covers one column and the rows between its ends.
        int colEnd = isHorizontal ? columns.getColumnIndex( xEnd ) : colStart + 1;
        int colSpan = colEnd - colStart;

        int yStart = line.getY();
        int yEnd = yStart + line.getHeight();
        int rowStart = rows.getRowIndex( yStart );
        int rowEnd = isHorizontal ? rowStart + 1 : rows.getRowIndex( yEnd );
        int rowSpan = rowEnd - rowStart;

        // If the index equals the count, as a line on the right or bottom edge may give, clamping
        // moves it into the last column or row, and the side test below then yields RIGHT or
        // BOTTOM because the line is not on that slot's start.
        int colStartIndex = Math.min( colStart, columns.getColumnCount() - 1 );
        int colEndIndex = colStartIndex + colSpan;
        int rowStartIndex = Math.min( rowStart, rows.getRowCount() - 1 );
        int rowEndIndex = rowStartIndex + rowSpan;

        // Missing slots along the line are created as 1x1 cells in the section color so the border
        // has cells to sit on.
        List<TableCell> cellList = collectCells( colStartIndex, colEndIndex, rowStartIndex, rowEndIndex, sectionColor );

        TableCell.Side side;
        if( isHorizontal ) {
            side = yStart == rows.getRowY( rowStartIndex ) ? TableCell.Side.TOP : TableCell.Side.BOTTOM;
        } else {
            side = xStart == columns.getColumnX( colStartIndex ) ? TableCell.Side.LEFT : TableCell.Side.RIGHT;
        }

        // A spanning cell is collected once per slot it takes, so the summed spans differ from the
        // line's span when a cell reaches past it; for example a line over 2 columns above one
        // 2-column cell sums to 4. Then the border is set as BOTTOM on the cells of the row above,
        // when there is one.
        if( isHorizontal && colSpan != cellList.stream().mapToInt( TableCell::getColSpan ).sum() && side.equals( TableCell.Side.TOP )
            && rowStartIndex > 0 ) {
            // there are more than colSpan cells because of rowSpan
            rowStartIndex--;
            rowEndIndex--;

            cellList = collectCells( colStartIndex, colEndIndex, rowStartIndex, rowEndIndex, sectionColor );
            side = TableCell.Side.BOTTOM;
        } else if( !isHorizontal && rowSpan != cellList.stream().mapToInt( TableCell::getRowSpan ).sum() && side.equals( TableCell.Side.LEFT )
                   && colStartIndex > 0 ) {
            // there are more than rowSpan cells because of colSpan
            colStartIndex--;
            colEndIndex--;

            // Same move for a vertical line: a differing summed rowSpan shifts a LEFT border to
            // the RIGHT side of the cells in the column to the left.
            cellList = collectCells( colStartIndex, colEndIndex, rowStartIndex, rowEndIndex, sectionColor );
            side = TableCell.Side.RIGHT;
        }

        // One style object is shared by all cells along the line.
        TableCell.BorderStyle borderStyle = new TableCell.BorderStyle( line.getStyle(), line.getColor(), line.getSize() );
        final TableCell.Side borderSide = side;
        cellList.stream().forEach( cell -> {
            cell.setBorder( borderSide, borderStyle );
        } );
    }

    /**
     * Returns the cells covering the given range, with end indexes exclusive, creating 1x1 cells
     * in the section color for missing slots. A cell taking several slots appears once per slot,
     * and the list may hold cells that reach beyond the range.
     */
    private List<TableCell> collectCells( int colStart, int colEnd, int rowStart, int rowEnd, int sectionColor ) {
        int colSpan = colEnd - colStart;
        int rowSpan = rowEnd - rowStart;

        List<TableCell> cellList = new ArrayList<>();
        // If the origin slot is missing, the whole range becomes one new spanning cell instead of
        // 1x1 cells, and placeCell trims whatever that cell overlaps.
        GridSlot slot = cells[colStart][rowStart];
        if( slot != null ) {
            cellList.add( slot.getCell() );
            // The first row is walked apart from the rest because its first slot is already in the
            // list.
            if( colSpan > 1 ) {
                for( int colOffset = colStart + 1; colOffset < colEnd; colOffset++ ) {
                    GridSlot slot2 = cells[colOffset][rowStart];
                    if( slot2 != null ) {
                        cellList.add( slot2.getCell() );
                    } else {
                        // Placed with no adornment, so applyBorders leaves it without borders.
                        TableCell cell = new TableCell( 1, 1, sectionColor );
                        placeCell( cell, colOffset, rowStart, sectionColor, null );
                        cellList.add( cell );
                    }
                }
            }
            if( rowSpan > 1 ) {
                for( int rowOffset = rowStart + 1; rowOffset < rowEnd; rowOffset++ ) {
                    for( int colOffset = colStart; colOffset < colEnd; colOffset++ ) {
                        GridSlot slot2 = cells[colOffset][rowOffset];
                        if( slot2 != null ) {
                            cellList.add( slot2.getCell() );
                        } else {
                            TableCell cell = new TableCell( 1, 1, sectionColor );
                            placeCell( cell, colOffset, rowOffset, sectionColor, null );
                            cellList.add( cell );
                        }
                    }
                }
            }
        } else {
            TableCell cell = new TableCell( colSpan, rowSpan, sectionColor );
            placeCell( cell, colStart, rowStart, sectionColor, null );
            cellList.add( cell );
        }
        return cellList;
    }

    /**
     * End indexes are exclusive, so a block ending on a boundary fills up to, but not into, the
     * column or row that starts there.
     */
    private void fillEmptySlots( LayoutBlock block ) {
        int colStart = columns.getColumnIndex( block.getX() );
        int colEnd = columns.getColumnIndex( block.getX() + block.getWidth() );
        int rowStart = rows.getRowIndex( block.getY() - yOffset );
        int rowEnd = rows.getRowIndex( block.getY() - yOffset + block.getHeight() );

        for( int y = rowStart; y < rowEnd; y++ ) {
            for( int x = colStart; x < colEnd; x++ ) {
                if( cells[x][y] == null ) {
                    // Only empty slots are filled, so cells placed by earlier blocks keep their
                    // place.
                    cells[x][y] = new GridSlot( new TableCell( 1, 1, block.getBackColor() ), false );
                }
            }
        }
    }

    /**
     * Records a cell with its top-left at (x, y): overlapping cells are trimmed, borders set, then
     * the origin slot is written and every other slot in the span gets one shared covered slot.
     */
    private void placeCell( TableCell cell, int x, int y, int sectionColor, @Nullable Adornment adornment ) {
        shrinkOverlappingSpans( x, y, cell.getColSpan(), cell.getRowSpan(), sectionColor );
        // Must run before the origin slot is overwritten, because it reads the borders of the cell
        // that held that slot.
        applyBorders( cell, x, y, adornment );

        cells[x][y] = new GridSlot( cell, false );

        GridSlot spanningCell = new GridSlot( cell, true );
        int xEnd = x + cell.getColSpan();
        int yEnd = y + cell.getRowSpan();
        if( cell.getColSpan() > 1 ) {
            for( int xOffset = x + 1; xOffset < xEnd; xOffset++ ) {
                cells[xOffset][y] = spanningCell;
            }
        }
        if( cell.getRowSpan() > 1 ) {
            for( int yOffset = y + 1; yOffset < yEnd; yOffset++ ) {
                for( int xOffset = x; xOffset < xEnd; xOffset++ ) {
                    cells[xOffset][yOffset] = spanningCell;
                }
            }
        }
    }

    /**
     * Sets all four borders from the adornment, but a side with no color (-1) or style 0 keeps the
     * border of the cell already at that edge. Top and left take it from the cell at the origin;
     * bottom and right take it from the cell at the span's last row or column, and only if that
     * cell ends there.
     */
    private void applyBorders( TableCell cell, int x, int y, @Nullable Adornment adornment ) {
        if( adornment == null ) {
            return;
        }

        int color = adornment.getBorderColor();
        int lineSize = adornment.getLineWidth();
        GridSlot slot = cells[x][y];
        setBorderSide( slot == null ? null : slot.getCell().getBorder( TableCell.Side.TOP ),
                       cell, TableCell.Side.TOP, adornment.getTopStyle(), color, lineSize );
        setBorderSide( slot == null ? null : slot.getCell().getBorder( TableCell.Side.LEFT ),
                       cell, TableCell.Side.LEFT, adornment.getLeftStyle(), color, lineSize );

        TableCell.BorderStyle border = null;
        // Last row of the new cell, looked up in its first column.
        int yOffset = y + cell.getRowSpan() - 1;
        if( cells[x][yOffset] != null ) {
            TableCell firstCell = cells[x][yOffset].getCell();
            int yOffset2 = yOffset + 1;
            // The cell found there ends at this row when it is the grid's last row or the next row
            // holds a different cell; an empty next row means nothing is inherited.
            if( yOffset == rows.getRowCount() - 1 ||
                yOffset2 < rows.getRowCount() && cells[x][yOffset2] != null && firstCell != cells[x][yOffset2].getCell() ) {
                border = firstCell.getBorder( TableCell.Side.BOTTOM );
            }
        }
        setBorderSide( border, cell, TableCell.Side.BOTTOM, adornment.getBottomStyle(), color, lineSize );

        border = null;
        // Same test for the right edge, using the span's last column in row y.
        int xOffset = x + cell.getColSpan() - 1;
        if( cells[xOffset][y] != null ) {
            TableCell firstCell = cells[xOffset][y].getCell();
            int xOffset2 = xOffset + 1;
            if( xOffset == columns.getColumnCount() - 1 ||
                xOffset2 < columns.getColumnCount() && cells[xOffset2][y] != null && firstCell != cells[xOffset2][y].getCell() ) {
                border = firstCell.getBorder( TableCell.Side.RIGHT );
            }
        }
        setBorderSide( border, cell, TableCell.Side.RIGHT, adornment.getRightStyle(), color, lineSize );
    }

    private void setBorderSide( @Nullable TableCell.BorderStyle border, TableCell cell, TableCell.Side side, int style, int color, int lineSize ) {
        // Example: an adornment side with style 0 over a slot whose old cell had a border there
        // keeps that border; with a nonzero style and a color, the new style replaces it.
        if( border != null && (color == -1 || style == 0) ) {
            cell.setBorder( side, border );
        } else {
            cell.setBorder( side, new TableCell.BorderStyle( style, color, lineSize ) );
        }
    }

    /**
     * Makes room for a new cell over the given area by trimming each existing cell that reaches
     * into it and turning the freed slots into 1x1 cells in the section color.
     */
    private void shrinkOverlappingSpans( int x, int y, int colSpan, int rowSpan, int sectionColor ) {
        for( int yOffset = y; yOffset < y + rowSpan; yOffset++ ) {
            for( int xOffset = x; xOffset < x + colSpan; xOffset++ ) {
                GridSlot slot = cells[xOffset][yOffset];
                if( slot != null ) {
                    TableCell cell = slot.getCell();
                    // An origin slot: its cell loses one column, or else one row, and its origin
                    // moves one step right or down so this slot can be taken. A 1x1 cell is left
                    // alone and simply overwritten by placeCell.
                    if( !slot.isCovered() ) {
                        if( cell.getColSpan() > 1 ) {
                            cell.addColSpan( -1 );

                            cells[xOffset + 1][yOffset] = new GridSlot( cell, false );
                            // Every slot of the cell in the old column, the old origin included,
                            // becomes an independent 1x1 cell.
                            splitColumnCells( cell, xOffset, sectionColor );

                        } else if( cell.getRowSpan() > 1 ) {
                            cell.addRowSpan( -1 );

                            cells[xOffset][yOffset + 1] = new GridSlot( cell, false );
                            splitRowCells( cell, yOffset, sectionColor );
                        }
                    } else {
                        // A covered slot: the run lengths to the right and downward within the
                        // same cell measure how much of it lies from here to its edges.
                        int spanColSize = countRunX( cell, xOffset, yOffset );
                        int spanRowSize = countRunY( cell, xOffset, yOffset );

                        float spanXRatio = (float)spanColSize / cell.getColSpan();
                        float spanYRatio = (float)spanRowSize / cell.getRowSpan();
                        // The cut that removes the smaller share of the cell is taken, rows on a
                        // tie. Example: a 4x2 cell hit at its third column and second row has runs
                        // 2 and 1, both ratios 0.5, so it loses one row and becomes 4x1 while the
                        // freed row turns into 1x1 cells.
                        if( spanYRatio <= spanXRatio ) {
                            cell.addRowSpan( -spanRowSize );

                            for( int i = 0; i < spanRowSize; i++ ) {
                                splitRowCells( cell, yOffset + i, sectionColor );
                            }
                        } else {
                            cell.addColSpan( -spanColSize );

                            for( int i = 0; i < spanColSize; i++ ) {
                                splitColumnCells( cell, xOffset + i, sectionColor );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces every slot of the given cell in column x, across all rows, with a fresh 1x1 cell.
     */
    private void splitColumnCells( TableCell cell, int x, int sectionColor ) {
        for( int i = 0; i < rows.getRowCount(); i++ ) {
            GridSlot slot = cells[x][i];
            if( slot != null && slot.getCell() == cell ) {
                cells[x][i] = new GridSlot( new TableCell( 1, 1, sectionColor ), false );
            }
        }
    }

    /**
     * Replaces every slot of the given cell in row y, across all columns, with a fresh 1x1 cell.
     */
    private void splitRowCells( TableCell cell, int y, int sectionColor ) {
        for( int i = 0; i < columns.getColumnCount(); i++ ) {
            GridSlot slot = cells[i][y];
            if( slot != null && slot.getCell() == cell ) {
                cells[i][y] = new GridSlot( new TableCell( 1, 1, sectionColor ), false );
            }
        }
    }

    /**
     * Counts consecutive slots from (x, y) rightward that belong to the cell, stopping at an empty
     * slot, a different cell or the grid edge.
     */
    private int countRunX( TableCell cell, int x, int y ) {
        int size = 0;
        for( int xOffset = x; xOffset < columns.getColumnCount(); xOffset++ ) {
            GridSlot slot = cells[xOffset][y];
            if( slot == null || slot.getCell() != cell ) {
                break;
            }
            size++;
        }
        return size;
    }

    /**
     * Same count as countRunX, but downward from (x, y).
     */
    private int countRunY( TableCell cell, int x, int y ) {
        int size = 0;
        for( int yOffset = y; yOffset < rows.getRowCount(); yOffset++ ) {
            GridSlot slot = cells[x][yOffset];
            if( slot == null || slot.getCell() != cell ) {
                break;
            }
            size++;
        }
        return size;
    }

    /**
     * Writes the completed grid as HTML table rows.
     * 
     * @param stream
     *            the output stream
     */
    public void writeHtml( MemoryStream stream ) {
        // Rows go top to bottom and columns left to right; covered slots produce nothing because
        // the spanning cell's colspan or rowspan already accounts for them.
        for( int y = 0; y < rows.getRowCount(); y++ ) {
            stream.writeASCII( "<tr height=\"" );
            int rowHeight = HtmlUtils.toHtmlHeight( rows.getRowHeight( y ) );
            stream.writeIntAsString( rowHeight );
            stream.writeASCII( "\">" );

            for( int x = 0; x < columns.getColumnCount(); x++ ) {
                GridSlot slot = cells[x][y];
                // A slot never filled becomes an empty td whose border style is written from four
                // nulls.
                if( slot == null ) {
                    stream.writeASCII( "<td" );
                    CssWriter.writeBorderStyle( null, null, null, null, stream );
                    stream.writeASCII( "></td>" );
                    continue;
                }
                if( slot.isCovered() ) {
                    continue;
                }
                TableCell cell = slot.getCell();
                stream.writeASCII( "<td" );
                if( cell.getTitle() != null ) {
                    stream.writeASCII( " title=\"" );
                    // Double quotes are escaped so the title cannot end the attribute early; other
                    // characters are written as UTF-8 as they are.
                    stream.writeUTF8( cell.getTitle().replace( "\"", "&quot;" ) );
                    stream.write( '"' );
                }
                // -1 means no background, so the attribute is left out.
                if( cell.getBackColor() != -1 ) {
                    stream.writeASCII( " bgColor=\"" );
                    HtmlUtils.writeColor( stream, cell.getBackColor() );
                    stream.write( '"' );
                }
                if( cell.getColSpan() > 1 ) {
                    stream.writeASCII( " colspan=\"" );
                    stream.writeIntAsString( cell.getColSpan() );
                    stream.write( '"' );
                }
                if( cell.getRowSpan() > 1 ) {
                    stream.writeASCII( " rowspan=\"" );
                    stream.writeIntAsString( cell.getRowSpan() );
                    stream.write( '"' );
                }
                CssWriter.writeCellStyle( cell.getBorder( TableCell.Side.TOP ), cell.getBorder( TableCell.Side.LEFT ),
                                            cell.getBorder( TableCell.Side.BOTTOM ), cell.getBorder( TableCell.Side.RIGHT ),
                             cell.getSpanHint(), stream );
                stream.write( '>' );

                String url = cell.getURL();
                if( url != null ) {
                    // The link fills the cell: its height is the row height minus the top and
                    // bottom border widths, clamped at 0. Example: row height 20 with borders of 1
                    // and 2 gives 17.
                    int height = Math.max( 0, rowHeight - CssWriter.getBorderWidth( cell.getBorder( TableCell.Side.TOP ) )
                                                           - CssWriter.getBorderWidth( cell.getBorder( TableCell.Side.BOTTOM ) ) );
                    stream.writeASCII( "<a style=\"text-decoration:none;width:100%;height:" );
                    stream.writeIntAsString( height );
                    stream.writeASCII( ";display:inline-block\" href=\"" );
                    stream.writeUTF8( url.replace( "\"", "&quot;" ) );
                    stream.writeASCII( "\" target=\"_blank\">" );
                }

                // The element's HTML, if there is one, ends up inside the link when the cell has a
                // URL.
                cell.writeHtml( stream );

                if( url != null ) {
                    stream.writeASCII( "</a>" );
                }
                stream.writeASCII( "</td>" );
            }
            stream.writeASCII( "</tr>" );
        }
    }
}
