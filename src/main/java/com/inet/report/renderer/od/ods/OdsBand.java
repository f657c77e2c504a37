/*
 * Collects one band's cell-based output in a CellGrid, then writes that grid as spreadsheet rows.
 * The public write/draw methods first clip an area, given in grid units, to the grid. They then
 * either register a typed cell sink for the area or attach a GroupShape drawing to the grid cell
 * at its top-left corner. Background fills are only recorded when they arrive, and are matched to
 * cells later. Borders, alignment, rotation and text are stored on the grid cells. buildRows turns
 * each grid row into an ElementRenderer, and writeBody writes those rows in order. flush wraps
 * that output in the row-group ends and starts collected for the band.
 */
package com.inet.report.renderer.od.ods;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents a section of the ODS page, containing data cells and all other
 * cell based elements.
 *
 */
class OdsBand extends FormulaNode {

    /**
     * Filled by buildRows, one entry per grid row, and written in this order by writeBody.
     */
    private List<ElementRenderer> rows = new ArrayList<>();

    /**
     * Holds column widths, row heights and the cells; its offset arrays define the band's
     * coordinate space, and the last offset is the total size used by clip.
     */
    private CellGrid grid;
    private String sheetName;
    /**
     * Added to the 1-based row number when a drawing's end-cell address is built, so with offset
     * 10 the band's first row is named row 11.
     */
    private final int nameOffset;

    /**
     * Post-incremented for each draw group, so every group created by this band gets its own id.
     */
    private int cellCounter;
    /**
     * Read only in buildCellStyle for cells that own a sink, so it must be set before buildRows
     * runs.
     */
    private boolean hidden;
    @Nonnull
    private FastXmlUtf8Writer writer;
    /**
     * Whether the lines of a text box are kept in one cell.
     */
    private boolean mergeLines;
    /**
     * The background fills of the band: x, y, width, height and color. A later fill wins.
     */
    private final List<int[]> fills = new ArrayList<>();
    /**
     * Report groups that start below the last row or end above the first row of this band.
     */
    private int groupStartsAfter;
    /**
     * Both counters are read only by flush; startGroupLine and endGroupLine raise them.
     */
    private int groupEndsBefore;

    /**
     * Creates a new band with the provided column and row metadata.
     */
    OdsBand(OdsRenderContext context, @Nonnull FastXmlUtf8Writer writer, int[] columnWidths, int[] rowHeights, String sheetName, int rowOffset) {
        // The band has no named style of its own; its header writes nothing.
        super(context, null);
        this.writer = writer;
        this.nameOffset = rowOffset;
        // The grid is built from the widths and heights given here, and clip relies on its offsets
        // being non-empty.
        grid = new CellGrid(columnWidths, rowHeights);
        this.sheetName = sheetName;
    }

    /**
     * Adds a numeric cell at the requested coordinates.
     */
    NumericCell addNumericCell(Number value, String content, com.inet.report.renderer.od.ods.CellFormat cellFormat, OdsFormatter style,
                               OdsFontSettings fontSettings, int column, int row, int span, int rowSpan) {
        // The coordinates here are grid units as returned by clip (x, y, width, height), despite
        // the column and row names.
        OdsRenderContext context = getContext();
        // The cell is created without a named style; buildRows builds and interns one from the
        // cell style and font settings if none is set by then.
        NumericCell cell = new NumericCell(context, null, value, content, cellFormat);
        cell.setCellStyle(style);
        cell.setFormat(fontSettings);
        // Registers the sink for the whole area; buildRows later finds it through the grid cell's
        // getSpan and uses its column and row spans to compute the outer border.
        grid.setCellSpan(column, row, span, rowSpan, cell);
        return cell;
    }

    /**
     * Adds a boolean cell at the requested coordinates.
     */
    BooleanCell addBooleanCell(Boolean value, String content, OdsFormatter style,
                               OdsFontSettings fontSettings, int column, int row, int span, int rowSpan) {
        OdsRenderContext context = getContext();
        // Same flow as the numeric cell, without a cell format.
        BooleanCell cell = new BooleanCell(context, null, value, content);
        cell.setCellStyle(style);
        cell.setFormat(fontSettings);
        grid.setCellSpan(column, row, span, rowSpan, cell);
        return cell;
    }

    /**
     * Adds a generic value cell at the requested coordinates.
     */
    ValueCell addValueCell(Number value, String content, OdsFormatter style, OdsFontSettings fontSettings, int column,
                           int row, int span, int rowSpan) {
        OdsRenderContext context = getContext();
        // Used by both writeNumber and writeDecimal, so both produce this cell type.
        ValueCell cell = new ValueCell(context, null, value, content);
        cell.setCellStyle(style);
        cell.setFormat(fontSettings);
        grid.setCellSpan(column, row, span, rowSpan, cell);
        return cell;
    }

    /**
     * Adds a percentage cell at the requested coordinates.
     */
    PercentCell addPercentCell(Number value, String content, OdsFormatter style, OdsFontSettings fontSettings, int column,
                               int row, int span, int rowSpan) {
        OdsRenderContext context = getContext();
        // Same flow as the other typed cells: style and font settings are stored now, and the
        // named style is resolved in buildRows.
        PercentCell cell = new PercentCell(context, null, value, content);
        cell.setCellStyle(style);
        cell.setFormat(fontSettings);
        grid.setCellSpan(column, row, span, rowSpan, cell);
        return cell;
    }

