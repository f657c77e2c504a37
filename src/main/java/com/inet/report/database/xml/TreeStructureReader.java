package com.inet.report.database.xml;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads the structure of a tree structured data file: the nodes, merged by name under each parent, and the types of
 * the leaves.
 */
class TreeStructureReader extends TreeDataReader
{
    private TreeNode              root;

    private final Deque<TreeNode> nodes = new ArrayDeque<>();

    @Override
    void startNode( String name )
    {
        TreeNode node;
        if( nodes.isEmpty() ) {
            // Every top-level node is merged into the first root, whatever its name, and the root
            // keeps the first name.
            if( root == null ) {
                root = new TreeNode( name );
            }
            node = root;
        } else {
            node = nodes.peek().child( name );
        }
        nodes.push( node );
    }

    @Override
    void value( String name, Object value )
    {
        if( nodes.isEmpty() ) {
            // A value outside any node gets a "root" node, which stays open for all later values.
            startNode( "root" );
        }
        nodes.peek().child( name ).addValue( value );
    }

    @Override
    void endNode( String name )
    {
        nodes.pop();
    }

    @Override
    TreeNode getRoot()
    {
        return root != null ? root : new TreeNode( "root" );
    }
}
