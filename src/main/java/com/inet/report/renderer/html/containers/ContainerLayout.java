package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.html.HtmlLayout;
import com.inet.report.renderer.html.HtmlLayout.NestedContainer;
import com.inet.report.renderer.html.HtmlLayout.SectionContainer;
import com.inet.report.renderer.html.tree.GroupNode;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Places the regions (sections) of a container of an HTML page. Every region becomes a section div;
 * its content is written by the {@link HtmlLayout} into the stream that the layout hands to it. The
 * subclasses decide where a region goes: one below the other, or into columns.
 */
public abstract class ContainerLayout {

    private final HtmlLayout owner;

    private final ContainerRenderer renderer;

    private final List<GroupNode> groups = new ArrayList<>();

    private NestedContainer container;

    /**
     * Starts at -1 so that the first startRegion yields index 0.
     */
    private int sectionIndex = -1;

    private SectionContainer openSection;

    private MemoryStream openSectionStream;

    /**
     * Creates a layout for the current container of the owner.
     *
     * @param owner the HTML layout that writes the content
     */
    ContainerLayout( @Nonnull HtmlLayout owner ) {
        this.owner = owner;
        // The container current at construction time; setParent can replace it or set null later.
        this.container = owner.getContainer();
        this.renderer = new ContainerRenderer( this );
    }

    /**
     * The HTML layout that writes the content of the regions.
     *
     * @return the owner
     */
    @Nonnull
    HtmlLayout getOwner() {
        return owner;
    }

    /**
     * The writer for the parts of the container that are not sections: tables, subreports and the end.
     *
     * @return the renderer
     */
    @Nonnull
    public ContainerRenderer getRenderer() {
        return renderer;
    }

    /**
     * Sets the container this layout belongs to.
     *
     * @param container the container, null to detach the layout
     */
    public void setParent( @Nullable NestedContainer container ) {
        this.container = container;
    }

    /**
     * Whether this layout belongs to a container inside another one, e.g. a subreport, whose box divs are closed
     * at its end.
     *
     * @return true for a nested container
     */
    boolean isNested() {
        // A detached layout (null container) counts as not nested, as does a top-level container
        // without a parent.
        return container != null && container.getParent() != null;
    }

    /**
     * The index of the section that was started last.
     *
     * @return the index, -1 before the first section
     */
    public int getSectionIndex() {
        return sectionIndex;
    }

    /**
     * Records a group that ended in this container.
     *
     * @param group the group
     */
    public void addGroup( @Nonnull GroupNode group ) {
        groups.add( group );
    }

    /**
     * The groups that ended in this container.
     *
     * @return the groups
     */
    @Nonnull
    List<GroupNode> getGroups() {
        return groups;
    }

    /**
     * Starts a region: opens the groups whose headers wait, and the section div, and directs the content to it.
     *
     * @param x the x position in twips
     * @param y the y position in twips
     * @param width the width in twips
     * @param height the minimum height in twips
     * @param backColor the background color of the region, -1 for none
     * @param underlaySection true if the region lies under the following ones
     */
    public void startRegion( int x, int y, int width, int height, int backColor, boolean underlaySection ) {
        // Closing first ends the previous section div, so section divs never nest.
        closeSection();
        sectionIndex++;
        MemoryStream stream = getRegionStream( x );
        // The group position must be updated before the group tree is written. The headers then go
        // into the region stream ahead of the section div.
        owner.updateGroupPosition( y, width, y + height );
        owner.writeGroupTree( stream, owner.isRepeatHeaders() );
        // The y position is shifted by the group offset, while x, width and height are passed
        // unchanged.
        openSection = new SectionContainer( x, owner.adjustForGroupOffset( y ), width, height, backColor, null, stream, underlaySection );
        openSectionStream = stream;
        openSection.writeContent( owner, getIndent( x ) );
        // Redirected last, after the section div has been opened, so the following content lands
        // inside it.
        owner.setCurrentStream( stream );
    }

    /**
     * Ends the section that is open, if any, and directs the content to the container stream.
     */
    void closeSection() {
        // With no section open this only redirects the stream, so calling it twice is harmless.
        if( openSection != null ) {
            // the clearing div ends floating content before the section div closes
            openSectionStream.writeASCII( "<div class=\"clear\"></div>" );
            openSectionStream.writeASCII( "</div>" );
            openSection = null;
            // Clearing both fields makes getCurrentRegionStream fall back to the container stream.
            openSectionStream = null;
        }
        // Always resets to the container stream, even if no section was open.
        owner.setCurrentStream( getStream() );
    }

    /**
     * The stream the open section writes to; the container stream if none is open.
     *
     * @return the stream
     */
    @Nonnull
    MemoryStream getCurrentRegionStream() {
        return openSectionStream != null ? openSectionStream : getStream();
    }

    /**
     * The stream of the container.
     *
     * @return the stream
     */
    @Nonnull
    abstract MemoryStream getStream();

    /**
     * The stream a region at the given position writes to.
     *
     * @param x the x position of the region in twips
     * @return the stream
     */
    @Nonnull
    abstract MemoryStream getRegionStream( int x );

    /**
     * The indent of a region's section div, 0 for none.
     *
     * @param x the x position of the region in twips
     * @return 0 or 1 to move the section by its x position
     */
    abstract int getIndent( int x );

    /**
     * Writes all content that the layout still holds into the container stream.
     */
    public abstract void flush();

    /**
     * Ends the layout: writes what it holds. The layout is not used afterwards.
     */
    public void dispose() {
        flush();
    }
}
