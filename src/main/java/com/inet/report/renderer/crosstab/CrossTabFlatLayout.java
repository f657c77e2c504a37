/*
 * Lays out one cross tab header as a single flat line of cells: one row of columns when vertical,
 * otherwise one column of rows. The constructor runs a fixed sequence. applyCellFormats first
 * replaces the hierarchical cell tree with its leaf list and sets borders, indentation, spans and
 * visible indexes. applyCellPositions then places each cell in the grid and feeds its measured
 * size into the column widths and row heights, using the indentation set by the first step. Cell
 * lookups map a grid column or row to the list through the body model's index conversion.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.renderer.opendocument.ColorBlend;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles flat layout of a crosstab header.
 */
class CrossTabFlatLayout extends CrossTabHeader2 {

    /**
     * Indentation per hierarchy level; a cell's indentation is this times its level, so a step of
     * 10 at level 2 gives 20.
     */
    private final int indentStep;

    /**
     * Constructor.
     *
     * @param base the cells of the header.
     * @param vertical if markup cells are rendered vertical.
     * @param indentationSteps the indention step of a hierarchical markup.
     * @param config the layout configuration.
     * @param context the context of the cross tab.
     */
    CrossTabFlatLayout( List<CrossTabCell2> base, boolean vertical, int indentationSteps,
                        CrossTabLayoutConfig config, CrossTabContext context ) {
        super( base, vertical, config, context );
        indentStep = indentationSteps;
        // applyCellPositions reads the indentation and the flattened list set here, so this must
        // run first.
        applyCellFormats();
        applyCellPositions();
        finishLayout();
    }

    @Override
    CrossTabCell getCell( int column, int row ) {
        // Vertical headers look up by column and horizontal headers by row; the other coordinate
        // is ignored.
        CrossTabCell2 cell = findCell( column, row );
        // Only the position where the cell starts yields it, so positions covered by a span return
        // null.
        if( cell.getColumn() == column && cell.getRow() == row ) {
            return cell;
        }
        return null;
    }

    /**
     * Searches for the cell at given position
     *
     * @param column the Column
     * @param row the Row
     * @return the CrossTabCell2 at the given position
     */
    CrossTabCell2 findCell( int column, int row ) {
        CrossTabBodyModel model = getContext().getBodyModel();
        if( isVertical() ) {
            return cells.get( model.toModelIndex( column, false ) );
        } else {
            return cells.get( model.toModelIndex( row, true ) );
        }
    }

    @Override
    void applyCellFormats() {
        CrossTabLayoutConfig config = getConfig();
        int level = config.getLevelCount();
        // An empty header, or a configuration without levels, leaves the cells and the row and
        // column counts untouched.
        if( cells == null || cells.isEmpty() || level <= 0 ) {
            return;
        }
        CrossTabBodyModel model = getContext().getBodyModel();
        CellRow[][] bodyCells = model.getCells();
        // Flattens in place, so the following counts, spans and borders refer to leaf entries
        // rather than the original tree.
        flattenRows( cells );

        int cellCount = cells.size();
        if( cellCount > 0 ) {
            if( isVertical() ) {
                setColumnCount( cellCount );
                setRowCount( 1 );
            } else {
                setColumnCount( 1 );
                setRowCount( cellCount );
            }
        }

        // Save Border Formatting.
        CrossTabGridLineFormat firstMarginBorder = config.getTopLine();
        CrossTabGridLineFormat secondMarginBorder = config.getBottomLine();
        CrossTabGridLineFormat firstAnchorBorder = config.getLeftLine();
        CrossTabGridLineFormat secondAnchorBorder = config.getRightLine();
        CrossTabGridLineFormat crossBarBorder = config.getColumnSeparatorLine();
        CrossTabGridLineFormat separatorBorder = config.getRowSeparatorLine();

        boolean useHighlight = isHighlightEnabled();
        int colorPercent = getColorPercent();
        boolean vertical = isVertical();
        boolean summaryHorizontal = config.isSummaryHorizontal();
        // Every cell gets both outer margin lines. The first and last cell along the line get the
        // anchor lines, and inner cells get separator lines on both sides.
        for( int i = 0; i < cellCount; i++ ) {
            CrossTabCell2 currentCell = cells.get( i );
            currentCell.setHorizontal( !vertical );
            currentCell.setIndentation( indentStep * currentCell.getLevel() );
            if( useHighlight ) {
                int backColorRGB = currentCell.getBackColor();
                backColorRGB = ColorBlend.blend( colorPercent, backColorRGB );
                currentCell.setBackColor( backColorRGB );
            }

            int visibleCol = 0;
            int visibleRow = 0;
            int col = 1;
            int row = 1;
            if( vertical ) {
                visibleCol = i;
                // When summaries run across, a vertical header cell spans as many grid columns as
                // the first body row holds cells for its index. Its visible column also comes from
                // the model rather than the loop index.
                if( summaryHorizontal ) {
                    visibleCol = model.toVisibleIndex( i, false );
                    col = bodyCells[0][i].getCells().length;
                }
                currentCell.setTopGridLine( firstMarginBorder );
                currentCell.setBottomGridLine( secondMarginBorder );
                if( i == 0 ) {
                    currentCell.setLeftGridLine( firstAnchorBorder );
                } else {
                    currentCell.setLeftGridLine( crossBarBorder );
                }
                if( i == cellCount - 1 ) {
                    currentCell.setRightGridLine( secondAnchorBorder );
                } else {
                    currentCell.setRightGridLine( crossBarBorder );
                }
            } else {

                visibleRow = i;
                // This mirrors the vertical case: with summaries stacked, a horizontal header cell
                // spans the number of cells in the first body column at its index.
                if( !summaryHorizontal ) {
                    visibleRow = model.toVisibleIndex( i, true );
                    row = bodyCells[i][0].getCells().length;
                }
                currentCell.setLeftGridLine( firstAnchorBorder );
                currentCell.setRightGridLine( secondAnchorBorder );
                if( i == 0 ) {
                    currentCell.setTopGridLine( firstMarginBorder );
                } else {
                    currentCell.setTopGridLine( separatorBorder );
                }
                if( i == cellCount - 1 ) {
                    currentCell.setBottomGridLine( secondMarginBorder );
                } else {
                    currentCell.setBottomGridLine( separatorBorder );
                }
            }
            currentCell.setVisibleColumn( visibleCol );
            currentCell.setVisibleRow( visibleRow );

            currentCell.setColumnSpan( col );
            currentCell.setRowSpan( row );
        }
    }

