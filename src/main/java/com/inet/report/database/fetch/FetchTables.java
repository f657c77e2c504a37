package com.inet.report.database.fetch;

import com.inet.annotations.PublicApi;
import com.inet.report.TableSource;

import java.util.List;

/**
 * The depreciated TableSource behave like a table. To support the tableSource as an object we expose the TableSources
 * to the workflow.
 *
 */
@PublicApi
public interface FetchTables {

  /**
   * Get the the tableSource instances.
   * 
   * @return list of table sources.
   */
  List<TableSource> getTableSources();

}
