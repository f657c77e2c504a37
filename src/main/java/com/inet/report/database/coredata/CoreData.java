package com.inet.report.database.coredata;

import com.inet.report.BaseUtils;
import com.inet.report.CoreFileDataSource;
import com.inet.report.DatabaseCore;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.parser.RFReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * Names and helpers of the recorded report data (core data). Core data is stored in the report archive in the folder
 * "CoreData": a table of the rows of each report instance, keyed by {@link #getCoreFileKey(ReportRenderer)}, and the
 * columns of each table source.
 */
public class CoreData
{
    /**
     * No instances.
     */
    private CoreData()
    {
    }

    /**
     * Properties that keep the order in which their entries were added or loaded, e.g. the order of the columns of
     * a table.
     */
    public static class MapProperties extends Properties
    {
        /**
         * Entries are mirrored here so that entrySet and keys follow insertion order.
         * Properties.load adds through put, so loaded files keep their order too. Only changes
         * made through put and remove are mirrored.
         */
        private final LinkedHashMap<Object, Object> ordered = new LinkedHashMap<>();

        @Override
        public synchronized Object put( Object key, Object value )
        {
            ordered.put( key, value );
            return super.put( key, value );
        }

        @Override
        public synchronized Object remove( Object key )
        {
            ordered.remove( key );
            return super.remove( key );
        }

        @Override
        public Set<Map.Entry<Object, Object>> entrySet()
        {
            return Collections.unmodifiableSet( ordered.entrySet() );
        }

        @Override
        public synchronized Enumeration<Object> keys()
        {
            return Collections.enumeration( ordered.keySet() );
        }
    }

    /**
     * Returns the name of the entry that holds the columns of a table.
     *
     * @param databaseIdentifier the database identifier of the table
     * @return the entry name
     */
    public static String createTableFileName( String databaseIdentifier )
    {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, e.g. "dbo.My Table" gives "table.dbo.My_Table.properties". Different
        // identifiers can therefore map to the same entry.
        return "table." + databaseIdentifier.replaceAll( "[^A-Za-z0-9._-]", "_" ) + ".properties";
    }

    /**
     * Returns whether a file is a report archive with core data.
     *
     * @param file the file
     * @return true if the archive has the folder "CoreData"
     */
    public static boolean isCoreDataFile( File file )
    {
        if( file == null || !file.isFile() ) {
            return false;
        }
        try( ZipFile zip = new ZipFile( file ) ) {
            // The archive is recognized by the entry "CoreData/timezone". A file that is not a
            // readable ZIP counts as no core data.
            return zip.getEntry( "CoreData/timezone" ) != null;
        } catch( IOException e ) {
            return false;
        }
    }

    /**
     * Returns the key of the recorded rows of a report instance: the report id and the core name of
     * {@link CoreFileDataSource#buildCoreName(ReportRenderer, boolean)} without the name of the report file, because
     * the recorded report is replayed from the core file under another name. The core name begins with "r", the title
     * of a subreport and this file name.
     *
     * @param renderer the report instance
     * @return the key
     */
    public static String getCoreFileKey( ReportRenderer<?> renderer )
    {
        int reportId = renderer.getEngine().getReportID();
        // The core name is "r", then the encoded title (only when the report id is not 0), then
        // the encoded file name, then the rest. The cut removes the file name. Example: id 2,
        // encoded title "Sub" and file name "a.rpt" give start 4 and end 9, so "rSuba.rpt_x"
        // becomes "2.rSub_x".
        int start = 1 + ( reportId == 0 ? 0 : CoreFileDataSource.encode( String.valueOf( renderer.getSummaryInfo().getReportTitle() ) ).length() );
        int end = start + CoreFileDataSource.encode( new File( renderer.getBaseUrl().getFile() ).getName() ).length();
        String name = CoreFileDataSource.buildCoreName( renderer, true );
        return reportId + "." + name.substring( 0, start ) + name.substring( end );
    }

    /**
     * Switches a report that was loaded with core data to read its data from the core data: every data source of the
     * report and its subreports gets the core data factory.
     *
     * @param engine the engine of the report
     * @param reader the reader of the report archive
     * @param url the location of the report
     * @throws ReportException if the data sources can not be read
     */
    public static void onLoadingReportWithCoreData( Engine engine, RFReader reader, URL url ) throws ReportException
    {
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( "Report with core data loaded: " + url );
        }
        // The main report and every subreport are switched, and each data source gets its own
        // DatabaseCore instance.
        useCoreData( engine );
        for( int i = 0; i < engine.getSubReportCount(); i++ ) {
            useCoreData( engine.getSubReport( i ) );
        }
    }

    /**
     * Sets the core data factory for all data sources of a report.
     *
     * @param engine the engine of the report
     * @throws ReportException if the data sources can not be read
     */
    private static void useCoreData( Engine engine ) throws ReportException
    {
        for( int i = 0; i < engine.getDatabaseTables().getDatasourceCount(); i++ ) {
            engine.getDatabaseTables().getDatasource( i ).setDataFactory( new DatabaseCore() );
        }
    }
}
