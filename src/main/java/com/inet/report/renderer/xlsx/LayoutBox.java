package com.inet.report.renderer.xlsx;

import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper to output a enhanced excel file
 */
class LayoutBox {

    private final int column;

    private final int row;

    private int width;

    private int height;

    private final int x;

    private final Row owner;

    private CellFormat cellValue;

    private double doubleValue;

    private int intValue;

    private String text = ""; //$NON-NLS-1$

    private ArrayList<Chunk> chunks;

    private String name; // The Name for <definedName> in Excel

    private int outlineLevel = -1;

    private String description;

    LayoutBox( Row owner, int column, int row, int x ) {
        this.owner = owner;
        this.column = column;
        this.row = row;
        this.x = x;
    }

    /**
     * Stores only the double and its display text; the int value set by setIntValue stays as it
     * was, so getValue picks between the two by value type.
     */
    void setNumericValue( double value, String valueAsText ) {
        doubleValue = value;
        text = valueAsText;
    }

    void setIntValue( int value, String valueAsText ) {
        intValue = value;
        text = valueAsText;
    }

    /**
     * @return for number format cells a double or a int number
     */
    public double getValue() {
        // Value types 8 and 9 are read from intValue, every other type or no CellFormat at all
        // from doubleValue, so the setter used must match the type set later.
        if( cellValue != null && (cellValue.getValueType() == 9 || cellValue.getValueType() == 8) ) {
            return intValue;
        }
        return doubleValue;
    }

    /**
     * @return the text with tags
     */
    public String getText() {
        return text;
    }

    /**
     * @return layout chunks that can build the cell value
     */
    public @Nullable
    ArrayList<Chunk> getChunks() {
        return chunks;
    }

    /**
     * Add a list of chunks to this cell value
     * 
     * @param chunks the chunks to add
     */
    public void addTextChunks( @Nonnull ArrayList<TextChunk> chunks ) {
        // The first call copies the given list into a new one, so later additions never change the
        // caller's list.
        if( this.chunks == null ) {
            this.chunks = new ArrayList<Chunk>( chunks );
        } else {
            this.chunks.addAll( chunks );
        }
    }

    /**
     * Add a new chunks to this cell value
     * 
     * @param chunk the chunk to add
     */
    public void addChunk( Chunk chunk ) {
        if( chunks == null ) {
            chunks = new ArrayList<Chunk>( 1 );
        }
        chunks.add( chunk );
    }

    /**
     * @param value the CellFormat
     */
    public void setCellValue( CellFormat value ) {
        this.cellValue = value;
    }

    /**
     * @return the CellFormat
     */
    public CellFormat getCellValue() {
        return cellValue;
    }

    /**
     * Type of Excel Value
     *
     * @return the value type of the CellFormat, or -1 if no CellFormat is set
     */
    public int getValueType() {
        if( cellValue == null ) {
            return -1;
        }
        return cellValue.getValueType();
    }

    /**
     * Additional flags for Excel value
     * 
     * @return the style flags of the CellFormat, or 0 if no CellFormat is set
     */
    public int getValueFlags() {
        if( cellValue == null ) {
            return 0;
        }
        return cellValue.getStyleXf();
    }

    /**
     * @return column index in excel
     */
    int getColumn() {
        return column;
    }

    /**
     * @return row index in excel
     */
    int getRow() {
        return row;
    }

    /**
     * @return x position of the owner object's absolute bounds
     */
    int getOwnerX() {
        return owner.getOwnerX();
    }

    /**
     * @return y position of the owner object's absolute bounds
     */
    int getOwnerY() {
        return owner.getOwnerY();
    }

    /**
     * @return the poi cell width of the report object
     */
    public int getWidth() {
        return width;
    }

    /**
     * Set the poi cell width the report object
     * 
     * @param width in excel units
     */
    public void setWidth( int width ) {
        this.width = width;
    }

    /**
     * @return the poi cell height of the report object
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set the poi cell height the report object
     * 
     * @param height in excel units
     */
    public void setHeight( int height ) {
        this.height = height;
    }

    /**
     * @return absolute x position
     */
    int getX() {
        return x;
    }

    /**
     * @return absolute y position
     */
    int getY() {
        return owner.getY();
    }

    /**
     * @return bounds as Rectangle
     */
    public Rectangle getBounds() {
        return new Rectangle( x, getY(), width, height );
    }

    /**
     * add a name to the LayoutBox
     *
     * @param name to add
     */
    public void setName( String name ) {
        // Null, empty or whitespace-only names are ignored and any name set before is kept, so a
        // blank name never reaches a defined name.
        if( name == null || name.trim().length() == 0 ) {
            return;
        }
        this.name = name;
    }

