package com.inet.report.database.fetch;

import com.inet.annotations.PublicApi;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.database.TableData;
import com.inet.report.list.DatabaseFieldList;

import java.util.List;

/**
 * A helper class to collect all data que through all joins. You have to track all rows of each table.
 * <p>
 * You need an unique key for a single table row. You have to group the data and assign joined rows. At the end of a
 * query the columns are importet from the tables to the report. The inserted group number should not change between
 * Result sets.
 */
@PublicApi
public interface DataCollector {

  /**
   * Insert a simple table into the local report<br>
   * 
   * @param ts table source
   * @param table the table with all columns of the {@link DataCollector}. columns with unknown types can contains
   *          objects
   * @throws ReportException if the insert failed
   * @see DataCollector
   */
  public void addUnjoinedData( TableSource ts, TableData table ) throws ReportException;

  /**
   * Assign a group for a set of rows.
   * 
   * @param ts group sources
   * @param table the table with all columns of the {@link DataCollector}. columns with unknown types can contains
   *          objects
   * @param rowKeyColumns list of columns that contains a unique key for a row. The data must be comparable. The set of
   *          key columns should be minimal.<br>
   *          Only necessary if there are more joined tables
   * @param joinKeyColumns list of columns that contains the join relation key for the same group set. The columns must
   *          be unique due all joins:<br>
   *          <ul>
   *          <li>a.Key = b.a_key,c.a_key</li>
   *          <li>c.a_key</li>
   *          <li>b.a_key</li>
   *          </ul>
   *          The following conditions must be always true: Rows sorted by the joinKeyColumns and the rowKeyColumns are
   *          always sorted by a.Key<br>
   *          OR any other logical sortable order.<br>
   *          If two rows are both select from on table the join key columns should contains the same values.<br>
   *          all columns of the joined table soures can be contained in the join key column list to support multipath
   *          joins:<br />
   *          (a JOIN b) JOIN (c JOIN d) ON a.col1=c.col1 AND b.col1=d.col1
   * @param addFirstJoin the first row (and one of the next rows) contains all needed data for this group. The rows are
   *          only sorted by the joinComparator (a, y, x) (b, k, z)<br>
   *          (c, k, v)<br>
   *          a.b.c = 1<br>
   * <br>
   *          the following filters (x, y not null) () filters () () filter (x is null) (x, y is null) () joinStatus: <br>
   *          INNER,OUTER <br>
   *          a.b.c=1 possible groups:(x and y values not null)<br>
   *          (a,k,k) (optional ( (b,k,k) (c,k,k) )) = Cartisian product<br>
   *          (a,y,k,k,k)<br>
   *          joinStatus INNER,RIGTH a.b.c=1 possible groups:(only y<br>
   *          values not null)(x is null is false) (a,y,k,k,k) (b,k,k)<br>
   *          (c,k,k)<br>
   * @param fill a filter to delete and fill identical values for a filter key. This can be used to complete incomplete
   *          joined tables like this: all row with the same c-key contains the noncomplete data and the rest.<br>
   *          (a, y, x) 0 (c, k, v) 1 (b, k, z) 0<br>
   *          filterKeyField should contain a sorted field that group the needed rows. If another table row is use as
   *          filter key and a joined table can support more than one row, the NULL values of the columns is not valid
   *          and will be overwritten by the real values. In the current example the valid filter key <br>
   *          is the column a.*. After executing the method the table looks like this:<br>
   *          (a, y, x) (a, y, x) 0 (a, y, x) 0 (c, k, v) (c, k, v) 1 (c, k, v) 1 (b, k, z) 0 (b, k, z) 0 (c, k, v)<br>
   *          the empty row is removed, but the other rows are copied from the previous row.
   * @throws ReportException if the insert failed
   */
  public void addJoinedData( List<TableSource> ts, TableData table, List<Field> rowKeyColumns, boolean addFirstJoin,
                             boolean hideFirstJoin, boolean fill, DatabaseFieldList joinKeyColumns )
      throws ReportException;

}
