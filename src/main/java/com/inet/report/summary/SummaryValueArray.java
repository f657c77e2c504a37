package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Managing summary values stored only on some rows. Values are stored by a call to {@link #put(Object, int)}.
 * Retrieval by position is given by {@link #get(int)}.
 *
 */
public class SummaryValueArray extends SummaryResults {
    
    /**
     * Entries are kept sorted by position, which the binary searches rely on.
     */
    private List<Entry> entries = new ArrayList<Entry>(512);
    private int lastPosition = -1;
    private int cursor = -1;
    private static final PositionComparator POSITION_COMPARATOR = new PositionComparator();
    private Object defaultValue;
    
    /**
     * Creates a new SummaryValues instance which may store results for some rows.
     * @param defaultValue the value returned if no result is stored
     */
    public SummaryValueArray(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * @see com.inet.report.summary.SummaryResults#put(java.lang.Object, int)
     */
    @Override
    public void put(Object result, int rowPosition) {
        Entry entry = new Entry(rowPosition, result);
        // Positions arriving in ascending order are appended without a search.
        if (rowPosition > lastPosition) {
            entries.add(entry);
            lastPosition = rowPosition;
        } else {
            // Otherwise an entry at the same position is replaced, or the new entry is inserted at
            // its sorted place.
            int pos = Collections.binarySearch(entries, entry, POSITION_COMPARATOR);
            if (pos >= 0) {
                entries.set(pos, entry);
            } else {
                entries.add(-(pos+1), entry);
            }
        }
    }

    @Override
    public Object get(int rowPosition) {
        // A negative cursor means no cached index, so a full search is needed.
        if (cursor < 0) {
            cursor = Collections.binarySearch(entries, new Entry(rowPosition, null), POSITION_COMPARATOR);
            if (cursor < 0) {
                // binarySearch returns -(insertion point) - 1, so -cursor - 2 is the index before
                // the insertion point. For example, with positions 0, 5, 9 and a query for 7, the
                // search returns -3 and the cursor becomes 1, the entry at position 5.
                cursor = -cursor-2;
            }
            // cursor is now the index of the last entry whose position is less than or equal to rowPosition, or -1.
            if (cursor < 0) {
                // No value anywhere before current row position
                return defaultValue;
            } else {
                //cursor >= 0 so it should be found and no sentinel should have been inserted.
                Object value = entries.get(cursor).value;
                // A stored value applies to every row from its position up to the next entry. A
                // stored null yields the default.
                return value != null ? value : defaultValue;
            }
        }

        // cursor >= 0 i.e. the last result position was found and the current value is still valid.
        Entry entry = entries.get(cursor);
        // The cached cursor makes forward, row-by-row reads cost no search while they stay within
        // the current or the next entry.
        if (entry.position <= rowPosition) {
            // We are on the correct position (between two values) but maybe have to increase position

            if (cursor >= entries.size()-1) {
                // We are at the end. Either previous value was the last or this is.
                return entry.value != null ? entry.value : defaultValue;
            }
            
            // Get the next entry.
            Entry next = entries.get(cursor+1);
            if (next.position > rowPosition) {
                // Next entry is after requested position so previous value applies
                return entry.value != null ? entry.value : defaultValue;
            } else if (next.position == rowPosition) {
                // We found the value so increase cursor position and return it.
                cursor++;
                return next.value != null ? next.value : defaultValue;
            }
            // Fall through because requested pos is after next.pos
        }

        // Do a binary search because either the current value was after the requested rowPosition or the requested
        // rowPosition comes _after_ next, so last is definitely before requested rowPosition.
        cursor = Collections.binarySearch(entries, new Entry(rowPosition, null), POSITION_COMPARATOR);
        if (cursor < 0) {
            cursor = -cursor-2;
        }
        if (cursor < 0) {
            // No value anywhere before requested row position
            return defaultValue;
        }
        Object value = entries.get(cursor).value;
        return value != null ? value : defaultValue;
    }

    /**
     * Holds the position and according value.
     *
     */
    private class Entry {
        private final int position;
        private final Object value;
        private Entry(int position, Object value) {
            this.position = position;
            this.value = value;
        }
    }
    
    /**
     * Used in binary search.
     *
     */
    private static class PositionComparator implements Comparator {

        public int compareEntries(Entry o1, Entry o2) {
            // Orders entries by position only. The value plays no part in the comparison.
            return o1.position > o2.position ? 1 : o1.position == o2.position ? 0 : -1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((Entry)o1, (Entry)o2);
        }
        
    }

    /**
     * @see com.inet.report.summary.SummaryResults#reset()
     */
    @Override
    public void reset() {
        this.entries.clear();
        this.lastPosition = -1;
        // The cursor must be cleared together with the entries, or it would index into an empty
        // list.
        this.cursor = -1;
    }

    /**
     * @see com.inet.report.summary.SummaryResults#createEmpty()
     */
    @Override
    public @Nonnull SummaryResults createEmpty() {
        // The copy keeps only the default value, not the entries.
        return new SummaryValueArray(defaultValue);
    }
    
}