    /**
     * The name of this LayoutBox<br>
     * <br>
     * Names can be used as <definedName> in Excel within a Worksheet.<br>
     * <br>
     * Can be null, if there is no name for this LayoutBox.
     *
     * @return the name of this LayoutBox or null, if no name has been set
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the row group height information <br>
     * 
     * @param level of the in a detail section (column)
     */
    public void setOutlineLevel( int level ) {
        // When a lower level will be set, no outline level will be written here! 
        if( level <= outlineLevel ) {
            return;
        }
        outlineLevel = level;
    }

    /**
     * absolute row group level information that can be added to 
     * 
     * @return the outlineLevel
     */
    public int getOutlineLevel() {
        return outlineLevel;
    }

    /**
     * Try to resolve the overlap
     * 
     * @param that the other box
     * @return true, if overlap can not be resolved
     */
    boolean resolveOverlap( LayoutBox that ) {
        // check if we have some overlap
        final int aLeft = x;
        final int aTop = getY();
        final int bLeft = that.x;
        final int bTop = that.getY();
        final int aRight = aLeft + width;
        final int aBottom = aTop + height;
        final int bRight = bLeft + that.width;
        final int bBottom = bTop + that.height;

        int overlapX, overlapY;
        // Boxes that only touch horizontally (right edge equal to the other's left) still get
        // overlapX 0 here, because the next branch computes right minus left, which is 0.
        if( Math.min( aRight, bRight ) < Math.max( aLeft, bLeft ) ) {
            overlapX = 0;
        } else if( bLeft > aLeft ) {
            overlapX = aRight - bLeft;
        } else if( aLeft > bLeft ) {
            overlapX = bRight - aLeft;
        } else {
            // Equal left edges give MAX_VALUE as a marker that shrinking either width cannot
            // separate the boxes.
            overlapX = Integer.MAX_VALUE;
        }

        if( overlapX <= 0 ) {
            return false;
        }

        // Unlike the horizontal test this uses <=, so boxes that share just an edge vertically
        // count as not overlapping.
        if( Math.min( aBottom, bBottom ) <= Math.max( aTop, bTop ) ) {
            overlapY = 0;
        } else if( aTop < bTop ) {
            overlapY = aBottom - bTop;
        } else if( aTop > bTop ) {
            overlapY = bBottom - aTop;
        } else {
            overlapY = Integer.MAX_VALUE;
        }

        if( overlapY <= 0 ) {
            return false;
        }

        // resolve overlap, if possible
        float aXFactor = (float)overlapX / (aLeft < bLeft ? width : that.width);
        float aYFactor = (float)overlapY / (aTop < bTop ? height : that.height);
        // Widths are preferred: the width shrinks unless the horizontal factor is more than twice
        // the vertical one, e.g. 0.3 against 0.2 still shrinks the width.
        if( aXFactor <= 2.0f * aYFactor ) {
            // the horizontal overlap is the smaller one, shrink the width
            if( overlapX == Integer.MAX_VALUE ) {
                // With equal left edges width cannot help, and the height is not tried instead, so
                // the overlap is reported as unresolved.
                return true;
            }
            if( aLeft < bLeft ) {
                // Always the box that starts further left is shrunk, so its right edge ends at the
                // other's left edge.
                width -= overlapX;
                return false;
            }
            if( aLeft > bLeft ) {
                that.width -= overlapX;
                return false;
            }
        }
        if( overlapY == Integer.MAX_VALUE ) {
            return true;
        }
        // The upper box is shortened so its bottom meets the other's top.
        if( aTop < bTop ) {
            height -= overlapY;
            return false;
        }
        if( aTop > bTop ) {
            that.height -= overlapY;
            return false;
        }
        // Both tops are equal, so width is tried as a last resort, even when the factor test
        // preferred height.
        if( overlapX == Integer.MAX_VALUE ) {
            return true;
        }
        if( aLeft < bLeft ) {
            width -= overlapX;
            return false;
        }
        if( aLeft > bLeft ) {
            that.width -= overlapX;
            return false;
        }
        // Not reached in practice, since equal left edges returned true above; kept as the
        // unresolved result.
        return true;
    }

    /**
     * @param text the description of this LayoutBox
     */
    public void setDescription( String text ) {
        description = text;
    }

    /**
     * @return the description of this LayoutBox
     */
    public String getDescription() {
        return description;
    }
}
