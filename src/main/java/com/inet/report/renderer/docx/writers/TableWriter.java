package com.inet.report.renderer.docx.writers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.docx.DocxUtils;

import java.awt.Insets;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes table-related OOXML elements with structured parameters.
 *
 */
public class TableWriter {

    private final DocxRenderContext context;
    private final DocxRenderContext.XmlWriter output;

    public TableWriter( @Nonnull DocxRenderContext context, @Nonnull DocxRenderContext.XmlWriter output ) {
        this.context = context;
        this.output = output;
    }

    /**
     * Write the beginning of an OOXML table.
     *
     * @param tableX      The x position of the table
     * @param tableY      The y position of the table (for floating tables)
     * @param tableWidths The width of the table columns (in twips)
     * @param adornment   The adornment properties (border, etc.)
     * @param floating    Whether the table floats
     * @throws IOException If there is a problem writing the OOXML
     */
    public void writeTableStart( int tableX, int tableY, @Nonnull int[] tableWidths, @Nonnull Adornment adornment, boolean floating )
            throws IOException {
        // A floating table cannot sit inside a paragraph, so the open paragraph is closed first;
        // writeTableEnd reopens it.
        if( floating ) {
            output.write( "</w:p>" );
        }
        output.write( "<w:tbl>" );
        output.write( "<w:tblPr>" );
        // A y of 0 is written as 1, so a floating table never gets a zero tblpY.
        if( tableY == 0 ) {
            tableY = 1;
        }
        if( floating ) {
            // Floating tables are placed by tblpPr relative to the margin; inline tables get
            // tblInd from tableX instead, so tableY only matters here.
            output.write( "<w:tblpPr w:vertAnchor=\"margin\" w:horzAnchor=\"margin\" w:tblpX=\"" );
            output.write( String.valueOf( tableX ) );
            output.write( "\" w:tblpY=\"" );
            output.write( String.valueOf( tableY ) );
            output.write( "\"/>" );
        } else {
            output.write( "<w:tblOverlap w:val=\"never\"/>" );
        }
        // The table width is the sum of the column widths in twips, so the grid and tblW always
        // agree; an empty array gives a width of 0 and an empty grid.
        int fullTableWidth = Arrays.stream( tableWidths ).sum();
        output.write( "<w:tblW w:w=\"" );
        output.write( String.valueOf( fullTableWidth ) );
        output.write( "\" w:type=\"dxa\"/>" );
        if( !floating ) {
            output.write( "<w:tblInd w:w=\"" );
            output.write( String.valueOf( tableX ) );
            output.write( "\" w:type=\"dxa\"/>" );
        }
        // Check if we have any borders to write.
        int borderColor = adornment.getBorderColor();
        boolean hasTopBorder = context.isBorderVisible( borderColor, adornment.getTopStyle() );
        boolean hasBottomBorder = context.isBorderVisible( borderColor, adornment.getBottomStyle() );
        boolean hasLeftBorder = context.isBorderVisible( borderColor, adornment.getLeftStyle() );
        boolean hasRightBorder = context.isBorderVisible( borderColor, adornment.getRightStyle() );
        // If at least one side has a style, write borders.
        boolean hasBorders = hasTopBorder || hasBottomBorder || hasLeftBorder || hasRightBorder;
        if( hasBorders ) {
            output.write( "<w:tblBorders>" );
            // Every side uses the adornment's single line width and color; only the style differs
            // per side.
            int tableBorderSize = adornment.getLineWidth();

            // All sides get assigned the same border color and size from Adornment.
            if( hasTopBorder ) {
                writeBorder( "top", borderColor, adornment.getTopStyle(), tableBorderSize );
            }
            if( hasLeftBorder ) {
                // The table uses start/end for its sides, while cells use left/right.
                writeBorder( "start", borderColor, adornment.getLeftStyle(), tableBorderSize );
            }
            if( hasBottomBorder ) {
                writeBorder( "bottom", borderColor, adornment.getBottomStyle(), tableBorderSize );
            }
            if( hasRightBorder ) {
                writeBorder( "end", borderColor, adornment.getRightStyle(), tableBorderSize );
            }
            output.write( "</w:tblBorders>" );
        }
        // A fixed layout keeps the given column widths, so content does not resize the columns.
        output.write( "<w:tblLayout w:type=\"fixed\"/>" );
        output.write( "</w:tblPr>" );
        // Write column widths.
        output.write( "<w:tblGrid>" );
        for( int tableWidth : tableWidths ) {
            output.write( "<w:gridCol w:w=\"" );
            output.write( String.valueOf( tableWidth ) );
            output.write( "\"/>" );
        }
        output.write( "</w:tblGrid>" );
    }

