// Addition to JFreeChart 1.0.19 used by the charts: the item labels of a dataset, which the
// chart library's datasets do not hold themselves.
package com.inet.jfree.data.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jfree.data.general.Dataset;

import com.inet.jfree.data.category.InetCategoryDataset;

/**
 * Keeps a list of item labels for each dataset. Label generators read the label of an item index
 * in place of the formatted value.
 */
public final class DatasetItemLabels {

    private static final Map<Dataset, List<String>> LABELS = Collections.synchronizedMap( new WeakHashMap<Dataset, List<String>>() );

    private DatasetItemLabels() {
    }

    /**
     * Sets the label of an item.
     * @param dataset the dataset
     * @param label the label
     * @param item the item index
     */
    public static void addItemLabel( Dataset dataset, String label, int item ) {
        synchronized( LABELS ) {
            List<String> list = LABELS.computeIfAbsent( dataset, d -> new ArrayList<String>() );
            while( list.size() <= item ) {
                list.add( null );
            }
            list.set( item, label );
        }
    }

    /**
     * Appends a label for the next item.
     * @param dataset the dataset
     * @param label the label
     */
    public static void addItemLabel( Dataset dataset, String label ) {
        synchronized( LABELS ) {
            LABELS.computeIfAbsent( dataset, d -> new ArrayList<String>() ).add( label );
        }
    }

    /**
     * Returns the label of an item.
     * @param dataset the dataset
     * @param item the item index
     * @return the label, or an empty string if none was set
     */
    public static String getItemLabel( Dataset dataset, int item ) {
        if( dataset instanceof InetCategoryDataset ) {
            return ( (InetCategoryDataset)dataset ).getItemLabel( item );
        }
        return getStoredItemLabel( dataset, item );
    }

    /**
     * Returns the label of an item in the order the labels were added.
     * @param dataset the dataset
     * @param item the item index in adding order
     * @return the label, or an empty string if none was set
     */
    public static String getStoredItemLabel( Dataset dataset, int item ) {
        synchronized( LABELS ) {
            List<String> list = LABELS.get( dataset );
            if( list == null || item < 0 || item >= list.size() || list.get( item ) == null ) {
                return "";
            }
            return list.get( item );
        }
    }
}
