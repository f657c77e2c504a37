/*
 * Serves report files as data sources: each ".rpt" file found on the datasource's paths appears as
 * a table source, and reading it runs that report with a DataRenderer that turns detail rows into
 * result-set rows. createDataEngine finds the file and builds an engine whose renderer is that
 * DataRenderer. getColumns runs the first page to learn the detail columns and appends the
 * report's prompts as input parameters, while getTableSourceData runs the report and hands back a
 * WaitingResultSet. Before either run, applyPromptValues copies the calling report's prompt values
 * into the inner report.
 */
package com.inet.report;

import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.cache.Cache;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.csv.DataColumn;
import com.inet.report.util.EngineUtils;
import com.inet.shared.utils.MemoryStream;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * The reportdata format
 */
public class DatabaseReportData extends RelativePathDataFactory
{
    /**
     * Export format of the engines that deliver the report data.
     */
    public final static String FORMAT = "database_report_data";

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog )
                    throws ReportException
    {
        return super.getTableSourceInfos( ds, catalog, s ->
        {
            // Maps file names to table names by dropping the ".rpt" extension, e.g. "sales.rpt"
            // becomes "sales"; any other name yields null.
            return s.endsWith( ".rpt" ) ? s.substring( 0, s.length() - 4 ) : null;
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<ColumnInfo> getColumns( @Nonnull Datasource ds, String catalog, String schema, String procedure,
                                        int selectOption ) throws ReportException
    {
        DataRenderer de = createDataEngine( ds, procedure );
        Engine e = de.getEngine();

        // With promptonrefresh set, applyParameters throws a PromptRequestWarning when the report
        // has prompts; its prompts are kept so they can be listed as procedure parameters below.
        Properties prop = new Properties();
        prop.setProperty( "promptonrefresh", "1" );
        Prompt[] prompts = null;
        try
        {
            ParameterApplier.applyParameters( null, e, prop, null, null, true );
        }
        catch( PromptRequestWarning pr )
        {
            prompts = pr.getPrompts();
        }
        e.setSF( "false" );
        // Values from the calling report are applied before execute, so matching prompts already
        // carry them during the run.
        applyPromptValues( ds, e );

        try
        {
            // The report runs through its first page so the DataRenderer has collected its detail
            // columns before getColumnList is read below.
            e.execute();
            e.getPageData( 1 );
        }
        catch( PromptRequestWarning pr )
        {
            // If the first call asked for nothing, the prompts requested now are used; the result
            // then holds only prompt parameters, because no detail columns were collected.
            if( prompts == null )
            {
                prompts = pr.getPrompts();
            }
            int size = prompts.length;
            return createColumns( procedure, prompts, 0, new String[size], new int[size] );
        }

        ArrayList<DataColumn> list = de.getColumnList();
        int size = list.size();
        // Detail columns take the first size slots and prompts take the rest; e.g. 3 columns and 2
        // prompts give fullSize 5. With no prompts, createColumns adds no parameters.
        int fullSize = size + (prompts == null ? 0 : prompts.length);
        String[] columnNames = new String[fullSize];
        int[] columnTypes = new int[fullSize];
        for( int i = 0; i < size; i++ )
        {
            DataColumn col = list.get( i );
            columnNames[i] = col.getName();
            columnTypes[i] = col.getValueType();
        }
        return createColumns( procedure, prompts, size, columnNames, columnTypes );
    }

    /**
     * Builds ColumnInfo entries: the first size names and types become result columns, then each
     * used prompt becomes an input parameter marked as not nullable. Unused prompts are skipped,
     * so the list can be shorter than columnNames.
     */
    private List<ColumnInfo> createColumns( String procedure, Prompt[] prompts, int size, String[] columnNames,
                                            int[] columnTypes )
    {
        int fullSize = columnNames.length;
        List<ColumnInfo> columnList = new ArrayList<>( fullSize );
        for( int i = 0; i < size; i++ )
        {
            columnList.add( new ColumnInfo( columnNames[i], columnTypes[i] ) );
        }
        int promptSize = fullSize - size;
        for( int i = 0; i < promptSize; i++ )
        {
            Prompt p = prompts[i];
            if( p.isNotUsed() )
            {
                continue;
            }
            int type = p.getValueType();
            // The JDBC type comes from the plain value type, before the range and multi flags are
            // folded into type; e.g. a range prompt of value type 6 gets sqlType NUMERIC and type
            // 6 ^ 0x80 = 134.
            int sqlType = toJdbcType( type );
            if( p.isRange() )
            {
                type ^= 0x80;
            }
            if( p.isMulti() )
            {
                type ^= 0x100;
            }
            columnList.add( new ColumnInfo( p.getName(), type, DatabaseMetaData.procedureColumnIn, sqlType,
                                            DatabaseMetaData.columnNoNulls ) );
        }
        return columnList;
    }

    /**
     * Maps a prompt value type to the matching JDBC type.
     */
    private int toJdbcType( int type )
    {
        // Value types 6 and 7 share NUMERIC; every type not listed, including 11, falls through to
        // VARCHAR.
        switch( type )
        {
            case 6:
            case 7:
                return Types.NUMERIC;
            case 8:
                return Types.BOOLEAN;
            case 9:
                return Types.DATE;
            case 10:
                return Types.TIME;
            case 14:
                return Types.BINARY;
            case 15:
                return Types.TIMESTAMP;
            default:
        }
        return Types.VARCHAR;
    }


    /**
     * For each prompt field of the inner engine, this visits every prompt field of the
     * datasource's engine whose source equals the inner name, ignoring case, and copies its value
     * and marks it set; if several match, the last one wins. A null array on either side skips the
     * copy.
     */
    private void applyPromptValues( Datasource ds, Engine e )
    {
        PromptField[] df = e.bB.getPromptFields();
        PromptField[] sf = ds.getEngine().bB.getPromptFields();
        for( int i = 0; df != null && i < df.length; i++ )
        {
            PromptField pfd = df[i];
            for( int j = 0; sf != null && j < sf.length; j++ )
            {
                PromptField pfs = sf[j];
                if( pfs.source != null && pfs.source.equalsIgnoreCase( pfd.getName() ) )
                {
                    pfd.value = pfs.value;
                    pfd.valueSet = true;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableData getTableSourceData( @Nonnull TableSource tsource ) throws ReportException
    {
        Datasource ds = tsource.getDatasource();
        DataRenderer de = createDataEngine( ds, tsource.getDatabaseIdentifier() );
        Engine e = de.getEngine();
        applyPromptValues( ds, e );
        // The report must run through its first page before the result set is taken, so that the
        // detail columns are known when getResultSet builds the column names.
        e.execute();
        e.getPageData( 1 );
        // The rows are read through the DataRenderer's WaitingResultSet, whose next blocks until a
        // row arrives or rendering has finished.
        return new TableData( de.getResultSet() );
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "name of file is not user input" )
    private DataRenderer createDataEngine( Datasource ds, String name ) throws ReportException
    {
        // The first path that holds name + ".rpt" wins. If none holds it, the name is placed under
        // the first path, so the path list must not be empty or get(0) throws
        // IndexOutOfBoundsException.
        String filename = null;
        List<String> pathes = getPathNames( ds );
        for( int i = 0; i < pathes.size(); ++i )
        {
            File file = new File( pathes.get( i ), name + ".rpt" );
            if( file.exists() )
            {
                filename = file.getPath();
                break;
            }
        }
        if( filename == null )
        {
            String path = pathes.get( 0 );
            // A colon after the second character marks a URL such as "file:/reports", whose name
            // part is URL-encoded and joined with "/"; a drive path like "C:\reports" has its
            // colon at index 1 and is joined as a file path.
            if( path.indexOf( ':' ) > 1 )
            {
                filename = path + "/" + EncodingFunctions.encodeFileUrlPath( name ) + ".rpt";
            }
            else
            {
                filename = new File( path, name + ".rpt" ).getPath();
            }
        }

        Properties prop = new Properties();
        // The export format selects the renderer that the cast below expects; the report is read
        // as UTF8.
        prop.setProperty( "export_fmt", FORMAT );
        prop.setProperty( "report", filename );
        prop.setProperty( "encoding", "UTF8" );

        Engine engine = EngineUtils.createEngine( prop, com.inet.report.servlets.PropertiesCheckerConfig.propertiesChecker.get(), Cache.getEngineFactory(), null );
        // This cast throws ClassCastException unless the renderer created for FORMAT is a
        // DataRenderer.
        return (DataRenderer)engine.bB;
    }

    /**
     * A renderer that collects the detail columns and appends one row of their values to a
     * WaitingResultSet on each addRow call.
     */
    public static class DataRenderer extends DataRendererBase
    {

        /**
         * Detail columns in the order addColumn received them; their current values form each row.
         */
        private final ArrayList<DataColumn> cl = new ArrayList<>();

        /**
         * Created lazily from cl, so its column names are fixed at the first getResultSet call;
         * columns added later are not named in it.
         */
        private WaitingResultSet rs;


        /**
         * Constructor
         * 
         * @param engine the engine of this renderer
         */
        public DataRenderer( Engine engine )
        {
            super( engine );
        }


        ArrayList<DataColumn> getColumnList()
        {
            return cl;
        }

        WaitingResultSet getResultSet()
        {
            if( rs == null )
            {
                String[] columnNames = new String[cl.size()];
                for( int i = 0; i < columnNames.length; i++ )
                {
                    columnNames[i] = cl.get( i ).getName();
                }
                rs = new WaitingResultSet( columnNames );
            }
            return rs;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void addRow( int pageNo ) throws AccessDeniedException
        {
            super.addRow( pageNo );

            // Makes sure rs exists before it is locked below.
            getResultSet();

            Object[] row = new Object[cl.size()];
            for( int i = 0; i < row.length; i++ )
            {
                row[i] = cl.get( i ).getData();
            }
            // Appending and notifying under the result set's own lock wakes any reader blocked in
            // WaitingResultSet.next.
            synchronized( rs )
            {
                rs.addRow( row );
                rs.notifyAll();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void writeWaterMarkBeforePage( MemoryStream out )
        {
            // no watermarks for data
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void addColumn( DataColumn column, boolean detail, int area )
        {
            // Only detail-area columns become result columns; columns from other areas are
            // ignored.
            if( detail )
            {
                cl.add( column );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void rendererFinish() throws ReportException
        {
            super.rendererFinish();

            // Setting finish under the same lock wakes readers waiting on an empty result set, so
            // they stop waiting and fall through to super.next.
            synchronized( getResultSet() )
            {
                rs.finish();
                rs.notifyAll();
            }
        }
    }

    /**
     * A SimpleResultSet that can be read while the report is still rendering: next blocks on the
     * object's monitor until rows exist or finish has been called.
     */
    private static class WaitingResultSet extends SimpleResultSet
    {
        private boolean finish;

        WaitingResultSet( String[] columnNames )
        {
            super( columnNames );
        }

        void finish()
        {
            finish = true;
        }

        @Override
        public boolean next() throws SQLException
        {
            synchronized( this )
            {
                // Waits only while the row list is empty and rendering is not finished; the loop
                // checks again after each wake-up, so a spurious wake-up does not end the wait.
                while( getAllRows().size() == 0 && !finish )
                {
                    try
                    {
                        wait();
                    }
                    catch( InterruptedException ex )
                    {
                        // An interrupt is logged and ends reading as if there were no more rows.
                        BaseUtils.printStackTrace( ex );
                        return false;
                    }
                }
            }
            return super.next();
        }
    }
}
