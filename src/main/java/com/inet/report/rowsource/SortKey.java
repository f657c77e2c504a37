package com.inet.report.rowsource;

/**
 * Keep information for sorted order. Subclasses override the equals method to enable group entries.
 * Subclasses override compareWith to define custom sort order.
 */
public abstract class SortKey implements Comparable<Object> {

    /**
     * Get the object creating the sort key.
     * 
     * @return the source of the sort key.
     */
    public abstract Object getKey();

    /**
     * Compare two keys with direction.
     * 
     * @param arg0 the other key
     * @param type the order type
     * @return negative value means that this key is less than arg0
     */
    public abstract int compareWith(Object arg0, int type);

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Object arg0) {
        // Type 0 means ascending in sortDirection, so compareTo always uses the natural order.
        return compareWith(arg0, 0);
    }

    /**
     * Get the sort direction. 
     * 
     * @param type the order
     * @return 1 for asc -1 for desc and 0 for keep order .
     */
    protected static int sortDirection(int type) {
        // Orders 1 and 17 are descending, 2 and 5 keep the input order by comparing as equal, and
        // every other order is ascending.
        switch (type) {
            case 1:
            case 17:
                return -1;
            case 2:
            case 5:
                return 0;
            default:
                return 1;
        }
    }
}