    /**
     * Adds a date cell at the requested coordinates.
     */
    DateValueCell addDateCell(Date value, String content, OdsFormatter style, OdsFontSettings fontSettings,
                              int column, int row, int span, int rowSpan) {
        OdsRenderContext context = getContext();
        // The date value and its display text are both kept; the cell type decides how they are
        // written.
        DateValueCell cell = new DateValueCell(context, null, value, content);
        cell.setCellStyle(style);
        cell.setFormat(fontSettings);
        grid.setCellSpan(column, row, span, rowSpan, cell);
        return cell;
    }

    /**
     * Adds a time cell at the requested coordinates.
     */
    TimeCell addTimeCell(Date value, String content, OdsFormatter style, OdsFontSettings fontSettings,
                         int column, int row, int span, int rowSpan) {
        OdsRenderContext context = getContext();
        // Same flow as the date cell, but creates a TimeCell.
        TimeCell cell = new TimeCell(context, null, value, content);
        cell.setCellStyle(style);
        cell.setFormat(fontSettings);
        grid.setCellSpan(column, row, span, rowSpan, cell);
        return cell;
    }

    /**
     * Adds a date/time cell at the requested coordinates.
     */
    DateTimeValueCell addDateTimeCell(Date value, String content, OdsFormatter style, OdsFontSettings fontSettings,
                                      int column, int row, int span, int rowSpan) {
        OdsRenderContext context = getContext();
        // Same flow as the date cell, but creates a DateTimeValueCell.
        DateTimeValueCell cell = new DateTimeValueCell(context, null, value, content);
        cell.setCellStyle(style);
        cell.setFormat(fontSettings);
        grid.setCellSpan(column, row, span, rowSpan, cell);
        return cell;
    }

    /**
     * Adds a hyperlink cell at the requested coordinates.
     */
    OdsTextWriter addLinkCell(int column, int row, int span, int rowSpan, String url) {
        OdsRenderContext context = getContext();
        // Text-box cells always start with the context's default style rather than a
        // caller-supplied formatter.
        OdsTextWriter cell = new OdsTextWriter(context, null);
        cell.setCellStyle(context.getDefaultStyle());
        // A null or empty URL leaves the cell without a link.
        if (url != null && !url.isEmpty()) {
            cell.setUrl(url);
        }
        grid.setCellSpan(column, row, span, rowSpan, cell);
        return cell;
    }

    /**
     * Prepares a graphics canvas for vector drawing within the specified cell
     * area.
     */
    Graphics2D openCanvas(int column, int row, int span, int rowSpan, int backgroundColor, OdsBorder border, String text) {
        // The group can be larger than the requested area, because createBorderedGroup widens it
        // for border margins and the shadow.
        GroupShape group = createBorderedGroup(column, row, span, rowSpan, backgroundColor, border, text);
        return new GraphicsCanvas(getContext(), group);
    }

