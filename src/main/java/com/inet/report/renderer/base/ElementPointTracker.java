package com.inet.report.renderer.base;

import java.awt.Point;
import java.util.Arrays;

/**
 * Tracks the furthest positions of rendered sections per order index of their RenderNodes.
 */
public final class ElementPointTracker
{

    private final Point[] positions;

    /**
     * Assigns the order indexes to the nodes of the given items.
     * @param nodes the render items, entries may be null
     */
    public ElementPointTracker( RenderItem[] nodes )
    {
        // Order indexes: type 0 nodes start at 0 and end at i+1, type 1 nodes start at 1 and end
        // at 0, others use i+1 for both; e.g. a type 2 node at i=3 gets 4.
        for( int i = 0; i < nodes.length; i++ )
        {
            RenderItem node = nodes[i];
            if( node == null )
            {
                continue;
            }
            RenderNode stNode = node.getStartNode();
            int stIndex;
            int edIndex;
            switch( stNode.getModel().getType() )
            {
                case 0:
                    stIndex = 0;
                    edIndex = i + 1;
                    break;
                case 1:
                    stIndex = 1;
                    edIndex = 0;
                    break;
                default:
                    stIndex = edIndex = i + 1;
                    break;
            }
            stNode.setOrderIndex( stIndex );
            RenderNode edNode = node.getEndNode();
            if( edNode != null )
            {
                edNode.setOrderIndex( edIndex );
            }
        }
        // One slot more than items, because indexes run up to nodes.length.
        positions = new Point[nodes.length + 1];
    }

    public void reset()
    {
        Arrays.fill( positions, null );
    }

    /**
     * Keeps per order index only a new point, unless the stored one is at least as far in both x
     * and y.
     */
    public void addPosition( int x, int y, SectionRenderer rs )
    {
        int index = rs.getParent().getOrderIndex();
        Point point = positions[index];
        if( point != null )
        {
            if( point.y >= y && point.x >= x )
            {
                return;
            }
            point.setLocation( x, y );
        }
        else
        {
            positions[index] = new Point( x, y );
        }
    }

    /**
     * Returns the furthest point of the given RenderNode and all nodes after it and clears these points.
     *
     * @param node the RenderNode for the point
     * @return the point, null if no position was previously added
     */
    public Point takeLowest( RenderNode node )
    {
        int pos = node.getOrderIndex();
        Point ret = null;
        // Scans from the last index down to the node's own, clearing every slot visited, so later
        // nodes' points are consumed too.
        for( int i = positions.length - 1; i >= pos; i-- )
        {
            Point current = positions[i];
            positions[i] = null;
            if( ret == null )
            {
                ret = current;
            }
            else
            {
                // Larger x wins; y only decides between points with equal x.
                if( current != null && ( current.x > ret.x || current.y > ret.y && current.x == ret.x ) )
                {
                    ret = current;
                }
            }

        }
        return ret;
    }

    /**
     * Records the position of an element of a section.
     * @param x the right position
     * @param y the bottom position
     * @param rs the section of the element
     */
    public void addPoint( int x, int y, SectionRenderer rs )
    {
        addPosition( x, y, rs );
    }

    /**
     * Takes the lowest recorded position from the node on.
     * @param node the node
     * @return the position or null
     */
    public Point getLastPoint( RenderNode node )
    {
        return takeLowest( node );
    }
}
