package com.inet.report;

import com.inet.report.database.coredata.CoreDataPath;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.TableRowSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Util class to handle and check buffer row sources.<br>
 * 
 * Buffer row source is usable only when following conditions are fulfilled:<br>
 * <li>None groups.</li>
 * <li>None summaries.</li>
 * <li>Certain special fields are not used in the report.</li>
 * <li>No charts and crosstabs.</li>
 * <li>No core files.</li>
 * <li>All groups are sorted on database.</li>
 * <li>If sort is executed on database, no need of more restriction that groups
 * and summary.</li>
 *
 */
public class BufferRowSources {

    /**
     * Checks conditions to initialize Buffer Row source at design time.
     *
     * @param engine Engine
     * @return true if usable false otherwise
     */
    private static boolean canBufferRows( Engine engine ) {
        StringBuilder logInfo = new StringBuilder( "BufferRowSource not used because: " );
        ReportRenderer<?> reportRenderer = engine.renderer;

        // only groups that does not sort on database are disabling buffer row
        // source need records to create groups. So buffered source will not
        // work.
        for( int i = 0; i < reportRenderer.getGroupCount(); i++ ) {
            if( reportRenderer.getGroup( i ).getSort() != 5 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( logInfo.append( "group " + ( i + 1 ) + " does not sort on database." ) );
                }
                return false;

            }
        }
        // count of groups is different then 0.
        if( reportRenderer.getGroupCount() != 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( logInfo.append( "this report contains groups." ) );
            }
            return false;
        }
        Fields fields = reportRenderer.getFields();
        // count of summaries is different then 0.
        if( fields.getSummaryFieldsCount() != 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( logInfo.append( "this report contains sum." ) );
            }
            return false;
        }
        // SpecialField that contains some value about the records.
        for( int i = 0; i < fields.getSpecialFieldsCount(); i++ ) {
            SpecialField sf = fields.getSpecialField( i );
            switch( sf.getSpecialType() ) {
                case 8:
                case 13:
                case 18:
                    // Only special fields that are actually used reject buffering. Unused fields
                    // of these types do not matter, and the following case falls through to break.
                    if( sf.isUsed() ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( logInfo.append( "this report contains SpecialField: " + sf.getOperationName() ) );
                        }
                        return false;
                    }
                default:
                    break;
            }
        }
        // Chart and crosstab search summaries on each record.
        try {
            int remaining = engine.getAreaCount();
            // Area numbers may have gaps. The loop walks the numbers until it has seen
            // getAreaCount() areas that are not null.
            for( int i = 0; remaining > 0; i++ ) {
                Area a = engine.getArea( i );
                if( a != null ) {
                    remaining--;

                    for( int j = 0; j < a.getSectionCount(); j++ ) {
                        Section sec = a.getSection( j );
                        Element[] elements = sec.getElements();
                        for (int ei = 0; ei < elements.length; ei++) {
                            if( elements[ei] instanceof CrossTab || elements[ei] instanceof Chart2) {
                                if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug( logInfo.append( "this report contains chart or crosstab." ) );
                                }
                                return false;
                            }
                        }
                    }
                }
            }

            if( engine.getReportProperties().getRowBufferSize() != 0 ) {
                BaseUtils.info( "Use BufferRowSource" );
            }

        } catch( ReportException e ) {
            // ignore
        }
        return true;
    }

    /**
     * Checks conditions to initialize Buffer Row source at runtime.
     *
     * @param engine Engine
     * @return true if buffered row source disabled false otherwise
     */
    private static boolean isBufferSourceDisabledAtRuntime( Engine engine ) {
        StringBuilder logInfo = new StringBuilder( "BufferRowSource not used by runtime because: " );
        ReportRenderer<?> reportRenderer = engine.renderer;

        // writing core files disables the buffer row source
        if( CoreDataPath.shouldLogData(engine) ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( logInfo.append( "writing core files enabled." ) );
            }
            return true;
        }
        // distinct disables the buffer row source
        if( reportRenderer.getDataHandler().getDistinct() ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( logInfo.append( "distinct property is enabled." ) );
            }
            return true;
        }
        reportRenderer.getDatabaseTables();
        // not sorting on database: random access on records
        if( reportRenderer.getDataHandler().isSortLocally() ) {
            logInfo.append( "sorting was not executed on database " );
            // then no groups are allowed
            if( reportRenderer.getGroupCount() != 0 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( logInfo.append( "and the count of groups is not 0." ) );
                }
                return true;
            }
            Fields fields = reportRenderer.getFields();
            // no sort fields in report design or runtime
            if( !reportRenderer.getReportProperties().isIgnoreSorting() && fields.getSortFieldsCount() != 0 ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( logInfo.append( "and the count of sort fields is not 0." ) );
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Create the most optimize row source for specified result set.
     *
     * @param rs the result set
     * @param statement the SQL statement
     * @param reportRenderer the renderer
     * @param databaseFieldList fields
     * @return the {@link RowSource}
     * @throws SQLException Exception
     * @throws ReportException Exception
     */
    public static RowSource createRowSource( ResultSet rs, Statement statement, ReportRenderer reportRenderer, DatabaseFieldList databaseFieldList ) throws SQLException, ReportException {
        if( usesBufferRowSource( reportRenderer ) ) {
            return new BufferRowSource( rs, statement, reportRenderer.getDataHandler() );
        }
        return createRowSourceFromResultSet(rs, reportRenderer, databaseFieldList);
    }

    /**
     * Create a new TableRowSource based on a given result set. 
     * Normally this is done by calling {@link #createRowSource(ResultSet, Statement, ReportRenderer, DatabaseFieldList)}, but this can be used if
     * a RowSource is needed with a ResultSet and with report renderer filters.
     * @param rs the result set
     * @param reportRenderer the renderer
     * @param databaseFieldList fields
     * @return the {@link RowSource}
     * @throws SQLException Exception
     * @throws ReportException Exception
     */
    public static RowSource createRowSourceFromResultSet( ResultSet rs, ReportRenderer reportRenderer, DatabaseFieldList databaseFieldList ) throws SQLException, ReportException {
        try {
            return new TableRowSource( rs, reportRenderer.statement, reportRenderer.getDataHandler(), databaseFieldList );
        } catch( SQLException e ) {
            if( reportRenderer.isEngineStopped() ) {
                BaseUtils.error( "Data fetching is canceled because engine was stopped." );
                // When the engine was stopped, the SQL failure is expected, and an empty source
                // ends the data fetch without an error.
                return new ArrayRowSource();
            }
            throw e;
        }
    }

    /**
     * Sets the fetch size for the statement.
     *
     * @param renderer
     *            Reference to the renderer
     * @param statement
     *            The statement to set the fetch size
     */
    public static void setStatementFetchSize( ReportRenderer renderer, Statement statement ) {
        try {
            if( usesBufferRowSource( renderer ) ) {

                Engine engine = renderer.getEngine();
                int rowBufferSize = engine.getReportProperties().getRowBufferSize();
                // The buffer is at least 3 rows, and the fetch size is a third of the buffer. For
                // example, a buffer of 300 gives a fetch size of 100, and a buffer of 1 is raised
                // to 3, giving 1.
                rowBufferSize = rowBufferSize < 3 ? 3 : rowBufferSize;
                statement.setFetchSize( rowBufferSize / 3 );
            }
        } catch( Throwable th ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Setting fetch size failed. " + th.getClass() + "  " + th.getMessage() );
            }
        }
    }

    /**
     * Sets the fetch size for the result set.
     *
     * @param renderer
     *            Reference to the renderer
     * @param statement
     *            The result set to set the fetch size
     */
    public static void setResultSetFetchSize( ReportRenderer renderer, ResultSet statement ) {
        try {
            if( usesBufferRowSource( renderer ) ) {

                Engine engine = renderer.getEngine();
                int rowBufferSize = engine.getReportProperties().getRowBufferSize();
                rowBufferSize = rowBufferSize < 3 ? 3 : rowBufferSize;
                statement.setFetchSize( rowBufferSize / 3 );
            }
        } catch( Throwable th ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Setting fetch size failed. " + th.getClass() + "  " + th.getMessage() );
            }
        }
    }

    /**
     * Checks preconditions and userflags to initialize Buffer Row source.
     *
     * @param reportRenderer Rendering instance
     * @return true if usable false otherwise
     */
    public static boolean usesBufferRowSource( ReportRenderer reportRenderer ) {

        Engine engine = reportRenderer.getEngine();
        try {
            // show user preference to disable buffer Row source
            if( engine.getReportProperties().getRowBufferSize() == 0 ) {
                return false;
            }
        } catch( ReportException e ) {
            return false;
        }
        // The check done at design time is cached on the renderer. The runtime check runs again on
        // each call while the cached value is still true, and once buffering is disabled it stays
        // disabled.
        if( reportRenderer.bufferRowSourceEnabled == null ) {
            reportRenderer.bufferRowSourceEnabled = canBufferRows( engine );
        }
        if( reportRenderer.bufferRowSourceEnabled && isBufferSourceDisabledAtRuntime( engine ) ) {
            reportRenderer.bufferRowSourceEnabled = false;
        }
        return reportRenderer.bufferRowSourceEnabled;
    }

    /**
     * Checks if the buffer row source can be used for the report of the given tables.
     *
     * @param tables the database tables of the report
     * @return if Buffer Row Source can be used
     */
    public static boolean canBufferRowsFor( DatabaseTables tables ) {
        Engine engine = tables.getReport().getEngine();
        return canBufferRows( engine );
    }

}
