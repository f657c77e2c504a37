package com.inet.report.database.xml;

import com.inet.report.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the structure of a tree structured data file. Nodes with the same name under the same parent are merged,
 * so a node stands for all its occurrences; a node without children is a leaf with a value type.
 */
class TreeNode
{
    private final String  name;

    private final List<TreeNode> children = new ArrayList<>();

    /**
     * Stays UNKNOWN until the first non-null value arrives.
     */
    private int           type     = Field.UNKNOWN;

    /**
     * Creates a node.
     *
     * @param name the name
     */
    TreeNode( String name )
    {
        this.name = name;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName()
    {
        return name;
    }

    /**
     * Returns the children.
     *
     * @return the children
     */
    List<TreeNode> getChildren()
    {
        return children;
    }

    /**
     * Returns the number of children.
     *
     * @return the count, 0 for a leaf
     */
    int getChildCount()
    {
        return children.size();
    }

    /**
     * Returns the child with a name, creating it if needed.
     *
     * @param childName the name
     * @return the child
     */
    TreeNode child( String childName )
    {
        for( TreeNode child : children ) {
            // The search is linear and names must match exactly. A merged child keeps the position
            // of its first occurrence.
            if( child.name.equals( childName ) ) {
                return child;
            }
        }
        TreeNode child = new TreeNode( childName );
        children.add( child );
        return child;
    }

    /**
     * Returns the value type of a leaf.
     *
     * @return the value type, {@link Field#STRING} if no value was typed
     */
    int getType()
    {
        // A leaf with only null values, or none at all, reads as a string.
        return type == Field.UNKNOWN ? Field.STRING : type;
    }

    /**
     * Takes a value of the leaf into account for its type: numbers and booleans keep their type only if all values
     * have it.
     *
     * @param value the value, null values are ignored
     */
    void addValue( Object value )
    {
        if( value == null ) {
            return;
        }
        // Everything that is neither a Number nor a Boolean counts as a string.
        int valueType = value instanceof Number ? Field.NUMBER : value instanceof Boolean ? Field.BOOLEAN : Field.STRING;
        if( type == Field.UNKNOWN ) {
            type = valueType;
        } else if( type != valueType ) {
            // Once mixed, the type stays STRING, since every later type differs from it. For
            // example, 1, 2, true gives STRING.
            type = Field.STRING;
        }
    }
}
