package com.inet.report.rowsource;

/**
 * Sort key that orders entries by text using the collator.
 */
public class TextSortKey extends SortKey {

    private String text;
    private int hash = 0;

    /**
     * Default constructor.
     */
    public TextSortKey() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    public Object getKey() {
        return text;
    }

    /**
     * Set the text of this key.
     * 
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        if (hash == 0) {
            // The collation hash keeps hashCode consistent with equals, which compares text with
            // the collator.
            hash = CollationComparator.collationHash(text);
        }
        return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        return compareWith(object, 0) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The display text is cut to its first 100 characters; null text throws here.
        if (text.length() > 100) {
            return text.substring(0, 100);
        }
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareWith(Object arg0, int type) {
        if (arg0 instanceof TextSortKey) {
            return sortDirection(type) * CollationComparator.compareText(text, ((TextSortKey) arg0).text);
        } else {
            // The raw text is compared with a non-TextSortKey argument, so orders of 16 and above
            // use number-aware keys when the argument is a String.
            return CollationComparator.compareValues(text, arg0, type);
        }

    }

}
