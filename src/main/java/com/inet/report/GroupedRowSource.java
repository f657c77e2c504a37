package com.inet.report;

import com.inet.report.rowsource.RowSource;

/**
 * Marks a row source which returns data in group blocks.
 */
public interface GroupedRowSource {

    /**
     * Get the field value for the specified field from the actual row source for grouping.
     *
     * @param throwExceptOnDrawError if <code>true</code> an exception is thrown on an
     *            error.
     * @param field the field.
     * @return the value
     * @throws ReportException if an error occurs.
     */
    Object getFieldValueByField( boolean throwExceptOnDrawError, Field field ) throws ReportException;

    /**
     * Get the value of the specified field as it is displayed, for example the name of a group.
     *
     * @param field the field.
     * @return the value
     * @throws ReportException if an error occurs.
     */
    Object getFieldText( Field field ) throws ReportException;

    /**
     * Returns the index of the current data set in this group.
     * 
     * @return the position 1..n
     */
    int getRowPosition();

    /**
     * Returns the count of datasets in this group.
     * 
     * @return the count
     */
    int getRowCount();

    /**
     * Returns the current row source.
     * 
     * @return the row source.
     */
    RowSource getRowSource();

    /**
     * Returns the total number of defined groups.
     * 
     * @return number of defined groups
     */
    int getGroupCount();

    /**
     * Returns the specified group.
     * 
     * @param num the number (0..n)
     * @return the group.
     */
    Group getGroup( int num );

    /**
     * Returns the position of the current group (!= actGroupid).
     * 
     * @return int
     */
    int getCurrentGroupNumber();

    /**
     * Whether the last value cache is used.
     * 
     * @return true, if caching is enabled.
     */
    boolean isUseLastValueCache();

    /**
     * Checks whether the values returned are to be re-evaluated after each reading after
     * the first row.
     * 
     * @return true - the result is evaluated anew. otherwise false
     */
    boolean isEvaluateNewWhileReading();
}