    /**
     * Write a border line of a table
     *
     * @param borderName  top, left, bottom, right, start or end.
     * @param borderColor The border color.
     * @param borderStyle The style (dash, dot, solid, etc).
     * @param borderWidth The line's width.
     * @throws IOException If something goes wrong.
     */
    private void writeBorder( @Nonnull String borderName, int borderColor, int borderStyle, int borderWidth ) throws IOException {
        output.write( "<w:" );
        output.write( borderName );
        output.write( " w:val=\"" );
        // Styles 2, 3 and 4 map to double, dashed and dotted; every other value, including unknown
        // ones, becomes single.
        switch( borderStyle ) {
            case 2:
                output.write( "double" );
                break;
            case 3:
                output.write( "dashed" );
                break;
            case 4:
                output.write( "dotted" );
                break;
            default:
                output.write( "single" );
        }
        output.write( "\" w:sz=\"" );
        // The border width in eighths of a point.
        int borderEighthsOfPoint = Math.min( 96, Math.max( 2, (borderWidth * 2 / 3) ) );
        output.write( String.valueOf( borderEighthsOfPoint ) );
        output.write( "\" w:space=\"0\"" + " w:color=\"" );
        output.write( DocxUtils.toHexColor( borderColor ) );
        output.write( "\"/>" );
    }

    /**
     * Write the end of an OOXML table.
     *
     * @param floating Whether the table floats
     * @throws IOException If there is a problem writing the OOXML
     */
    public void writeTableEnd( boolean floating ) throws IOException {
        output.write( "</w:tbl>" );
        // This must mirror writeTableStart: a floating table closed the caller's paragraph, so a
        // new one is opened for the caller to close; an inline table only needs an empty paragraph
        // after it.
        if( floating ) {
            output.write( "<w:p>" );
        } else {
            output.write( "<w:p/>" );
        }
    }

    /**
     * Write the beginning of an OOXML table row.
     *
     * @param rowHeight The row height in twips
     * @throws IOException If there is a problem writing the OOXML
     */
    public void writeRowStart( int rowHeight ) throws IOException {
        output.write( "<w:tr>" );
        output.write( "<w:trPr>" );
        // An exact height rule keeps rows from growing to fit their content.
        output.write( "<w:trHeight w:hRule=\"exact\" w:val=\"" );
        output.write( String.valueOf( rowHeight ) );
        output.write( "\"/>" );
        output.write( "</w:trPr>" );
    }

    /**
     * Write the end of an OOXML table row.
     *
     * @throws IOException If there is a problem writing the OOXML
     */
    public void writeRowEnd() throws IOException {
        output.write( "</w:tr>" );
    }

