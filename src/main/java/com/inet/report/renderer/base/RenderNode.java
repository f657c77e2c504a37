package com.inet.report.renderer.base;

import com.inet.report.Area;

import java.util.ArrayList;
import java.util.List;

/**
 * This utility represents the state of a virtual area while rendering.
 */
public class RenderNode extends RegionPageOptions {
    /**
     * Page options such as new page before or after are evaluated against this area through the
     * RegionPageOptions base class.
     */
    private final RenderItem groupState;
    private final Area area;
    private final SectionRenderer[] sections;
    /**
     * Page index, row and column stay 0 until they are set. An unpositioned node therefore answers
     * true to isAtPosition(0, 0).
     */
    private int pageIndex;
    private int row;
    private int column;

    private int orderIndex;

    private int startY;

    private int startPage;

    public RenderNode( RenderItem groupState, Area area ) {
        super( area );
        this.groupState = groupState;
        this.area = area;

        // There is one SectionRenderer per section, in the area's section order. They are built
        // once, so sections added to the area later are not seen.
        sections = new SectionRenderer[area.getSectionCount()];
        for( int i = 0; i < sections.length; i++ ) {
            sections[i] = new SectionRenderer( this, area.getSection( i ) );
        }
    }

    /**
     * Get the group state this area belongs to.
     * 
     * @return the group state
     */
    public RenderItem getGroupState() {
        return groupState;
    }

    /**
     * Get the area that is referenced by this area state.
     * 
     * @return the area
     */
    public Area getArea() {
        return area;
    }

    /**
     * Get the section state at index.
     * 
     * @param index the zero-based index of the section
     * @return the section state
     */
    public SectionRenderer getSection( int index ) {
        // An index outside 0..getSectionCount()-1 throws ArrayIndexOutOfBoundsException.
        return sections[index];
    }

    /**
     * Get the section count.
     * 
     * @return the count of sections
     */
    public int getSectionCount() {
        return sections.length;
    }

    /**
     * Collect all sections of this area into the given list.
     * 
     * @param list the collection list
     */
    public void collectSections( List<SectionRenderer> list ) {
        // Appends to the list without clearing it, in section index order.
        for( SectionRenderer sect : sections ) {
            list.add( sect );
        }
    }

    /**
     * Declare on which page index this area is rendered.
     * 
     * @param pageIndex
     */
    public void setPageIndex( int pageIndex ) {
        this.pageIndex = pageIndex;
    }

    /**
     * Get the page index this area is rendered on.
     * 
     * @return the zero-based page index
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Setup the row and column of the area.
     * 
     * @param row the zero-based row of the page
     * @param column the zero-based column on this page
     */
    public void setPosition( int row, int column ) {
        this.row = row;
        this.column = column;
    }

    /**
     * @param row the zero-based row of the page
     * @param column the zero-based column of the page
     * @return true, if the area is on this position
     */
    public boolean isAtPosition( int row, int column ) {
        return this.row == row && this.column == column;
    }

    /**
     * Get the zero-based row of the page.
     * 
     * @return the zero-based row of the page
     */
    public int getRow() {
        return row;
    }

    /**
     * Get the zero-based column of the page.
     * 
     * @return the zero-based column of the page
     */
    public int getColumn() {
        return column;
    }

    /**
     * Initiate a group breaking by resetting the event state of all underlying elements.
     */
    void resetSections() {
        // A group break processes duplicates in every section of this area.
        for( SectionRenderer sect : sections ) {
            sect.processDuplicates();
        }
    }

    /**
     * @return the group state that this node belongs to
     */
    public RenderItem getContext() {
        return groupState;
    }

    /**
     * @return the area of this node
     */
    public Area getModel() {
        return area;
    }

    /**
     * @param index the index of the section
     * @return the renderer of the section
     */
    public SectionRenderer getSectionRenderer( int index ) {
        return getSection( index );
    }

    /**
     * Appends the renderers of the sections of this node.
     * @param list the list
     */
    public void addSectionsTo( ArrayList<SectionRenderer> list ) {
        collectSections( list );
    }

    /**
     * @return the index of this node in the order of the point tracking
     */
    public int getOrderIndex() {
        return orderIndex;
    }

    /**
     * @param orderIndex the index of this node in the order of the point tracking
     */
    public void setOrderIndex( int orderIndex ) {
        this.orderIndex = orderIndex;
    }

    /**
     * @return true if a page number reset follows this area
     */
    public boolean isResetPageNumberAfter() {
        return isResetPageNumber();
    }

    /**
     * Records where the rendering of this band started.
     * @param y the y position
     * @param page the page
     */
    public void markStart( int y, int page ) {
        this.startY = y;
        this.startPage = page;
    }

    /**
     * @param y the current y position
     * @param page the current page
     * @return true if the band still starts at this position
     */
    public boolean isUnchanged( int y, int page ) {
        return startY == y && startPage == page;
    }

    /**
     * @return the y position where the band started
     */
    public int getStartY() {
        return startY;
    }

    /**
     * @return the page where the band started
     */
    public int getStartPage() {
        return startPage;
    }
}
