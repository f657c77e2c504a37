/*
 * Resolves the configured path property of a file-based datasource into one or more candidate
 * directory names and lists the files inside them as procedure-type table sources. Relative paths
 * are resolved against the URL of the report file, which is cached in baseUrl on the first
 * successful lookup and reused for all later calls on the same instance. When that yields nothing,
 * the raw path is used, and inside the designer the path is also tried relative to the folders of
 * recently opened reports.
 */
package com.inet.report.database;

import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.util.EngineUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Data factory which takes the location selection for the source while resolving the path.
 */
public abstract class RelativePathDataFactory extends BaseDataFactory
{

    /**
     * This is a common property key to enter the path relative to the repor definition file.
     */
    public static final String PATH = "path";

    /**
     * Set at most once, from the first report file URL with a non-empty path; while it is null,
     * every resolution retries fetching it.
     */
    private URL baseUrl;

    /**
     * Read combined list from all configured paths.
     *
     * @param db identifier of the data source
     * @param catalog catalog if defined
     * @param filter filter for the file names.
     * @return list of all referenziable source files.
     */
    @Nonnull
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "the file is a directory to search for specific files")
    protected Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource db, String catalog,
                                                                @Nonnull Function<String, String> filter )
    {
        final Map<String, TableSourceInfo> infos = new HashMap<String, TableSourceInfo>();
        List<String> pathes = getPathNames( db );
        for( int i = 0; i < pathes.size(); i++ )
        {
            String pathname = pathes.get( i );
            File pathFile = new File( pathname );
            // list() returns null for a path that is not a readable directory, such as a URL
            // string added by getPathNames, so such entries contribute nothing.
            final String[] list = pathFile.list();
            if( list != null )
            {
                for( String fname : list )
                {
                    // The filter turns a file name into the table name or returns null to skip the
                    // file; when two directories yield the same name, the one listed later
                    // replaces the earlier.
                    String filtered = filter.apply( fname );
                    if( filtered != null )
                    {
                        TableSourceInfo info = new TableSourceInfo( catalog, null, filtered, TableSourceInfo.TYPE_SPROC );
                        infos.put( filtered, info );
                    }
                }
            }
        }
        return infos;
    }

    protected List<String> getPathNames( Datasource db )
    {
        List<String> pathnames = new ArrayList<String>();
        DataSourceConfiguration configuration = db.getDataSourceConfiguration();
        // Without a datasource configuration the current directory "." is used.
        String path = configuration == null ? "." : configuration.getProperty( RelativePathDataFactory.PATH );
        pathnames = getPathNames( db, path );
        return pathnames;
    }

    /**
     * Convert the file definition to an absolute path.
     *
     * @param db dataSource to find the configured relative path.
     * @param path definition of the path.
     * @return list of path or a single path.
     */
    @Nonnull
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "file used for checks")
    public List<String> getPathNames( @Nonnull Datasource db, @Nonnull String path )
    {
        List<String> pathnames = new ArrayList<String>();
        File pathFile = new File( path );
        // An absolute path is used unchanged only if it exists; an absolute path that does not
        // exist falls through to the resolution below.
        if( pathFile.isAbsolute() && pathFile.exists() )
        {
            pathnames.add( path );
        }
        else
        {
            if( baseUrl == null )
            {
                try
                {
                    URL url = db.getEngine().getReportFile();
                    // A report URL with an empty path, for example for a report not yet saved, is
                    // not cached, so later calls ask the engine again.
                    if( !url.getPath().isEmpty() )
                    {
                        baseUrl = url;
                    }
                }
                catch( ReportException e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
            if( baseUrl != null )
            {
                try
                {
                    // The path is resolved like a relative link: with base file:/reports/sales.rpt
                    // and path data the result is file:/reports/data, returned as a local file
                    // name; other protocols keep the full URL string.
                    URL filePath = new URL( baseUrl, path );
                    if( "file".equals( filePath.getProtocol() ) )
                    {
                        pathnames.add( IOFunctions.getFileName( filePath ) );
                    }
                    else
                    {
                        pathnames.add( filePath.toString() );
                    }
                }
                catch( MalformedURLException e )
                {
                    // ignore
                }
            }
            else
            {
                try
                {
                    // Without a base, the path counts only if it is itself a full URL; anything
                    // else is dropped here and handled by the fallback below.
                    pathnames.add( new URL( path ).toString() );
                }
                catch( MalformedURLException e )
                {
                    // ignore
                }
            }
            if( pathnames.size() == 0 )
            {
                // relative path, without explicit relative setting
                // correction for designer use
                pathnames.add( path );
                // The raw path stays first in the list; designer candidates are appended after it.
                if( EngineUtils.isDesigner() )
                {
                    Preferences userNode = PreferencesUtils.userRoot().node( "/com/inet/designer" );
                    Preferences openedPrefs = userNode.node( "lastOpened" );
                    Preferences prefsPrefs = userNode.node( "prefs" );
                    int mruSize = prefsPrefs.getInt( "mruSize", 10 );
                    // Recent entries are read from the highest index down to 0, with 10 as the
                    // default count, and each contributes the path resolved against that file's
                    // parent folder, skipping duplicates.
                    for( int i = mruSize - 1; i >= 0; i-- )
                    {
                        String mruPath = openedPrefs.get( String.valueOf( i ), null );
                        if( mruPath != null )
                        {
                            File mruFile = new File( mruPath );
                            File parent = mruFile.getParentFile();
                            File newImport = new File( parent, path );
                            String newPath = newImport.getAbsolutePath();
                            if( !pathnames.contains( newPath ) )
                            {
                                pathnames.add( newPath );
                            }
                        }
                    }
                }
            }
        }
        return pathnames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getVersion()
    {
        return "24.10.238";
    }
}
