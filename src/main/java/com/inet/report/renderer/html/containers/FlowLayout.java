package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.html.HtmlLayout;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Places the regions of a container one below the other, in the order they come.
 */
public class FlowLayout extends ContainerLayout {

    private final int columnIndex;

    private final MemoryStream stream;

    /**
     * Creates the layout.
     *
     * @param owner the HTML layout that writes the content
     * @param columnIndex the column of the container this layout is used for
     * @param stream the stream of the container
     */
    public FlowLayout( @Nonnull HtmlLayout owner, int columnIndex, @Nonnull MemoryStream stream ) {
        super( owner );
        this.columnIndex = columnIndex;
        this.stream = stream;
    }

    @Override
    @Nonnull
    MemoryStream getStream() {
        return stream;
    }

    @Override
    @Nonnull
    MemoryStream getRegionStream( int x ) {
        // Every region goes into the one container stream whatever its x. The x only matters for
        // getIndent.
        return stream;
    }

    @Override
    int getIndent( int x ) {
        // a region that does not start at the left edge is moved by its x position
        return x != 0 ? 1 : 0;
    }

    @Override
    public void flush() {
        // the regions are written into the container stream directly
        closeSection();
    }
}
