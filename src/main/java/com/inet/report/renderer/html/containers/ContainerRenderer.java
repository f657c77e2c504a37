package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlLayout;
import com.inet.report.renderer.html.HtmlLayout.NestedContainer;
import com.inet.report.renderer.html.HtmlTableWriter;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Writes the parts of a container that are not plain sections: tables at a location, the start of a
 * nested container (subreport) and the end of a region and of the container.
 */
public class ContainerRenderer {

    private final ContainerLayout layout;

    /**
     * Creates the renderer of a layout.
     *
     * @param layout the layout
     */
    ContainerRenderer( @Nonnull ContainerLayout layout ) {
        this.layout = layout;
    }

    /**
     * Starts a table at a location in the open region; the cells are written into the table's own stream.
     *
     * @param x the x position in twips
     * @param y the y position in twips
     * @param cellWidths the column widths in twips
     * @param cellHeights the row heights in twips
     * @param adornment the table border
     * @param url an optional link of the table
     * @param toolTip an optional title
     */
    public void startTable( int x, int y, int[] cellWidths, int[] cellHeights, Adornment adornment, String url, String toolTip ) {
        HtmlLayout owner = layout.getOwner();
        // Only y goes through adjustForGroupOffset, so a table inside an open group is placed
        // relative to that group's div. x is passed as it is.
        owner.startLocation( x, owner.adjustForGroupOffset( y ), cellWidths, cellHeights, adornment, url, toolTip );
    }

    /**
     * Adds a finished table to the open region and closes its location.
     *
     * @param table the table
     */
    public void addTable( @Nonnull HtmlTableWriter table ) {
        // The table's cells were written into its own stream. They are copied into the region
        // stream here, once the table is complete.
        MemoryStream stream = layout.getCurrentRegionStream();
        table.getStream().writeTo( stream );
        HtmlLayout owner = layout.getOwner();
        // The owner's current stream is set to the region stream before closeDiv, so the closing
        // tag follows the copied table and does not land in another stream.
        owner.setCurrentStream( stream );
        owner.closeDiv();
    }

    /**
     * Starts a nested container, e.g. a subreport, in the open region. The new container becomes the current
     * one of the HTML layout.
     *
     * @param x the x position in twips
     * @param y the y position in twips
     * @param width the width in twips
     * @param height the height in twips
     * @param adornment the border and background of the container
     * @param toolTip an optional title
     * @param container the current container, the parent of the new one
     */
    public void startSubreport( int x, int y, int width, int height, Adornment adornment, String toolTip, NestedContainer container ) {
        HtmlLayout owner = layout.getOwner();
        // The region stream of this layout is handed over, so the nested container's output ends
        // up inside the open region of its parent.
        owner.pushContainer( x, owner.adjustForGroupOffset( y ), width, height, adornment, layout.getCurrentRegionStream(), toolTip );
    }

    /**
     * Ends the open region.
     */
    public void closeContainer() {
        layout.closeSection();
    }

    /**
     * Writes what the layout holds into the container stream.
     */
    public void flush() {
        layout.closeSection();
        layout.flush();
    }

    /**
     * Ends the container: closes its groups and, for a nested container, the box divs that its start opened.
     */
    public void finish() {
        // flush comes first, so every section of the container is in its stream before the group
        // divs after it are closed.
        flush();
        HtmlLayout owner = layout.getOwner();
        MemoryStream stream = layout.getStream();
        owner.setCurrentStream( stream );
        // writeGroups runs before the two closeDiv calls below, so the group divs close inside the
        // box of a nested container.
        owner.writeGroups( stream, true, false );
        if( layout.isNested() ) {
            // the location div and the box div of the container
            owner.closeDiv();
            owner.closeDiv();
        }
    }
}