    /**
     * Write the beginning of an OOXML table cell.
     *
     * @param columnSpan       The number of columns the cell spans
     * @param rowSpan          The number of rows the cell spans
     * @param cellAdornment    Color and style information for cell borders
     * @param insets           Cell margins
     * @param writeEmptyParagraph Whether to open a paragraph at the start of the cell
     * @throws IOException  If there is a problem writing OOXML
     */
    public void writeCellStart( int columnSpan, int rowSpan, @Nonnull CellAdornment cellAdornment, @Nullable Insets insets, boolean writeEmptyParagraph ) throws IOException {
        output.write( "<w:tc>" );
        // A cell spanning rows starts a vertical merge; the rows below must add matching cells
        // through writeEmptyCell.
        boolean writeVertMerge = rowSpan > 1;
        boolean hasTopBorder = context.isBorderVisible( cellAdornment.getTopBorderColor(), cellAdornment.getTopStyle() );
        // A merged cell leaves out its bottom border, since its last covered row draws the bottom
        // edge through writeEmptyCell.
        boolean hasBottomBorder = !writeVertMerge && context.isBorderVisible( cellAdornment
            .getBottomBorderColor(), cellAdornment.getBottomStyle() );
        boolean hasLeftBorder = context.isBorderVisible( cellAdornment.getLeftBorderColor(), cellAdornment.getLeftStyle() );
        boolean hasRightBorder = context.isBorderVisible( cellAdornment.getRightBorderColor(), cellAdornment.getRightStyle() );
        boolean hasBorders = hasTopBorder || hasBottomBorder || hasLeftBorder || hasRightBorder;
        boolean hasMarginInsets = false;
        if( insets != null ) {
            // The bottom inset is not checked, so a cell with only a bottom inset writes no
            // margins.
            hasMarginInsets = insets.top > 0 || insets.left > 0 || insets.right > 0;
        }
        boolean hasShading = cellAdornment.getBackColor() != -1;
        // tcPr is written only when at least one property is present, so plain cells stay bare.
        if( columnSpan > 1 || writeVertMerge || hasBorders || hasMarginInsets || hasShading ) {
            output.write( "<w:tcPr>" );
            if( columnSpan > 1 ) {
                output.write( "<w:gridSpan w:val=\"" );
                output.write( String.valueOf( columnSpan ) );
                output.write( "\"/>" );
            }
            if( writeVertMerge ) {
                output.write( "<w:vMerge w:val=\"restart\"/>" );
            }
            if( hasBorders ) {
                output.write( "<w:tcBorders>" );
                if( hasTopBorder ) {
                    writeBorder( "top", cellAdornment.getTopBorderColor(), cellAdornment.getTopStyle(),
                        cellAdornment.getTopLineWidth() );
                }
                if( hasLeftBorder ) {
                    writeBorder( "left", cellAdornment.getLeftBorderColor(), cellAdornment.getLeftStyle(),
                        cellAdornment.getLeftLineWidth() );
                }
                if( hasBottomBorder ) {
                    writeBorder( "bottom", cellAdornment.getBottomBorderColor(), cellAdornment.getBottomStyle(),
                        cellAdornment.getBottomLineWidth() );
                }
                if( hasRightBorder ) {
                    writeBorder( "right", cellAdornment.getRightBorderColor(), cellAdornment.getRightStyle(),
                        cellAdornment.getRightLineWidth() );
                }
                output.write( "</w:tcBorders>" );
            }
            if( hasShading ) {
                output.write( "<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"" );
                output.write( DocxUtils.toHexColor( cellAdornment.getBackColor() ) );
                output.write( "\"/>" );
            }
            // hasMarginInsets is true only when insets is not null, so the fields below are never
            // read on null.
            if( hasMarginInsets ) {
                output.write( "<w:tcMar>" );
                if( insets.top > 0 ) {
                    output.write( "<w:top w:w=\"" );
                    output.write( String.valueOf( insets.top ) );
                    output.write( "\" w:type=\"dxa\"/>" );
                }
                if( insets.left > 0 ) {
                    output.write( "<w:left w:w=\"" );
                    output.write( String.valueOf( insets.left ) );
                    output.write( "\" w:type=\"dxa\"/>" );
                }
                if( insets.right > 0 ) {
                    output.write( "<w:right w:w=\"" );
                    output.write( String.valueOf( insets.right ) );
                    output.write( "\" w:type=\"dxa\"/>" );
                }
                output.write( "</w:tcMar>" );
            }
            output.write( "</w:tcPr>" );
        }
        // A paragraph opened here must be closed by writeCellEnd with the same flag.
        if( writeEmptyParagraph ) {
            output.write( "<w:p>" );
        }
    }

    /**
     * Write the end of an OOXML table cell.
     *
     * @param writeEmptyParagraph Whether to close a paragraph at the end of the cell
     * @throws IOException If there is a problem writing the OOXML
     */
    public void writeCellEnd( boolean writeEmptyParagraph ) throws IOException {
        if( writeEmptyParagraph ) {
            output.write( "</w:p>" );
        }
        output.write( "</w:tc>" );
    }

    /**
     * Write an empty cell that is "merged" with a cell above it.
     *
     * @param columnSpan    The number of columns the cell spans
     * @param cellAdornment Color and style information for cell borders
     * @throws IOException If there is a problem writing the OOXML
     */
    public void writeEmptyCell( int columnSpan, @Nonnull CellAdornment cellAdornment ) throws IOException {
        output.write( "<w:tc>" );
        output.write( "<w:tcPr>" );
        if( columnSpan > 1 ) {
            output.write( "<w:gridSpan w:val=\"" );
            output.write( String.valueOf( columnSpan ) );
            output.write( "\"/>" );
        }
        // A plain vMerge continues the merge begun by a restart cell above it.
        output.write( "<w:vMerge/>" );
        boolean hasBottomBorder = context.isBorderVisible( cellAdornment.getBottomBorderColor(), cellAdornment.getBottomStyle() );
        boolean hasLeftBorder = context.isBorderVisible( cellAdornment.getLeftBorderColor(), cellAdornment.getLeftStyle() );
        boolean hasRightBorder = context.isBorderVisible( cellAdornment.getRightBorderColor(), cellAdornment.getRightStyle() );
        // A top border is never written, so no line splits the merged area.
        boolean hasBorders = hasBottomBorder || hasLeftBorder || hasRightBorder;
        if( hasBorders ) {
            output.write( "<w:tcBorders>" );
            if( hasLeftBorder ) {
                writeBorder( "left", cellAdornment.getLeftBorderColor(), cellAdornment.getLeftStyle(),
                    cellAdornment.getLeftLineWidth() );
            }
            if( hasBottomBorder ) {
                writeBorder( "bottom", cellAdornment.getBottomBorderColor(), cellAdornment.getBottomStyle(),
                    cellAdornment.getBottomLineWidth() );
            }
            if( hasRightBorder ) {
                writeBorder( "right", cellAdornment.getRightBorderColor(), cellAdornment.getRightStyle(),
                    cellAdornment.getRightLineWidth() );
            }
            output.write( "</w:tcBorders>" );
        }
        output.write( "</w:tcPr>" );
        // Every cell needs a paragraph, even an empty one, for valid OOXML.
        output.write( "<w:p/>" );
        output.write( "</w:tc>" );
    }
}
