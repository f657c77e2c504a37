package com.inet.report.chart.jfree;

import com.inet.report.AbstractSummaryReport;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * A category key of a chart dataset: the group or row value that identifies the category, with
 * the label that is shown for it. Two categories with the same label but different values stay
 * apart.
 */
public class CategoryLabel implements Comparable<Object>, Serializable {

    /**
     * Not serialized, so it is null after deserialization. Equality and hashing never use it.
     */
    private final transient AbstractSummaryReport source;

    private final Object value;

    private final int groupIndex;

    private Object label;

    private boolean showLabel;

    /**
     * Stays -1 until setTreeIndex assigns a node.
     */
    private int treeIndex = -1;

    /**
     * Creates a category.
     *
     * @param source the data source of the chart
     * @param value the value that identifies the category
     * @param groupIndex the index of the group the value belongs to
     */
    public CategoryLabel( AbstractSummaryReport source, Object value, int groupIndex ) {
        this.source = source;
        this.value = value;
        this.groupIndex = groupIndex;
    }

    /**
     * Sets the label (e.g. the customized group name).
     *
     * @param show true to show the label in place of the value
     * @param label the label
     */
    public void setLabel( boolean show, @Nullable Object label ) {
        this.showLabel = show;
        this.label = label;
    }

    /**
     * Sets the value of the label field of the row.
     *
     * @param show true to show the label in place of the value
     * @param labelValue the value of the label field
     */
    public void setLabelValue( boolean show, @Nullable Object labelValue ) {
        // Same as setLabel; the row's label field value serves as the shown label.
        setLabel( show, labelValue );
    }

    /**
     * Sets the index of the group tree node of this category.
     *
     * @param index the index
     */
    public void setTreeIndex( int index ) {
        treeIndex = index;
    }

    /**
     * Returns the index of the group tree node of this category.
     *
     * @return the index, -1 if not set
     */
    public int getTreeIndex() {
        return treeIndex;
    }

    /**
     * Returns the value that identifies the category.
     *
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Returns the index of the group.
     *
     * @return the group index
     */
    public int getGroupIndex() {
        return groupIndex;
    }

    /**
     * Returns the data source of the chart.
     *
     * @return the source
     */
    public AbstractSummaryReport getSource() {
        return source;
    }

    @Override
    public String toString() {
        // With showLabel set, the label is used even if null, which gives an empty string instead
        // of the value.
        if( showLabel ) {
            return label == null ? "" : label.toString();
        }
        return value == null ? "" : value.toString();
    }

    @Override
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public int compareTo( Object o ) {
        // Compares the wrapped values, so categories sort by their group values (e.g. dates by
        // time) instead of by their text.
        Object other = o instanceof CategoryLabel ? ( (CategoryLabel)o ).value : o;
        // Values are compared only when the other value is an instance of this value's class.
        // Otherwise, or for null, the shown text is compared with String.valueOf(o), which is the
        // toString of a CategoryLabel. This may return 0 for categories of different groups that
        // equals keeps apart.
        if( value instanceof Comparable && other != null && value.getClass().isInstance( other ) ) {
            return ( (Comparable)value ).compareTo( other );
        }
        return toString().compareTo( String.valueOf( o ) );
    }

    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof CategoryLabel ) ) {
            return false;
        }
        CategoryLabel other = (CategoryLabel)obj;
        // Label and showLabel are left out, so the same value in the same group is one category
        // whatever it shows. The same label with different values stays two.
        return groupIndex == other.groupIndex && ( value == null ? other.value == null : value.equals( other.value ) );
    }

    @Override
    public int hashCode() {
        // Uses only value and group index, matching equals.
        return ( value == null ? 0 : value.hashCode() ) * 31 + groupIndex;
    }
}
