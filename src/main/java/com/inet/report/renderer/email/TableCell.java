package com.inet.report.renderer.email;

import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A cell in an HTML table.
 * <p>
 * A cell can optionally render an {@link ContentElement} to HTML. Borders, title, link and background color are
 * tracked per cell.
 */
public class TableCell {

    /**
     * Optional element to be placed in the cell. This may be {@code null} for empty cells.
     */
    @Nullable
    private final ContentElement element;

    /**
     * The number of columns this cell spans.
     */
    private int colSpan;

    /**
     * The number of rows this cell spans.
     */
    private int rowSpan;

    /**
     * The explicit background color of this cell.
     */
    private int backColor;

    /**
     * Stores the border styles for this cell.
     */
    private final Map<Side, BorderStyle> borders;

    /**
     * Optional link URL for the html a element. Is set on cell {@code <a>} only.
     */
    private String url;

    /**
     * Optional title for the html a element or td element.
     */
    private String title;

    /**
     * Create a new cell without an associated content element.
     *
     * @param colSpan   the number of columns this cell spans
     * @param rowSpan   the number of rows this cell spans
     * @param backColor the background color
     */
    public TableCell( int colSpan, int rowSpan, int backColor ) {
        this( null, colSpan, rowSpan, backColor );
    }

    /**
     * Create a new cell.
     *
     * @param element   the element to be placed in this cell or {@code null}
     * @param colSpan   the number of columns this cell spans
     * @param rowSpan   the number of rows this cell spans
     * @param backColor the background color
     */
    public TableCell( @Nullable ContentElement element, int colSpan, int rowSpan, int backColor ) {
        // Spans below 1 are rejected here, but addColSpan and addRowSpan can still lower them
        // without a check.
        if( colSpan < 1 ) {
            throw new IllegalArgumentException( "colSpan must not be negative or zero: " + colSpan );
        }
        if( rowSpan < 1 ) {
            throw new IllegalArgumentException( "rowSpan must not be negative or zero: " + rowSpan );
        }
        this.element = element;
        this.colSpan = colSpan;
        this.rowSpan = rowSpan;
        this.backColor = backColor;

        borders = new HashMap<>();
    }

    /**
     * Writes the contents of the cell as HTML to the given stream.
     *
     * @param stream The stream to write HTML to.
     */
    public void writeHtml( MemoryStream stream ) {
        if( element != null ) {
            element.writeHtml( stream );
        }
    }

    /**
     * @return the span hint of the element, or 1 if the element has none.
     */
    public int getSpanHint() {
        // Only Spannable elements give a hint; empty cells and other elements report 1.
        if( element != null && element instanceof Spannable ) {
            return ( (Spannable)element ).getSpanHint();
        }
        return 1;
    }

    /**
     * @return the number of columns this cell spans.
     */
    public int getColSpan() {
        return colSpan;
    }

    /**
     * Add or remove columns from the column span.
     *
     * @param delta number of columns to add or remove
     */
    void addColSpan( int delta ) {
        // No lower bound is enforced; callers must keep the span at least 1.
        colSpan += delta;
    }

    /**
     * @return the number of rows this cell spans.
     */
    public int getRowSpan() {
        return rowSpan;
    }

    /**
     * Add or remove rows from the row span.
     *
     * @param delta number of rows to add or remove
     */
    void addRowSpan( int delta ) {
        rowSpan += delta;
    }

    /**
     * @return the background color.
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Set the background color for this cell.
     * 
     * @param backColor the background color
     */
    public void setBackColor( int backColor ) {
        this.backColor = backColor;
    }

    /**
     * Returns the style for one of the four borders of this cell.
     *
     * @param side The border side in question.
     * @return the border style or null if not set
     */
    public @Nullable BorderStyle getBorder( Side side ) {
        return borders.get( side );
    }

    /**
     * Sets the style for one of the four borders of this cell.
     *
     * @param side        The border side in question.
     * @param borderStyle The style of the border.
     */
    public void setBorder( Side side, @Nullable BorderStyle borderStyle ) {
        // Storing null clears the side, which getBorder then reports as not set.
        borders.put( side, borderStyle );
    }

    /**
     * @return optional title, may be null
     */
    public @Nullable String getTitle() {
        return title;
    }

    /**
     * @param title optional title, may be null
     */
    public void setTitle( @Nullable String title ) {
        this.title = title;
    }

    /**
     * @return optional target link, may be null
     */
    public @Nullable String getURL() {
        return url;
    }

    /**
     * @param url optional target link, may be null
     */
    public void setUrl( @Nullable String url ) {
        this.url = url;
    }

    /**
     * A side of the cell seen as a rectangle.
     */
    public enum Side {
        TOP,
        LEFT,
        BOTTOM,
        RIGHT
    }

    /**
     * A tuple of line style information.
     */
    public static class BorderStyle {

        private final int style;
        private final int color;
        private final int size;

        public BorderStyle( int style, int color, int size ) {
            this.style = style;
            this.color = color;
            this.size = size;
        }

        public int getStyle() {
            return style;
        }

        public int getColor() {
            return color;
        }

        public int getSize() {
            return size;
        }
    }
}