    @Override
    void applyCellPositions() {
        int level = getConfig().getLevelCount();
        if( cells == null || cells.isEmpty() || level <= 0 ) {
            return;
        }
        boolean horizontal = !isVertical();
        int cellSize = cells.size();
        for( int i = 0; i < cellSize; i++ ) {
            CrossTabCell2 currentCell = cells.get( i );
            // Indentation is added to the height for vertical headers and to the width for
            // horizontal ones, because it grows along the axis across the header.
            if( !horizontal ) {
                setFirstRow( currentCell, 0 );
                setFirstColumn( currentCell, i );
                setLastRow( currentCell, 0 );
                setLastColumn( currentCell, i );

                int cellWidth = currentCell.getElementWidth();
                int cellHeight = currentCell.getIndentation() + currentCell.measureHeight( getContext().getRendererProvider().getCrosstabRenderer() );
                updateColumnWidth( cellWidth, i );
                updateRowHeight( cellHeight, 0 );
            } else {
                setFirstRow( currentCell, i );
                setFirstColumn( currentCell, 0 );
                setLastRow( currentCell, i );
                setLastColumn( currentCell, 0 );

                int cellWidth = currentCell.getIndentation() + currentCell.getElementWidth();
                int cellHeight = currentCell.measureHeight( getContext().getRendererProvider().getCrosstabRenderer() );
                updateColumnWidth( cellWidth, 0 );
                updateRowHeight( cellHeight, i );
            }
        }
    }

    private void flattenRows( List<CrossTabCell2> cells ) {
        List<CrossTabCell2> flatRows = new ArrayList<>();
        // Starts at level 0 without a parent; levels assigned during collection may later be
        // shifted by keep-together entries.
        collectLeafRows( flatRows, cells, 0, null );

        cells.clear();
        cells.addAll( flatRows );
    }

    private void collectLeafRows( List<CrossTabCell2> targetRows, List<CrossTabCell2> sourceRows, int level,
                                  CrossTabCell2 currentParent ) {
        // If any top-level entry is kept together, every level in the tree is raised by one. For
        // example, a leaf child of a root then gets level 2 instead of 1.
        if( level == 0 ) {
            for( int i = sourceRows.size() - 1; i >= 0; i-- ) {
                CrossTabCell2 row = sourceRows.get( i );
                if( row.isKeepTogether() ) {
                    // one level more if any entry is kept together
                    level++;
                    break;
                }
            }
        }
        for( int i = 0; i < sourceRows.size(); i++ ) {
            CrossTabCell2 row = sourceRows.get( i );
            // Every visited cell, including parents that are not kept, is bound to this header.
            row.setHeader( this );

            List<CrossTabCell2> children = row.getChildren();
            if( children != null && !children.isEmpty() ) {
                collectLeafRows( targetRows, children, level + 1, row );
            } else {
                // A kept-together leaf is replaced by its parent, one level higher, and the parent
                // takes the leaf's measured height. Each such leaf adds the parent once more.
                if( row.isKeepTogether() && currentParent != null ) {
                    // a kept together leaf is replaced by its parent
                    targetRows.add( currentParent );
                    currentParent.setLevel( level - 1 );
                    currentParent.setElementHeight( row.measureHeight( getContext().getRendererProvider().getCrosstabRenderer() ) );
                } else {
                    targetRows.add( row );
                    // Kept-together roots have no parent to replace them, so they stay but move up
                    // one level. This offsets the extra level added above.
                    if( row.isKeepTogether() && currentParent == null ) {
                        // a kept together entry without parent is placed one level up
                        row.setLevel( level - 1 );
                    } else {
                        row.setLevel( level );
                    }
                }
            }
        }
    }

    @Override
    CrossTabCell getHeaderCell( int column, int row ) {
        // A flat layout produces no separate header cells, so lookups of this kind always return
        // null.
        return null;
    }

    @Override
    CrossTabCell getFooterCell( int column, int row ) {
        // There are no footer cells either; callers that fall back to footer cells get null here.
        return null;
    }

    @Override
    CrossTabCell getSummaryCell( int column, int row ) {
        // Unlike getCell, this returns the cell covering the position even if the cell starts
        // elsewhere.
        return findCell( column, row );
    }
}
