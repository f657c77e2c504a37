package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.controller.ElementRenderer2;

import java.awt.Rectangle;

import javax.annotation.Nonnull;

/**
 * Renders a crosstab, which was previously processed into a grid of cells, with an element renderer.
 */
public class CrossTabRenderer2 extends CrossTabProcessor {

    private final ElementRenderer2 renderer;
    private final CrossTab crossTab;

    /**
     * Constructor to pass base element of cross tab to render.
     *
     * @param crossTab the base element
     * @param renderer element renderer for handling of generic element rendering
     */
    public CrossTabRenderer2( CrossTab crossTab, ElementRenderer2 renderer ) {
        this.crossTab = crossTab;
        this.renderer = renderer;
    }

    @Override
    protected int layoutCells( @Nonnull CrossTabCellGrid cellRows, int y, int height ) throws ReportException {
        int top = y;

        startGrid( cellRows, top, height );

        renderCells( cellRows );

        endGrid();

        int cellHeight = cellRows.getHeight();
        // An empty grid adds no spacing below.
        if( cellHeight == 0 ) {
            return 0;
        }
        // end of matrix
        return cellHeight + renderer.getSpacingBelow( crossTab );
    }

    /**
     * Initializes the rendering process for a new cell grid.
     *
     * @param cellRows the CrossTabRows
     * @param x Coordinate beginning
     * @param y Coordinate
     */
    void startGrid( @Nonnull CrossTabCellGrid cellRows, int x, int y ) {
        renderer.startTable( x, y, cellRows.getColumnWidths(), cellRows.getRowHeights(), cellRows.getAdornment(),
                RendererUtils.getGridStyle( crossTab ), RendererUtils.getGridAttributes( crossTab ), cellRows.getCellPadding() );
    }

    /**
     * Ends the rendering process for the current cell grid.
     */
    void endGrid() {
        renderer.endTable();
    }

    /**
     * Rendering Matrix of given CrossTabRows, with the help of a matrix layout.
     *
     * @param cellRows the list of rows, which need elements to be drawn
     * @throws ReportException Renderer Exception
     */
    void renderCells( @Nonnull CrossTabCellGrid cellRows ) throws ReportException {
        int[] rowHeights = cellRows.getRowHeights();
        int[] columnWidths = cellRows.getColumnWidths();
        // Rows and columns are walked in grid order; positions covered by a span return null and
        // are skipped.
        for( int row = 0; row < rowHeights.length; row++ ) {
            renderer.startRow();
            for( int column = 0; column < columnWidths.length; column++ ) {
                CrossTabCell cell = cellRows.getCell( column, row );
                if( cell != null ) {
                    CellAdornment adornment = toAdornment( cell );
                    if( cell instanceof DescriptionCell ) {
                        DescriptionCell descriptionCell = (DescriptionCell) cell;
                        CrossTabDescriptionSection descriptionSection = descriptionCell.getDescriptionSection();
                        // The description is always placed at 0,0 with its own spans.
                        renderer.addDescription( descriptionSection, 0, 0, descriptionCell.getColumnSpan(), descriptionCell.getRowSpan(),
                                descriptionCell.getHeight(), adornment );
                    } else if( cell instanceof CrossTabCell2 ) {
                        CrossTabCell2 cell2 = (CrossTabCell2) cell;
                        int columnSpan = cell2.getColumnSpan();
                        int rowSpan = cell2.getRowSpan();

                        // Width and height sum every column and row the cell spans; columns of 50,
                        // 60 and 70 give 130 for a cell at column 1 with span 2.
                        int width = CrossTabArrays.sum( columnWidths, column, column + columnSpan );
                        int height = CrossTabArrays.sum( rowHeights, row, row + rowSpan );

                        // A cell reaching the last column gives up its right border size, so the
                        // border stays inside the table width.
                        if( column + columnSpan - 1 == columnWidths.length - 1 ) {
                            width -= cell2.getRightBorderSize();
                        }

                        if( row + rowSpan - 1 == rowHeights.length - 1 ) {
                            height -= cell2.getBottomBorderSize();
                        }

                        Rectangle rect = cell2.getBounds();
                        Element element = cell2.layoutElement( rect.x, rect.y, width, height );
                        renderer.addElement( element, column, row, cell2.getColumnSpan(), cell2.getRowSpan(), adornment,
                                cell2.getInsets() );
                    } else if( cell instanceof ElementCell ) {
                        ElementCell elementCell = (ElementCell) cell;
                        // Element cells always take a single grid position.
                        renderer.addElement( elementCell.getElement(), column, row, 1, 1, adornment, elementCell.getInsets() );
                    }
                }
            }
            renderer.endRow();
        }
    }

    @Override
    protected int measureElement( @Nonnull Element element ) {
        return renderer.measureElement( element );
    }
}
