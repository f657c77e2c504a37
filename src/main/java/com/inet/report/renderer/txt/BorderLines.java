package com.inet.report.renderer.txt;

import com.inet.report.renderer.doc.Adornment;

import java.util.ArrayList;

/**
 * part of TextDocumentWriter that handles the drawing of lines and borders.
 */
public class BorderLines {

    /** holds a single line segment and only serves as a data container. */
    static final class Segment {
        /**
         * After addLine these hold grid columns and rows, not pixel positions.
         */
        private int x1, y1, x2, y2;

        /**
         * get x1.
         * @return x1
         */
        public int getX1() {
            return x1;
        }

        /**
         * set x1.
         * @param x1 the new value
         */
        public void setX1(int x1) {
            this.x1 = x1;
        }

        /**
         * get y1.
         * @return y1
         */
        public int getY1() {
            return y1;
        }

        /**
         * set y1.
         * @param y1 the new value
         */
        public void setY1(int y1) {
            this.y1 = y1;
        }

        /**
         * get x2.
         * @return x2
         */
        public int getX2() {
            return x2;
        }

        /**
         * set x2.
         * @param x2 the new value
         */
        public void setX2(int x2) {
            this.x2 = x2;
        }

        /**
         * get y2.
         * @return y2
         */
        public int getY2() {
            return y2;
        }

        /**
         * set y2.
         * @param y2 the new value
         */
        public void setY2(int y2) {
            this.y2 = y2;
        }
    }

    private LayoutGrid gridData;

    private TextDocumentLayout layout;

    private ArrayList<Segment> horizontalLines;

    private ArrayList<Segment> verticalLines;

    private int[][] cellGrid;

    private int[] columnPositions;

    private int charWidth;

    /**
     * constructor used by TextDocumentWriter to create an instance for himself.
     * @param writer the document writer
     */
    BorderLines(TxtDocumentWriter writer) {
        gridData = writer.getLayoutGrid();
        layout = (TextDocumentLayout)writer.getLayout();;
        cellGrid = gridData.getCellGrid();
        verticalLines = gridData.getVerticalLines();
        horizontalLines = gridData.getHorizontalLines();
        columnPositions = gridData.getColumnPositions();
        charWidth = gridData.getCharWidth();
    }

    /**
     * draw adornment in the specified space.
     * @param x1 left line's left start
     * @param y1 top line's top start
     * @param x2 right line's right end
     * @param y2 bottom line's bottom end
     * @param adornment the {@link Adornment} object
     */
    protected final void drawAdornment(int x1, int y1, int x2, int y2, final Adornment adornment) {
        addLine(x1, y1, x1, y2, adornment.getLeftStyle());
        // The right border is moved one character width to the left so it lands on the last column
        // inside the box, not on the column after it. The top and bottom end there too.
        addLine(x2 - charWidth, y1, x2-charWidth, y2, adornment.getRightStyle());
        addLine(x1, y1, x2 - charWidth, y1, adornment.getTopStyle());
        addLine(x1, y2, x2 - charWidth, y2, adornment.getBottomStyle());
    }

    /**
     * insert a line in the horizontal or vertical (depending on parameters) list.
     * @param x1 left X position
     * @param y1 top Y position
     * @param x2 right X position
     * @param y2 bottom Y position
     * @param lineStyle the line style, 0 means no line
     */
    protected final void addLine(int x1, int y1, int x2, int y2, int lineStyle) {
        if (lineStyle == 0) {
            return;
        }

        Segment line = new Segment();
        // Both ends are converted to columns and rows first, so the vertical or horizontal test
        // works on grid cells. Ends a few pixels apart in the same column still count as vertical.
        line.setX1(layout.toColumn(x1));
        line.setY1(toRow(y1));
        line.setX2(layout.toColumn(x2));
        line.setY2(toRow(y2));

        if (line.getX1() == line.getX2()) {
            // vertical
            if (line.getX1() < columnPositions.length) {
                verticalLines.add(line);
            }
            return;
        } else if (line.getY1() == line.getY2()) {
            // horizontal line. These lines are sorted by Y-Position
            for (int i = horizontalLines.size() - 1; i >= 0; i--) {
                Segment testLine = horizontalLines.get(i);
                if (line.getY1() >= testLine.getY1()) {
                    horizontalLines.add(i + 1, line);
                    return;
                }
            }
            // Reached when the list is empty or every existing line lies in a greater row.
            horizontalLines.add(0, line);
            return;
        } else {
            // line is not horizontal or vertical; this currently isn't supported
        }
    }

    /**
     * return row value corresponding to pixel.
     * Includes range check to exclude add (and access) to unused fields
     * @param pixel the pixel
     * @return row value
     */
    private final int toRow(int pixel) {
        // Rows are capped at the number of grid rows, so every position below the grid maps to
        // that same value.
        return Math.min(layout.toRow(pixel), cellGrid.length);
    }
}
