package com.inet.report;

import com.inet.classloader.BaseLocator;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.error.ErrorCode;
import com.inet.font.FontUtils;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.LoggingEvent;
import com.inet.logging.SourceDescription;
import com.inet.logging.SourceFactory;
import com.inet.logging.TraceCounter;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.cache.Cache;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.cache.store.ReportStoreCache;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.MemoryOutput;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.pool.PoolManager;
import com.inet.report.reader.ReportDataReader;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.Translations;
import com.inet.report.util.CCConstants;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.ReportKeyUtils;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.awt.Graphics2D;
import java.io.File;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Static helpers to apply request parameters to an engine and to initialize the reporting engine.
 */
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
public final class ParameterApplier extends ReportKeyFactory {

    private final static ReentrantLock initLock = new ReentrantLock();

    private final static ConfigValue<Boolean> reloadOnNewRequest = new ConfigValue<Boolean>(ConfigKey.RELOAD_ON_NEW_REQUEST) {
        @Override
        protected void setValue( @Nullable String newValue ) throws IllegalArgumentException
        {
            super.setValue( newValue );
            // Every change of the setting updates whether "vgen" is allowed as a key parameter.
            ReportKeyUtils.addAllowedKeyParameter( "vgen", get() );
        }

    };

    private static final ConfigValue<Boolean> useNativeFonts;

    static {
        String fontPath = BaseLocator.getBaseDirectory().createChild( "fonts" ).toString();

        // The fonts directory becomes the default font path only if it exists.
        if( new File( fontPath ).isDirectory() ) {
            ConfigKey.FONT_PATH.setDefault( fontPath );
        }

        useNativeFonts = new ConfigValue<>( ConfigKey.USE_NATIVE_FONTS );
    }

    private static ConfigFontSettings fontSettings = null;

    /** empty String array */
    public final static String[] emptyArray = new String[0];

    /**
     * If true we use the client locale to localize the report.
     */
    @SuppressWarnings({"PMD.UnusedPrivateField", "PMD.SingularField"})
    private static final ConfigValue<Boolean> useClientLocale = new ConfigValue<Boolean>( ConfigKey.USE_CLIENT_LOCALE ) {
        @Override
        protected void setValue( @Nullable String newValue ) throws IllegalArgumentException
        {
            super.setValue( newValue );
            // Every change of the setting updates whether "locale" is allowed as a key parameter.
            ReportKeyUtils.addAllowedKeyParameter( "locale", get() );
        }

    };

    private static final ConfigValue<String> defaultRenderingFormat =
            new ConfigValue<>( ConfigKey.DEFAULT_RENDERING_FORMAT );

    private final static Hashtable<InetAddress, InetAddress> hostNameCache = new Hashtable<>();

    private static ClassLoader resourceClassLoader;

    private static final ConfigValue<String> languageResource = new ConfigValue<String>( ConfigKey.LANGUAGE_RESOURCE ) {
        @Override
        protected void setValue( @Nullable String newValue ) throws IllegalArgumentException
        {
            // The bundle is looked up with this class's loader first, then with the updateable
            // loader, then with the core plugin's loader. The loader last tried is kept for
            // getDefaultResourceBundle.
            ClassLoader cl = ParameterApplier.class.getClassLoader();
            if( !StringFunctions.isEmpty( newValue ) ) {
                try {
                    Locale loc = Locale.getDefault();
                    try {
                        ResourceBundle.getBundle( newValue, loc, cl );
                    } catch( MissingResourceException mre ) {
                        cl = LoaderUtils.getUpdateableClassLoader();
                        try {
                            ResourceBundle.getBundle( newValue, loc, cl );
                        } catch( MissingResourceException mre2 ) {
                            final ServerPluginManager spm = ServerPluginManager.getInstance();
                            String coreId = spm.getCorePluginId();
                            // If no core plugin is known, the value is kept even though no bundle
                            // was found; getDefaultResourceBundle then returns null after logging.
                            if( coreId != null ) {
                                ServerPluginDescription spd = spm.getPluginDescription( coreId );
                                if( spd != null ) {
                                    cl = spd.getServerPlugin().getClass().getClassLoader();
                                    ResourceBundle.getBundle( newValue, loc, cl );
                                }
                            }
                        }
                    }
                } catch( Throwable t ) {
                    // we use default setting
                    newValue = null;
                    BaseUtils.printStackTrace( t );
                }
            } else {
                newValue = null;
            }
            // Any failure above resets the value to null, so no bundle is used.
            resourceClassLoader = cl;
            super.setValue( newValue );
        }
    };

