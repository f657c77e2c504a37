package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.database.coredata.CoreData;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.prompt.Prompt;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * This {@link Database} wrapper provides access to own databases.
 *
 */
@InternalApi
public class DatabaseCore extends BaseDataFactory
{
    /**
     * Keys are held weakly, so an entry goes away once its renderer is no longer referenced
     * elsewhere. The maps are static, so every DatabaseCore instance shares them.
     */
    private static WeakHashMap<RendererBase<?>, com.inet.report.database.coredata.CoreFileWriter> coreDataByRenderer = new WeakHashMap<>(); // one instance for each report instance

    private static WeakHashMap<RendererBase<?>, com.inet.report.database.coredata.CoreDataSource> accessByRenderer = new WeakHashMap<>(); // one instance for each report instance

    @Override
    public boolean getReportDataPerInstance()
    {
        // Each report instance has its own core data and data access, so report data must not be
        // shared between instances.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchData( Engine engine, FetchTables fetchTables, DataCollector collector ) throws ReportException
    {
        RendererBase<?> base = engine.bB;
        base.getDbFields().log();

        // The access object is keyed by the parent renderer, so subreports fetch through the same
        // object as their main report.
        com.inet.report.database.coredata.CoreDataSource dataAccess = getDataAccess( base );
        dataAccess.fetchData( engine, fetchTables, collector );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ColumnInfo> getColumns( TableSource ts ) throws ReportException
    {
        try
        {
            // IOExceptions from reading the column list are rethrown as ReportException.
            return getDataAccess( ts.getDatasource().getEngine().getRenderer() ).getColumns( ts.getDatabaseIdentifier() );
        }
        catch( IOException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( Datasource ds, String tablenamePattern ) throws ReportException
    {
        // Tables are never listed for this factory; the result is always an empty map.
        return Collections.emptyMap();
    }

    /**
     * Set a paramter id and or the constraint values for the rendering process of the engine.
     *
     * @param engine the current engine
     * @param properties all parameters set via DatabaseDriver
     * @throws ReportException If the prompts can not be applied
     */
    static void initCoreData( Engine engine, Properties properties ) throws ReportException
    {
        // Prompts are not applied when the first datasource's configuration is named "Core", or
        // when the report data is a DatabaseReportData.DataRenderer.
        if( "Core".equals( engine.getDatabaseTables().getDatasource( 0 ).getDataSourceConfigurationName() ) )
        {
            return;
        }
        if( engine.getRenderer() instanceof DatabaseReportData.DataRenderer )
        {
            return;
        }

        RendererBase<?> base = ParameterApplier.getEngineState( engine );
        Prompt prompts[] = Engine.createPrompts( (ReportRenderer<?>)base );
        // A null argument is replaced by a local object, so the caller's reference does not
        // receive the prompt entries in that case.
        if( properties == null )
        {
            properties = new Properties();
        }
        for( Prompt prompt : prompts )
        {
            // Each prompt becomes key "prompt" + name with value "formula:" + value. A prompt
            // named "Region" with value x gives "promptRegion" = "formula:x". A later prompt with
            // the same name overwrites an earlier one.
            properties.put( "prompt" + prompt.getName(), "formula:" + prompt.getValue() );
        }
        try
        {
            com.inet.report.database.coredata.CoreFileWriter coreData = com.inet.report.database.coredata.CoreFileWriter.createCoreFile( (ReportRenderer<?>)base, null );
            if( coreData != null )
            {
                coreData.saveUserProperties( properties );
                // Registered only when core data exists; getCoreData later finds it under this
                // renderer.
                synchronized( DatabaseCore.class )
                {
                    coreDataByRenderer.put( base, coreData );
                }
            }
        }
        catch( IOException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Records the data of a report after it was fetched.
     *
     * @param base the renderer of the report
     * @throws ReportException If the database core can not be update.
     */
    static void logReportData( RendererBase<?> base ) throws ReportException
    {
        apply( base );
    }

    /**
     * Update the internal database or create mirrored tables in a empty store.
     *
     * @param base the renderer of the report
     * @throws ReportException If the database core can not be update.
     */
    static void apply( RendererBase<?> base ) throws ReportException
    {
        if( base instanceof DatabaseReportData.DataRenderer )
        {
            return;
        }

        try
        {
            // Null when initCoreData registered nothing for this report, so there is nothing to
            // update.
            com.inet.report.database.coredata.CoreFileWriter coreData = getCoreData( base );
            if( coreData == null )
            {
                return;
            }

            coreData.writeCore( (ReportRenderer<?>)base );

            // create missing tables with the fields of the table sources
            TablesourceList list = base.getEngine().getDatabaseTables().getTablesources();
            for( int i = 0; i < list.size(); i++ )
            {
                TableSource source = list.get( i );
                String tableFileName = CoreData.createTableFileName( source.getDatabaseIdentifier() );
                // Only tables without an existing file are created; existing tables keep their
                // content and layout.
                if( !coreData.coreFileExists( tableFileName ) )
                {
                    Properties properties = new Properties();
                    for( DatabaseField field : source.getDatabaseFields() )
                    {
                        // The layout maps each field's short name to its value type as a decimal
                        // string.
                        properties.put( field.getShortName(), Integer.toString( field.getValueType() ) );
                    }
                    coreData.writeProperties( tableFileName, properties );
                }
            }
        }
        catch( IOException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    private static synchronized com.inet.report.database.coredata.CoreFileWriter getCoreData( RendererBase<?> base ) throws ReportException
    {
        // An on-demand renderer is looked up under itself; otherwise under its parent when there
        // is one. getDataAccess always prefers the parent.
        RendererBase<?> reportBase = base.isOnDemand() ? null : base.getParent(); // core shares a rendere for complete report instance
        return coreDataByRenderer.get( reportBase == null ? base : reportBase );
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "path is not user specified" )
    private static synchronized com.inet.report.database.coredata.CoreDataSource getDataAccess( final RendererBase<?> base ) throws ReportException
    {
        final RendererBase<?> reportBase = base.getParent() == null ? base : base.getParent(); // core shares a rendere for complete report instance

        com.inet.report.database.coredata.CoreDataSource access = accessByRenderer.get( reportBase );
        if( access == null )
        {
            try
            {
                // The report location is URL-decoded before use as a file path, so "%20" becomes a
                // space.
                File file = new File( URLDecoder.decode( reportBase.getEngine().getReportFile().getFile(), "UTF-8" ) );
                // A core data file gets file-based access; any other report file gets an l built
                // from the renderer passed in.
                if( CoreData.isCoreDataFile( file ) )
                {
                    access = new com.inet.report.database.coredata.CoreFileReader( file );
                }
                else
                {
                    access = new CoreFileDataSource( (ReportRenderer<?>)base );
                }

                // release the data access when the engine is finished
                reportBase.getEngine().addFinishListener( new EngineFinishListener()
                {
                    @Override
                    public void engineFinish( EngineFinishEvent event )
                    {
                        com.inet.report.database.coredata.CoreDataSource removed;
                        synchronized( DatabaseCore.class )
                        {
                            removed = accessByRenderer.remove( reportBase );
                        }
                        if( removed != null )
                        {
                            removed.close();
                        }
                    }
                } );
                // Stored under the parent renderer so later calls from subreports reuse this
                // instance.
                accessByRenderer.put( reportBase, access );
            }
            catch( IOException ex )
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( ex );
            }
        }
        return access;
    }

}
