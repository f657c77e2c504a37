package com.inet.report.renderer.email;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A rectangular part of the email, e.g. a section of the report, that collects its elements, boxes
 * and lines. The positions of the items are relative to the block; the order in which they were
 * added is kept, so later items are placed over earlier ones.
 */
public class LayoutBlock
{
    /**
     * The kinds of items of a block.
     */
    public enum ItemType
    {
        ELEMENT,
        BOX,
        LINE
    }

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int backColor;

    private final List<ContentElement> elements = new ArrayList<>();
    private final List<ElementBox> boxes = new ArrayList<>();
    private final List<LineElement> lines = new ArrayList<>();
    /**
     * One entry per added item, in adding order. The n-th ELEMENT entry stands for
     * elements.get(n), and likewise for boxes and lines, so walking this list with one index per
     * kind restores the order across the three lists.
     */
    private final List<ItemType> itemOrder = new ArrayList<>();

    /**
     * Once set it is never cleared. Every later add throws, and calling finish() again has no
     * further effect.
     */
    private boolean finished;

    private LayoutBlock( int x, int y, int width, int height, int backColor )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.backColor = backColor;
    }

    /**
     * Creates a new block.
     *
     * @param x The x position in twips.
     * @param y The y position in twips.
     * @param width The width in twips.
     * @param height The height in twips.
     * @param backColor The background color, -1 for none.
     * @return New instance of this class.
     */
    public static LayoutBlock create( int x, int y, int width, int height, int backColor )
    {
        return new LayoutBlock( x, y, width, height, backColor );
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getBackColor()
    {
        return backColor;
    }

    /**
     * Adds an element.
     *
     * @param element The element, positioned relative to this block.
     */
    public void addElement( ContentElement element )
    {
        // The check runs before both adds, so a rejected item changes neither its list nor
        // itemOrder, and the count of each kind in itemOrder stays equal to the size of its list.
        checkOpen();
        elements.add( element );
        itemOrder.add( ItemType.ELEMENT );
    }

    /**
     * Adds a box.
     *
     * @param box The box, positioned relative to this block.
     */
    public void addBox( ElementBox box )
    {
        checkOpen();
        boxes.add( box );
        itemOrder.add( ItemType.BOX );
    }

    /**
     * Adds a line.
     *
     * @param line The line, positioned relative to this block.
     */
    public void addLine( LineElement line )
    {
        checkOpen();
        lines.add( line );
        itemOrder.add( ItemType.LINE );
    }

    /**
     * Closes the block; no items can be added afterwards.
     */
    public void finish()
    {
        finished = true;
    }

    /**
     * @return Whether the block was closed by {@link #finish()}.
     */
    public boolean isFinished()
    {
        return finished;
    }

    private void checkOpen()
    {
        if ( finished )
        {
            throw new IllegalStateException( "block is already finished" );
        }
    }

    public List<ContentElement> getElements()
    {
        // The getters return read-only views, so callers can neither bypass checkOpen nor put the
        // lists out of step with itemOrder.
        return Collections.unmodifiableList( elements );
    }

    public List<ElementBox> getBoxes()
    {
        return Collections.unmodifiableList( boxes );
    }

    public List<LineElement> getLines()
    {
        return Collections.unmodifiableList( lines );
    }

    /**
     * The kinds of the items in the order they were added; each entry stands for the next item of its kind.
     *
     * @return The item kinds.
     */
    public List<ItemType> getItemOrder()
    {
        return Collections.unmodifiableList( itemOrder );
    }

    /**
     * Same as {@link #getItemOrder()}.
     *
     * @return The item kinds.
     */
    public List<ItemType> getItemTypes()
    {
        // Returns the same list as getItemOrder.
        return getItemOrder();
    }
}