    static {
        // log events of a rendering thread get the engine and the request as source
        LogManager.addSourceFactory( new SourceFactory() {
            @Override
            public SourceDescription getSourceDescription()
            {
                if( RenderSession.exists() ) {
                    // The engine is captured when the description is built. The main engine is its
                    // parent if it has one, and a finished parent is not reported.
                    Engine currentEngine = RenderSession.getCurrent().getEngine();
                    return new SourceDescription() {
                        public Engine getMainEngine()
                        {
                            Engine engine = currentEngine;
                            if( engine != null ) {
                                try {
                                    Engine parent = engine.getParent();
                                    if( parent != null ) {
                                        engine = parent;
                                    }
                                } catch( ReportException e ) {
                                    if( e.getErrorCode() != ReportErrorCode.EngineIsFinished.getErrorCodeNumber()
                                            && BaseUtils.isDebug() ) {
                                        BaseUtils.debug( e );
                                    }
                                }
                            }
                            return engine;
                        }

                        public @Nullable Properties getProperties()
                        {
                            Engine engine = getMainEngine();
                            // Properties come from the engine's user properties, else the request
                            // parameters, else only the report file. RequestURL is added whenever
                            // a request exists.
                            Properties properties = null;
                            if( engine != null ) {
                                properties = engine.getUserProperties();
                            }
                            HttpServletRequest request = SessionStore.getHttpServletRequest();
                            if( properties == null && request != null ) {
                                properties = ServletUtils.getAllParameters( request );
                            }
                            if( properties == null && engine != null ) {
                                properties = new Properties();
                                try {
                                    properties.setProperty( "report", String.valueOf( engine.getReportFile() ) );
                                } catch( Exception e ) {
                                    // ignore, the report file is optional here
                                }
                            }
                            if( request != null ) {
                                if( properties == null ) {
                                    properties = new Properties();
                                }
                                properties.setProperty( "RequestURL", String.valueOf( request.getRequestURL() ) );
                            }
                            return properties;
                        }

                        @Override
                        public Object getSource()
                        {
                            return getMainEngine();
                        }
                    };
                }
                return super.getSourceDescription();
            }
        } );

        // errors of a rendering thread are added to the status of the engine
        BaseUtils.setErrorListener( new BaseUtils.ErrorListener() {
            @Override
            public void error( Object msg )
            {
                // Only throwables raised in a render session are recorded. A subreport's error
                // goes to its parent engine, with at most 10 errors per status.
                if( msg instanceof Throwable && RenderSession.exists() ) {
                    Throwable th = (Throwable)msg;
                    Engine engine = RenderSession.getCurrent().getEngine();
                    ReportRenderer<?> renderer = engine.renderer;
                    if( renderer != null ) {
                        try {
                            int position = renderer.getDataHandler().getRowPosition();
                            if( !renderer.isRootRenderer() ) {
                                engine = engine.getParent();
                            }
                            EngineStatus status = engine.getStatus();
                            if( status.getErrorCount() < 10 ) {
                                status.addError( new EngineError( th, position, th.getMessage() ) );
                            }
                        } catch( ReportException e ) {
                            // ignore, the error can not be assigned
                        }
                    }
                }
            }
        } );

        // limit the number of stack traces per engine
        LogManager.setTraceCounter( new TraceCounter() {
            @Override
            public boolean traceLimitExceeded( LoggingEvent event )
            {
                SourceDescription sourceDescription = event.getSourceDescription();
                if( sourceDescription != null && sourceDescription.getSource() instanceof Engine ) {
                    Engine source = (Engine)sourceDescription.getSource();
                    int count;
                    if( event.getLevel().getValue() > 1 ) {
                        count = source.highLevelTraceCount++;
                    } else {
                        count = source.lowLevelTraceCount++;
                    }
                    // The counters start at 0 and are post-incremented, so the first 11 traces of
                    // each level pass (counts 0 to 10). Count 11 logs the notice once, and every
                    // later trace of that engine is suppressed. Levels above 1 and the rest are
                    // counted separately per engine.
                    if( count > 10 ) {
                        if( count == 11 ) {
                            BaseUtils.info( "stack trace disabled for further errors" );
                        }
                        return true;
                    }
                }
                return super.traceLimitExceeded( event );
            }
        } );
    }

    private static boolean needsInit = true;

    private static int licenseStatus = 3; // set by checkLicense, odd if the test key was accepted

    /**
     * Not instantiable.
     */
    private ParameterApplier()
    {
    }

    public static ReportRenderer<?> getEngineState(Engine engine) {
        return engine.renderer;
    }

    public static ReportRenderer<?> getElementState(Element element) {
        return element.reportRenderer;
    }
    public static FormulaEngine getEngineFormula(Engine engine) {
        return engine.renderer.getFormulaContext();
    }

    public static Engine getEngineForField(Field field) {
        return field.renderer.getEngine();
    }

    public static <T extends Element> T getElementContainer(T element) {
        return (T) element.cloneElement();
    }

    public static int getElementIndex(Element element) {
        return element.defaultHeight;
    }

    public static void setElementIndex(Element element, int index) {
        element.defaultHeight = index;
    }

    public static Group getGroupPrimary(Group group) {
        return group.getPrimaryGroup();
    }

    /**
     * Applies the changed values of a prompt field.
     *
     * @throws ReportException if applying the values fails
     */
    public static void refreshPromptField( @Nonnull PromptField field ) throws ReportException
    {
        field.applyChanges();
    }


    /**
     * Sets the properties for the Engine.
     *
     * @param engine     The report generator to apply the user properties.
     * @param properties The properties to apply.
     * @throws ReportException if the properties could not be set.
     */
    public static void applyUserProperties( ReportGenerator engine, Properties properties ) throws ReportException
    {
        engine.setUserProperties( properties );

        String locale = properties.getProperty( "locale" );
        // A locale is used only with at least 2 characters and only while the client locale
        // setting is on.
        if( locale != null && useClientLocale.get() && locale.length() >= 2 ) {
            engine.setClientLocale( LocaleUtils.valueOf( locale ) );
        }

        String stopPage = properties.getProperty( "stopafterpage" );
        if( stopPage != null ) {
            // A value that is not an int throws NumberFormatException out of this method.
            int page = Integer.parseInt( properties.getProperty( "stopafterpage", "0" ) );
            engine.stopAfterPage( page );
        }

        Enumeration enumeration = properties.propertyNames();
        while( enumeration.hasMoreElements() ) {
            String prop = (String)enumeration.nextElement();
            String propLC = prop.toLowerCase();
            int cut = -1;
            int type = -1;
            // The loop does not break, so when several prefixes match, the last one in enum order
            // decides the type and the cut.
            for( CCConstants.PropertyPrefix prefix : CCConstants.PropertyPrefix.values() ) {
                if( propLC.startsWith( prefix.name() ) ) {
                    cut = prefix.name().length();
                    type = prefix.getType();
                }
            }
            String value;
            if( type == -1 // not a property
                    || (value = properties.getProperty( prop )) == null ) {
                continue;
            }

            // The cut is taken from the original key, so the name keeps its case, while prefix
            // matching is case-insensitive.
            String name = prop.substring( cut );
            if( name.isEmpty() ) {
                continue;
            }
            // For type 6 a name that matches a prompt field sets that prompt by name; the name
            // "onrefresh" is skipped. Names that match no field fall through to the numeric form.
            if( type == 6 ) {
                PromptField field = engine.getPromptField( name );
                if( field != null ) {
                    if( !name.equals( "onrefresh" ) ) {
                        engine.setPrompt( name, value );
                    }
                    continue;
                }
            }

            int pos = -1;
            try {
                // Only numeric names reach the switch; anything else is skipped here.
                pos = Integer.valueOf( name ).intValue();
            } catch( Throwable t ) {
                continue; // Not a number
            }

            switch( type ) {
                case 5: // falls through
                case 6:
                    engine.setPrompt( value, pos );
                    break;
                case 8: // database password
                {
                    value = Encryption.decrypt( value );
                    Datasource ds = getDatasourceAt( (Engine)engine, pos );
                    if( ds != null ) {
                        ds.setPassword( value );
                    }
                }
                break;
                case 14: // database connection name
                {
                    Datasource ds = getDatasourceAt( (Engine)engine, pos );
                    if( ds != null ) {
                        ds.setDataSourceConfigurationName( value );
                    }
                }
                break;
                default:
                    break;
            }

        }
    }

