/*
 * Reads all rows of a JDBC result set into memory and then hands row navigation, sorting and row
 * removal to an in-memory ArrayRowSource built from those rows. The constructor gets the rows from
 * fetchRows, which reads each row with a RowReader, can apply the request's record selection to
 * each row, and stops with an exception once the request's row limit is passed. The statement is
 * closed once fetching ends, on success or failure. Most other methods pass straight through to
 * the wrapped source.
 */
package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.statistic.Accumulator;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * This Class implements <code>RowSource</code> for accessing data in a <code>Table</code>.
 *
 */
public class TableRowSource implements RowSource, Serializable {

    private ReportRequest reportRequest;

    /**
     * While local filtering runs, fetchRows replaces this with one-row sources; the constructor
     * then assigns the source holding all kept rows once fetchRows returns.
     */
    private ArrayRowSource rowSource;

    private boolean localFilter;
    private final DatabaseFieldList requiredColumns;

    /**
     * Constructs the <code>TableRowSource</code> instance.
     *
     * @param resultSet the result set of a query.
     * @param stmt the statement created the <code>resultSet</code>
     * @param reportRequest The current report request.
     * @param requiredColumns the required columns
     * @throws SQLException All exception from the jdbc layer are wrapped by this exception
     * @throws ReportException An internal excpetion happen fetch the result set
     */
    public TableRowSource(ResultSet resultSet, Statement stmt, ReportRequest reportRequest,
            DatabaseFieldList requiredColumns) throws SQLException, ReportException {
        // These three fields must be set before fetchRows runs, because it reads the request, the
        // required columns and the localFilter flag.
        this.requiredColumns = requiredColumns;
        this.reportRequest = reportRequest;
        this.localFilter = reportRequest.getExecuteLocalFilter();
        rowSource = new ArrayRowSource(fetchRows(resultSet, stmt), reportRequest);
        BaseUtils.debugMemory("TableRowSource afterFetchingData"); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public boolean isFirst() {
        return rowSource.isFirst();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLast() {
        return rowSource.isLast();
    }

    /**
     * {@inheritDoc}
     */
    public boolean next() {
        return rowSource.next();
    }

    /**
     * {@inheritDoc}
     */
    public boolean previous() {
        return rowSource.previous();
    }

    /**
     * {@inheritDoc}
     */
    public void last() {
        rowSource.last();
    }

    /**
     * {@inheritDoc}
     */
    public void setRowPosition(int pos) {
        rowSource.setRowPosition(pos);
    }

    /**
     * {@inheritDoc}
     */
    public int getRowPosition() {
        return rowSource.getRowPosition();
    }

    /**
     * {@inheritDoc}
     */
    public int getRowLength() {
        return rowSource.getRowLength();
    }

    /**
     * {@inheritDoc}
     */
    public int getRowCount() {
        return rowSource.getRowCount();
    }

    /**
     * {@inheritDoc}
     */
    public Object getObject(int index) {
        return rowSource.getObject(index);
    }

    /**
     * {@inheritDoc}
     */
    public boolean sort() throws ReportException {
        // Without a request nothing is sorted, and false is returned after a warning.
        if (reportRequest == null) {
            BaseUtils.warning("Renderer may not have been initialized"); //$NON-NLS-1$
            return false;
        }
        return rowSource.sort();
    }

    /**
     * {@inheritDoc}
     */
    public void removeRows(int[] rowsToRemove) {
        rowSource.removeRows(rowsToRemove);
    }

    /**
     * This method reads the rows in from <code>ResultSet</code>.
     *
     * @param resultSet
     *            the <code>ResultSet</code>.
     * @param stmt the statement created for the result set.
     */
    @SuppressWarnings( { "null", "javadoc" })
    private Object[][] fetchRows(ResultSet resultSet, Statement stmt) throws SQLException, ReportException {
        ArrayList<Object[]> fetchedRows = new ArrayList<Object[]>();
        int discarded = 0;
        int count = 0;
        try {
            RowReader reader = new RowReader(resultSet, reportRequest, requiredColumns);
            // A one-element array holding the current row, so that the same row can be wrapped as
            // a single-row source for the record selection filter.
            Object[][] d = new Object[1][];
            int maxRows = reportRequest.getRowLimit();
            // A row limit of zero or less means no limit.
            if (maxRows <= 0) {
                maxRows = Integer.MAX_VALUE;
            }
            while (resultSet.next()) {
                d[0] = reader.readRow(resultSet);
                count++;
                // For local filtering, the row just read becomes the request's only row at
                // position 1, so the record selection formula sees that row; a true result drops
                // it and counts it as discarded.
                if (localFilter) {
                    rowSource = new ArrayRowSource(d, reportRequest);
                    reportRequest.setRowSource(rowSource);
                    reportRequest.setRowPosition(1);
                    if (reportRequest.filterRecordSelection()) {
                        discarded++;
                        continue;
                    }
                }
                fetchedRows.add(d[0]);
                // The check runs after the add and counts only kept rows. With a limit of 100,
                // exactly 100 kept rows pass, and the 101st throws rowLimitReached.
                if (fetchedRows.size() > maxRows) {
                    throw ReportExceptionFactory.createReportException(ReportErrorCode.rowLimitReached, maxRows);
                }
            }
            // A failure to close the result set is only logged, so the rows already fetched are
            // still returned.
            try {
                resultSet.close();
            } catch (SQLException ex) {
                BaseUtils.printStackTrace(ex);
            }
            BaseUtils.info("Data fetched. Records:" + count + " Discarded:" + discarded);
            Accumulator.countRecords(count, discarded);
            return fetchedRows.toArray(new Object[0][0]);
        } catch (OutOfMemoryError e) {
            BaseUtils.error(ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError(
                    "ReadResultSetData. Fetched records: " + count + " discarded:" + discarded, e));
            throw e;
        } finally {
            // Runs on every path, including the row-limit exception and OutOfMemoryError, so the
            // statement is always closed; close failures are only logged.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                BaseUtils.printStackTrace(ex);
            }
        }
    }

    public byte getGroupChangeMarksElement(int index) {
        return rowSource.getGroupChangeMarksElement(index);
    }

    public int getGroupChangeMarksLength() {
        return rowSource.getGroupChangeMarksLength();
    }

    public void handleSortedData() throws ReportException {
        rowSource.handleSortedData();
    }

    public DatabaseFieldList getRequiredColumns() {
        return requiredColumns;
    }

    @Override
    public void close() {
    }
}
