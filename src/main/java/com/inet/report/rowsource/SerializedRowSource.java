package com.inet.report.rowsource;

/**
 * Marks a row source whose rows were restored from a serialized form. Such a row source holds no result sets of a
 * database, so there is nothing to release after the data was fetched.
 */
public interface SerializedRowSource extends RowSource
{
}
