package com.inet.report.rowsource;

import java.util.Date;

/**
 * Sort key that orders entries by a date.
 */
public class DateSortKey extends SortKey {

    private Object value;
    private Date date;
    private int hash;
    private Object extra;

    /**
     * Default constructor.
     */
    public DateSortKey() {
        super();
    }
    
    /**
     * Set extra information required for displaying this key.
     * @param extra the extra to set
     */
    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /**
     * Get the extra value set by {@link #setExtra(Object)}.
     * @return the extra value.
     */
    public Object getExtra() {
        return extra;
    }

    /**
     * Set the value of this sort key.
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
     * 
     * Define the key value with a Date object. Can be null.
     * @param key the value to set
     */
    public void setDate(Date key) {
        date = key;
    }

    /**
     * The Date value for this key to compare with other keys.
     * 
     * @return the date to be used for sorting.
     */
    public Date getDate() {
        return date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        if (hash == 0) {
            // A missing value hashes to 0. The cached hash comes from value while ordering uses date.
            hash = value == null ? 0 : value.hashCode();
        }
        return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof DateSortKey) {
            return CollationComparator.equalValues(getKey(), ((DateSortKey) object).getKey());
        }
        return false;
    }

    private int compareDates(DateSortKey dateKey) {
        // A null date sorts first; two null-date keys compare as equal.
        if (getDate() == null) {
            return dateKey.getDate() == null ? 0 : -1;
        } else if (dateKey.getDate() == null) {
            return 1;
        } else if (getDate().after(dateKey.getDate())) {
            return 1;
        } else if (getDate().before(dateKey.getDate())) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Throws NullPointerException when no date was set.
        return date.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareWith(Object arg0, int type) {
        if (arg0 instanceof DateSortKey) {
            // Date keys compare by date with direction; anything else compares by this key's
            // value.
            return sortDirection(type) * compareDates((DateSortKey) arg0);
        } else {
            return CollationComparator.compareValues(value, arg0, type);
        }
    }

}
