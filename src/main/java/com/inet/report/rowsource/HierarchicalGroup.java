package com.inet.report.rowsource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The group value of a hierarchical group: the value of the group field and the value of the parent field. The
 * groups of one level are linked to their parents by {@link #sortChildren(List)}; they then sort so that each group
 * follows its parent, and know their depth in the hierarchy.
 */
public class HierarchicalGroup extends SortKey
{
    private Object            value;

    private Object            parent;

    private HierarchicalGroup parentNode;

    private int               depth;

    /**
     * Sets the value of the group field.
     *
     * @param value the value
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * Sets the value of the parent field.
     *
     * @param parent the value of the parent group
     */
    public void setParent( Object parent )
    {
        this.parent = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getKey()
    {
        return value;
    }

    /**
     * Returns the depth of the group in the hierarchy, 0 for a group without a parent.
     *
     * @return the depth
     */
    public int childCount()
    {
        return depth;
    }

    /**
     * Returns the indentation level of the group, its depth in the hierarchy.
     *
     * @return the depth
     */
    public int getIndentation()
    {
        return depth;
    }

    /**
     * Links the groups of a level to their parents and computes their depth. Elements that are not hierarchical groups
     * are ignored.
     *
     * @param groups the group values of one level
     */
    public static void sortChildren( List<Object> groups )
    {
        Map<Object, HierarchicalGroup> byValue = new HashMap<>();
        for( Object obj : groups ) {
            if( obj instanceof HierarchicalGroup ) {
                HierarchicalGroup group = (HierarchicalGroup)obj;
                // Groups with an equal value share one entry and the last one wins. Only that one
                // is linked and gets a depth.
                byValue.put( group.value, group );
            }
        }
        for( HierarchicalGroup group : byValue.values() ) {
            HierarchicalGroup p = group.parent == null ? null : byValue.get( group.parent );
            // A group that names itself as parent becomes a root. A parent value not found in this
            // level also leaves the group a root.
            group.parentNode = p == group ? null : p;
        }
        for( HierarchicalGroup group : byValue.values() ) {
            IdentityHashMap<HierarchicalGroup, Boolean> seen = new IdentityHashMap<>();
            int d = 0;
            // The seen map stops the walk at the first repeated group, so a cycle still gives a
            // finite depth. With A under root R and B under A, the depths are 1 and 2. With A
            // under B and B under A, A gets depth 2.
            for( HierarchicalGroup p = group.parentNode; p != null && seen.put( p, Boolean.TRUE ) == null; p = p.parentNode ) {
                d++;
            }
            group.depth = d;
        }
    }

    /**
     * Returns the values from the root of the hierarchy down to this group.
     *
     * @return the path
     */
    private List<Object> path()
    {
        ArrayList<Object> path = new ArrayList<>( depth + 1 );
        HierarchicalGroup node = this;
        // The walk takes at most depth + 1 steps, so a cycle cannot loop forever. The root ends up
        // first, e.g. C under B under A gives [A, B, C].
        for( int i = 0; i <= depth && node != null; i++ ) {
            path.add( 0, node.value );
            node = node.parentNode;
        }
        return path;
    }

    /**
     * Compares the paths from the root, so a group follows its parent and the children of a parent are sorted.
     *
     * @param other the other group
     * @param type the sort order
     * @return a negative number, zero or a positive number
     */
    @Override
    public int compareWith( Object other, int type )
    {
        // Against a value that is not a hierarchical group, only this group's own value is
        // compared.
        if( !( other instanceof HierarchicalGroup ) ) {
            return CollationComparator.compareValues( value, other, type );
        }
        List<Object> a = path();
        List<Object> b = ( (HierarchicalGroup)other ).path();
        for( int i = 0; i < Math.min( a.size(), b.size() ); i++ ) {
            int result = CollationComparator.compareValues( a.get( i ), b.get( i ), type );
            if( result != 0 ) {
                return result;
            }
        }
        // A path that is a prefix of the other sorts first, so a parent precedes its children.
        // This size comparison ignores type, so that also holds in descending order.
        return Integer.compare( a.size(), b.size() );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof HierarchicalGroup ) ) {
            return false;
        }
        HierarchicalGroup other = (HierarchicalGroup)obj;
        return CollationComparator.equalValues( value, other.value ) && CollationComparator.equalValues( parent, other.parent );
    }

    @Override
    public int hashCode()
    {
        // Only the value is hashed, so groups that differ only in their parent share a hash code,
        // and equals then tells them apart.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString()
    {
        return String.valueOf( value );
    }
}
