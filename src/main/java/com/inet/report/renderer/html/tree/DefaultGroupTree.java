package com.inet.report.renderer.html.tree;

import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The group tree that the HTML export builds while it renders: groups are added in the order of
 * their headers, and a group of a higher level becomes a child of the last group of a lower level.
 */
public class DefaultGroupTree implements GroupTree {

    private final List<Node> roots = new ArrayList<>();

    /** The last node of every level, index 0 for level 1. */
    private final List<Node> path = new ArrayList<>();

    private int counter;

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String buildGroupLabel( int level, @Nonnull String location, @Nullable String name, @Nullable String url ) {
        // The counter belongs to this tree, so anchors run grp1, grp2, ... and are unique within
        // one tree only.
        String anchor = "grp" + ( ++counter );
        // A null name or url becomes an empty string, so every node writes all four keys as
        // strings.
        Node node = new Node( name == null ? "" : name, location, anchor, url == null ? "" : url );
        // Levels below 1 count as level 1. The path is cut to depth - 1 entries, so its last entry
        // is the parent. With nodes of levels 1, 2 and 3 on the path, a new level 2 node becomes a
        // child of the level 1 node.
        int depth = Math.max( 1, level );
        while( path.size() >= depth ) {
            path.remove( path.size() - 1 );
        }
        // An empty path, as for level 1, makes the node a root. A level that skips one, like 3
        // right after 1, becomes a child of the level 1 node.
        if( path.isEmpty() ) {
            roots.add( node );
        } else {
            path.get( path.size() - 1 ).children.add( node );
        }
        path.add( node );
        return anchor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String toJson() {
        StringBuilder sb = new StringBuilder();
        writeNodes( roots, sb, new Json() );
        return sb.toString();
    }

    /**
     * Writes a list of nodes as JSON array.
     *
     * @param nodes the nodes
     * @param sb the target
     * @param json the writer for the string values
     */
    private static void writeNodes( List<Node> nodes, StringBuilder sb, Json json ) {
        sb.append( '[' );
        for( int i = 0; i < nodes.size(); i++ ) {
            Node node = nodes.get( i );
            if( i > 0 ) {
                sb.append( ',' );
            }
            sb.append( "{\"name\":" );
            json.toJson( node.name, sb );
            sb.append( ",\"page\":" );
            json.toJson( node.page, sb );
            sb.append( ",\"anchor\":" );
            json.toJson( node.anchor, sb );
            sb.append( ",\"url\":" );
            json.toJson( node.url, sb );
            // Leaves have no "children" key at all, rather than an empty array.
            if( !node.children.isEmpty() ) {
                sb.append( ",\"children\":" );
                writeNodes( node.children, sb, json );
            }
            sb.append( '}' );
        }
        sb.append( ']' );
    }

    /**
     * One group of the tree.
     */
    private static class Node {
        private final String name;

        private final String page;

        private final String anchor;

        private final String url;

        private final List<Node> children = new ArrayList<>();

        private Node( String name, String page, String anchor, String url ) {
            this.name = name;
            this.page = page;
            this.anchor = anchor;
            this.url = url;
        }
    }
}
