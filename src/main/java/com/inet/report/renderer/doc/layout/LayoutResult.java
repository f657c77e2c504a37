package com.inet.report.renderer.doc.layout;

import com.inet.report.renderer.doc.CellDistribution;

import java.io.PrintStream;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layout of the rows of a band: the tree of its elements, from which the heights of the rows follow. Every top
 * and bottom of an element is a row boundary.
 */
public class LayoutResult {

    @Nonnull
    private final LayoutElement root;

    @Nullable
    private final CellDistribution distribution;

    /**
     * @param root the root of the tree
     * @param distribution the distribution of the elements into cells
     */
    public LayoutResult( @Nonnull LayoutElement root, @Nullable CellDistribution distribution ) {
        this.root = root;
        this.distribution = distribution;
    }

    /**
     * @return the root of the tree
     */
    @Nonnull
    public LayoutElement getRoot() {
        return root;
    }

    /**
     * @return the sorted row boundaries of the band, from 0 to its bottom
     */
    @Nonnull
    public int[] getRowBoundaries() {
        TreeSet<Integer> set = new TreeSet<>();
        // Row 0 and the bottom are always boundaries, even for an empty band.
        set.add( 0 );
        int bottom = collect( root, set );
        set.add( bottom );
        // Tops above the band and values below the deepest bottom are dropped.
        set.removeIf( y -> y < 0 || y > bottom );
        return LayoutUtils.toIntArray( set );
    }

    private static int collect( LayoutElement element, TreeSet<Integer> set ) {
        int bottom = 0;
        // Only descendants add boundaries; the root's own edges do not.
        for( LayoutElement child : element.getChildren() ) {
            int top = child.getAbsoluteTop();
            // The absolute bottom is the absolute top plus the height.
            int y2 = top + child.getY2() - child.getTop();
            set.add( top );
            set.add( y2 );
            bottom = Math.max( bottom, Math.max( y2, collect( child, set ) ) );
        }
        return bottom;
    }

    /**
     * The heights of the rows of the band; a single cell distribution gives one row.
     * @return the heights of the rows
     */
    @Nonnull
    public int[] getPositions() {
        int[] boundaries = getRowBoundaries();
        // One row of the full band height; for an empty band that is a single 0.
        if( distribution == CellDistribution.singlecell || distribution == CellDistribution.fullmerge ) {
            return new int[] { boundaries[boundaries.length - 1] };
        }
        int[] heights = new int[boundaries.length - 1];
        for( int i = 0; i < heights.length; i++ ) {
            // Boundaries 0, 300 and 450 give heights 300 and 150. An empty band gives no heights.
            heights[i] = boundaries[i + 1] - boundaries[i];
        }
        return heights;
    }

    /**
     * Prints the tree.
     * @param out the stream
     */
    public void printTo( @Nonnull PrintStream out ) {
        print( root, "", out );
    }

    private static void print( LayoutElement element, String indent, PrintStream out ) {
        out.println( indent + element );
        for( LayoutElement child : element.getChildren() ) {
            print( child, indent + "  ", out );
        }
    }
}
