package com.inet.report.rowsource;

/**
 * Sort key that orders entries by a summary value.
 */
public class SummarySortKey extends SortKey {

    /**
     * Hash used for a key whose value is null; taken from an empty instance, which itself has a
     * null value.
     */
    private static int EMPTY_HASH = new SummarySortKey().hashCode();
    private Object value;
    private String label;
    private boolean other;
    private String otherName;
    private int order;

    /**
     * Default constructor.
     */
    public SummarySortKey() {
        super();
    }

    /**
     * Define the value for the summary entry.
     * 
     * @param value the value to set
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getKey() {
        return value;
    }

    /**
     * Define if this key is the other entry. Other is always at the end of the sort.
     * 
     * @param isOther the boolean value to set
     */
    public void setOther(boolean isOther) {
        other = isOther;
    }

    /**
     * The other setting defines if this key is the other entry.
     * 
     * @return true if this is other summary entry.
     */
    public boolean isOther() {
        return other;
    }

    /**
     * Define a label for the summary display.
     * 
     * @param formula the string representing the value.
     */
    public void setLabel(String formula) {
        label = formula;
    }

    /**
     * Get the label.
     * 
     * @return the label of the value.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set the order of the summary key. Keys are compared by this order before their values.
     * 
     * @param order the order to set.
     */
    public void setOrder(int order) {
        this.order = order;
    }
    
    /**
     * Get the order of the summary key.
     * @return the order.
     */
    public int getOrder() {
        return order;
    }

    /**
     * The other entry is always last, whatever the direction; next the order field decides, and
     * only equal orders compare by value, using the direction given.
     */
    private int compareSummary(SummarySortKey summarySortKey, int type) {
        if (other) {
            return summarySortKey.isOther() ? 0 : 1;
        } else if (summarySortKey.isOther()) {
            return -1;
        } else if (order < summarySortKey.getOrder()) {
            return -1;
        } else if (order > summarySortKey.getOrder()) {
            return 1;
        } else {
            return CollationComparator.compareValues(getKey(), summarySortKey.getKey(), type);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof SummarySortKey) {
            if (other && ((SummarySortKey) object).isOther()) {
                return true;
            } else if (other || ((SummarySortKey) object).isOther()) {
                return false;
            }
            return CollationComparator.equalValues(getKey(), ((SummarySortKey) object).getKey());
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        if (other) {
            // Other entries are all equal to each other, so they all share the same hash.
            return 0;
        } else {
            return value == null ? EMPTY_HASH : value.hashCode();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if (other) {
            return "Other";
        }
        return "BySummary: " + value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareWith(Object arg0, int type) {
        if (arg0 instanceof SummarySortKey) {
            return compareSummary((SummarySortKey) arg0, type);
        } else {
            return -1;
        }
    }
    
    /**
     * Get the name that should be displayed for the other entry.
     * @return the otherName
     */
    public String getOtherName() {
        return otherName;
    }

    /**
     * Define the name that is used to display the other entry.
     * @param otherName the otherName to set
     */
    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

}