    /**
     * Applies report specific properties to an Engine.
     * <p>
     *
     * @param obj          Not used.
     * @param engine       The Engine
     * @param properties   The properties
     * @param checker      A {@link PropertiesChecker} class that makes additional checks of the properties. See
     *                     {@link PropertiesChecker} for details
     * @param checkerParam Additional parameter for the checker
     * @param hasReport    if true do not force to a rpt file.
     * @throws ReportException if the properties could not be applied
     */
    public static void applyReportProperties( Object obj, Engine engine, Properties properties,
                                              PropertiesChecker checker, Object checkerParam,
                                              boolean hasReport ) throws ReportException
    {
        // Without a "report" property the engine's existing report file is kept, and the method
        // returns after the warning, so none of the other properties are applied.
        if( properties.getProperty( "report" ) == null && !hasReport ) {
            if( engine.getReportFile() == null ) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.NoRptFile );
            }
            BaseUtils.warning( ReportingServerPlugin.MSG.getMsg( "NoRptFile", new Object[0] ) );
            return;
        } else {
            if( !hasReport ) {
                engine.setReportFile( properties.getProperty( "report" ) );
            }
        }

        // Set special formating function
        if( properties.getProperty( "sf" ) != null ) {
            engine.setSF( properties.getProperty( "sf" ) );
        }


        // Set user properties for the report
        applyUserProperties( engine, properties );

        // Now apply some special settings if wished:
        String password = properties.getProperty( "password" );
        if( password != null ) {
            try {
                // A failed decryption is logged, and the property value is then applied as given.
                password = Encryption.decrypt( password );
            } catch( Throwable t ) {
                // we use default setting or ignore
                BaseUtils.printStackTrace( t );
            }
        }
        String dsdt = properties.getProperty( "datasource" );
        if( dsdt != null || password != null ) {
            ArrayList<Datasource> datasources = collectDatasources( engine );
            for( Datasource ds : datasources ) {
                if( dsdt != null ) {
                    ds.setDataSourceConfigurationName( dsdt );
                }
                if( password != null ) {
                    ds.setPassword( password );
                }
            }
        }

        // Create all or some of the subreports on demand:
        String ondemandProperties = properties.getProperty( "subreport_ondemand" );
        // The on-demand setting is applied before "subreport" so that the explicit subreport
        // setting overrides it.
        if( ondemandProperties != null ) {
            engine.applySubreportProperties( ondemandProperties );
        }

        // Finally do instant creation of subreports because
        // overwriting ondemand settings
        String subreportProperties = properties.getProperty( "subreport" );
        if( subreportProperties != null ) {
            engine.applySubreportProperties( subreportProperties );
        }

        // Check if individual report properties are set
        String gf = properties.getProperty( "gf" );
        if( gf != null ) {
            engine.setGF( gf );
        }

        String reorder = properties.getProperty( "reorder" );
        if( reorder != null && !reorder.isEmpty() ) {
            applySortOrder( engine, reorder, 0 );
        }

        // Check it this is a parameter property
        if( checker != null ) {
            try {
                // A ReportException from the checker aborts the call; any other failure is only
                // logged.
                checker.checkProperties( engine, properties, checkerParam );
            } catch( ReportException re ) {
                throw re;
            } catch( Throwable ex ) {
                BaseUtils.warning( "Could not check properties:" );
                BaseUtils.printStackTrace( ex );
            }
        }

        // References are rebuilt last, after every property that can change fields, groups or
        // subreports has been applied.
        engine.invalidateReferences();
        engine.initReferences();
    }

    /**
     * Apply sort order from a property to engine including subreprots.
     *
     * @param engine
     * @param reorder
     * @param currentPos
     * @return the number of the current position.
     * @throws ReportException
     */
    private static int applySortOrder( Engine engine, String reorder, int currentPos ) throws ReportException
    {
        String reorderLC = reorder.toLowerCase();
        int count;
        int newPos = currentPos;
        int groupCount = engine.getGroupCount();
        // Each group consumes one character, even one that is neither 'a' nor 'd', because
        // continue still runs the loop update. For example, "xd" with two groups leaves group 1
        // unchanged and sets sort 1 on group 2.
        for( int i = 1; i <= groupCount; i++, newPos++ ) {
            if( newPos >= reorderLC.length() ) {
                break;
            }
            switch( reorderLC.charAt( newPos ) ) {
                case 'a':
                    count = 0;
                    break;
                case 'd':
                    count = 1;
                    break;
                default:
                    continue;
            }
            Group group = engine.getGroup( i );
            group.setSort( count );
            group.setGroupDirectionFormula( null );
        }

        Fields fields = engine.getFields();
        int columnSortFieldCount = fields.getSortFieldsCount();
        // Sort fields read on from where the groups stopped, in the same string, and they also
        // accept 'b' and 'e' (16 and 17).
        for( int i = 0; i < columnSortFieldCount; i++, newPos++ ) {
            if( newPos >= reorderLC.length() ) {
                break;
            }
            switch( reorderLC.charAt( newPos ) ) {
                case 'a':
                    count = 0;
                    break;
                case 'd':
                    count = 1;
                    break;
                case 'b':
                    count = 16;
                    break;
                case 'e':
                    count = 17;
                    break;
                default:
                    continue;
            }
            SortField field = fields.getSortField( i );
            field.setSort( count );
            field.setSortDirectionFormula( null );
        }

        int subreportCount = engine.getSubReportCount();
        for( int i = 0; i < subreportCount; i++ ) {
            // Subreports continue at the shared position in order, so one string covers the main
            // report and then each subreport. The returned position lets the caller carry on after
            // them.
            newPos = applySortOrder( engine.getSubReport( i ), reorderLC, newPos );
        }
        return newPos;
    }

    private static ArrayList<Datasource> collectDatasources( Engine engine ) throws ReportException
    {
        DatabaseTables tables = engine.getDatabaseTables();
        int datasourceCount = tables.getDatasourceCount();
        ArrayList<ReportRenderer<?>> childs = engine.renderer.subReports;
        int childRenderCount = childs == null ? 0 : engine.renderer.subReports.size();
        ArrayList<Datasource> ret = new ArrayList<>( datasourceCount + childRenderCount );
        // The main report's datasources come first, then those of each child renderer in order.
        // This is the same order that getDatasourceAt counts in.
        for( int i = 0; i < datasourceCount; i++ ) {
            ret.add( tables.getDatasource( i ) );
        }

        for( int k = 0; k < childRenderCount; k++ ) {
            ReportRenderer<?> renderer = childs.get( k );
            DatabaseTables childTables = renderer.getEngine().getDatabaseTables();
            datasourceCount = childTables.getDatasourceCount();
            for( int i = 0; i < datasourceCount; i++ ) {
                ret.add( childTables.getDatasource( i ) );
            }
        }
        return ret;
    }

    /**
     * Returns the datasource at the given position, counting the datasources of this engine and then of its
     * subreports.
     *
     * @param engine the engine to search datasource in.
     * @param pos    the position.
     * @return the datasource or null.
     */
    private static Datasource getDatasourceAt( Engine engine, int pos )
    {
        DatabaseTables tables = engine.renderer.getDatabaseTables();
        // The position is flat across the main report and its subreports. For example, with 2
        // datasources here and 3 in the first subreport, pos 3 gives index 1 of that subreport,
        // and a pos beyond all of them gives null.
        if( pos < tables.getDatasourceCount() ) {
            return tables.getDatasource( pos );
        }
        pos -= tables.getDatasourceCount();
        for( int k = 0; k < (engine.renderer.subReports == null ? 0 : engine.renderer.subReports.size()); k++ ) {
            tables = engine.renderer.subReports.get( k ).getDatabaseTables();
            if( pos < tables.getDatasourceCount() ) {
                return tables.getDatasource( pos );
            }
            pos -= tables.getDatasourceCount();
        }
        return null;
    }

    /**
     * Allowed Types for setting / changing prompt via property or changePrompt.
     */
    protected static boolean isSupportedPromptType( int type )
    {
        if( type == 6 || type == 11
                || type == 10 || type == 15
                || type == 9 || type == 14
                || type == 8 || type == 7 ) {
            return true;
        }
        return false;
    }

    /**
     * Parses the specified query string into the given properties.
     *
     * @param queryString The query string to apply.
     * @param properties  Where to store the properties from the given query string.
     * @param logErrors   log errors if duplicate parameters are found
     */
    public static void parseQueryString( String queryString, Properties properties,
                                         boolean logErrors )
    {

        if( queryString != null && queryString.length() != 0 ) {
            // A '?' is treated like '&', so "sample.rpt?init=pdf" yields report=sample.rpt and
            // init=pdf.
            queryString = queryString.replace( '?', '&' );
            String reportName;
            if( queryString.indexOf( '&' ) == -1 ) {
                reportName = queryString;
            } else {
                reportName = queryString.substring( 0, queryString.indexOf( '&' ) );
            }
            // A first segment containing '=' is an ordinary parameter, and no report name is set.
            if( reportName.indexOf( '=' ) != -1 ) {
                parseParameters( queryString, properties, logErrors );
            } else {
                properties.put( "report", reportName );
                // With no '&' at all, indexOf gives -1 and the whole string is parsed again as
                // parameters; it has no '=', so nothing is added.
                parseParameters( queryString.substring( queryString.indexOf( '&' ) + 1 ), properties, logErrors );
            }
        }
    }

    /**
     * Helper method for parsing parameter strings.
     *
     * @param parameterString A string that contains parameters.
     * @param properties      Where to stores the properties.
     * @param logErrors       if true dump multiple defined parameters.
     */
    public static void parseParameters( String parameterString, Properties properties,
                                        boolean logErrors )
    {
        int start = 0;
        int end;

        while( (end = parameterString.indexOf( '&', start )) != -1 ) {
            String parameter = parameterString.substring( start, end );
            int pos = parameter.indexOf( '=' );

            if( pos != -1 ) {
                // Keys are lowercased before decoding, and a later duplicate replaces the earlier
                // value. Segments without '=' are dropped.
                String leftValue = parameter.substring( 0, pos ).toLowerCase();
                String rightValue = parameter.substring( pos + 1 );
                leftValue = decode( leftValue );
                rightValue = decode( rightValue );
                if( properties.getProperty( leftValue ) != null
                        && logErrors && BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Warning, the following property has been specified at least twice: " +
                            leftValue );
                }
                properties.put( leftValue, rightValue );
            }
            start = end + 1;
        }
        // The text after the last '&' is the final parameter and is handled the same way.
        String parameter = parameterString.substring( start );
        int pos = parameter.indexOf( '=' );

        if( pos != -1 ) {
            String leftValue = parameter.substring( 0, pos ).toLowerCase();
            String rightValue = parameter.substring( pos + 1 );
            leftValue = decode( leftValue );
            rightValue = decode( rightValue );
            if( properties.getProperty( leftValue ) != null && logErrors
                    && BaseUtils.isDebug() ) {
                BaseUtils.debug( "Warning, the following property has been specified at least twice: " +
                        leftValue );
            }
            properties.put( leftValue, rightValue );
        }
    }

    /**
     * Ends an Report engine without ending the plugin
     */
    static void shutdownEngine()
    {
        Accumulator.backup();
        // Statistics are backed up first, then pools, plugins, renderers, the reader, the cache
        // and configuration are stopped. Clearing needsInit last allows the next initialize() to
        // run fully.
        PoolManager.getDefault().shutdown();
        ServerPluginManager.getInstance().reset();
        ReportRenderer.shutdown();
        ReportDataReader reflectionReader = ReaderHolder.getReader();
        if( reflectionReader != null ) {
            reflectionReader.stop();
            ReaderHolder.setReader( null );
        }
        Cache.shutdown();
        ConfigurationUtils.stop();
        needsInit = true;
    }

    /**
     * Initializes the engine and registers the reporting plugin if needed.
     */
    public static void initialize()
    {
        try {
            // Initialization is serialized. An interrupt while waiting is rethrown unchecked, and
            // the lock is not held then.
            initLock.lockInterruptibly();
        } catch( InterruptedException e ) {
            ErrorCode.throwAny( e );
        }
        try {
            initializePlugin();
        } finally {
            initLock.unlock();
        }
    }

    /**
     * Initializes the plugin manager, registers the reporting plugin and logs the version information.
     */
    private static void initializePlugin() throws Error
    {
        final ServerPluginManager instance = ServerPluginManager.getInstance();
        // This returns only when the manager is initialized and no shutdown happened since the
        // last run; shutdownEngine sets needsInit again.
        if( instance.getState() == ServerPluginManager.ServerPluginManagerState.INIT && !needsInit ) {
            return;
        }
        needsInit = false;

        try {
            switch( instance.getState() ) {
                case PRE_INIT:
                case RESET: {
                    // In PRE_INIT or RESET the reporting plugin is registered here as the only
                    // plugin.
                    final ServerPluginDescription desc = ServerPluginDescription.create( new ReportingServerPlugin(), null );
                    instance.init( new ServerPluginDescription[]{desc} );
                    break;
                }
                default: {
                    BaseUtils.info( "ServerPluginManager state: " + instance.getState() );
                    BaseUtils.info( "ServerPluginManager available plugins: " + Arrays.toString( instance.getAvailablePlugins() ) );
                    BaseUtils.info( "ServerPluginManager loaded plugins: " + Arrays.toString( instance.getLoadedPlugins() ) );
                    // In any other state the reporting plugin must already be loaded, and by the
                    // same class loader as this class; otherwise the library would run against a
                    // second copy.
                    if( !instance.isPluginLoaded( "reporting" ) ) {
                        throw new ReportException( "Access to the reporting API without registering the reporting plugin. " +
                                "This can occur if you try to start the library mode after initializing the plugin manager " +
                                "or a required plugin dependency is missing. See also: " +
                                "https://faq.example/t/how-to-use-the-reporting-library-in-an-application-server/267", 0 );
                    }
                    ServerPluginDescription plugin = instance.getPluginDescription( "reporting" );
                    if( plugin.getClassLoader() != ParameterApplier.class.getClassLoader() ) {
                        throw new ReportException( "The reporting plugin seems to register twice. " +
                                "This can occur if you extracted the plugin and added it to the classpath without " +
                                "removing the reporting.zip plugin. See also: " +
                                "https://faq.example/t/how-to-use-the-reporting-library-in-an-application-server/267", 0 );
                    }
                    break;
                }
            }
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
            // if the plugin manager is initialized we try to continue
            if( instance.getState() != ServerPluginManager.ServerPluginManagerState.INIT ) {
                throw ErrorCode.throwAny( t );
            }
        }

        installFontSettings();

        checkLicense( "CC0000000000000000000000000000000" );

        if( BaseUtils.canLog() ) {
            LicenseKeyInfo licenseInfo = LicenseKeyInfo.getCurrent();
            String productName = EngineUtils.getClearReportsName( licenseInfo );

            BaseUtils.info( "\n" + productName + " version:         " + Engine.getVersion() );
            String licenseString = (String)ConfigKey.LICENSEKEY.getCurrent();
            String shortLicense = licenseString;
            // The key is logged only in short form, for example 23 characters plus "..." for a
            // longer key.
            if( shortLicense.length() > 23 ) {
                shortLicense = shortLicense.substring( 0, 23 ) + "...";
            }

            BaseUtils.info( "\n" + productName + " license:         " + (licenseInfo.isValid() ? licenseInfo.getLicenseText() : licenseInfo.getErrorMessage()) + " - "
                    + shortLicense + "\n" );
            String licensee = licenseInfo.getLicensee();
            if( licensee != null && licensee.length() > 0 ) {
                BaseUtils.info( "Licensee:                            " + licensee + "\n" );
            }
            if( !licenseInfo.isValid() || licenseInfo.hasExpiredDate() ) {
                logInfo( "License Key:                         " + shortLicense + "\n" );
            }
            final String sc = shortLicense;
            // Host names are resolved on the common pool under doPrivileged, so the lookups do not
            // hold up initialize().
            ForkJoinPool.commonPool().execute( () -> logInfo( AccessController.doPrivileged( (PrivilegedAction<String>)() -> {
                return getHostNames( sc );
            } ) ) );
            logInfo( "Number of processors available:      " + Runtime.getRuntime().availableProcessors() );
            logInfo( "Cache type:                          " + getCacheTypeName( ReportStoreCache.getCacheType() ) + "\n" );
        }

        Accumulator.print();
    }

    private static String getHostNames( String license )
    {
        StringBuffer sb = new StringBuffer();
        if( !EngineUtils.isDesigner() || license.length() != 0 ) {
            sb.append( "Host name/IP address:                " );
            try {
                InetAddress[] addrList = ConfigurationManager.getInstance().getAvailableIPAddresses();
                if( BaseUtils.canLog() && BaseUtils.isInfo() ) {
                    // get host names
                    for( int i = 0; i < addrList.length; i++ ) {
                        InetAddress addr = addrList[i];
                        if( i > 0 ) {
                            sb.append( "; " );
                        }
                        // The cache maps an address to itself; the object keeps the host name it
                        // resolved, so later runs print it without a new lookup.
                        InetAddress cacheAddress = hostNameCache.get( addr );
                        if( cacheAddress != null ) {
                            // use the cached version with loaded host name
                            addr = cacheAddress;
                        } else {
                            // resolve the host name once and cache the address for later use
                            hostNameCache.put( addr, addr );
                            addr.getHostName();
                        }
                        sb.append( addr.toString() );
                    }
                }
            } catch( Throwable t ) {
                // log and continue
                BaseUtils.error( t );
            }
        }
        return sb.toString();
    }


    /**
     * Get the display text of the cache type
     *
     * @param type the cache type
     * @return the display text
     */
    private static String getCacheTypeName( int type )
    {
        switch( type ) {
            case 0:
                return "Memory Cache";
            case 1:
                return "Database Cache";
            case 2:
                return "Harddisk Cache";
        }
        // Unknown ids give a text instead of an exception, since this is used only for logging.
        return "Not a valid cache type id: " + type;
    }

    private static void installFontSettings()
    {
        // Settings are created once and reinstalled only if FontUtils holds different settings.
        // Installing also reloads the font path.
        synchronized( FontUtils.FontSettings.class ) {
            if( fontSettings == null ) {
                fontSettings = new ConfigFontSettings();
            } else if( FontUtils.getSettings() == fontSettings ) {
                return; // already installed
            }
        }
        FontUtils.setSettings( fontSettings );
        fontSettings.fontPathChanged( ConfigurationManager.getInstance() );
    }

    private final static class ConfigFontSettings extends FontUtils.FontSettings {
        private ConfigValue<Boolean> nativeFontsConfig = new ConfigValue<Boolean>( ConfigKey.USE_NATIVE_FONTS ) {
            @Override
            protected void setValue( @Nullable String newValue ) throws IllegalArgumentException
            {
                super.setValue( newValue );
                useNativeFontsChanged( ConfigurationManager.getInstance() );
            }

        };

        private ConfigValue<String> fontPathConfig = new ConfigValue<String>( ConfigKey.FONT_PATH ) {
            @Override
            protected void setValue( @Nullable String newValue ) throws IllegalArgumentException
            {
                super.setValue( newValue );
                // The field is still null while its own initializer runs, so a setValue from there
                // skips the notification.
                if( fontPathConfig != null ) {
                    fontPathChanged( ConfigurationManager.getInstance() );
                }
            }

        };

        public boolean isUseNativeFonts()
        {
            return nativeFontsConfig.get();
        }

        public String getFontPath()
        {
            return fontPathConfig.get();
        }
    }

    private static void checkLicense( String oldLicense )
    {
        licenseStatus = 4096;

        LicenseKeyInfo licenseInfo = new LicenseKeyInfo( oldLicense );
        if( licenseInfo.isValid() ) {
            licenseStatus += 1;
        }

        // The status starts even at 4096 and becomes odd only when the key passes; an odd status
        // shuts the engine down.
        if( licenseStatus % 2 != 0 ) {
            shutdownEngine(); // Exit with shutdown
            BaseUtils.warning( "Unexpected error 10013" );
        } else {
            return; // Exit with success
        }
    }

    /**
     * Returns the license status set by the last license check.
     *
     * @return the licenseStatus
     */
    public static int getLicenseStatus()
    {
        return licenseStatus;
    }

    /**
     * Logs the information and ignores all errors.
     *
     * @param s
     */
    private static void logInfo( final String s )
    {
        // Errors while logging must not stop initialization.
        try {
            BaseUtils.info(s);
        } catch( Throwable t ) {
            // skip all errors here
        }
    }

    /**
     * Returns default resourceBundle for a previous selected resource. If no resource was selected this return null.
     *
     * @param locale Locale for wished resource bundle of return bundle. null means default locale.
     * @return default resource bundle for a previous selected resource, or null if no resource was selected or the
     * bundle could not be loaded.
     */
    public static final ResourceBundle getDefaultResourceBundle( Locale locale )
    {
        String language = languageResource.get();
        if( language == null ) {
            return null;
        }
        if( locale == null ) {
            locale = Locale.getDefault();
        }
        try {
            return ResourceBundle.getBundle( language, locale, resourceClassLoader );
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
            return null;
        }
    }

    /**
     * Returns default resources for a previous selected resource. If no resource was selected this return null.
     *
     * @param renderer The renderer to search report specific localizations for
     * @return default resources for a previous selected resource. If no resource was selected this return null.
     */
    public static final ResourceBundle getReportDefaultBundle( ReportRenderer<?> renderer )
    {
        return getReportBundle( renderer, null );
    }

    /**
     * Returns specific resources for a previous selected resource. If no resource was selected this return null.
     *
     * @param renderer The renderer to search report specific localizations for
     * @param locale   Locale for wished resource bundle of return bundle. null means the locale of the report.
     * @return specific resources for a previous selected resource. If no resource was selected this return null.
     */
    public static final ResourceBundle getReportBundle( ReportRenderer<?> renderer, Locale locale )
    {
        // A subreport renderer uses its parent's translations and locale.
        if( !renderer.isRootRenderer() ) {
            renderer = renderer.getParentRenderer();
        }
        if( locale == null ) {
            locale = renderer.locale;
        }
        Translations translations = renderer.getTranslations();
        return translations == null ? getDefaultResourceBundle( locale ) : translations.getResourceBundle( locale );
    }

    public static final String getStringOrDefault( ResourceBundle bundle, String key )
    {
        try {
            // A null key gives null, and a missing key gives the key itself.
            return key == null ? null : bundle.getString( key );
        } catch( MissingResourceException mre ) {
            return key;
        }
    }

    /**
     * Resolves the references that were read as numbers once all fields exist and the group fields are linked to
     * their groups: the group and reset group of the summary fields.
     *
     * @param renderer the renderer for all groups and SummaryFields.
     */
    public static void resolveParameters( ReportRenderer<?> renderer )
    {
        if( renderer.summaryFields != null )
        {
            assignSummaryGroups( renderer );
        }
    }

    /**
     * Assign the grouppart numbers from the SummaryField if available
     *
     * @param renderer the renderer for all groups and SummaryFields.
     */
    static void assignSummaryGroups( ReportRenderer<?> renderer )
    {
        for( SummaryField sf : renderer.summaryFields ) {
            if( sf != null ) {
                // groupNumber counts only groups that have a field, starting at 1, and is
                // decremented in place. For example, 2 with groups A (field), B (none), C (field)
                // picks C. After assignment it is 0, so a second run changes nothing.
                if( sf.groupNumber > 0 ) {
                    for( int i = 0; i < renderer.getGroupArray().length; i++ ) {
                        Group group = renderer.getGroupArray()[i];
                        if( group.getField() != null ) {
                            sf.groupNumber--;
                            if( sf.groupNumber == 0 ) {
                                sf.setGroup( group );
                                break;
                            }
                        }
                    }
                }
                // The reset group follows the same counting rule as the group.
                if( sf.resetGroupNumber > 0 ) {
                    for( int i = 0; i < renderer.getGroupArray().length; i++ ) {
                        Group group = renderer.getGroupArray()[i];
                        if( group.getField() != null ) {
                            sf.resetGroupNumber--;
                            if( sf.resetGroupNumber == 0 ) {
                                sf.resetGroup = group;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Create a hidden formula that is used to save the drill down setting for the sections.
     *
     * @param drilldownRegion the region whose drill down formula is copied into the new formula
     * @param engine          the engine for the formula
     */
    static void createDrilldownFormula( Region drilldownRegion, Engine engine )
    {
        if( drilldownRegion.drilldownFormula == null ) {
            return;
        }
        FormulaField formulaField = new FormulaField( engine.renderer );
        formulaField.setFormulaText( drilldownRegion.drilldownFormula.getFormula() );
        formulaField.setSyntax( drilldownRegion.drilldownFormula.getSyntax() );
        // The hidden formula copies the region's formula text and syntax.
        formulaField.name = "drilldown"; // never visible
        formulaField.setFormulaType( 3 );

        drilldownRegion.setSuppressOnDrillDownFormula( formulaField );
    }

    /**
     * Check if this engine is a root engine.
     *
     * @param engine the engine
     * @return if true this is a root engine.
     */
    public static boolean isRootEngine( Engine engine )
    {
        try {
            // The parent chain is followed to the top. If a parent cannot be read, the current
            // engine's reference state decides.
            if( engine.isSubEngine() ) {
                return ParameterApplier.isRootEngine( engine.getParent() );
            }
        } catch( ReportException e ) {
            // unable to get parent
        }
        return engine.getReferenceState() == 0;
    }

    /**
     * Decodes the export format from the "init" or "export_fmt" property and sets the command and the content type
     * properties. Falls back to the default rendering format if no format is given.
     */
    public static void decodeExportFormat( Properties properties ) throws ReportException
    {
        // A leading dot is removed, so init=".pdf" becomes init=pdf, export_fmt=pdf, and cmd=pdf,
        // or cmd=rfsh when reload on new request is on.
        String fmt = properties.getProperty( "init", "" ).toLowerCase();
        if( fmt.startsWith( ".") ) {
            fmt = fmt.substring( 1 );
            properties.put( "init", fmt );
        }
        // With no format, a viewer request gets "java", and reload may set cmd=rfsh only if no cmd
        // is given.
        if( fmt.isEmpty() ) {
            fmt = properties.getProperty( "export_fmt", "" );
            if( fmt.isEmpty() ) {
                // viewer can decide what format
                if( !properties.getProperty( "viewer", "" ).isEmpty() ) {
                    fmt = "java";
                }
                if( reloadOnNewRequest.get() && !properties.containsKey( "cmd" ) ) {
                    properties.put( "cmd", "rfsh" );
                }
            }
        } else {
            properties.put( "export_fmt", fmt );
            if( reloadOnNewRequest.get() ) {
                properties.put( "cmd", "rfsh" );
            } else {
                properties.put( "cmd", fmt );
            }
        }

        fmt = fmt.toLowerCase();
        try {
            RendererFactoryManager.getInstance().getDocumentRenderer( fmt ).decodeContentTypeAndFormat( fmt, properties );
        } catch( IllegalStateException e ) {
            // An unknown named format is an error; an empty one falls back to the default
            // rendering format and decodes again.
            if( !fmt.isEmpty() ) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.Unknown_export_format, fmt );
            }
            // default
            properties.put( "export_fmt", defaultRenderingFormat.get() );
            decodeExportFormat( properties );
        }
    }

    public static <T extends ReferencedObject> boolean hasReferencedObject( ReferenceHolder holder,
                                                                            Class<T> referenceClass, boolean stopAtFirst )
    {
        return getReferencedObjects( holder, referenceClass, stopAtFirst ).size() > 0;
    }

    public static <T extends ReferencedObject> List<T> getReferencedObjects( ReferenceHolder holder,
                                                                             Class<T> referenceClass, boolean stopAtFirst )
    {
        ArrayList<T> list = new ArrayList<>();

        if( holder == null ) {
            return list;
        }

        collectReferencedObjects( list, holder, referenceClass, stopAtFirst );

        return list;
    }

    private static <T> void collectReferencedObjects( List<T> list, ReferenceHolder holder, Class<T> referenceClass,
                                                      boolean stopAtFirst )
    {
        for( ReferencedObject object : holder.getReferencedObjects() ) {
            // Only the exact class matches, not subclasses, unlike containsReference.
            if( object.getClass() == referenceClass ) {
                list.add( (T)object );

                // stopAtFirst ends only the loop of the current holder; callers further up
                // continue.
                if( stopAtFirst ) {
                    return;
                }
            }

            if( object instanceof ReferenceHolder ) {
                collectReferencedObjects( list, (ReferenceHolder)object, referenceClass, stopAtFirst );
            }
        }
    }

    /**
     * Merges two ans returns one property object.
     *
     * @param p0 Property one.
     * @param p1 Property two.
     * @return A merged property list.
     */
    static Properties mergeProperties( Properties p0, Properties p1 )
    {
        Properties p = new Properties();
        Enumeration e = p0.keys();
        while( e.hasMoreElements() ) {
            String t = (String)e.nextElement();
            p.put( t, p0.getProperty( t ) );
        }
        // Keys of p1 are copied last, so p1 wins on duplicates. Only the own keys are copied, not
        // defaults.
        e = p1.keys();
        while( e.hasMoreElements() ) {
            String t = (String)e.nextElement();
            p.put( t, p1.getProperty( t ) );
        }
        return p;
    }

    public static boolean isUseNativeFonts()
    {
        return useNativeFonts.get();
    }

    static String getWhilePrintingError( FormulaField val, String name )
    {
        // An evaluate time that cannot be read counts as 3, which yields the error message.
        int evalTime = 3;
        try {
            evalTime = val.getEvaluateTime();
        } catch( ReportException e ) {
            // keep the default
        }
        if( evalTime == 3 ) {
            return "A 'while printing' formula '" + val.getName() + "' can not be used in " + name;
        }
        return null;
    }

    static Validity validateField( Field field )
    {
        if( field instanceof Validatable ) {
            Validity validateValue = ((Validatable)field).validate();
            // A validatable field's own error is reported as a dependent error, and a dependent
            // error passes through unchanged.
            switch( validateValue.getState() ) {
                case ERROR:
                    return new Validity( Validity.States.DEPENDING_ERROR, validateValue.getErrorData() );
                case DEPENDING_ERROR:
                    return validateValue;
            }
        }

        if( field.getType() == 13 ) {
            try {
                FormulaField ff = (FormulaField)field;
                // A formula with evaluate time 3 is still valid but gets a warning.
                if( ff.getEvaluateTime() == 3 ) {
                    return new Validity( Validity.States.WARNING,
                            ReportingServerPlugin.MSG.getMsg( ReportErrorCode.UnsupportedWhilePrinting.name(), new Object[]{field.getName()} ) );
                }
            } catch( ReportException ex ) {
                return new Validity( Validity.States.ERROR, ex );
            }
        }

        return new Validity( Validity.States.VALID, null );
    }

    public static void renderChart( Chart2 chart, Graphics2D g ) throws ReportException
    {
        chart.paintChart( g );
    }

    @Nonnull
    public static ReportDataHandler getAdHocData( @Nonnull Engine engine  ) throws ReportException
    {
        // A parent without pages is rendered first, recursively up the chain, before this engine's
        // data is fetched.
        if( engine.isSubEngine() ) {
            Engine parent = engine.getParent();
            if( !parent.renderer.hasPages() ) {
                getAdHocData( parent );
            }
        }
        ReportRenderer<?> renderer = engine.renderer;
        // Pages go to memory, and the data is fetched after prepareRendering.
        renderer.setPages( new MemoryOutput() );

        renderer.prepareRendering();
        renderer.fetchReportData();
        return renderer.getDataHandler();
    }

    /**
     * Applies the parameters of a request to an engine, the same as {@link #applyReportProperties}.
     *
     * @param obj          Not used.
     * @param engine       The Engine
     * @param properties   The properties
     * @param checker      the checker of the properties, can be null
     * @param checkerParam Additional parameter for the checker
     * @param hasReport    if true do not force to a rpt file.
     * @throws ReportException if the properties could not be applied
     */
    public static void applyParameters( Object obj, Engine engine, Properties properties, PropertiesChecker checker,
                                        Object checkerParam, boolean hasReport ) throws ReportException
    {
        applyReportProperties( obj, engine, properties, checker, checkerParam, hasReport );
    }

    /**
     * Applies the prompt values and the other user properties of a request to a report generator.
     *
     * @param generator  the report generator
     * @param properties the parameters of the request
     * @throws ReportException if a prompt value is not valid
     */
    public static void applyPrompts( ReportGenerator generator, Properties properties ) throws ReportException
    {
        applyUserProperties( generator, properties );
    }

    /**
     * Removes the value of a prompt, so that it is requested again.
     *
     * @param field the prompt
     * @throws ReportException if the prompt can not be changed
     */
    public static void resetPromptValue( PromptField field ) throws ReportException
    {
        // The value is cleared and marked unset before the change is applied.
        field.setPromptValue( null );
        field.valueSet = false;
        refreshPromptField( field );
    }

    /**
     * Parses the parameters of a query string, the same as {@link #parseQueryString(String, Properties, boolean)}.
     *
     * @param queryString the query string
     * @param properties  where the parameters are stored
     * @param logErrors   log parameters that are set twice
     */
    public static void parseProperties( String queryString, Properties properties, boolean logErrors )
    {
        parseQueryString( queryString, properties, logErrors );
    }

    /**
     * Initializes the engine, the same as {@link #initialize()}.
     */
    public static void init()
    {
        initialize();
    }

    /**
     * Returns the renderer of an engine.
     *
     * @param engine the engine
     * @return the renderer
     */
    public static ReportRenderer<?> getRenderer( Engine engine )
    {
        return engine.renderer;
    }

    /**
     * Returns the engine of an element.
     *
     * @param element the element
     * @return the engine
     */
    public static Engine getEngine( Element element )
    {
        return element.getEngine();
    }

    /**
     * Paints a chart.
     *
     * @param chart the chart
     * @param g     the graphics in pixels
     * @throws ReportException if the chart can not be painted
     */
    public static void paintChart( Chart2 chart, Graphics2D g ) throws ReportException
    {
        chart.paintChart( g );
    }

    /**
     * Checks whether a column type of a table can be shown in a report.
     *
     * @param columnType the SQL type of the column
     * @return true if the type is supported
     */
    public static boolean isValidColumnType( int columnType )
    {
        switch( columnType ) {
            case java.sql.Types.NULL:
            case java.sql.Types.OTHER:
            case java.sql.Types.JAVA_OBJECT:
            case java.sql.Types.DISTINCT:
            case java.sql.Types.STRUCT:
            case java.sql.Types.REF:
            case java.sql.Types.DATALINK:
            case java.sql.Types.ROWID:
            case java.sql.Types.REF_CURSOR:
                return false;
            default:
                return true;
        }
    }

    /**
     * Checks whether a formula refers to a field of the given class.
     *
     * @param formula   the formula, can be null
     * @param type      the class of the field
     * @param recursive true to check the formulas that the formula refers to as well
     * @return true if the formula refers to such a field
     */
    public static boolean containsFieldType( FormulaField formula, Class<?> type, boolean recursive )
    {
        return formula != null && containsReference( formula, type, recursive );
    }

    /**
     * Checks whether a reference holder refers to a field of the given class.
     *
     * @param holder    the reference holder
     * @param type      the class of the field
     * @param recursive true to check the holders that the holder refers to as well
     * @return true if the holder refers to such a field
     */
    public static boolean containsReference( ReferenceHolder holder, Class<?> type, boolean recursive )
    {
        return containsReference( holder, type, recursive, new java.util.IdentityHashMap<Object, Boolean>() );
    }

    /**
     * Checks whether a reference holder refers to a field of the given class.
     *
     * @param holder    the reference holder
     * @param type      the class of the field
     * @param recursive true to check the holders that the holder refers to as well
     * @param visited   the holders that were checked already
     * @return true if the holder refers to such a field
     */
    private static boolean containsReference( ReferenceHolder holder, Class<?> type, boolean recursive, java.util.Map<Object, Boolean> visited )
    {
        // The identity map stops cycles; a holder seen before adds nothing.
        if( visited.put( holder, Boolean.TRUE ) != null ) {
            return false;
        }
        for( ReferencedObject ref : holder.getReferencedObjects() ) {
            if( type.isInstance( ref ) ) {
                return true;
            }
            if( recursive && ref instanceof ReferenceHolder && containsReference( (ReferenceHolder)ref, type, true, visited ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a formula that is used by another field.
     *
     * @param formula the formula
     * @param user    the description of the field that uses the formula, for the message
     * @return the error message or null if the formula can be used
     */
    public static String checkFormulaField( FormulaField formula, String user )
    {
        // Only user formulas qualify, and not if they refer to a summary field, directly or
        // through other formulas.
        if( formula.getFormulaType() != FormulaField.FORMULA_USER ) {
            return "The formula " + formula.getName() + " used by " + user + " is not a user formula.";
        }
        if( containsFieldType( formula, SummaryField.class, true ) ) {
            return "The formula " + formula.getName() + " used by " + user + " refers to a summary field.";
        }
        return null;
    }
}