    /**
     * Places an image into the specified cell area using the supplied graphic
     * bounds.
     */
    void addImage(Image image, byte[] imageData, String imageResourceName, Rectangle2D cellArea, Rectangle2D imageBounds,
                  int backgroundColor, OdsBorder border, String imageName) throws ReportException {
        // The area's coordinates are truncated to int before the group is created.
        GroupShape group = createBorderedGroup((int) cellArea.getX(), (int) cellArea.getY(),
                (int) cellArea.getWidth(), (int) cellArea.getHeight(), backgroundColor, border, imageName);

        // Debug output only; it does not affect the result.
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("addImage borderRect[" + cellArea + "|imageRect[" + imageBounds + "]");
        }
        // With no image, only the bordered group is created, holding at most the shadow,
        // background and border shapes.
        if (image != null) {
            // The image offset is relative to the group origin, and the sum is converted from grid
            // units with fromScaledUnits.
            float imageX = com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits((int) (group.getX() + imageBounds.getX()));
            float imageY = com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits((int) (group.getY() + imageBounds.getY()));
            float imageW = com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits((int) imageBounds.getWidth());
            float imageH = com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits((int) imageBounds.getHeight());
            Rectangle2D.Float baseRect = new Rectangle2D.Float(imageX, imageY, imageW, imageH);
            // The image pixels are always encoded as PNG for the element.
            byte[] pngData = PNGEncoder.getPNGImageData(image);
            OdsRenderContext context = getContext();
            // Interning lets identical fill styles share one style entry.
            GraphicStyle imgFill = context.intern(context.createImageFill());
            group.addChild(new ImageElement(context, imgFill, null, pngData, baseRect, null, imageName, 0, imageResourceName));
        }
    }

    /**
     * A present edge widens the group by its size plus 15 on that side, and a shadow adds 75 to
     * the right and bottom. For example, with all edge sizes 20, a shadow, column 100 and span
     * 200, the left margin is 35, posX is 65 and w = 200+35+35+75 = 345.
     */
    private GroupShape createBorderedGroup(int column, int row, int span, int rowSpan, int backgroundColor, OdsBorder border, String text) {
        int borderTop;
        int borderBottom;
        int borderLeft;
        int borderRight;
        int borderShadow;

        if (border != null) {
            // The shadow strip is a fixed 75 units wide.
            borderShadow = (border.hasShadow()) ? 75 : 0;
            OdsBorder.BorderEdge topEdge = border.getTopEdge();
            OdsBorder.BorderEdge bottomEdge = border.getBottomEdge();
            OdsBorder.BorderEdge leftEdge = border.getLeftEdge();
            OdsBorder.BorderEdge rightEdge = border.getRightEdge();

            // An edge of size 0 adds no margin.
            borderTop = topEdge.getSize() > 0 ? topEdge.getSize() + 15 : 0;
            borderBottom = bottomEdge.getSize() > 0 ? bottomEdge.getSize() + 15 : 0;
            borderLeft = leftEdge.getSize() > 0 ? leftEdge.getSize() + 15 : 0;
            borderRight = rightEdge.getSize() > 0 ? rightEdge.getSize() + 15 : 0;
        } else {
            // Without a border the group covers exactly the requested area.
            borderTop = borderBottom = borderLeft = borderRight = borderShadow = 0;
        }

        // The group starts left of and above the area by the border margins, clamped to 0 so it
        // never leaves the grid.
        int posX = column - borderLeft;
        int posY = row - borderTop;
        int w = span + borderLeft + borderRight + borderShadow;
        int h = rowSpan + borderTop + borderBottom + borderShadow;
        if (posX < 0) {
            posX = 0;
        }
        if (posY < 0) {
            posY = 0;
        }

        // The returned group's origin, not posX/posY, is used for all shapes below.
        GroupShape group = createDrawGroup(posX, posY, w, h, text);
        int groupX = group.getX();
        int groupY = group.getY();
        // The shadow strip is excluded from the area that gets the background and border.
        int shadedWidth = w - borderShadow;
        int shadedHeight = h - borderShadow;

        // Without a border the group is returned empty, so the background color is not drawn in
        // this case.
        if (border == null) {
            return group;
        }

        OdsBorder.BorderEdge topEdge = border.getTopEdge();
        OdsBorder.BorderEdge bottomEdge = border.getBottomEdge();
        OdsBorder.BorderEdge leftEdge = border.getLeftEdge();
        OdsBorder.BorderEdge rightEdge = border.getRightEdge();

        // The shadow is drawn as two strips: one on the right, starting one shadow width down, and
        // one along the bottom, starting one shadow width in.
        if (borderShadow > 0) {
            drawBorderRect(group, groupX + shadedWidth, groupY + borderShadow, borderShadow, shadedHeight, border.getShadowEdge());
            drawBorderRect(group, groupX + borderShadow, groupY + shadedHeight, span + borderBottom, borderShadow, border.getShadowEdge());
        }

        // -1 means no background color
        if (backgroundColor != -1) {
            fillRect(group, groupX, groupY, shadedWidth, shadedHeight, backgroundColor);
        }

        // When all four edges are equal, one rectangle is drawn. A double style adds an outer
        // rectangle; with lineWidth 10 it is placed at x-10, y-20 and is 30 units wider and
        // taller.
        if (leftEdge.equals(rightEdge) && rightEdge.equals(bottomEdge) && bottomEdge.equals(topEdge)) {
            drawBorderRect(group, groupX, groupY, shadedWidth, shadedHeight, leftEdge);
            if (leftEdge.getLineStyle() == OdsBorder.BorderLineStyle.DOUBLE) {
                int lineWidth = leftEdge.getLineWidth();
                drawBorderRect(group, groupX - lineWidth,
                        groupY - 2 * lineWidth,
                        shadedWidth + 3 * lineWidth,
                        shadedHeight + 3 * lineWidth,
                        leftEdge);
            }
        } else {
            // Otherwise each edge is drawn as a separate line along the group's bounds.
            int minX = groupX;
            int minY = groupY;
            int maxX = groupX + shadedWidth;
            int maxY = groupY + shadedHeight;
            drawBorderLine(group, minX, minY, minX, maxY, leftEdge);
            if (leftEdge.getLineStyle() == OdsBorder.BorderLineStyle.DOUBLE) {
                int lineWidth = leftEdge.getLineWidth();
                // The second line of a double left edge lies 2 line widths further left and
                // overhangs both ends by one line width.
                drawBorderLine(group, minX - 2 * lineWidth, minY - lineWidth, minX - 2 * lineWidth, maxY + lineWidth, leftEdge);
            }

            drawBorderLine(group, maxX, minY, maxX, maxY, rightEdge);
            if (rightEdge.getLineStyle() == OdsBorder.BorderLineStyle.DOUBLE) {
                int lineWidth = rightEdge.getLineWidth();
                // Mirrors the left edge: 2 line widths to the right.
                drawBorderLine(group, maxX + 2 * lineWidth, minY - lineWidth, maxX + 2 * lineWidth, maxY + lineWidth, rightEdge);
            }

            drawBorderLine(group, minX, maxY, maxX, maxY, bottomEdge);
            if (bottomEdge.getLineStyle() == OdsBorder.BorderLineStyle.DOUBLE) {
                int lineWidth = bottomEdge.getLineWidth();
                // The second bottom line is 1 line width lower and extends 2 line widths past both
                // sides.
                drawBorderLine(group, minX - 2 * lineWidth, maxY + lineWidth, maxX + 2 * lineWidth, maxY + lineWidth, bottomEdge);
            }

            drawBorderLine(group, minX, minY, maxX, minY, topEdge);
            if (topEdge.getLineStyle() == OdsBorder.BorderLineStyle.DOUBLE) {
                int lineWidth = topEdge.getLineWidth();
                // The second top line is 1 line width higher.
                drawBorderLine(group, minX - 2 * lineWidth, minY - lineWidth, maxX + 2 * lineWidth, minY - lineWidth, topEdge);
            }
        }
        return group;
    }

    /**
     * Converts grid units to document units and adds a solid-fill rectangle with an interned
     * style.
     */
    private void fillRect(GroupShape parent, int x, int y, int w, int h, int fillColor) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("fillRectangle[posX:" + (x) + "|posY:" + (y) + "|width:" + (w) + "|height:" + (h) + "]");
        }
        OdsRenderContext context = getContext();
        Rectangle2D baseRect = new Rectangle2D.Float(com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(x), com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(y),
                com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(w), com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(h));
        GraphicStyle style = context.intern(context.createSolidFill(fillColor));
        parent.addChild(new RectangleShape(context, style, baseRect, baseRect.getBounds(), null));
    }

    private void drawBorderRect(GroupShape parent, int x, int y, int w, int h, OdsBorder.BorderEdge edge) {
        OdsBorder.BorderLineStyle edgeStyle = edge.getLineStyle();
        // Edges with style NONE draw nothing, even when the edge has a size.
        if (edgeStyle == OdsBorder.BorderLineStyle.NONE) {
            return;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("drawRectangle[posX:" + (x) + "|posY:" + (y) + "|width:" + (w) + "|height:" + (h) + "|lineWidth:" + edge.getLineWidth() + "]");
        }
        OdsRenderContext context = getContext();
        Rectangle2D baseRect = new Rectangle2D.Float(com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(x), com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(y),
                com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(w), com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(h));
        GraphicStyle style = context.intern(context.createDrawStyle(edgeStyle, com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(edge.getLineWidth()), edge.getBorderColor()));
        parent.addChild(new RectangleShape(context, style, baseRect, baseRect.getBounds(), null));
    }

    /**
     * Same unit conversion and NONE rule as drawBorderRect, but produces a line element.
     */
    private void drawBorderLine(GroupShape parent, float x, float y, float x2, float y2, OdsBorder.BorderEdge edge) {
        OdsBorder.BorderLineStyle edgeStyle = edge.getLineStyle();
        if (edgeStyle == OdsBorder.BorderLineStyle.NONE) {
            return;
        }

        OdsRenderContext context = getContext();
        GraphicStyle style = context.intern(context.createDrawStyle(edgeStyle, com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(edge.getLineWidth()), edge.getBorderColor()));
        Line2D line = new Line2D.Float(com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(x), com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(y), com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(x2), com.inet.report.renderer.opendocument.ColorBlend.fromScaledUnits(y2));
        parent.addChild(new LineElement(context, style, line, line.getBounds(), null));
    }

    // Rechts unten verankern, Position innerhalb Zelle bleibt gleich
    private GroupShape createDrawGroup(int posX, int posY, int width, int height, String text) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("createDrawGroup[x:" + (posX) + "|y:" + (posY) + "|width:" + (width) + "|height:" + (height) + "]");
        }

        // The top-left corner must fall in a grid cell; otherwise an IllegalArgumentException ends
        // the drawing.
        GridCell anchorImg = grid.findCellAt(posX, posY);
        if (anchorImg == null) {
            throw new IllegalArgumentException("Graphic position not found!(Position[x:" + posX + "|y:" + posY + "])");
        }
        int aCol = anchorImg.getColStart();
        int aRow = anchorImg.getRowStart();

        // Offset of the group inside its anchor cell; for example, posX 130 in a cell starting at
        // 100 gives offX 30.
        int offX = posX - aCol;
        int offY = posY - aRow;
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("Offset in cell[x:" + (offX) + "|y:" + (offY) + "]");
        }

        // The bottom-right corner is looked up separately to name the cell where the drawing ends.
        int brx = posX + width;
        int bry = posY + height;
        int brCol = grid.findColumnIndex(0, brx);
        int brRow = grid.findRowIndex(0, bry);

        String col = OdsFormatUtils.columnLetters(brCol);
        // Grid rows are 0-based, so 1 is added for the spreadsheet row number, plus the band's
        // name offset.
        String rowStr = String.valueOf(brRow + 1 + nameOffset);

        // The sheet name is quoted so the address stays valid when the name contains special
        // characters.
        String anchor = com.inet.report.renderer.opendocument.ColorBlend.quoteName(sheetName) + "." + col + rowStr;

        // Distance of the end corner from the start of its end cell.
        int anchorBottomRightX = brx - grid.getColumnOffsets()[brCol];
        int anchorBottomRightY = bry - grid.getRowOffsets()[brRow];

        OdsRenderContext context = getContext();
        // The group is positioned by its anchor cell's start plus offX/offY, with the full width
        // and height.
        GroupShape anc = new GroupShape(context, aCol, aRow, width, height, offX, offY,
                text, cellCounter++);
        anc.setTitle(anchor);
        anc.setXOffset(anchorBottomRightX);
        anc.setYOffset(anchorBottomRightY);
        // Attaching the group to the anchor cell is what makes buildRows emit it as a child of
        // that cell.
        anchorImg.addAnnotation(anc);
        return anc;
    }

    /**
     * Applies a horizontal border to the requested cells.
     */
    void setHorizontalBorder(int column, int row, int length, OdsBorder.BorderLineStyle edgeStyle, int borderWidth, int borderColor, int forceFlag) {
        // Delegates to the grid's applyBorderAbove; forceFlag carries the side value from
        // drawHorizontalLine.
        grid.applyBorderAbove(column, row, length, edgeStyle, borderWidth, borderColor, forceFlag);
    }

    /**
     * Applies a vertical border to the requested cells.
     */
    void setVerticalBorder(int column, int row, int length, OdsBorder.BorderLineStyle edgeStyle, int borderWidth, int borderColor, int forceFlag) {
        // Delegates to the grid's applyBorderBelow, with the same side value as the flag.
        grid.applyBorderBelow(column, row, length, edgeStyle, borderWidth, borderColor, forceFlag);
    }

    /**
     * Builds renderer rows and writes the band XML fragment to the underlying
     * writer.
     */
    void writeOutput() throws ReportException, IOException {
        // buildRows must come first, because writeBody only writes rows it has built.
        buildRows();
        writeNode(writer);
    }

    /**
     * Materialises grid rows into row renderers so they can be serialised as
     * part of the band fragment.
     */
    void buildRows() {
        OdsRenderContext context = getContext();

        // Raw list, so rows and cells are cast to GridRow and GridCell.
        ArrayList rows = grid.getRows();
        for (int i = 0; i < rows.size(); i++) {
            GridRow curRow = (GridRow) rows.get(i);
            // Use and change counts come from the grid; recordRowUse and recordRowChange (through
            // startGroupLine and endGroupLine) affect them.
            ElementRenderer rs = new ElementRenderer(context, curRow.getHeight(), curRow.getUseCount(), curRow.getChangeCount());
            this.rows.add(rs);

            ArrayList cells = curRow.getCells();
            for (int j = 0; j < cells.size(); j++) {
                GridCell curCell = (GridCell) cells.get(j);
                List<GroupShape> cellNodes = new ArrayList<>();

                // Drawings anchored at this grid cell become children of the written cell.
                List<GroupShape> annts = curCell.getAnnotations();
                for (GroupShape group : annts) {
                    cellNodes.add(group);
                }

                OdsTextSink cell;
                // There are three cases. A registered sink owns a spanned area. A cell that no
                // span covers gets an empty sink. A covered cell gets a ListState placeholder.
                OdsTextSink span = curCell.getSpan();
                if (span != null) {
                    cell = span;
                    int cols = span.getColumnSpan();
                    int rows2 = span.getRowSpan();
                    if (cell.getNamedStyle() == null) {
                        // The border is computed over the whole span; for example, 3 columns by 2
                        // rows gives computeBorder(col, row, 2, 1). A style already set on the
                        // sink is kept.
                        cell.setNamedStyle(buildCellStyle(context, curCell, grid.computeBorder(curCell.getColumnIndex(), curCell.getRowIndex(), cols - 1, rows2 - 1), cell));
                    }

                } else if (curCell.getSpanOwner() == null) {
                    // span is null here, so buildCellStyle takes its path without a sink and uses
                    // the grid cell's own border.
                    OdsTextLayout style = buildCellStyle(context, curCell, null, span);
                    cell = new OdsTextSink(context, style);

                } else {
                    cell = new ListState(context, 1);
                }

                // Replaces any children the sink had before with the drawings collected for this
                // grid cell.
                cell.setChildren(cellNodes);

                String annotation = curCell.getText();
                if (annotation != null) {
                    // setAnnotation on the sink also switches gridlines on in the context.
                    cell.setAnnotation(annotation);
                }
                rs.addCell(cell);
            }
        }
    }

    /**
     * Only the rows are written; the band adds no wrapping element.
     */
    @Override
    void writeHeader(FastXmlUtf8Writer writer) throws ReportException, IOException {
        // The band has no start element of its own.
    }

    /**
     * Each row renderer writes its own cells.
     */
    @Override
    void writeBody(FastXmlUtf8Writer writer) throws ReportException, IOException {
        for (ElementRenderer rs : rows) {
            rs.writeTo(writer);
        }
    }

    /**
     * Starts from the sink's cell style, font settings and the band's hidden flag, or from a
     * default page style when there is no sink. An explicit region border wins over the grid
     * cell's border, and the background comes from the recorded fills. The result is interned so
     * equal styles are shared.
     */
    private OdsTextLayout buildCellStyle(OdsRenderContext context, GridCell curCell, OdsBorder borderStyle, OdsTextSink cell) {
        OdsTextLayout curStyle = null;
        if (cell != null) {
            var style = cell.getCellStyle();
            curStyle = context.createPageStyle(style);
            var f = cell.getFormat();
            if (f != null) {
                curStyle.setFontSettings(f);
            }
            curStyle.setHidden(hidden);

        } else {
            curStyle = context.createPageStyle((OdsFormatter) null);
        }
        if (borderStyle != null) {
            curStyle.setBorder(borderStyle);
        } else {
            curStyle.setBorder(curCell.getBorder());
        }

        curStyle.setBackgroundColor(getBackground(curCell));
        curStyle.setRotation(curCell.getRotation());
        curStyle.setStyle(curCell.getCellStyle(), curCell.getVerticalAlignment(), curCell.getHorizontalAlignment());
        return context.intern(curStyle);
    }

    /**
     * Rotates the specified grid region to reflect text rotation requests.
     */
    void rotateCells(int column, int row, int span, int rowSpan, int rotation) {
        // Delegates to the grid; rotation reaches the style through the grid cell in
        // buildCellStyle.
        grid.rotateCells(column, row, span, rowSpan, rotation);
    }

    /**
     * fillShadow passes the shadow color as the flag.
     */
    void applyBorderFlag(int column, int row, int span, int rowSpan, int flag) {
        grid.applyBorderFlag(column, row, span, rowSpan, flag);
    }

    /**
     * Updates alignment information for the cells of the given region.
     */
    void setCellAlignment(int column, int row, int span, int rowSpan, OdsTextLayout.VerticalAlignment vAlign, OdsTextLayout.HorizontalAlignment hAlign) {
        // Delegates to the grid, which stores the alignment read later by buildCellStyle.
        grid.setCellAlignment(column, row, span, rowSpan, vAlign, hAlign);
    }

    /**
     * Applies a named text style to all affected cells.
     */
    void setCellFormat(int column, int row, int span, int rowSpan, OdsTextLayout.TextStyle style) {
        // Delegates to the grid's setCellStyle.
        grid.setCellStyle(column, row, span, rowSpan, style);
    }

    /**
     * Removes outer borders from a merged block.
     */
    void mergeCells(int column, int row, int span, int rowSpan) {
        // Only outer borders are cleared through the grid; no span is created here.
        grid.clearOuterBorders(column, row, span, rowSpan);
    }

    /**
     * Stores the textual representation for a cell, used for annotations.
     */
    void setCellValue(int column, int row, String value, boolean forced) {
        // The text is read back in buildRows and becomes the cell's annotation.
        grid.setCellText(column, row, value, forced);
    }

    /**
     * Exposes the underlying grid.
     */
    CellGrid getGrid() {
        return grid;
    }

    void setDefaultRowWidth(int width) {
        // Passes the value to recordRowUse, the same grid call startGroupLine makes with a row
        // offset.
        grid.recordRowUse(width);
    }

    void setDefaultRowHeight(int height) {
        // Passes the value to recordRowChange, the same grid call endGroupLine makes.
        grid.recordRowChange(height);
    }

    void setHidden(boolean b) {
        // Must be set before buildRows to affect cell styles.
        hidden = b;
    }

    void setMergeLines(boolean mergeLines) {
        this.mergeLines = mergeLines;
    }

    /**
     * Returns the grid of the band.
     */
    CellGrid getCellGrid() {
        return grid;
    }

    /**
     * Fills the background of the cells inside the area. Colors with a fully set alpha byte mean no background.
     */
    void fillRect(int x, int y, int width, int height, int color) {
        // A fully set alpha byte means no fill: 0xFF336699 is ignored, while 0x00336699 is
        // recorded.
        if ((color & 0xFF000000) == 0xFF000000) {
            return;
        }
        // Stored unclipped, in grid units, and matched against cells only in buildRows.
        fills.add(new int[] { x, y, width, height, color });
    }

    /**
     * Returns the background of a grid cell, -1 if no fill covers it.
     */
    private int getBackground(GridCell cell) {
        // Searching from the end makes the latest fill win. A cell must lie entirely inside a
        // fill; with fill x 0 and width 100, a cell spanning 20 to 100 matches, but one spanning
        // 20 to 120 does not.
        for (int i = fills.size() - 1; i >= 0; i--) {
            int[] fill = fills.get(i);
            if (cell.getColStart() >= fill[0] && cell.getColEnd() <= fill[0] + fill[2] && cell.getRowStart() >= fill[1]
                    && cell.getRowEnd() <= fill[1] + fill[3]) {
                return fill[4];
            }
        }
        // -1 is the value createBorderedGroup also treats as no background.
        return -1;
    }

    /**
     * Removes the inner borders of an area that is covered by an opaque box.
     */
    void clearRect(int x, int y, int width, int height) {
        // Clipping keeps the area inside the grid before the borders are cleared.
        int[] area = clip(x, y, width, height);
        mergeCells(area[0], area[1], area[2], area[3]);
    }

    /**
     * Draws a horizontal border line. The side is 1 for the top edge of a box, 2 for the bottom edge and 3 for a free
     * line, which is drawn on both sides.
     */
    void drawHorizontalLine(int x, int y, int width, OdsBorder.BorderLineStyle style, int color, int lineWidth, int side) {
        // Height 0 is passed, and only the clipped x, y and width are used.
        int[] area = clip(x, y, width, 0);
        setHorizontalBorder(area[0], area[1], area[2], style, lineWidth, color, side);
    }

    /**
     * Draws a vertical border line. The side is 1 for the left edge of a box, 2 for the right edge and 3 for a free
     * line.
     */
    void drawVerticalLine(int x, int y, int height, OdsBorder.BorderLineStyle style, int color, int lineWidth, int side) {
        // Width 0 is passed, and the clipped height is used as the length.
        int[] area = clip(x, y, 0, height);
        setVerticalBorder(area[0], area[1], area[3], style, lineWidth, color, side);
    }

    /**
     * Gives the cells of the area a shadow in the given color.
     */
    void fillShadow(int x, int y, int width, int height, int shadowColor) {
        // The color is passed as the flag value of applyBorderFlag.
        int[] area = clip(x, y, width, height);
        applyBorderFlag(area[0], area[1], area[2], area[3], shadowColor);
    }

    /**
     * Sets the vertical alignment and the rotation of the text of the area.
     */
    void setTextLayout(int x, int y, int width, int height, OdsCellStyle.VerticalAlignment verticalAlignment, OdsCellStyle.Rotation rotation) {
        int[] area = clip(x, y, width, height);
        // Maps by constant name; valueOf throws IllegalArgumentException if OdsTextLayout has no
        // constant of that name.
        OdsTextLayout.VerticalAlignment valign = OdsTextLayout.VerticalAlignment.valueOf(verticalAlignment.name());
        for (GridCell cell : grid.getCellsInRange(area[0], area[1], area[2], area[3])) {
            cell.setAlignment(valign, cell.getHorizontalAlignment());
            // DEFAULT leaves any existing rotation of the cell unchanged.
            if (rotation != OdsCellStyle.Rotation.DEFAULT) {
                cell.setRotation(rotation.getDegrees());
            }
        }
    }

    /**
     * Sets the horizontal alignment of the text of the area.
     */
    void setAlignment(int x, int y, int width, int height, OdsCellStyle.Alignment alignment) {
        int[] area = clip(x, y, width, height);
        OdsTextLayout.HorizontalAlignment halign;
        // Any other constant maps to DEFAULT.
        switch (alignment) {
            case LEFT:
                halign = OdsTextLayout.HorizontalAlignment.LEFT;
                break;
            case CENTERED:
                halign = OdsTextLayout.HorizontalAlignment.CENTER;
                break;
            case RIGHT:
                halign = OdsTextLayout.HorizontalAlignment.RIGHT;
                break;
            case JUSTIFIED:
                halign = OdsTextLayout.HorizontalAlignment.JUSTIFY;
                break;
            default:
                halign = OdsTextLayout.HorizontalAlignment.DEFAULT;
                break;
        }
        for (GridCell cell : grid.getCellsInRange(area[0], area[1], area[2], area[3])) {
            // Keeps each cell's vertical alignment and replaces only the horizontal one.
            cell.setAlignment(cell.getVerticalAlignment(), halign);
        }
    }

    /**
     * Creates the text cell of a text box.
     */
    OdsTextWriter createTextWriter(int x, int y, int width, int height, String url) {
        // The text box becomes a link-capable text cell covering the clipped area.
        int[] area = clip(x, y, width, height);
        return addLinkCell(area[0], area[1], area[2], area[3], url);
    }

    /**
     * Finishes a text box: its tool tip becomes the annotation of the cell at its origin, or of the cell that ends at
     * x for a text box without text.
     */
    void finishTextBox(int x, int y, String toolTip, boolean grown) {
        // A null or empty tool tip does nothing; grown is passed as the forced flag, and x and y
        // are not clipped here.
        if (toolTip != null && !toolTip.isEmpty()) {
            setCellValue(x, y, toolTip, grown);
        }
    }

    /**
     * Writes a currency value into the area.
     */
    OdsTextSink writeCurrency(Number value, String text, com.inet.report.renderer.doc.NumberFormatting format, OdsFormatter formatter,
                              OdsFontSettings settings, int x, int y, int width, int height) {
        int[] area = clip(x, y, width, height);
        OdsRenderContext context = getContext();
        java.util.Currency currency = context.getCurrency();
        // With no currency in the context, the cell gets no cell format; otherwise a format for
        // the currency code is interned.
        CellFormat cellFormat = currency == null ? null : context.intern(new CellFormat(context, currency.getCurrencyCode()));
        return addNumericCell(value, text, cellFormat, formatter, settings, area[0], area[1], area[2], area[3]);
    }

    /**
     * Writes a number into the area.
     */
    OdsTextSink writeNumber(Number value, String text, OdsFormatter formatter, OdsFontSettings settings, int x, int y, int width, int height) {
        int[] area = clip(x, y, width, height);
        // Plain numbers and decimals both become ValueCells.
        return addValueCell(value, text, formatter, settings, area[0], area[1], area[2], area[3]);
    }

    /**
     * Writes a decimal number into the area.
     */
    OdsTextSink writeDecimal(Number value, String text, OdsFormatter formatter, OdsFontSettings settings, int x, int y, int width, int height) {
        int[] area = clip(x, y, width, height);
        return addValueCell(value, text, formatter, settings, area[0], area[1], area[2], area[3]);
    }

    /**
     * Writes a date into the area.
     */
    OdsTextSink writeDate(Date value, String text, OdsFormatter formatter, OdsFontSettings settings, int x, int y, int width, int height) {
        int[] area = clip(x, y, width, height);
        // Clipped like every writer, then handed to the matching add method.
        return addDateCell(value, text, formatter, settings, area[0], area[1], area[2], area[3]);
    }

    /**
     * Writes a time into the area.
     */
    OdsTextSink writeTime(Date value, String text, OdsFormatter formatter, OdsFontSettings settings, int x, int y, int width, int height) {
        int[] area = clip(x, y, width, height);
        return addTimeCell(value, text, formatter, settings, area[0], area[1], area[2], area[3]);
    }

    /**
     * Writes a date with time into the area.
     */
    OdsTextSink writeDateTime(Date value, String text, OdsFormatter formatter, OdsFontSettings settings, int x, int y, int width, int height) {
        int[] area = clip(x, y, width, height);
        return addDateTimeCell(value, text, formatter, settings, area[0], area[1], area[2], area[3]);
    }

    /**
     * Writes a boolean into the area.
     */
    OdsTextSink writeBoolean(Boolean value, String text, OdsFormatter formatter, OdsFontSettings settings, int x, int y, int width, int height) {
        int[] area = clip(x, y, width, height);
        return addBooleanCell(value, text, formatter, settings, area[0], area[1], area[2], area[3]);
    }

    /**
     * Draws an image with its border. The image data is decoded if no image is given.
     */
    void drawImage(Image image, byte[] imageData, String imageKey, java.awt.Rectangle borderRect, java.awt.Rectangle imageRect, int backgroundColor,
                   OdsBorder border, String url) throws ReportException {
        Image img = image;
        // Image bytes are decoded only when no image is given. An IOException is only logged and
        // leaves img null, and ImageIO.read returns null for unknown formats. In either case only
        // the border group is drawn.
        if (img == null && imageData != null) {
            try {
                img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imageData));
            } catch (IOException e) {
                BaseUtils.debug(e);
            }
        }
        // the anchor of the image must be a cell of the band
        int[] area = clip(borderRect.x, borderRect.y, 0, 0);
        // Only the origin is clipped; the width and height stay as given.
        java.awt.Rectangle cellArea = new java.awt.Rectangle(area[0], area[1], borderRect.width, borderRect.height);
        addImage(img, imageData, imageKey, cellArea, imageRect, backgroundColor, border, url);
    }

    /**
     * Creates the canvas of a graphics element.
     */
    Graphics2D createGraphics(int x, int y, int width, int height, int backgroundColor, OdsBorder border, String url) {
        // the anchor of the canvas must be a cell of the band
        int[] area = clip(x, y, 0, 0);
        // The width and height are not clipped, only the anchor point.
        return openCanvas(area[0], area[1], width, height, backgroundColor, border, url);
    }

    /**
     * Marks the start of a report group at the given position: the group starts with the row there.
     */
    void startGroupLine(int y) {
        // A y at or below the last row boundary lies past every row, so the group start is counted
        // and opened after the band.
        int index = grid.findRowIndex(0, y);
        if (index < grid.getRows().size()) {
            grid.recordRowUse(grid.getRowOffsets()[index]);
        } else {
            groupStartsAfter++;
        }
    }

    /**
     * Marks the end of a report group at the given position: the group ends with the row above.
     */
    void endGroupLine(int y) {
        // Uses the row above y; when y is at or above the first boundary no row exists, so the
        // group end is counted and closed before the band.
        int index = grid.findRowIndex(0, y) - 1;
        if (index >= 0) {
            grid.recordRowChange(grid.getRowOffsets()[index]);
        } else {
            groupEndsBefore++;
        }
    }

    /**
     * Writes the rows of the band into the current sheet.
     */
    void flush() throws ReportException, IOException {
        OdsContentWriter contentWriter = getContext().getContentWriter();
        // The content writer is told the row count before any row is written.
        contentWriter.addRows(grid.getRows().size());
        // Groups that end before the band are closed first, then rows are written, then groups
        // starting after the band are opened, which keeps the nesting order.
        for (int i = 0; i < groupEndsBefore; i++) {
            contentWriter.endRowGroup();
        }
        writeOutput();
        for (int i = 0; i < groupStartsAfter; i++) {
            contentWriter.startRowGroup();
        }
    }

    /**
     * Cuts an area to the grid of the band.
     *
     * @return x, y, width and height inside the grid
     */
    private int[] clip(int x, int y, int width, int height) {
        // The last offset of each array is the total width or height of the band.
        int[] columnOffsets = grid.getColumnOffsets();
        int[] rowOffsets = grid.getRowOffsets();
        int totalWidth = columnOffsets[columnOffsets.length - 1];
        int totalHeight = rowOffsets[rowOffsets.length - 1];
        // Clamps to the grid. With a total width of 500, x -20 and width 100 gives left 0 and
        // width 80; x 480 and width 50 gives width 20; a negative width gives 0.
        int left = Math.min(Math.max(0, x), totalWidth);
        int top = Math.min(Math.max(0, y), totalHeight);
        int right = Math.min(Math.max(left, x + width), totalWidth);
        int bottom = Math.min(Math.max(top, y + height), totalHeight);
        return new int[] { left, top, right - left, bottom - top };
    }
}
