package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.error.BaseErrorCode;
import com.inet.font.FontFamily;
import com.inet.font.FontPool;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.list.StringList;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.cache.store.ReportStoreCache;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationXMLFileStore;
import com.inet.report.database.DataFactory;
import com.inet.report.database.coredata.CoreData;
import com.inet.report.event.ClippingListener;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.event.EngineStartedListener;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext3;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaReferences;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.formula.userfunctions.UserFunctionField;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutput;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportXmlParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.plugins.drive.DriveReportPermissionChecker;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.base.RenderStatistics;
import com.inet.report.renderer.doc.controller.WriterFactory;
import com.inet.report.renderer.doc.controller.WriterReportRenderer;
import com.inet.report.renderer.factur.model.ProfileLevel;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.servlets.ReportLocator;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.TranslationExporter;
import com.inet.report.translation.Translations;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.PromptUtils;
import com.inet.report.util.ReportSourceUtils;
import com.inet.shared.utils.Version;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The Engine class is the basic element to use this API. It will run a report
 * and generate its output.
 */
@PublicApi
public class Engine implements ReportGenerator, NodeParser, Serializable
{
    /** Section of type report header. */
    public static final String AREA_TYPE_REPORT_HEADER = "RH";

    /** Section of type page header. */
    public static final String AREA_TYPE_PAGE_HEADER = "PH";

    /** Section of type group header. */
    public static final String AREA_TYPE_GROUP_HEADER_PREFIX = "GH";

    /** Section of type detail. */
    public static final String AREA_TYPE_DETAIL = "D";

    /** Section of type group footer. */
    public static final String AREA_TYPE_GROUP_FOOTER_PREFIX = "GF";

    /** Section of type report footer. */
    public static final String AREA_TYPE_REPORT_FOOTER = "RF";

    /** Section of type page footer. */
    public static final String AREA_TYPE_PAGE_FOOTER = "PF";

    /**
     * Parser state that is only valid while one report file is being read. It is discarded at the
     * report end tag.
     */
    private class ParseState {
        private Datasource datasource = null;
        private Field field;
        private DataSourceConfiguration dataSourceConfig;
        private boolean hasConfigProperties;
    }

    /** State information for XML parsing */
    private transient ParseState parseState = new ParseState();

    /** Number of pages in the report. */
    int documentPageCount;

    /**
     * -1 is the initial value before any record has been counted.
     */
    protected int recordCount = -1;


    /**
     * Keeps the first error; later reads of pages or the page count rethrow it.
     */
    transient Throwable lastError;

    /** Error messages if engine exits with error. */
    private String errorMsg;

    /** the renderer of a report to the given format */
    ReportRenderer<?> reportContext;

    /** the renderer of a report, the same object as {@link #reportContext} under the name that other classes read */
    ReportRenderer<?> renderer;

    /** the renderer of a report, the same object as {@link #reportContext} */
    RendererBase<?> bB;

    /** the count of logged stack traces of errors */
    transient int highLevelTraceCount;

    /** the count of logged stack traces of warnings and lower levels */
    transient int lowLevelTraceCount;

    /** all pages */
    DocumentOutput documentOutput;

    /** if the engine has finished */
    boolean finished;

    /** if this engine is a sub engine */
    private final boolean subEngine;

    /** if the engine is currently running */
    boolean executing;

    /** User defined properties. */
    private Properties userProperties;

    /**
     * The engine is a drill down engine, so it is not possible to get most
     * information.
     */
    private boolean drillDownEngine;

    /** Used for wait/notify. */
    final Object lock = 0;

    /** Holds errors thrown while loading the report file. */
    transient ArrayList<Exception> loadExceptions;

    /** Listener that is notified if an error occurs while the report is loaded. */
    transient RDC.MsgListener msgListener;

    /** The export format used by this engine. */
    @Nonnull
    final String exportFormat;

    /**
     * The Constant REPORT_HEADER. This will represent the report header area.
     */
    public static final int REPORT_HEADER = 0;

    /** The Constant PAGE_HEADER. This will represent the page header area. */
    public static final int PAGE_HEADER = 1;

    /** The Constant DETAILS. This will represent the details area. */
    public static final int DETAILS = 2;

    /** The Constant REPORT_FOOTER. This will represent the report footer area. */
    public static final int REPORT_FOOTER = 3;

    /** The Constant PAGE_FOOTER. This will represent the page footer area. */
    public static final int PAGE_FOOTER = 4;

    /** Constant indicating no export. */
    public static final String NO_EXPORT = "java";

    /** Export format PDF. */
    public static final String EXPORT_PDF = "pdf";

    /** Export format RTF. */
    public static final String EXPORT_RTF = "rtf";

    /** Export format HTML. */
    public static final String EXPORT_HTML = "html";

    /** Export format HTML ZIP. */
    public static final String EXPORT_HTML_ZIP = "html.zip";

    /** Export format XLS. */
    public static final String EXPORT_XLS = "xls";

    /** Export format XLSX. */
    public static final String EXPORT_XLSX = "xlsx";

    /** Export format XML. */
    public static final String EXPORT_XML = "xml";

    /** Export format TXT. */
    public static final String EXPORT_TXT = "txt";

    /** Export format CSV. */
    public static final String EXPORT_CSV = "csv";

    /** Export format Postscript. */
    public static final String EXPORT_PS = "ps";

    /** Export format Postscript 2. */
    public static final String EXPORT_PS2 = "ps2";

    /** Export format Postscript 3. */
    public static final String EXPORT_PS3 = "ps3";

    /** Export format DATA. */
    public static final String EXPORT_DATA = "data";

    /** Export format JSON. */
    public static final String EXPORT_JSON = "json";

    /** Export format SVG. */
    public static final String EXPORT_SVG = "svg";

    /** Export format JRA. */
    public static final String EXPORT_JRA = "jra";

    /** Export format PNG. */
    public static final String EXPORT_PNG = "png";

    /** Export format GIF. */
    public static final String EXPORT_GIF = "gif";

    /** Export format JPG. */
    public static final String EXPORT_JPG = "jpg";

    /** Export format JPEG. */
    public static final String EXPORT_JPEG = "jpeg";

    /** Export format BMP. */
    public static final String EXPORT_BMP = "bmp";

    /** Export format ODS. */
    public static final String EXPORT_ODS = "ods";

    /** Email */
    public static final String EXPORT_EMAIL = "email";

    /**
     * Export format DOCX
     */
    public static final String EXPORT_DOCX = "docx";

    /**
     * Export format ODT
     */
    public static final String EXPORT_ODT = "odt";

    /**
     * Export format Peppol.
     */
    public static final String EXPORT_PEPPOL = "peppol";

    /**
     * Export format FacturX.
     */
    public static final String EXPORT_FACTURX = "facturx";

    /** SimpleUserdata for user. */
    private Hashtable<Object, Object> userData;

    /**
     * this set contains all engines that currently executing a report
     */
    private static Map<Engine, ?> activeEngines = Collections.synchronizedMap( new WeakHashMap<Engine, Object>() );

    /** Font names for embedded fonts. */
    private static List<FontFamily> embeddableFonts;

    /** Listeners called after the report is rendered or an error occurred */
    private transient ArrayList<EngineFinishListener> finishListeners;

    /** A generic properties object that can be used to store data for a report. */
    private Properties metaProperties = new Properties();

    /**
     * Created on demand by getTrigger.
     */
    private Trigger trigger;

    /**
     * Taken from the renderer at construction time and shared with it.
     */
    private final RenderStatistics statistics;

    /**
     * Initializes a new Engine, which can be used to generate a report document.
     *
     * @param export_fmt Specifies the output format. The following formats are supported:
     *            <ul>
     *            <li>{@link #EXPORT_HTML}</li>
     *            <li>{@link #EXPORT_HTML_ZIP}</li>
     *            <li>{@link #EXPORT_PDF}</li>
     *            <li>{@link #EXPORT_RTF}</li>
     *            <li>{@link #EXPORT_XLS}</li>
     *            <li>{@link #EXPORT_XLSX}</li>
     *            <li>{@link #EXPORT_XML}</li>
     *            <li>{@link #EXPORT_TXT}</li>
     *            <li>{@link #EXPORT_CSV}</li>
     *            <li>{@link #EXPORT_PS}</li>
     *            <li>{@link #EXPORT_PS2}</li>
     *            <li>{@link #EXPORT_PS3}</li>
     *            <li>{@link #EXPORT_DATA}</li>
     *            <li>{@link #EXPORT_JSON}</li>
     *            <li>{@link #EXPORT_SVG}</li>
     *            <li>{@link #EXPORT_JRA}</li>
     *            <li>{@link #EXPORT_PNG}</li>
     *            <li>{@link #EXPORT_GIF}</li>
     *            <li>{@link #EXPORT_JPG}</li>
     *            <li>{@link #EXPORT_JPEG}</li>
     *            <li>{@link #EXPORT_BMP}</li>
     *            <li>{@link #EXPORT_ODS}</li>
     *            <li>{@link #EXPORT_EMAIL}</li>
     *            <li>{@link #EXPORT_DOCX}</li>
     *            <li>{@link #EXPORT_PEPPOL}</li>
     *            </ul>
     * @throws ReportException An error occurred while the Engine was initializing.
     * @category Basic
     */
    public Engine( String export_fmt ) throws ReportException
    {
        initialize();
        subEngine = false;
        // A null or empty format selects the plain Java output.
        if( export_fmt == null || export_fmt.length() == 0 )
        {
            export_fmt = NO_EXPORT;
        }
        try
        {
            String format = export_fmt.toLowerCase();
            RendererFactory renderer = RendererFactoryManager.getInstance().getDocumentRenderer( format );
            // The stored format comes from the renderer factory and can differ from the argument.
            exportFormat = renderer.getEngineExportFormat( format );
            this.bB = this.renderer = reportContext = renderer.getRendererDocument( this, format );
            reportContext.setEngine( this );
            statistics = reportContext.getQueueState();
        }
        catch (IllegalStateException e)
        {
            // An IllegalStateException from the renderer lookup means the format is unknown and is
            // reported as an invalid output format.
            throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidOutFmt, export_fmt );
        }
    }

    /**
     * Creates an engine that renders with the given writer factory.
     *
     * @param writerFactory the factory of the document writer
     * @param references the formula references
     */
    Engine( @Nonnull WriterFactory writerFactory, FormulaReferences references )
    {
        initialize();
        subEngine = false;
        bB = renderer = reportContext = new WriterReportRenderer( writerFactory, references );
        reportContext.setEngine( this );
        String format = writerFactory.getFormat();
        exportFormat = RendererFactoryManager.getInstance().getDocumentRenderer( format ).getEngineExportFormat( format );
        statistics = reportContext.getQueueState();
    }

    /**
     * Creates a sub engine for the given renderer.
     *
     * @param renderer the renderer of the sub report
     */
    Engine( ReportRenderer<?> renderer )
    {
        initialize();
        this.bB = this.renderer = reportContext = renderer;
        statistics = renderer.getQueueState();
        // A sub engine always uses the export format of its parent engine.
        exportFormat = renderer.getParentRenderer().getEngine().exportFormat;
        subEngine = true;
    }

    /**
     * Initializes the shared engine resources and the status object.
     */
    private void initialize()
    {
        ParameterApplier.initialize();
        status = new EngineStatus();
    }

    /**
     * Static method to call on destroy to release the shared engine resources.
     */
    public static synchronized void shutdown()
    {
        ParameterApplier.shutdownEngine();
    }

    /**
     * Returns the number of records read.
     *
     * @return the number of records read.
     */
    public int getRecordCount()
    {
        return recordCount;
    }

    /**
     * This method is only used internally for updating a report document.
     *
     * @param pages the pages
     */
    @Override
    public void setDocumentOutput( DocumentOutput pages )
    {
        if( pages != null )
        {
            documentOutput = pages;
        }
    }

    /**
     * Called when the report is deserialized.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        // The validation runs only after the whole object graph has been read, so the renderer is
        // complete when references are rebuilt.
        in.registerValidation( new ObjectInputValidation()
        {

            @Override
            public void validateObject() throws InvalidObjectException
            {
                try
                {
                    // Only a main report rebuilds its references after deserialization. Failures
                    // are logged and do not abort reading.
                    if( reportContext != null && reportContext.reportId == 0 )
                    {
                        setReferenceState( 0 );
                        initReferences();
                    }
                }
                catch (ReportException e)
                {
                    BaseUtils.error( e );
                }
            }
        }, 0 );
        in.defaultReadObject();
    }

    private void checkNotFinished() throws ReportException
    {
        if( reportContext == null || finished )
        {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.EngineIsFinished);
        }
    }

    /**
     * Checks that the report design can be read: the engine is not finished. The renderer reads it while the engine
     * executes.
     *
     * @throws ReportException if the engine is finished
     */
    void checkState() throws ReportException
    {
        checkNotFinished();
    }

    /**
     * Switches the reference updates off while a report file is read and builds the references after reading.
     *
     * @param loading true before reading, false after reading
     * @throws ReportException if the references can not be built
     */
    void setLoading( boolean loading ) throws ReportException
    {
        setAutoUpdate( loading );
        if( !loading )
        {
            initSubreportsAndFields();
            refresh();
        }
    }

    /**
     * Builds the references between the parts of the report again.
     *
     * @throws ReportException if a reference can not be resolved
     */
    void refresh() throws ReportException
    {
        setReferenceState( 0 );
        initReferences();
    }

    /**
     * Sets the index of the renderer of this engine in the list of subreports of the main report.
     *
     * @param index the index, 0 for a main report
     */
    void setPageIndex( int index )
    {
        reportContext.pageIndex = index;
    }

    /**
     * Reads a report from its data.
     *
     * @param url the location of the report
     * @param buffer the data of the report file
     * @param isDirectory true if the data is a report directory
     * @throws ReportException if the report can not be read
     */
    void loadBytes( URL url, byte[] buffer, boolean isDirectory ) throws ReportException
    {
        try
        {
            loadReportData( url, buffer, isDirectory );
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.InvalidRpt, url );
        }
    }

    /**
     * Whether pictures are sized by the resolution stored in the image data instead of 96 dpi.
     */
    private boolean scaleImagesByResolution;

    /**
     * Returns whether pictures are sized by the resolution (dpi) stored in the image data. If false a pixel of an
     * image is a pixel of the report (15 twips).
     *
     * @return true if the resolution of the images is used
     */
    public boolean isScaleImagesByResolution()
    {
        return scaleImagesByResolution;
    }

    /**
     * Sets whether pictures are sized by the resolution (dpi) stored in the image data.
     *
     * @param scale true to use the resolution of the images
     */
    public void setScaleImagesByResolution( boolean scale )
    {
        scaleImagesByResolution = scale;
    }

    /**
     * Registers the renderer of this new subreport engine as subreport of its main report, with an id that no other
     * subreport of the main report has.
     *
     * @return the renderer of the subreport
     */
    ReportRenderer<?> createSubRenderer()
    {
        ReportRenderer<?> parent = reportContext.getParentRenderer();
        if( parent.subReports == null )
        {
            parent.subReports = new ArrayList<ReportRenderer<?>>();
        }
        int id = 0;
        for( ReportRenderer<?> sub : parent.subReports )
        {
            id = Math.max( id, sub.reportId );
        }
        reportContext.reportId = id + 1;
        parent.subReports.add( reportContext );
        return reportContext;
    }

    /**
     * Prepares a subreport that is rendered inside the main report: the links to the main report are added to its
     * record selection.
     *
     * @param subreport the subreport element
     */
    static void prepareOnDemand( Subreport subreport )
    {
        linkSubreportToSelection( subreport );
    }

    /**
     * Returns the prompts of a report and its subreports, which can be serialized.
     *
     * @param r the renderer of the report
     * @return the prompts
     */
    static Prompt[] createSerializablePrompts( ReportRenderer<?> r )
    {
        return createPrompts( r );
    }

    /**
     * Checks if there is no runtime error and a report file has been loaded.
     *
     * @throws ReportException
     */
    void checkReady() throws ReportException
    {
        checkNotFinished();

        // A stored error makes every later call fail with the same cause.
        if( lastError != null )
        {
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( lastError );
            BaseUtils.printStackTrace( re );
            throw re;
        }

        // A missing base URL means no report has been loaded yet.
        if( reportContext.baseUrl == null )
        {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.NoRptFile);
        }
    }

    /**
     * Returns the prompts of the report.
     *
     * @param r the object to get the prompts from
     * @return An array of all prompt fields in the rpt file.
     */
    static final Prompt[] createPrompts( ReportRenderer<?> r )
    {
        final ResourceBundle bundle = ParameterApplier.getReportDefaultBundle( r );
        // Prompts are collected from the main report first and then from each subreport. The
        // position in this list decides the name prefix below.
        final ArrayList<ReportRenderer<?>> subReports = new ArrayList<ReportRenderer<?>>();
        subReports.add( r );
        if( r.subReports != null )
        {
            subReports.addAll( r.subReports );
        }
        final ArrayList<Prompt> result = new ArrayList<Prompt>();
        for( int i = 0; i < subReports.size(); i++ )
        {
            r = subReports.get( i );
            PromptField[] prompts = r.getPromptFields();
            for( int j = 0, n = prompts.length; j < n; j++ )
            {
                PromptField promptField = prompts[j];
                // Prompts that only carry a subreport link are not offered to the user at all.
                if( promptField.isSubreportLink() )
                {
                    continue;
                }
                Prompt result_prompt = new Prompt();
                result_prompt.setIsValueSet( promptField.isValueSet() );
                // Unused prompts are still listed, but only with the not-used flag and the
                // value-set flag.
                if( !promptField.isUsed() )
                {
                    result_prompt.setNotUsed( true );
                }
                else
                {
                    if( i > 0 )
                    {
                        // Subreport prompts get names of the form #i#name, where i is the position
                        // in the list. For example, the first subreport's prompt Region becomes
                        // #1#Region, which keeps names unique across subreports.
                        result_prompt.setName( "#" + i + "#" + promptField.name );
                        try
                        {
                            // If the title cannot be read, the prompt is still returned without a
                            // subreport name.
                            result_prompt.setSubreportName( r.getEngine().getReportTitle() );
                        }
                        catch (ReportException ex)
                        {
                            BaseUtils.printStackTrace( ex );
                        }
                    }
                    else
                    {
                        result_prompt.setName( promptField.name );
                    }
                    if( bundle != null )
                    {
                        result_prompt.setDisplayName( ParameterApplier.getStringOrDefault( bundle, promptField.name ) );
                        result_prompt.setPromptText( ParameterApplier.getStringOrDefault( bundle, promptField.promptText ) );
                    }
                    else
                    {
                        result_prompt.setDisplayName( promptField.name );
                        result_prompt.setPromptText( promptField.promptText );
                    }

                    DefaultValue[] values = promptField.getDefaultValues();
                    if( values == null )
                    {
                        // A missing default-value list is treated as empty, so the two arrays
                        // below always exist.
                        values = new DefaultValue[0];
                    }
                    Object[] defaultValues = new Object[values.length];
                    String[] defaultDescs = new String[values.length];
                    for( int k = 0; k < values.length; k++ )
                    {
                        defaultValues[k] = values[k].getValue();
                        defaultDescs[k] = values[k].getDescription();
                    }
                    result_prompt.setDefaultValues( PromptUtils.defaultPromptValues( defaultValues, promptField.valueType ) );
                    result_prompt.setDescs( defaultDescs );

                    if( promptField.value != null )
                    {
                        result_prompt.setValue( PromptUtils.defaultPrompt( promptField.value, promptField.valueType ) );
                    }
                    if( promptField.minValue != null && promptField.getUseRange() )
                    {
                        result_prompt.setMinValue( PromptUtils.defaultPrompt( promptField.minValue, promptField.valueType ) );
                    }
                    if( promptField.maxValue != null && promptField.getUseRange() )
                    {
                        result_prompt.setMaxValue( PromptUtils.defaultPrompt( promptField.maxValue, promptField.valueType ) );
                    }

                    result_prompt.setValueType( promptField.valueType );
                    // The value type is reduced modulo 128. For example, 139 becomes 11, while
                    // values below 128 stay unchanged.
                    result_prompt.setValueTypeNewProt( promptField.valueType % 128 );
                    result_prompt.setMulti( promptField.multi );
                    // Discrete is set for even values of discreteOrRangeType and range for values
                    // above zero. So 0 gives discrete only, 1 gives range only, and 2 gives both.
                    result_prompt.setDiscrete( promptField.discreteOrRangeType % 2 == 0 );
                    result_prompt.setRange( promptField.discreteOrRangeType > 0 );
                    result_prompt.setEditMask( promptField.isPasswordField() ? "password" : "" );
                    result_prompt.setEditable( promptField.isEditable() );
                    result_prompt.setOnlyDescs( promptField.isDescriptionOnly() );
                    try
                    {
                        if( promptField.valueTable != null && promptField.valueTable.getDatasource().getDataFactory() instanceof DatabaseInformix )
                        {
                            result_prompt.setInformixPrompt( true );
                        }
                    }
                    catch( ReportException ex )
                    {
                        BaseUtils.printStackTrace( ex );
                    }
                    // The bundle is applied a second time to the prompt text, and also to each
                    // non-null default description.
                    if( bundle != null )
                    {
                        result_prompt.setPromptText( ParameterApplier.getStringOrDefault( bundle, result_prompt.getPromptText() ) );
                        String[] descs = result_prompt.getDescs();
                        for( int k = 0; k < descs.length; k++ )
                        {
                            if( descs[k] != null )
                            {
                                descs[k] = ParameterApplier.getStringOrDefault( bundle, descs[k] );
                            }
                        }
                    }

                    DynamicValueProvider dvp = promptField.getDefaultValueProvider();
                    // The cascading parent is only set when the default-value provider supports it
                    // and actually has a parent prompt.
                    if( dvp instanceof HasCascadingParent )
                    {
                        PromptField parent = ( (HasCascadingParent)dvp ).getParent();
                        if( parent != null )
                        {
                            result_prompt.setCascadingParent( parent.getName() );
                        }
                    }
                }
                result.add( result_prompt );
            }
        }
        // The array order matches the collection order: main report first, then the subreports.
        Prompt[] prompts = new Prompt[result.size()];
        for( int i = 0; i < prompts.length; i++ )
        {
            Prompt prompt = result.get( i );
            prompts[i] = prompt;
        }
        return prompts;
    }

    /**
     * Get the creator entry for the PDF export.
     *
     * @return Creator
     * @category Export
     */
    @Nonnull
    public static String getCreator()
    {
        return ReportBase.productName;
    }

    /**
     * Set the creator entry for the PDF export.
     *
     * @param creator The creator.
     * @category Export
     */
    public static void setCreator( @Nonnull String creator )
    {
        // The check is explicit because the annotation is not enforced at runtime.
        if( creator == null )
        {
            throw new NullPointerException( "The creator specified with setCreator is null." );
        }
        ReportBase.productName = creator;
    }

    /**
     * Sets the locale of the report export.
     *
     * @param loc The locale
     * @throws ReportException When the report is not initialized
     * @throws NullPointerException When loc is null
     * @category Export
     */
    public void setLocale( @Nonnull Locale loc ) throws ReportException
    {
        checkReady();
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "Set locale: " + loc );
        }
        // A locale is only checked when warnings are logged, and the check never rejects it.
        if( loc != null && BaseUtils.isWarning() )
        {
            String warning = LocaleUtils.checkLocale( loc );
            if( warning != null )
            {
                BaseUtils.warning( "setLocale: " + warning );
            }
        }
        reportContext.setLocale( loc, false );
    }

    /**
     * Sets the client locale of the report export. The client locale is used for localizing user prompts.
     *
     * @param loc The locale
     * @throws ReportException When the report was already executed or not initialized.
     * @throws NullPointerException When loc is null.
     * @category Export
     */
    @Override
    public void setClientLocale( @Nonnull Locale loc ) throws ReportException
    {
        checkReady();
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "Set client locale: " + loc );
        }
        if( loc != null && BaseUtils.isWarning() )
        {
            String warning = LocaleUtils.checkLocale( loc );
            if( warning != null )
            {
                BaseUtils.warning( "setClientLocale: " + warning );
            }
        }
        reportContext.setLocale( loc, true );
    }

    /**
     * Gets the locale of report generation.
     *
     * @return The locale used for the report generation.
     * @throws com.inet.report.ReportException When the report was not instantiated for this engine.
     * @category Export
     */
    public Locale getLocale() throws ReportException
    {
        checkReady();
        return reportContext.locale;
    }

    /**
     * Sets the Number Language in the report.
     *
     * @param n Number Language
     * @throws com.inet.report.ReportException When the report was not instantiated for this engine.
     * @category Export
     */
    public void setNumeralLanguage( int n ) throws ReportException
    {
        checkReady();
        reportContext.setNumeralLanguage( n );
    }

    /**
     * Gets the NumeralLanguage the report uses.
     *
     * @return The Numeral Language.
     * @throws com.inet.report.ReportException When the report was not instantiated for this engine.
     * @category Export
     */
    public int getNumeralLanguage() throws ReportException
    {
        checkReady();
        return reportContext.getNumeralLanguage();
    }

    /**
     * Defines user dependent properties. These properties are accessible in the report by calling GetUserProperty. Only non-proprietary
     * property names should be used in the properties object, because this method will call
     * {@link #setUserProperties(Properties)} for the parent engine of sub-engines.
     *
     * @param p Properties object.
     * @throws com.inet.report.ReportException
     * @category Basic
     * @see #getUserProperties()
     */
    @Override
    public void setUserProperties( Properties p ) throws ReportException
    {
        checkNotFinished();
        // A subreport passes the properties on to its parent and also keeps them itself.
        if( reportContext != null && reportContext.reportId != 0 )
        {
            getParent().setUserProperties( p );
        }
        this.userProperties = p;
    }

    /**
     * Returns the user dependent properties of the engine.
     *
     * @return Properties object
     * @category Basic
     * @see #setUserProperties(Properties)
     */
    public Properties getUserProperties()
    {
        // In a subreport the parent's properties are returned, so all reports of one run read the
        // same values.
        if( reportContext != null && reportContext.reportId != 0 )
        {
            return reportContext.getParentRenderer().getEngine().getUserProperties();
        }
        return this.userProperties;
    }

    /**
     * Return a Hashtable to store user dependent data (only in subreports this makes sense).
     *
     * @return a Hashtable
     * @category Functions
     */
    public Hashtable<Object, Object> getUserData()
    {
        return userData;
    }

    /**
     * Sets user dependent data (only in subreports this makes sense).
     *
     * @param userData a Hashtable
     * @category Functions
     */
    public void setUserData( Hashtable<Object, Object> userData )
    {
        this.userData = userData;
    }

    /**
     * Get the Engine that executes the parent report for a subreport.
     *
     * @return The Engine that executes the parent Report for this subreport Engine.
     * @category Basic
     */
    public Engine getParent() throws ReportException
    {
        checkNotFinished();
        return reportContext.getParentRenderer() != null ? reportContext.getParentRenderer().getEngine() : null;
    }

    /**
     * Is this run of the method called from the designer?
     */
    private static boolean isDesignerRun()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter( baos );
        new Throwable().printStackTrace( pw );
        pw.flush();
        String s = baos.toString();
        // A designer run is assumed when the stack has a designer frame followed by a viewer
        // frame, and no second designer frame after the first one.
        int first = s.indexOf( "com.inet.designer" );
        if( first > 0 )
        {
            int index = s.indexOf( "com.inet.viewer", first );
            if( index > 0 )
            {
                int index2 = s.indexOf( "com.inet.designer", first + 1 );
                if( index2 < 0 )
                {
                    return true;
                }
            }
        }
        // Calls from the designer's report data access or from the factur validation rule also
        // count as designer runs.
        if( s.contains( " com.inet.report.DatabaseReportData.get" ) )
        {
            return true;
        }
        if( s.contains( " com.inet.facturx.problemfinder.FacturValidateRule" ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Is this run of the method called from the help printing?
     */
    private static boolean isHelpRun()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter( baos );
        new Throwable().printStackTrace( pw );
        pw.flush();
        String s = baos.toString();
        // The stack trace is searched as text; any frame from the help print package counts.
        int first = s.indexOf( "com.inet.help.print" );
        if( first > 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Runs the report.
     *
     * @throws ReportException
     * @category Basic
     * @see #getPageCount()
     * @see #getPageData(int)
     */
    @Override
    public void execute() throws ReportException
    {
        // Shared resources are initialized again here, so that an engine still works after a call
        // to shutdown.
        ParameterApplier.initialize();

        statistics.finishDataFetching( false );
        // A second call on the same engine is rejected instead of starting a second rendering.
        if( executing )
        {
            // we are already executing
            throw ReportExceptionFactory.createReportException(ReportErrorCode.EngineExecuting);
        }

        executing = true;
        // Registered before anything can fail, so stopAll can reach the engine during the checks
        // below.
        activeEngines.put( this, null );
        try
        {
            LicenseKeyInfo licInfo = LicenseKeyInfo.getCurrent();
            String licKey = licInfo.getLicenseText();
            if( !licInfo.isValid() )
            {
                // Without a valid license, execution continues only for designer runs and for the
                // help report started from help printing. Every other case throws.
                if( EngineUtils.isDesigner() && isDesignerRun() )
                {
                    licKey = "Acme Designer License";
                }
                else if( getReportFile().toString().endsWith( "/print/help.rpt" ) && isHelpRun() )
                {
                    licKey = "Acme Help License";
                }
                else
                {
                    throw ReportExceptionFactory.createReportException(BaseErrorCode.LicenseInvalid,
                                                   licInfo.getErrorMessage() );
                }
            }
            // The product name and the license text in use are logged for every execution.
            BaseUtils.info( EngineUtils.getClearReportsName( licInfo ) + " - " + licKey );

            checkReady();

            // the license status flags forbid the report execution
            if( (ParameterApplier.getLicenseStatus() & 3) != 0 )
            {
                // Ends execution silently, without setting an error and without rendering.
                return;
            }

            // The execute right is checked against the loaded report file before any data access.
            PermissionChecker.checkExecuteRight( getReportFile() );

            checkExportFormatEnabled();
            PromptValidator.checkPrompts( reportContext, userProperties, true );

            // Core data is only initialized when logging of data is requested for this engine.
            if( com.inet.report.database.coredata.CoreDataPath.shouldLogData( this ) )
            {
                DatabaseCore.initCoreData( this, userProperties );
            }

            // A print date set beforehand is kept. Otherwise the date is fixed when execution
            // starts.
            if( reportContext.getReportDate() == null )
            {
                reportContext.setReportDate( new Date() );
            }

            // Connection problems are only logged here, so rendering still starts and reports its
            // own error if the data is needed.
            try
            {
                // check all connections of the main report and the sub reports
                checkDatasources( this );
                int subReportCount = getSubReportCount();
                for( int i = 0; i < subReportCount; i++ )
                {
                    checkDatasources( getSubReport( i ) );
                }
            }
            catch( Exception connectExc )
            {
                BaseUtils.printStackTrace( connectExc );
            }

            // The rendered-reports counter goes up before rendering and always comes down again,
            // even when rendering throws.
            try
            {
                Accumulator.incRenderedReports();
                fireStartedListeners( getReportFile() );
                reportContext.startRendering();
            }
            finally
            {
                Accumulator.decRenderedReports();
            }

            statistics.finishMainExecution();
        }
        catch( Throwable te )
        {
            // Only the first error is kept, so a follow-up failure does not hide the original
            // cause.
            if( lastError == null )
            {
                lastError = te;
            }

            // Rendering is wound down on a best-effort basis; a failure here must not replace the
            // original error.
            try
            {
                reportContext.finishRendering();
            }
            catch( Throwable te1 )
            {
                // ignore exception
            }
            // Sets finished and wakes all threads that are waiting for pages.
            finishRendering(); // set finished state

            setErrorMsg( StringFunctions.getUserFriendlyErrorMessage( lastError ) );
            // Every failure, including errors and runtime exceptions, reaches the caller as a
            // ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( te );
        }
    }

    /**
     * Makes sure all datasources of the engine without a valid connection are set up, if no data was set for the report.
     *
     * @throws Exception if the connection setup failed
     */
    private void checkDatasources( Engine eng ) throws Exception
    {
        ReportDataHandler dh = eng.reportContext.getDataHandler();
        // A report with data set through setData needs no connection.
        if( dh.getOriginalRowSource() != null )
        {
            // data for report was set
            return;
        }

        DatabaseTables dt = eng.reportContext.getDatabaseTables();
        for( int i = 0, k = dt.getDatasourceCount(); i < k; i++ )
        {
            Datasource ds = dt.getDatasource( i );
            // Only datasources without a valid connection are connected again.
            if( !ds.hasValidConnection() )
            {
                DatasourceConnector.setupDatabase( ds, eng.reportContext );
            }
        }
    }

    /**
     * Returns the page data for the specifed page.
     *
     * @param p page number
     * @return a byte array if the page is available, otherwise null.
     * @throws com.inet.report.ReportException If any error occurs.
     * @category Output
     */
    @Override
    public synchronized byte[] getPageData( int p ) throws ReportException
    {
        // Page numbers start at 1. Zero or a negative number is a caller error.
        if( p < 1 )
        {
            throw new IllegalArgumentException( "invalid page number: " + p );
        }

        // if the page is not available or reportContext != null we must wait for it!!
        while( !finished && reportContext != null && ( documentOutput == null || p >= documentOutput.getPageCount() || reportContext.isUsingTotalPages() ) )
        {
            // Waits while rendering runs and page p is not yet followed by a later page. For
            // example, with 3 pages so far, page 2 is returned at once and page 3 waits. When
            // total pages are used, every request waits until rendering finishes.
            waitForPage(); // the page may already exist
        }
        // An error from rendering takes priority over any pages that were already produced.
        if( lastError != null )
        {
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( lastError );
            BaseUtils.printStackTrace( re );
            throw re;
        }
        // Once rendering is over, a page number beyond the last page gives null rather than an
        // exception.
        if( p > documentOutput.getPageCount() )
        {
            return null;
        }
        return documentOutput.getPageData( p );
    }

    /**
     * Gets the data of the font
     *
     * @param fontID is the ID of the font that must be requested, starting with 1
     * @return The font data in bytes.
     */
    public synchronized byte[] getFontData( int fontID )
    {
        if( fontID < 1 )
        {
            throw new IllegalArgumentException( "invalid font ID: " + fontID );
        }
        if( documentOutput == null || documentOutput.getFontCount() == 0 )
        {
            return null;
        }
        // Font IDs start at 1 and are stored from 0. An ID beyond the font count returns the last
        // font instead of failing.
        if( fontID > documentOutput.getFontCount() )
        {
            return documentOutput.getFontData( documentOutput.getFontCount() - 1 );
        }
        return documentOutput.getFontData( fontID - 1 );
    }

    /**
     * Returns if the report was generated completely.
     *
     * @return True if the report was generated completely.
     */
    public boolean isFinish()
    {
        return finished;
    }

    /**
     * Clears all data from rendering.
     *
     */
    void finishRendering()
    {
        if( reportContext == null )
        {
            return;
        }
        // The statistic time is divided from nanoseconds into milliseconds. For example,
        // 2500000000 becomes 2500 ms.
        long duration = statistics.getTotalSystemTime() / 1000000;
        URL reportUrl = reportContext.baseUrl;
        if( reportUrl != null )
        {
            BaseUtils.status( "Rendered report " + reportUrl.getFile() + " in " + duration + "ms." );
        }

        // Clearing the renderer and setting finished before notifying lets every waiting loop see
        // the end state when it wakes up.
        bB = renderer = reportContext = null;
        this.finished = true;

        synchronized( lock )
        {
            lock.notifyAll();
        }
        synchronized( this )
        {
            notifyAll();
        }

        // Listeners run after waiters are released, so a slow listener does not delay readers of
        // the pages.
        fireFinishListeners( reportUrl, duration );

        if( BaseUtils.isDebug() )
        {
            if( documentOutput != null )
            {
                statistics.setMainPageCount( documentOutput.getPageCount() );
            }
            BaseUtils.debug( statistics );
        }

        // Removing the engine last keeps it reachable by stopAll until all finishing work is done.
        activeEngines.remove( this );
    }

    /**
     * wait for a new page or the end of generation
     *
     * @throws com.inet.report.ReportException If the engine not executed.
     */
    private void waitForPage() throws ReportException
    {
        // Waiting is refused before execute has been called, because otherwise the loops that call
        // this method would never see the engine finish.
        if ( !executing ) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.EngineNotExecuted);
        }
        try {
            // The wait is bounded by the cache timeout, so the calling loop checks its condition
            // again at least that often even without a notify.
            wait( ReportStoreCache.getTimeoutMillis() );
        }
        catch( InterruptedException ie )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ie );
        }
    }

    /**
     * Returns the number of pages produced by the report.
     *
     * @return the number of pages produced by the report.
     * @throws ReportException If any error occurs.
     * @category Basic
     */
    @Override
    public synchronized int getPageCount() throws ReportException
    {
        while( !finished && reportContext != null )
        {
            // while execution is not finished layouter thread is running
            waitForPage();
        }
        if( lastError != null )
        {
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( lastError );
            BaseUtils.printStackTrace( re );
            throw re;
        }
        if( documentOutput == null )
        {
            return 0;
        }
        return documentOutput.getPageCount();
    }

    /**
     * This method returns the number pages found in the paged document. Please notice that this pagecount may be higher/lower than the
     * getPageCount if some of the pages were rejected.
     *
     * @return number of pages in document.
     * @throws ReportException If any error occurs.
     * @category Basic
     * @see #getPageCount()
     */
    public synchronized int getDocumentPageCount() throws ReportException
    {
        while( !finished && reportContext != null )
        {
            // while execution is not finished layouter thread is running
            waitForPage();
        }
        if( lastError != null )
        {
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( lastError );
            BaseUtils.printStackTrace( re );
            throw re;
        }
        return documentPageCount;
    }

    /**
     * Sets the catalog(default database) for a Microsoft SQL Server database. If a full qualified table name is used in a SQLExpression or
     * for a table alias, this setting will be ignored.
     *
     * @param catalog to set
     * @throws com.inet.report.ReportException if an unexpected Error occurred
     * @category Database
     */
    public void setCatalog( String catalog ) throws ReportException
    {
        checkReady();
        try
        {
            // change empty string to null (=Default catalog)
            if( ( catalog != null ) && ( catalog.length() == 0 ) )
            {
                catalog = null;
            }
            reportContext.getDatabaseTables().getDatasource( 0 ).setCatalog( catalog );
            if( reportContext.subReports != null )
            {
                for( int s = 0; s < reportContext.subReports.size(); s++ )
                {
                    reportContext.subReports.get( s ).getDatabaseTables().getDatasource( 0 ).setCatalog( catalog );
                }
            }
        }
        catch( Throwable e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Sets the schema(default database) for a Microsoft SQL Server database. If a full qualified table name is used in a SQLExpression or
     * for a table alias, this setting will be ignored.
     *
     * @param schema to set
     * @throws com.inet.report.ReportException if an unexpected Error occurred
     * @category Database
     */
    public void setSchema( String schema ) throws ReportException
    {
        checkReady();
        try
        {
            // change empty string to null (=Default schema)
            if( ( schema != null ) && ( schema.length() == 0 ) )
            {
                schema = null;
            }
            reportContext.getDatabaseTables().getDatasource( 0 ).setSchema( schema );
            if( reportContext.subReports != null )
            {
                for( int s = 0; s < reportContext.subReports.size(); s++ )
                {
                    reportContext.subReports.get( s ).getDatabaseTables().getDatasource( 0 ).setSchema( schema );
                }
            }
        }
        catch( Throwable e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Set data directly using two String arrays (one for data, one for columns). The first dimension of the data array defines the rows
     * and the second dimension defines the columns. Column names without a table are completed with a matching database field name.
     *
     * @param columns <code>null</code> or column names with Table e.g "Album.Albumname".
     * @param data Object-Array used to generate a report.
     * @throws ReportException if columns param is null method setDataWithoutColumns is used.
     * @category Database
     * @see #setData(String[], Object[][])
     */
    public void setData( String[] columns, Object[][] data, boolean bExpandColumnName ) throws ReportException
    {
        checkReady();
        BaseUtils.info( "[Engine.setData] with array and long column name for id: " + reportContext.reportId );

        if( columns == null )
        {
            setDataWithoutColumns();
            return;
        }

        // column names were given to short?
        String prefix = ".";
        // A column name without a dot is replaced by the first database field whose name ends with
        // .name. For example, Albumname becomes Album.Albumname. The caller's array is changed in
        // place.
        for( int c = 0, n = columns.length; c < n; c++ )
        {
            String column = columns[c];
            if( column.indexOf( prefix ) < 0 )
            {
                // column name not complete, use a matching name
                String suffix = '.' + column;
                for( int i = 0; i < reportContext.getDatabaseFieldList().size(); i++ )
                {
                    Field field = (Field)reportContext.getDatabaseFieldList().elementAt( i );
                    String name = field.name;
                    // The first matching field wins, and a name without a match is kept as it is.
                    if( name.endsWith( suffix ) )
                    {
                        columns[c] = name;
                        break;
                    }
                }
            }
        }
        setData( columns, data );
    }

    /**
     * Method for input of data from lists.
     *
     * @param f - List of String with Column names
     * @param dta - List of rows used to generate a report.
     * @throws ReportException if columns param is null method setDataWithoutColumns is used.
     * @category Database
     */
    public void setData( List<String> f, List<?> dta, boolean bExpandColumnName ) throws ReportException
    {
        checkReady();
        BaseUtils.info( "[Engine.setData] with Vector for id: " + reportContext.reportId );

        if( f == null )
        {
            setDataWithoutColumns();
            return;
        }

        if( dta == null )
        {
            BaseUtils.warning( "[Engine.setData] Vector 'data' is null." );
            // A null row list is replaced by an empty one, so the report runs without rows.
            dta = Collections.emptyList();
        }

        /* let the warning output above so if an exception is thrown the user can read the previous log statements */
        try
        {
            String colList[] = new String[f.size()];
            for( int c = 0; c < colList.length; c++ )
            {
                colList[c] = String.valueOf( f.get( c ) );
            }
            Object array[][] = new Object[dta.size()][];
            for( int row = 0; row < array.length; row++ )
            {
                Object objRow = dta.get( row );
                // Vectors, Lists and Object arrays are accepted as rows. Any other row object
                // leaves a null entry in the array.
                if( objRow instanceof Vector<?> )
                {
                    array[row] = ( (Vector<?>)objRow ).toArray();
                }
                else if( objRow instanceof List<?> )
                {
                    array[row] = ( (List<?>)objRow ).toArray();
                }
                else if( objRow instanceof Object[] )
                {
                    array[row] = (Object[])objRow;
                }
            }
            setData( colList, array, bExpandColumnName );
        }
        catch( RuntimeException e )
        {
            BaseUtils.printStackTrace( e );
            throw e;
        }
    }

    /**
     * Method to set data from an Object array.
     *
     * @param columns set Data from an Array of the field names. Don't use colums but specify a data but keep in mind to use the correct
     *            order.
     * @param data Object-Array used to generate a report.
     * @throws ReportException if the colums are null the method setDataWithoutColumns is used.
     * @category Database
     */
    public void setData( String[] columns, Object[][] data ) throws ReportException
    {
        checkReady();
        BaseUtils.info( "[Engine.setData] with array for id: " + reportContext.reportId );

        ReportDataHandler dh = reportContext.getDataHandler();
        // Filtering is deferred for data that is set directly.
        dh.setFilterLater( true );

        if( columns == null )
        {
            setDataWithoutColumns();
            return;
        }

        // The columns are registered before the rows, because the row source is built against this
        // handler.
        reportContext.getDataHandler().setColumns( columns );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[Engine.setData] number of Fields: " + columns.length );
        }

        if( data != null )
        {
            if( BaseUtils.isDebug() )
            {
                int row = data.length;
                int col = 0;
                if( row > 0 && data[0] != null )
                {
                    col = data[0].length;
                }
                BaseUtils.debug( "[Engine.setData] data array with " + col + " columns and " + row + " rows." );
            }

            // Only the outer array is copied. The row arrays are still shared with the caller.
            dh.setOriginalRowSource( new ArrayRowSource( data.clone(), dh ) );
        }
        else
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[Engine.setData] array 'data' is null" );
            }
            // Null data gives an empty row source, so the report still runs with only its columns.
            dh.setOriginalRowSource( new ArrayRowSource() );
        }
        // The active row source starts out as the original one.
        dh.setRowSource( dh.getOriginalRowSource() );
    }

    /**
     * Initialize report generation with an empty table.
     *
     */
    private void setDataWithoutColumns() throws ReportException
    {
        BaseUtils.warning( "[Engine.setData] ReportID: " + reportContext.reportId + ". Array of columns is null." );

        // The columns are all database fields followed by all SQL expression fields, in that
        // order, and there are no rows.
        String tmp[] = new String[reportContext.getDatabaseFieldList().size() + reportContext.sqlFields.length];
        int i = 0;
        for( int r1 = 0; r1 < reportContext.getDatabaseFieldList().size(); r1++, i++ )
        {
            tmp[i] = ( (Field)reportContext.getDatabaseFieldList().elementAt( r1 ) ).getName();
        }
        for( int r1 = 0; r1 < reportContext.sqlFields.length; r1++, i++ )
        {
            tmp[i] = reportContext.sqlFields[r1].getName();
        }
        setData( tmp, null );
    }

    /**
     * Overrides the database connection for this report. This method will connect the tables in the report to your already open java connection.
     *
     * @param con you already opened or null to close the connection
     * @category Database
     * @see Database#setResultSet(ResultSet, ReportRenderer)
     */
    public void setConnection( Connection con ) throws ReportException
    {
        checkNotFinished();
        // Only the first datasource receives the connection.
        connectDatasource( con, reportContext.getDatabaseTables().getDatasource( 0 ) );
    }

    /** default value true; setConnection has to set this value outside to avoid closing the connection if it has passed */
    boolean closeConnectionOnFinishing = true;

    /**
     * normally the connection should be closed if the engine has finished
     *
     * @param closeOnFinishing
     */
    public void setConnectionCloseOnFinishing( boolean closeOnFinishing )
    {
        this.closeConnectionOnFinishing = closeOnFinishing;
    }

    /**
     * connect the given database if conn is not null else disconnect
     *
     * @throws ReportException if engine not ready or connection open failed
     */
    void connectDatasource( Connection conn, Datasource db ) throws ReportException
    {
        BaseUtils.info( "set connection " + conn );
        checkReady();
        if( conn != null )
        {
            // initial database informations for the report from the meta data if not already exists
            try
            {
                // The database information is filled from the connection's metadata before the
                // connection is attached.
                Database.initFromMetaData( conn.getMetaData(), false, true );
            }
            catch( SQLException e )
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
            db.setConnection( conn );
        }
        // set the default catalog to null, so that pure sql access uses the catalog of the connection
        db.setCatalog( null );
        db.setValidated( false );
    }

    /** message types for evaluating a log entry **/
    public static final int LOG_STATUS = 0;

    public static final int LOG_ERROR = 1;

    public static final int LOG_WARN = 3;

    public static final int LOG_INFO = 3;

    public static final int LOG_DEBUG = 4;

    // counter variables
    int statusCounterA;

    int statusCounterB;

    long time;

    /** The current state of this engine. */
    private EngineStatus status;

    /**
     * Attenion with the recursions: normally subreports set this flag in the mainreport => call to everyone engine
     *
     * @param maxPageNo
     */
    @Override
    public void stopAfterPage( int maxPageNo )
    {
        ReportRenderer<?> r = reportContext;
        if( r != null )
        {
            // Zero or negative limits are stored as 0 in the same flags field that stop sets to
            // -1.
            if( maxPageNo <= 0 )
            {
                maxPageNo = 0;
            }
            r.flags = maxPageNo;
        }
    }

    /**
     * Stop the current active engine
     */
    public void stop()
    {
        stop( "API call Engine.stop()" );
    }

    /**
     * Stop the current active engine.
     *
     * @param reason reason for the stop. This is the text that will be used as message for the log file and the "exception" on the getPageDate
     *            call.
     */
    @Override
    public void stop( String reason )
    {
        try
        {
            ReportRenderer<?> r = reportContext;
            DocumentOutput p = documentOutput;

            if( r != null )
            {
                /*
                 * stop the presentation because there is a good chance that this was called to stop the engine if the output produces running
                 * errors in the Engine Thread
                 */
                if( p == null || p.getPageCount() <= 0 )
                {
                    // An error is only recorded when no page exists yet. Pages already produced
                    // stay readable after the stop.
                    if( lastError == null )
                    {
                        lastError = ReportExceptionFactory.createReportException( ReportErrorCode.stopped, reason );
                    }
                }
                // The renderer output is finished before the document output is stopped.
                r.finishOutput( true ); // finish the output because the engine is finished
            }
            if( p != null )
            {
                p.stop( reason );
            }
            if( r != null )
            {
                if( BaseUtils.isDebug() )
                {
                    if( reason == null || reason.trim().length() == 0 )
                    {
                        BaseUtils.debug( new Throwable( "stop engine " + this ) );
                    }
                    else
                    {
                        BaseUtils.debug( "stop engine " + this + " because: " + reason );
                    }
                }
                // -1 in the flags marks a stopped renderer. The main report and every subreport
                // are marked, and their running statements are cancelled.
                r.flags = -1;
                cancelStatement( r );
                ArrayList<ReportRenderer<?>> subReps = r.subReports;
                if( subReps != null )
                {
                    for( int i = 0; i < subReps.size(); i++ )
                    {
                        ReportRenderer<?> sub_r = subReps.get( i );
                        sub_r.flags = -1;
                        cancelStatement( sub_r );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            // we can not do anything very important at this time
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
    }

    public boolean isPageLimitExceeded()
    {
        return documentOutput != null && documentOutput.isPageLimitExceeded();
    }

    /**
     * Stops execution of all currently running reports. This command will
     * stop the data fetching and the layout process. <br>
     * Attention with the recursions: normally subreports set this flag in the mainreport => call to everyone engine<br>
     * Attention with the web application server this method can corrupt the service => use this very carefull
     */
    public static void stopAll()
    {
        Iterator<?> engines = activeEngines.keySet().iterator();
        while( engines.hasNext() )
        {
            Engine e = (Engine)engines.next();
            // Each entry is removed before its engine is stopped, so the weak map is empty once
            // the loop ends.
            engines.remove();
            if( e == null ) continue; // the engine may already be garbage collected
            e.stop( "API call Engine.stopAll()" );
        }
    }

    /**
     * cancel statement using by report render r
     */
    private static void cancelStatement( ReportRenderer<?> r )
    {
        // The statement is both cancelled and closed, since either one alone may not release a
        // thread that is blocked on the database. Failures of either call are ignored.
        Statement stmt = r.statement;
        if( stmt != null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "cancel " + stmt.toString() );
            }
            try
            {
                /*
                 * if the statement is long running the method cancel cancels it!
                 */
                stmt.cancel();
            }
            catch( Throwable e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
            }
            try
            {
                /*
                 * if the statement is stopped by waiting for data it ends
                 */
                stmt.close();
            }
            catch( Throwable e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
            }
        }

        // The row source is closed as well, so that engines fed with set data also stop reading.
        RowSource rs = r.getDataHandler().getRowSource();
        if( rs != null )
        {
            rs.close();
        }
    }

    /**
     * Set data from an SQL ResultSet.
     *
     * @param result The resultSet.
     * @throws NullPointerException
     * @throws SQLException if there are unexpected Error.
     * @throws ReportException
     * @category Database
     */
    public void setData( ResultSet result ) throws NullPointerException, SQLException, ReportException
    {
        checkReady();
        BaseUtils.info( "[Engine.setData] with ResultSet for report id: " + reportContext.reportId );

        if( result == null )
        {
            BaseUtils.warning( "[Engine.setData] The ResultSet that was specified with setData is null." );
            setDataWithoutColumns();
            return;
        }

        Database db = (Database)reportContext.getDatabaseTables().getDatasource( 0 ).getDatabase( false );
        // For a subreport whose database does not supply data per instance, the same result set is
        // filtered again for each instance instead of locally.
        boolean filterLater = !reportContext.isMainReport() && !db.getReportDataPerInstance();
        reportContext.getDataHandler().setFilterLater( filterLater );
        if( filterLater )
        {
            reportContext.getDataHandler().setFilterLocally( false );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "We will filter the result-set multiple times.  Please note that this may be inefficient; please consider overriding the database callback getReportDataPerInstance() to return true" );
            }
        }
        db.setResultSet( result, reportContext );
    }

    private DatabaseSetData getDatasetSetter( String tableinformations ) throws ReportException
    {
        DatabaseTables dt = reportContext.getDatabaseTables();
        for( int i = 0, k = dt.getDatasourceCount(); i < k; i++ )
        {
            Datasource ds = dt.getDatasource( i );
            // The first datasource that already has this table gets its data factory replaced by a
            // setter. A factory that is already a setter is reused.
            if( ds.getTableSourceIfExist( tableinformations ) != null )
            {
                DataFactory df = ds.getDataFactory();
                if( df instanceof DatabaseSetData )
                {
                    return (DatabaseSetData)df;
                }
                DatabaseSetData dsd = new DatabaseSetData();
                ds.setDataFactory( dsd );
                return dsd;
            }
        }
        // When no datasource has the table, the first datasource is asked for it, the result is
        // discarded, and null is returned.
        dt.getDatasource( 0 ).getTableSource( tableinformations );
        return null;
    }

    public void setData( String tableinformations, ResultSet result ) throws ReportException
    {
        getDatasetSetter( tableinformations ).setData( tableinformations, result );
    }

    public void setData( String tableinformations, String fieldn[], Object data[][] ) throws ReportException
    {
        getDatasetSetter( tableinformations ).setData( tableinformations, fieldn, data );
    }

    /**
     * Method for redirecting the standard log-message as well as driver log-messages to a different log stream. The method will redirect all
     * status messages, warnings and errors to the log stream set with this method.
     *
     * @see #setLogLevel(int)
     * @category Diagnosis
     * @param out is the printstream to write the log
     */
    public static void setLogStream( PrintStream out )
    {
        BaseUtils.setLogStream( out );
        // Database driver logging is only redirected when driver logging is enabled in the
        // configuration.
        if( ConfigKey.LOG_DRIVER.getCurrent().equals( Boolean.TRUE ) )
        {
            DriverManager.setLogStream( out );
        }
        if( BaseUtils.getLogStream() != out )
        {
            BaseUtils.setLogStream( out );
        }
    }

    /**
     * Method for setting the informational level for logging. You can set any of the predefined Levels in the class BaseUtils.
     *
     * @category Diagnosis
     * @param level is the level for logging information
     */
    public static void setLogLevel( int level )
    {
        BaseUtils.setLogLevel( level );
    }

    /**
     * Gets the log stream.
     *
     * @return the log stream
     */
    public static PrintStream getLogStream()
    {
        return BaseUtils.getLogStream();
    }

    /**
     * Gets the log level.
     *
     * @return the log level
     */
    public static int getLogLevel()
    {
        return BaseUtils.getLogLevel();
    }

    /**
     * This method allows setting the group selection formula (group filter) of the report file localy.
     *
     * @param gf group selection formula to set for report
     * @throws ReportException
     * @category Functions
     */
    public void setGF( String gf ) throws ReportException
    {
        checkReady();
        BaseUtils.info( "Set GF: " + gf );
        // The old group selection releases its references before it is replaced, and the new one
        // registers its references after its formula is set.
        if( reportContext.getReservedFieldB() != null )
        {
            reportContext.getReservedFieldB().resetReferences();
        }

        reportContext.setReservedFieldB( new FormulaField( reportContext ) );
        reportContext.getReservedFieldB().setFormulaType( 2 );
        reportContext.getReservedFieldB().setFormula( gf );

        if( reportContext.getReservedFieldB() != null )
        {
            reportContext.getReservedFieldB().setReferences();
        }
    }

    /**
     * Get the group selection formula (GF) of the engine.
     *
     * @return The GF
     * @throws ReportException
     * @category Functions
     */
    public String getGF() throws ReportException
    {
        checkReady();
        if( reportContext.getReservedFieldB() == null )
        {
            return null;
        }
        return reportContext.getReservedFieldB().getFormula();
    }

    /**
     * Gets the group selection formula field of the engine.
     *
     * @return the GF field.
     * @throws ReportException
     */
    public FormulaField getGFField() throws ReportException
    {
        checkReady();
        return reportContext.getReservedFieldB();
    }

    /**
     * This method allows setting the record selection formula (record filter) of the report file localy.
     *
     * @param sf record selection formula to set for report
     * @throws ReportException
     * @category Functions
     */
    public void setSF( String sf ) throws ReportException
    {
        checkReady();
        BaseUtils.info( "Set SF: " + sf );
        if( reportContext.getReservedFieldA() != null )
        {
            reportContext.getReservedFieldA().resetReferences();
        }
        reportContext.setReservedFieldA( new FormulaField( reportContext ) );
        // The record selection uses formula type 1 and the fixed name Record_Selection, matching
        // the one created for subreport links.
        reportContext.getReservedFieldA().setFormulaType( 1 );
        reportContext.getReservedFieldA().setFormula( sf );
        reportContext.getReservedFieldA().name = "Record_Selection";
        reportContext.getReservedFieldA().setReferences();
    }

    /**
     * Get the record selection formula (SF) of the engine.
     *
     * @return the SF
     * @throws ReportException
     * @category Functions
     */
    public String getSF() throws ReportException
    {
        FormulaField formulafield = getSFField();
        return formulafield != null ? formulafield.getFormula() : null;
    }

    /**
     * Gets the record selection formula field (SF) of the engine.
     *
     * @return the SF field.
     * @throws ReportException
     */
    public FormulaField getSFField() throws ReportException
    {
        checkReady();
        return reportContext.getReservedFieldA();
    }

    /**
     * Set a prompt value.
     *
     * @param prompt the prompt value
     * @param No number of prompt value in the report
     * @throws ReportException
     * @category Functions
     */
    @Override
    public void setPrompt( String prompt, int No ) throws ReportException
    {
        checkReady();

        BaseUtils.info( "Set Prompt[" + No + "]: " + prompt );
        // Negative numbers are ignored with a log entry instead of an exception.
        if( No < 0 )
        {
            BaseUtils.info( "Prompt Index out of range" );
            return;
        }
        ReportRenderer<?> r = reportContext;

        // Prompt numbers run across the main report and then each subreport in order. For example,
        // with 3 main prompts and 2 in the first subreport, number 4 selects that subreport's
        // prompt at index 1.
        int reportID = 0;
        // Subtracts the prompt count of the renderer that was just checked and moves on to the
        // next subreport. Running past the last subreport leaves r null.
        while( No >= r.getPromptFields().length && reportContext.subReports != null )
        {
            No -= r.getPromptFields().length;
            r = null;
            if( reportContext.subReports.size() <= reportID )
            {
                break;
            }
            r = reportContext.subReports.get( reportID++ );
        }
        // An index beyond all prompts is only logged and does not throw.
        if( r == null || No >= r.getPromptFields().length )
        {
            BaseUtils.info( "Prompt Index out of range" );
        }
        else
        {
            PromptField field = r.getPromptFields()[No];
            if( field == null )
            {
                throw new IllegalStateException( "No PromptField for " + prompt + " at r.prompts[" + No + "]" );
            }
            setPromptValue( field, prompt );
        }
    }

    /**
     * Sets a prompt value by the parameter name.
     *
     * @param promptName the name of the prompt field like specified in the designer
     * @param prompt the prompt value
     * @throws ReportException
     * @category Functions
     */
    @Override
    public void setPrompt( String promptName, String prompt ) throws ReportException
    {
        checkReady();
        ReportRenderer<?> r = reportContext;
        if( promptName == null )
        {
            return;
        }
        BaseUtils.info( "Set Prompt[" + promptName + "]: " + prompt );

        PromptField pf = r.findPromptField( promptName );
        if( pf != null )
        {
            setPromptValue( pf, prompt );
        }
        else
        {
            BaseUtils.warning( "prompt could not be found!" );
        }
    }

    /**
     * Convert the data String into a prompt value.
     *
     * @param pf the prompt field to use for the prompt value
     * @param data the prompt value as String
     * @throws ReportException
     */
    void setPromptValue( PromptField pf, String data ) throws ReportException
    {
        // A null value is treated like an empty string, so every prompt can be reset without
        // special handling by the caller.
        if( data == null )
        {
            data = "";
        }
        boolean isStringPrompt = false;
        String trimmed = data.trim();
        // Multi-value input must be an array literal. A value that is not bracketed is wrapped,
        // unless it starts with the FORMULA: prefix (in any letter case) or is blank.
        if( !trimmed.toUpperCase().startsWith( "FORMULA:" ) && pf.multi && trimmed.length() > 0 )
        {
            // a multi value prompt must be enclosed in brackets
            if( trimmed.charAt( 0 ) != '[' || trimmed.charAt( trimmed.length() - 1 ) != ']' )
            {
                // Unquoted input for value type 11 is quoted before it is wrapped. For example,
                // 1,5 becomes ["1,5"] and stays one string instead of being read as numbers split
                // at the decimal comma.
                if( pf.valueType == 11 && trimmed.charAt( 0 ) != '\"' && trimmed.charAt( 0 ) != '\'' )
                {
                    // quote the string, otherwise formula compiler will quote it
                    // if number decimal is comma will error
                    trimmed = "\"" + trimmed + "\"";
                }
                // After this line a bracketed value such as [a] is left as it is, and a b becomes
                // [a b].
                data = '[' + trimmed + ']';
            }
        }
        else if( trimmed.length() > 1 && ( ( trimmed.charAt( 0 ) == '\"' && trimmed.charAt( trimmed.length() - 1 ) == '\"' )
                        || ( trimmed.charAt( 0 ) == '\'' && trimmed.charAt( trimmed.length() - 1 ) == '\'' ) ) )
        {
            // A value with matching double or single quotes at both ends counts as a string
            // literal. It skips FORMULA: handling below and is handed to the formula compiler with
            // its quotes intact.
            isStringPrompt = true; // must keep the quotes of the prompt value!
        }

        try
        {
            int valuetype = pf.valueType;
            boolean promptFormula = false;
            // The prefix check is case-insensitive. Exactly the 8 characters of FORMULA: are cut
            // off, and the remainder is evaluated as a formula.
            if( !isStringPrompt && data.toUpperCase().startsWith( "FORMULA:" ) )
            {
                promptFormula = true;
                data = data.substring( 8 );
            }

            Object value;
            // Value type 14 is taken as Base64 text and stored as the decoded bytes. Base64 that
            // does not decode ends in the catch block below.
            if( valuetype == 14 )
            {
                value = Base64.getDecoder().decode( data );
            }
            else if( valuetype == 11 && !pf.multi && !promptFormula && !isStringPrompt && pf.getDiscreteOrRangeType() == 0 )
            {
                // the prompt is a plain string, nothing to evaluate
                value = data;
            }
            else
            {
                // call the compiler for evalution of the data to the correct type
                FormulaContext3 fc = reportContext.getFormulaContext().createFormula( data, false, 0, 0, null, null );
                fc.setName( "ProfilePrompt" );
                try
                {
                    fc.compile();
                    value = fc.evaluate();
                }
                catch( FormulaException fe )
                {
                    BaseUtils.printStackTrace( fe );
                    throw ReportExceptionFactory.createReportExceptionWithCause( fe, ReportErrorCode.InvalidPromptValue, data, pf.getName() );
                }
            }
            // A value that the formula evaluation returns as an Evaluable is kept as such, so it
            // can be evaluated again later. Any other result clears the stored Evaluable.
            pf.setEvaluable( value instanceof Evaluable ? (Evaluable)value : null );
            pf.value = value;
            if( pf.getValue() != null )
            {
                if( pf.multi )
                {
                    if( !( pf.getValue() instanceof Object[] ) )
                    {
                        // A single value for a multi prompt is wrapped into a one-element array,
                        // so the loop below always sees an Object array.
                        pf.value = new Object[] { pf.getValue() };
                    }
                    for( int i = 0; i < ( (Object[])pf.getValue() ).length; i++ )
                    {
                        Object v = ( (Object[])pf.getValue() )[i];
                        // date values of datetime prompts are converted to Timestamp
                        if( valuetype == 15 && v instanceof java.sql.Date )
                        {
                            // The Timestamp replaces the date in the array itself, so the
                            // converted value is the one that stays in the prompt.
                            v = new Timestamp( ( (java.sql.Date)v ).getTime() );
                            ( (Object[])pf.getValue() )[i] = v;
                        }
                        if( valuetype == 11 )
                        {
                            // For value type 11 only the check uses the string form. The array
                            // element itself is not replaced here.
                            v = String.valueOf( v );
                        }
                        PromptField.checkValueType( v, valuetype, pf.name, pf.getValueTypeString() );
                    }
                }
                else
                {
                    // date values of datetime prompts are converted to Timestamp
                    if( valuetype == 15 && pf.getValue() instanceof java.sql.Date )
                    {
                        value = new Timestamp( ( (java.sql.Date)pf.getValue() ).getTime() );
                        pf.value = value;
                    }
                    // For value type 11 a range value stays a FormulaRange when the prompt allows
                    // ranges. Every other value is stored as its String form.
                    if( valuetype == 11 && ( pf.getDiscreteOrRangeType() == 0 || !( value instanceof FormulaRange ) ) )
                    {
                        pf.value = String.valueOf( pf.getValue() );
                    }
                    PromptField.checkValueType( pf.getValue(), valuetype, pf.name, pf.getValueTypeString() );
                }
            }
            // valueSet is only reached after every conversion and type check has passed.
            pf.valueSet = true;
        }
        catch (Throwable e)
        {
            // On any failure the prompt is left unset with no value, rather than half-assigned,
            // and the cause is rethrown as a ReportException.
            if( pf != null )
            {
                pf.value = null;
                pf.valueSet = false;
            }
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Sets all prompt values in the order of the prompt fields of the report.
     *
     * @param prompts the prompt values as Vector of String
     * @throws ReportException
     * @category Functions
     */
    @Deprecated
    public void setPrompts( Vector<?> prompts ) throws ReportException
    {
        checkReady();
        BaseUtils.info( "Set Prompts: " + prompts );

        if( reportContext.getPromptFields() == null )
        {
            reportContext.setPromptFields( new PromptField[0] );
        }
        for( int i = 0; i < reportContext.getPromptFields().length; i++ )
        {
            if( prompts.size() > i )
            {
                setPromptValue( reportContext.getPromptFields()[i], (String)prompts.elementAt( i ) );
            }
        }
    }

    /**
     * Get one of the prompt values.
     *
     * @param No number of the value
     * @return the Object
     * @throws ReportException
     * @throws IndexOutOfBoundsException if there is no prompt with index No
     * @category Functions
     */
    public Object getPrompt( int No ) throws ReportException
    {
        checkReady();
        // Prompt numbers here start at 0 and refer to the current report only.
        if( reportContext.getPromptFields() == null || reportContext.getPromptFields().length <= No || No < 0 )
        {
            throw new IndexOutOfBoundsException();
        }

        return reportContext.getPromptFields()[No].getValue();
    }

    /**
     * Gets the prompt field by the parameter name
     *
     * @param ParamName the name of the prompt field like specified in the designer
     * @return the Object
     * @throws ReportException
     * @category Functions
     */
    @Override
    public PromptField getPromptField( String ParamName ) throws ReportException
    {
        checkReady();
        return reportContext.findPromptField( ParamName );
    }

    /**
     * Gets the number of prompts found in this report.
     *
     * @return the prompts count
     * @category Functions
     */
    public int getPromptCount()
    {
        return reportContext.getPromptFields().length;
    }

    /**
     * Method for input of SQL-statements to use for reporting and overrides the SQL of the report produced by the designer.
     *
     * @param SQLExpr SQL-statement
     * @throws ReportException if an unexpected Error occurred
     * @category Database
     */
    public void setSql( String SQLExpr ) throws ReportException
    {
        DatabaseTables dt = getDatabaseTables();
        dt.addSqlQuery( SQLExpr, createUniqueQueryAlias(), dt.getDatasource( 0 ), true );
    }

    /**
     * set SQL expression but ignore missing tables and columns
     *
     * @param SQLExpr a single SQL statement
     * @throws ReportException if the expression fails
     */
    public void setSqlIgnoreMetaData( String SQLExpr ) throws ReportException
    {
        DatabaseTables dt = getDatabaseTables();
        dt.addSqlQuery( SQLExpr, createUniqueQueryAlias(), dt.getDatasource( 0 ), false );
    }

    /**
     * Creates a unique alias name for setSQL().
     *
     * @throws ReportException
     */
    private String createUniqueQueryAlias() throws ReportException
    {
        String queryName = "Query";
        String queryNameInc = queryName;
        boolean found = true;
        int zaehlerExt = 1;
        DatabaseTables dt = getDatabaseTables();
        if( dt != null )
        {
            while( found )
            {
                // The alias list is rebuilt on each pass. Candidates are Query, Query_1, Query_2
                // and so on, compared without regard to letter case.
                StringList alreadyUsedAliases = new StringList();
                for( int ds = 0, dk = dt.getDatasourceCount(); ds < dk; ds++ )
                {
                    Datasource db = dt.getDatasource( ds );
                    for( int i = 0; i < db.getTableSourceCount(); i++ )
                    {
                        Tablesource ts = db.getTableSource( i );
                        alreadyUsedAliases.addElement( ts.getAlias() );
                    }
                }
                if( alreadyUsedAliases.containsIgnoreCase( queryNameInc ) )
                {
                    queryNameInc = queryName + "_" + ( zaehlerExt++ );
                }
                else
                {
                    found = false;
                }
            }
        }

        return queryNameInc;
    }

    /**
     * Method for input of SQL-statements to use for reporting that overrides the SQL of the report produced by the designer. The
     * statement is added with the alias "Query".
     *
     * @param SQLExpr SQL-statement
     * @param indexze not used
     * @throws ReportException
     * @category Database
     */
    public void setSql( String SQLExpr, boolean indexze ) throws ReportException
    {
        DatabaseTables dt = getDatabaseTables();
        // This variant always uses the alias Query, even if that alias already exists.
        dt.addSqlQuery( SQLExpr, "Query", dt.getDatasource( 0 ), true );
    }

    /**
     * Gets the complete sql statement of all databases as an array, which will be executed for the report.
     *
     * @param limitedListToVisible if true, return only visible prompted statements
     * @return an array of SQL-statements
     * @throws ReportException is thrown if no report file is loaded
     */
    public String[] getDefaultSqlOfAllStatements( boolean limitedListToVisible ) throws ReportException
    {
        checkNotFinished();
        // Without used prompts a single empty statement is returned, and no SQL is generated.
        if( !reportContext.hasUsedPrompts() ) return new String[] { "" };
        String[] sqls = null;
        DatabaseTables dt = getDatabaseTables();
        try
        {
            sqls = dt.getSqlStatements( limitedListToVisible );
        }
        catch( ReportException e )
        {
            BaseUtils.error( "Connection refused." );
            BaseUtils.error( e );
        }
        // If generating the statements fails or returns nothing, the default SQL of each
        // datasource is returned instead.
        if( sqls != null && sqls.length > 0 )
        {
            return sqls;
        }
        StringList list = new StringList();
        for( int i = 0; i < dt.getDatasourceCount(); i++ )
        {
            list.addElement( dt.getDefaultSql( limitedListToVisible, dt.getDatasource( i ) ) );
        }
        return list.toArray();
    }

    /**
     * Sets the username used for database login.
     *
     * @param UserName user name for login in database
     * @throws ReportException if an unexpected Error occurred.
     * @category Database
     */

    public void setUser( String UserName ) throws ReportException
    {
        checkReady();
        BaseUtils.info( "Set User: " + UserName );
        // Only the first datasource of the main report and of each subreport receives the user
        // name.
        reportContext.getDatabaseTables().getDatasource( 0 ).setUsername( UserName );
        if( reportContext.subReports != null )
        {
            for( int s = 0; s < reportContext.subReports.size(); s++ )
            {
                reportContext.subReports.get( s ).getDatabaseTables().getDatasource( 0 ).setUsername( UserName );
            }
        }
    }

    /**
     * Sets the password used for database login.
     *
     * @param Password password for database login.
     * @throws ReportException if an unexpected Error occurred.
     * @category Database
     */
    public void setPassword( String Password ) throws ReportException
    {
        checkReady();
        BaseUtils.info( "Set Password: ****" );
        reportContext.getDatabaseTables().getDatasource( 0 ).setPassword( Password );
        if( reportContext.subReports != null )
        {
            for( int s = 0, k = reportContext.subReports.size(); s < k; s++ )
            {
                reportContext.subReports.get( s ).getDatabaseTables().getDatasource( 0 ).setPassword( Password );
            }
        }
    }

    /**
     * This method sets an error message to the engine if an error occurs and the viewer to show a proper message about current report file unusability.
     *
     * @param message error message from the viewer
     * @category Format
     */
    public void setErrorMsg( String message )
    {
        errorMsg = message;
    }

    /**
     * Gets an error message from the engine or null if no error occurred
     *
     * @return the error message
     * @category Format
     */
    public String getErrorMsg()
    {
        return errorMsg;
    }

    /**
     * Get the Fields-Object of the report.
     *
     * @return Return the Fields of the Report.
     * @category Functions
     */
    public @Nonnull Fields getFields() throws ReportException
    {
        checkReady();
        return reportContext.getFields();
    }

    /**
     * Gets a sub engine.
     *
     * @param idx - Number of the sub-report to get
     * @return the Engine
     * @throws ReportException If there are no more subEngines or the user does not have access to use the subEngines.
     * @throws IndexOutOfBoundsException if the Engine is not available.
     * @category Basic
     * @see #getSubReportCount()
     */
    public Engine getSubReport( int idx ) throws ReportException
    {
        checkReady();
        ReportRenderer<?> subrender = reportContext.getSubReport( idx );
        return subrender.getEngine();
    }

    /**
     * Gets the Subreport Element referenzing this subreport.
     *
     * @return the subreport element or null if this is not a subreport
     * @see #getSubReportCount()
     */
    public Subreport getSubReportElement() throws ReportException
    {
        if( getParent() == null )
        {
            return null;
        }
        ArrayList<Section> sectionList = getParent().reportContext.getSections();
        for( int si = 0; si < sectionList.size(); si++ )
        {
            Section section = sectionList.get( si );
            for( int ei = 0; ei < section.getElementList().size(); ei++ )
            {
                if( section.getElementList().get( ei ) instanceof Subreport )
                {
                    // The subreport element is found by matching its subreport id with this
                    // report's id in the parent's sections.
                    if( ( (Subreport)section.getElementList().get( ei ) ).subreportId == reportContext.reportId )
                    {
                        return (Subreport)section.getElementList().get( ei );
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the number of sub reports for this report.
     *
     * @return the sub reports count
     * @throws ReportException if subreport initialize was not performed
     * @category Basic
     */
    public int getSubReportCount() throws ReportException
    {
        checkReady();
        return reportContext.getSubReportCount();
    }

    /**
     * Sets the DataSourceConfigurationName used for database login.
     *
     * @param DataSourceConfigurationName DataSourceConfigurationName for database login.
     * @throws ReportException if an unexpected Error occurred.
     * @category Database
     */

    public void setDataSourceConfigurationName( String DataSourceConfigurationName ) throws ReportException
    {
        checkReady();
        BaseUtils.info( "Set DataSourceConfigurationName:" + DataSourceConfigurationName );
        // Null is stored as an empty name.
        if( DataSourceConfigurationName == null )
        {
            DataSourceConfigurationName = "";
        }
        reportContext.getDatabaseTables().getDatasource( 0 ).setDataSourceConfigurationName( DataSourceConfigurationName );
        if( reportContext.subReports != null )
        {
            for( int s = 0; s < reportContext.subReports.size(); s++ )
            {
                reportContext.subReports.get( s ).getDatabaseTables().getDatasource( 0 ).setDataSourceConfigurationName( DataSourceConfigurationName );
            }
        }
    }

    /**
     * Returns the major version.
     *
     * @return major version
     */
    public static int getMajorVersion()
    {
        return new Version( getVersion() ).getMajor();
    }

    /**
     * Returns the minor version.
     *
     * @return minor version
     */
    public static int getMinorVersion()
    {
        return new Version( getVersion() ).getMinor();
    }

    /**
     * Returns the full version as String.
     *
     * @return full version
     */
    public static String getVersion()
    {
        return BaseUtils.getVersion();
    }

    /**
     * Return the url of the loaded report file.
     *
     * @return The Url of the loaded Report.
     * @throws ReportException when the engine is already finished
     * @category Basic
     * @see #setReportFile(URL)
     */
    public URL getReportFile() throws ReportException
    {
        checkNotFinished();
        return reportContext.getBaseUrl();
    }

    /**
     * Returns the summary info of the report.
     *
     * @return the summary info of the report.
     * @throws ReportException
     */
    public SummaryInfo getSummaryInfo() throws ReportException
    {
        checkReady();
        return reportContext.getSummaryInfo();
    }

    /**
     * Returns the Translations of the report. If the report has no translations yet, an empty translations object is created.
     *
     * @return the Translations Object associated to this engine/report.
     */
    public Translations getTranslations() throws ReportException
    {
        checkReady();
        Translations translations = reportContext.getTranslations();
        if( translations == null )
        {
            // previously there was no translation table (or no entry for this report)?
            translations = TranslationExporter.createTranslations();
            reportContext.setTranslations( translations );
        }
        return translations;
    }

    /**
     * Returns the title of the report which contains translations.
     *
     * @return the title of the report which contains translations.
     */
    public String getReportTitle() throws ReportException
    {
        checkReady();
        SummaryInfo si = reportContext.getSummaryInfo();
        return si.getReportTitle();
    }

    /**
     * Sets the title of the report which contains translations.
     *
     * @param title New title.
     */
    public void setReportTitle( String title ) throws ReportException
    {
        checkReady();
        SummaryInfo si = reportContext.getSummaryInfo();
        si.setReportTitle( title );
    }

    /**
     * Sets the time needed for running this engine. Helper method to calculate the RenderCache
     *
     * @param time the time to set
     * @category Diagnosis
     */
    public void setTime( long time )
    {
        this.time = time;
    }

    /**
     * Returns the time needed for running this engine. Helper method to calculate the RenderCache
     *
     * @return the time
     * @category Diagnosis
     */
    public long getTime()
    {
        return time;
    }

    /**
     * Returns the memory used by the cache. This can be used to decide if the cache should be kept.
     *
     * @return the memory used by the cache in bytes.
     * @category Diagnosis
     */
    public int getCacheSize()
    {
        int result = 0;
        if( documentOutput == null )
        {
            return result;
        }

        // Pages are counted from 1 and fonts from 0. The group tree is added last.
        for( int i = 1; i <= documentOutput.getPageCount(); i++ )
        {
            byte[] data = documentOutput.getPageData( i );
            if( data != null )
            {
                result += data.length;
            }
        }
        for( int i = 0; i < documentOutput.getFontCount(); i++ )
        {
            byte[] data = documentOutput.getFontData( i );
            if( data != null )
            {
                result += data.length;
            }
        }
        byte[] data = documentOutput.getGroupTree();
        if( data != null )
        {
            result += data.length;
        }
        return result;
    }

    /**
     * Loads the report from the given URL or file name.
     *
     * @param urlOrFileName the URL or the file name of the report
     * @throws ReportException if the report could not be found or loaded
     */
    public void setReportFile( String urlOrFileName ) throws ReportException
    {
        try
        {
            // A name is resolved through the report locator first, then tried as a URL, and only
            // then used as a file path.
            URL url = ReportLocator.getReportUrl( urlOrFileName );
            if( url == null )
            {
                try
                {
                    url = new URL( urlOrFileName );
                }
                catch( MalformedURLException e )
                {
                    // A colon after the third character means a URL scheme and is rethrown as
                    // malformed. A drive letter such as C:\r.rpt (colon at index 1) is still
                    // treated as a file path.
                    if( urlOrFileName.indexOf( ':' ) > 2 )
                    {
                        throw e;
                    }
                    url = IOFunctions.getFileURL( urlOrFileName );
                }
            }
            setReportFile( url );
            return;
        }
        catch( MalformedURLException e )
        {
            Object[] params = new Object[] { urlOrFileName };
            ReportException ee = ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.RptNotFound, params );
            // The failure is stored as the last error, so a later readiness check reports it
            // again.
            lastError = ee;
            throw ee;
        }
    }

    /**
     * Replaces the URL of the report.
     *
     * @param url The URL of the report.
     */
    public void relocateFile( URL url ) throws ReportException
    {
        checkNotFinished();

        reportContext.baseUrl = url;
    }

    /**
     * Loads the report.
     *
     * @param url specifies the url of the root report (rpt) file to execute. This url can be a local protocol file://. Example:
     *            file:///C:/files/hrportal.rptXML or file:///C:/files/hrportal.rpt. Alternatively a
     *            directory url can be specified containing all RT files (requiring directory access).
     * @throws ReportException Any error occurs.
     * @category Basic
     * @see #getReportFile()
     */
    public void setReportFile( URL url ) throws ReportException
    {
        checkNotFinished();
        try
        {
            BaseUtils.info( "setReportFile: " + url );
            // A report can only be loaded once per engine. A second call throws even if the first
            // load failed.
            if( reportContext.baseUrl != null )
            {
                throw ReportExceptionFactory.createReportException(ReportErrorCode.RptAlreadySet);
            }

            // The URL is stored before the permission check, so the report counts as set even when
            // the check fails.
            reportContext.baseUrl = url;
            PermissionChecker.checkExecuteRight( url );
            setErrorMsg( null );
            byte[] buffer = null;

            boolean isDirectory = IOFunctions.isDirectory( url );
            if( !isDirectory )
            {
                // Drive and repo URLs are read through the drive plugin, which also enforces its
                // access rules. A null result falls back to reading the URL directly.
                if( ServerPluginManager.getInstance().isPluginLoaded( "drive" ) && isDriveProtocol( url) )
                {
                    buffer = readDriveReportData( url );
                }
                if( buffer == null )
                {
                    buffer = IOFunctions.getFileBuffer( url );
                }
            }

            loadReportData( url, buffer, isDirectory );

        }
        catch( FileNotFoundException e )
        {
            Object param;
            // For file URLs the missing file itself is reported, and its absolute path is logged
            // at debug level.
            if( "file".equals( url.getProtocol() ) )
            {
                File f = IOFunctions.getFile( url );
                param = f;
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( f.getAbsolutePath() );
                }
            }
            else
            {
                param = url;
            }
            ReportException ree = ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.RptNotFound, param );
            lastError = ree;
            throw ree;
        }
        catch( Throwable e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            // Loading is marked finished in the statistics on every path, including failures.
            reportContext.getQueueState().finishLoading();
            // for memory debugging only: ignore output
            BaseUtils.debugMemory( "afterSetReportFile" );
        }
    }

    private boolean isDriveProtocol( @Nonnull URL url )
    {
        String protocol = url.getProtocol();
        return "drive".equals( protocol ) || "repo".equals( protocol );
    }

    /**
     * get the report data for the given report file name
     *
     * @param url the report url
     * @return rpt file content of <code>null</code> if there is no content
     * @throws AccessDeniedException if access to the report file is not allowed
     * @throws IOException on IOExceptions
     */
    private byte[] readDriveReportData( URL url ) throws AccessDeniedException, IOException
    {
        return DriveReportPermissionChecker.getReportData( url );
    }

    /**
     * open the report from the given buffer and the url and post the warning messages to the exception list
     *
     * @param url the report url
     * @param buffer the report data
     * @param isDirectory if the buffer data is an complete directory
     * @throws IOException
     * @throws ReportException
     * @throws UnsupportedEncodingException
     */
    void loadReportData( URL url, byte[] buffer, boolean isDirectory ) throws IOException, ReportException, UnsupportedEncodingException
    {
        RFReader rfReader = null;
        int sigType;
        // Signature type 5 stands for a report directory and 4 for a zip container. Any other
        // buffer is classified by its leading bytes.
        if( isDirectory )
        {
            sigType = 5;
        }
        else
        {
            FastByteArrayInputStream vIn = new FastByteArrayInputStream( buffer );
            FastBufferedInputStream bin = new FastBufferedInputStream( vIn );
            // A zip buffer is unpacked through the reader, and its inner content replaces the
            // buffer passed in.
            if( IOFunctions.isZipFile( bin ) )
            {
                rfReader = new RFReader( bin );
                buffer = rfReader.getContent();
            }
            if( rfReader != null )
            {
                if( rfReader.getMimetype() == null )
                {
                    throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidMimeType, "<null>");
                }
                // The stored mimetype is accepted only if it is a prefix of the expected report
                // mimetype. A missing mimetype is rejected earlier.
                if( !"application/crystalclear.report".startsWith( rfReader.getMimetype() ) )
                {
                    throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidMimeType, rfReader.getMimetype());
                }

                sigType = 4;
            }
            else
            {
                sigType = BaseUtils.checkSig( buffer );
            }
        }

        // Reference updates are suspended during loading, so that each parsed field does not
        // trigger updates. The references are built once after the switch.
        setAutoUpdate( true );
        try
        {
            switch( sigType )
            {
                case 1: // Load RDC RPT file
                {
                    RdcReportLoader rdcReportLoader = new RdcReportLoader();
                    try
                    {
                        rdcReportLoader.load( reportContext, url, buffer );
                    }
                    catch( ReportException e )
                    {
                        // Report exceptions pass through unchanged. Any other loader failure is
                        // wrapped as an invalid report and also kept as the last error.
                        throw e;
                    }
                    catch( Throwable cont )
                    {
                        BaseUtils.printStackTrace( cont );
                        lastError = ReportExceptionFactory.createReportExceptionWithCause( cont, ReportErrorCode.InvalidRptRDC, url );
                        throw (ReportException)lastError;
                    }
                    // A loaded report without a groups array cannot be rendered and is rejected as
                    // invalid.
                    if( reportContext.getGroups() == null )
                    {
                        throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidRptRDC, url);
                    }
                    getReportProperties().setXmlFormat( false );
                    break;
                }

                case 2: // Load XML RPT file
                {
                    BufferedReader in = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( buffer ), "UTF8" ) );
                    ParseContext pc = new ParseContext();
                    pc.parse( in, reportContext );
                    getReportProperties().setXmlFormat( true );
                    break;
                }

                case 4: // Load compressed XML report
                {
                    // The compressed format starts from an empty report. The base URL is set again
                    // because initialization may have replaced it.
                    RDC.initEmptyReport( this );
                    reportContext.baseUrl = url;
                    if( rfReader != null )
                    {
                        rfReader.initSummaryInfo( getSummaryInfo() );
                        setMetaProperties( rfReader.readMetaProperties() );
                    }
                    ReportXmlParser xmlParser = ReportXmlParser.create();
                    xmlParser.getParserMap().put( "KEY_RF_READER", rfReader );
                    xmlParser.parse( this, XMLTag.Report, buffer );
                    if( rfReader != null )
                    {
                        byte[] imgBuffer = rfReader.getThumbnail();
                        if( imgBuffer != null )
                        {
                            getSummaryInfo().setThumbnailData( imgBuffer );
                        }
                    }
                    // Translations are read from the container reader, which can be null for this
                    // signature type.
                    reportContext.setTranslations( TranslationExporter.readTranslations( rfReader ) );
                    setReportPropertiesFlag( true );
                    if( rfReader != null && rfReader.isContainingCoreData() )
                    {
                        CoreData.onLoadingReportWithCoreData( reportContext.getEngine(), rfReader, url );
                    }
                    GenericBreakPointProvider.checkJson( this );
                    break;
                }
                case 5: // Load a report directory
                    RDC.initEmptyReport( this );
                    RDC.loadReportDirectory( this, IOFunctions.getFile( url ), null );
                    break;
                default:
                    throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidRpt, url);
            }
        }
        finally
        {
            // Reference updates are switched back on even when loading fails.
            setAutoUpdate( false );
        }

        // Subreport links and field lists are resolved first, then the reference state is reset
        // and the references are rebuilt.
        initSubreportsAndFields();

        setReferenceState( 0 );
        initReferences();

        // Usage counters are only updated after a load that completed without an exception.
        Accumulator.countReportTemplates( url );
        Accumulator.countReportFormats( exportFormat );
    }

    /**
     * Reads a subreport of a report file: a new subreport engine gets the content that the file holds under the id,
     * Sub_&lt;id&gt;/content.xml.
     *
     * @param subreportId the id of the subreport
     * @param rfReader the reader of the report file
     * @throws ReportException if the subreport can not be read
     */
    void loadSubreport( int subreportId, RFReader rfReader ) throws ReportException
    {
        byte[] content = rfReader.getContent( subreportId );
        if( content == null )
        {
            return;
        }
        Engine subEngine = reportContext.createChildEngine().getEngine();
        RDC.initSubReport( subEngine, reportContext );
        subEngine.reportContext.reportId = subreportId;
        subEngine.reportContext.baseUrl = reportContext.baseUrl;
        subEngine.setAutoUpdate( true );
        try
        {
            ReportXmlParser xmlParser = ReportXmlParser.create();
            xmlParser.getParserMap().put( "KEY_RF_READER", rfReader );
            xmlParser.parse( subEngine, XMLTag.Report, content );
        }
        finally
        {
            subEngine.setAutoUpdate( false );
        }
    }

    private void checkExportFormatEnabled() throws ReportException
    {
        if( EngineUtils.isExportFormatEnabled( getReportProperties().getEnabledFormats(), exportFormat ) )
        {
            return;
        }
        throw ReportExceptionFactory.createReportException(ReportErrorCode.ExportFormatDisabled, exportFormat, reportContext.baseUrl);
    }

    private void initSubreportsAndFields() throws ReportException
    {
        ArrayList<Section> s = reportContext.getSections();

        for( int i = 0; i < s.size(); i++ )
        {
            Element[] elements = s.get( i ).getElements();
            for( int e = 0; e < elements.length; e++ )
            {
                Element element = elements[e];

                switch( element.elementType )
                {
                    case 39: // subreport
                        SubreportLink[] subreportLinks = ( (Subreport)element ).links;
                        for( int sfi = 0; sfi < subreportLinks.length; ++sfi )
                        {
                            SubreportLink link = subreportLinks[sfi];
                            try
                            {
                                // ensure the sub field of the link is resolved
                                link.getSubField();
                            }
                            catch( ReportException e1 )
                            {
                                BaseUtils.printStackTrace( e1 );
                            }
                        }
                    break;
                    default:
                }
            }
        }

        // Plain formulas are kept for the main report and for every subreport that is present.
        getFields().keepPlainFormulas();

        if( null != reportContext.subReports )
        {
            for( int i = 0; i < reportContext.subReports.size(); i++ )
            {
                ReportRenderer<?> subreportRenderer = reportContext.subReports.get( i );
                if( null != subreportRenderer )
                {
                    Fields subfields = subreportRenderer.getFields();
                    // A subreport without fields gets a new Fields object before its formulas are
                    // kept.
                    if( null == subfields )
                    {
                        subfields = new Fields( subreportRenderer );
                    }
                    subfields.keepPlainFormulas();
                }
            }
        }
    }

    /**
     * Gets a GroupTree which can be transformed into a xml structure with a transformation file.
     *
     * @return <code>XML</code> information about group tree
     * @throws ReportException A Error occurred while creating the GroupTree
     * @category Interactive
     * @see #getPageData(int)
     */
    public byte[] getGroupTree() throws ReportException
    {
        synchronized( lock )
        {
            // Blocks until rendering has finished, waking at least every 10 seconds. Interrupts
            // are swallowed and the wait resumes.
            while( !finished )
            {
                try
                {
                    lock.wait( 10000 ); // timeout 10 sec
                }
                catch( InterruptedException ie )
                { /* ignore */}
            }
        }
        // Returns null when no output was produced, for example after an error before the first
        // page.
        if( documentOutput != null )
        {
            return documentOutput.getGroupTree();
        }
        return null;
    }

    /**
     * Encapsulates the data from the drilldown request for setting subreport and drilldown properties before running.
     *
     * @param props passed parameters in properties
     * @throws ReportException if errors occur
     */
    void applySubreportProperties( String props ) throws ReportException
    {
        // An empty parameter string leaves the engine unchanged.
        if( props.length() == 0 )
        {
            return;
        }

        Properties prop = new Properties();
        ParameterApplier.parseQueryString( props, prop, false );

        // A positive type means drill-down. The engine is flagged, the renderer applies the
        // properties, and subreport handling is skipped.
        int drill_type = Integer.parseInt( prop.getProperty( "type", "0" ) );
        if( drill_type > 0 )
        {
            drillDownEngine = true;
            reportContext.applyDrillDown( prop );
            return;
        }

        // The subreport parameter is a zero-based index into the subreport list. A missing or
        // non-numeric value ends in the catch block below.
        String report = prop.getProperty( "subreport", null );
        try
        {
            int repId = Integer.parseInt( report );
            ReportRenderer<?> subContext = reportContext.subReports.get( repId );

            // copy paper orientation from main report
            ReportProperties rp = subContext.getReportProperties();
            // A paper orientation of 0 in the subreport is replaced by the main report's
            // orientation. The subreport keeps its own paper format.
            if( rp.getPaperOrient() == 0 )
            {
                rp.setPaperOrient( reportContext.getReportProperties().getPaperOrient(), rp.getPaperFormat() );
            }

            // copy translations: language must be set for sub reports
            subContext.setTranslations( reportContext.getTranslations() );

            // set they sub report to display
            Subreport subreport = null;
            // Sections and elements are searched from last to first. Element type 39 marks a
            // subreport element, and the search stops at the first one whose renderer matches.
            outer: for( int i = reportContext.getSections().size(); i-- > 0; )
            {
                Element[] elements = reportContext.getSections().get( i ).getElements();
                for( int j = elements.length; j-- > 0; )
                {
                    Element e = elements[j];
                    if( e.elementType == 39 )
                    {
                        Subreport subr = ( (Subreport)e );
                        subr.getEngine();
                        if( subr.renderer == subContext )
                        {
                            subreport = subr;
                            break outer;
                        }
                    }
                }
            }
            // The link conditions must be merged into the subreport's selection formula before the
            // engine switches to the subreport renderer.
            linkSubreportToSelection( subreport );

            subContext.baseUrl = reportContext.baseUrl;
            // From here on this engine renders the subreport as its own main report, on demand and
            // without nested subreports.
            bB = renderer = reportContext = subContext;
            reportContext.setEngine( this );
            reportContext.reportId = 0;
            reportContext.setOnDemand( true );
            reportContext.subReports = null;
            setErrorMsg( null );

            // apply the prompt values of the request to the sub report
            if( props.length() > 0 )
            {
                Enumeration<?> keys = prop.propertyNames();
                while( keys.hasMoreElements() )
                {
                    String key = (String)keys.nextElement();
                    int cut = -1;
                    // Keys of the form promptN set prompt number N. For example, prompt2=5 sets
                    // the prompt at index 2 of the new report.
                    if( key.startsWith( "prompt" ) )
                    {
                        cut = 6;
                    }
                    if( cut != -1 )
                    {
                        int promptNo = Integer.valueOf( key.substring( cut ) );
                        String value = prop.getProperty( key, null );
                        if( value != null )
                        {
                            setPrompt( value, promptNo );
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Every failure, including a missing subreport or a bad prompt key, is reported as one
            // invalid-argument error that carries the raw parameter string.
            BaseUtils.printStackTrace( e );
            Object[] params = new Object[] { "subreport#", props };
            throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidArgument, params);
        }
    }

    /**
     * Appends the condition of the given subreport link to a {@link StringBuilder}. If sb is <code>null</code> it will be created.
     *
     * @param sb builder to append
     * @param c the subreport link
     * @return changed builder or new one
     */
    private static StringBuilder appendSubreportLinkCondition( StringBuilder sb, SubreportLink c )
    {
        // A link without a subreport field adds nothing. The subreport field is compared with the link's prompt,
        // which takes the main report's value; each further link is joined with AND, for example
        // {B.x}={?Pm-A.x} AND {B.y}={?Pm-A.y}.
        if( null != c.subField )
        {
            if( sb == null )
            {
                sb = new StringBuilder( 100 );
            }
            else
            {
                sb.append( " AND " );
            }

            sb.append( "{" );
            sb.append( c.subField.getRefName() );
            sb.append( "}={" );
            sb.append( c.getPromptField().getRefName() );
            sb.append( "}" );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "SF=" + sb );
            }
        }
        return sb;
    }

    /**
     * Link record selection formula with subreport's link field. This methods requires that all
     * fields linked to the subreport are loaded. This is from elements that reference field names.
     * See also {@link #initReferences()}.
     *
     * @param subreport
     */
    static void linkSubreportToSelection( Subreport subreport )
    {
        // set selection formula only once;
        if( subreport.linksApplied )
        {
            return;
        }

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "setSubreportLinksToSF(" + subreport + ")" );
        }
        // The flag is set before the formula is built, so a failure below is not retried on a
        // later call.
        subreport.linksApplied = true;

        ReportRenderer<?> subReportContext = subreport.getEngine().reportContext;

        StringBuilder main = null;
        for( int i = 0; i < subreport.links.length; i++ )
        {
            SubreportLink c = subreport.links[i];
            try
            {
                main = appendSubreportLinkCondition( main, c );
            }
            catch( Exception e )
            {
                BaseUtils.printStackTrace( e );
            }
        }

        if( null != main )
        {
            // append all conditions
            FormulaField sf;
            // A subreport without a record selection gets a new one with the same formula type and
            // name that setSF uses.
            if( subReportContext.getReservedFieldA() == null )
            {
                subReportContext.setReservedFieldA( new FormulaField( subReportContext ) );
                subReportContext.getReservedFieldA().valueType = 8;
                subReportContext.getReservedFieldA().setFormulaType( 1 );
                subReportContext.getReservedFieldA().name = "Record_Selection";
            }
            sf = subReportContext.getReservedFieldA();
            String formula = subReportContext.getReservedFieldA() == null ? "" : subReportContext.getReservedFieldA().getFormula();
            try
            {
                // An empty selection is replaced by the link conditions. A non-empty one is
                // combined as (old) AND (links), so that the existing condition is kept.
                if( FormulaField.isEmpty( formula, subReportContext.getReservedFieldA().getSyntax() == 1002, subReportContext.getEngine() ) )
                {
                    sf.setFormula( main.toString() );
                }
                else
                {
                    sf.setFormula( "(" + formula + "\n) AND (" + main + "\n)" );
                }
            }
            catch( Exception e )
            {
                // A formula that cannot be set is only logged, and the subreport then runs without
                // the link filter.
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "PATCH SF: " + formula + " with " + main );
            }
        }
    }

    /**
     * Returns all sections of this report.
     *
     * @return All sections in the mainreport as unmodifiable list.
     * @throws ReportException If any error occurs.
     * @category Format
     */
    public List<Section> getSections() throws ReportException
    {
        checkNotFinished();
        return Collections.unmodifiableList( reportContext.getSections() );
    }

    /**
     * Gets an area. See documentation.
     *
     * @param idx index
     * @return the Area
     * @throws ReportException if not executed
     * @throws IndexOutOfBoundsException if the index is negative
     * @category Format
     * @see #REPORT_HEADER #PAGE_HEADER #DETAILS #REPORT_FOOTER #PAGE_FOOTER
     */
    @SuppressWarnings("ConstantConditions")
    public Area getArea( int idx ) throws ReportException
    {
        checkNotFinished();
        if( idx < 0 )
        {
            throw new IndexOutOfBoundsException();
        }

        switch( idx )
        {
            case REPORT_HEADER:
                return reportContext.reportHeaderArea;
            case PAGE_HEADER:
                return reportContext.pageHeaderArea;
            case DETAILS:
                return reportContext.detailArea;
            case REPORT_FOOTER:
                return reportContext.reportFooterArea;
            case PAGE_FOOTER:
                return reportContext.pageFooterArea;
        }

        // The only difference between the two layouts is which slot of the groups array counts as
        // the first group: slot 2 for the standard layout, slot 1 otherwise.
        if( reportContext.usesStandardAreaLayout() )
        {
            return getGroupArea( idx, 2 );
        }

        return getGroupArea( idx, 1 );
    }

    /**
     * Resolves a group header or footer from a flat area index. The parameter n is the slot of the
     * first group that is counted. It returns null when the report has no groups or when the index
     * is out of range.
     */
    private Area getGroupArea( int idx, int n )
    {
        if( reportContext.getGroups() == null )
        {
            return null;
        }

        // Area indices below 5 are the fixed areas handled in getArea, so group areas are counted
        // from 5 upwards. Anything that lands below zero here has no group area.
        idx -= 5; // for report header etc.
        if( idx < 0 )
        {
            return null;
        }

        // Maps the area index to a slot in the groups array; two consecutive indices share one
        // group. With the standard layout (start 2): idx 5 and 6 map to slot 2, and idx 7 and 8
        // map to slot 3. With start 1, idx 5 maps to slot 1.
        n = (idx - idx % 2) / 2 + n; // start with 1 for standard layout
        // The last entry of the groups array is never returned as a group area. Any index that
        // maps onto it or beyond it yields null rather than an exception.
        if( n > reportContext.getGroups().length - 2 )
        {
            return null;
        }

        Group group = reportContext.getGroups()[n];
        // Only entries whose element type is 30 give a header or footer. Any other entry in that
        // slot makes the method return null.
        if( group == null || group.getElementType() != 30 )
        {
            return null;
        }
        // An even offset selects the group header and an odd offset selects the footer. For
        // example, idx 5 is the header of the first mapped group and idx 6 is its footer.
        if( idx % 2 == 0 )
        {
            return group.headerArea;
        }
        return group.footerArea;
    }

    /**
     * This method can be used to get an area of the report.
     *
     * @param area Name of an Area
     * @return An Area-Object
     * @throws com.inet.report.ReportException When the report is not instantiated for this engine.
     * @category Format
     */
    public Area getArea( String area ) throws ReportException
    {
        checkNotFinished();
        return reportContext.getArea( area );
    }

    /**
     * Returns the count of areas in this report.
     *
     * @return the count of areas in this report.
     * @throws ReportException
     */
    public int getAreaCount() throws ReportException
    {
        checkReady();
        if( reportContext.getGroups() != null )
        {
            // Each groups entry contributes a header and a footer, and one is subtracted from the
            // total. For example, 4 entries give 7 areas. Without a groups array the count falls
            // back to the five fixed areas.
            return reportContext.getGroups().length * 2 - 1;
        }

        return 5;
    }

    /**
     * Get the DatabaseTables-Object of the report.
     *
     * @return The DatabaseTable of the Report.
     * @throws com.inet.report.ReportException When the report is not instantiated for this engine.
     * @category Database
     */
    public @Nonnull DatabaseTables getDatabaseTables() throws ReportException
    {
        checkReady();
        return reportContext.getDatabaseTables();
    }

    /**
     * Adds a new group after the last group in the Report. This method can be called to add a group in the report without using the designer.
     *
     * @param groupField the Field that should be used for the grouping.
     * @throws ReportException When the report is not instantiated for this engine or the file is not executed
     * @category Format
     */
    public @Nonnull Group addGroup( Field groupField ) throws ReportException
    {
        Group retGroup = createGroup( groupField );

        // the group name field of the new group must be added to the fields
        GroupField gf = getFields().addGroupNameField( retGroup );
        retGroup.groupNameField = gf;

        return retGroup;
    }

    /**
     * Create a new group by field. Attention: clients must add group name field to the fields and set the
     * group name field accordingly to the new group.
     *
     * @param field to group by
     * @return new group
     */
    @Nonnull Group createGroup( Field field ) throws ReportException
    {
        checkNotFinished();

        if( reportContext.getGroups() == null )
        {
            throw new IllegalStateException( "The report structure is corrupt. Please report this error." );
        }
        Group retGroup = new Group( field, reportContext );
        retGroup.setGroupInterval( 0 );

        // Build the new group array with the new group before the last entry.
        Group[] sections = new Group[reportContext.getGroups().length + 1];
        // The first entry of the groups array always stays in place. For the main report (reportId
        // 0) the second entry stays fixed as well, and new groups are only inserted between the
        // fixed leading entries and the fixed last entry.
        sections[0] = reportContext.getGroups()[0];
        int i = 1;
        // A main report needs at least 3 entries (two leading entries and a trailing one) and a
        // subreport needs at least 2. With fewer, the structure cannot take an inserted group and
        // an IllegalStateException is thrown.
        if( reportContext.reportId == 0 )
        {
            if( reportContext.getGroups().length < 3 )
            {
                throw new IllegalStateException("The report structure is corrupt. Please report this error.");
            }
            sections[1] = reportContext.getGroups()[1];
            i = 2;
        }
        else if( reportContext.getGroups().length < 2 )
        {
            throw new IllegalStateException("The report structure is corrupt. Please report this error.");
        }
        // Copies the existing inner groups unchanged. For example, main report [A,B,G1,C] becomes
        // [A,B,G1,new,C], so the new group is always the innermost one.
        for( ; i < sections.length - 2; i++ )
        {
            sections[i] = reportContext.getGroups()[i];
        }
        // The new group goes into the second-to-last slot, and the former last entry moves to the
        // end.
        sections[sections.length - 2] = retGroup;
        sections[sections.length - 1] = reportContext.getGroups()[reportContext.getGroups().length - 1];

        reportContext.setGroups( sections );
        // The header area and footer area each get one section that spans the printable width,
        // which is the paper width minus both margins.
        retGroup.headerArea = new Area( 31, reportContext );
        Section sG = retGroup.headerArea.addSection();
        sG.x = reportContext.getReportProperties().getMarginLeft();
        sG.width = reportContext.getReportProperties().getPaperWidth() - reportContext.getReportProperties().getMarginRight() - reportContext.getReportProperties().getMarginLeft();

        retGroup.footerArea = new Area( 32, reportContext );
        Section sGF = retGroup.footerArea.addSection();
        sGF.x = reportContext.getReportProperties().getMarginLeft();
        sGF.width = reportContext.getReportProperties().getPaperWidth() - reportContext.getReportProperties().getMarginRight() - reportContext.getReportProperties().getMarginLeft();
        return retGroup;
    }

    /**
     * Get the count of groups in the report.
     *
     * @return count of groups in the report
     * @throws com.inet.report.ReportException When the report is not instantiated for this engine.
     * @category Format
     */
    public int getGroupCount() throws ReportException
    {
        checkReady();
        return reportContext.getGroupCount();
    }

    /**
     * Remove the given group from the current calculations of summary fields
     *
     * @param groupObj to remove
     */
    public void removeGroup( Group groupObj ) throws ReportException
    {
        checkNotFinished();
        removeGroup( groupObj.indexOf() );
    }

    /**
     * Removes the group with the idx from its groupsection. This method can be called to remove a group in the report without using the
     * designer.
     *
     * @param idx the index of the group to remove, counting begins with 1
     */
    public void removeGroup( int idx ) throws ReportException
    {
        checkNotFinished();

        Group thisGroup = getGroup( idx );
        if( thisGroup == null )
        {
            return;
        }

        if( reportContext.summaryFields == null )
        {
            reportContext.summaryFields = new SummaryField[0];
        }
        // remove this group from all referencing summaryfields
        for( int j = 0; j < reportContext.summaryFields.length; j++ )
        {
            boolean remove = false;
            SummaryField summaryField = reportContext.summaryFields[j];
            // Summaries that change on this group and summaries that reset on it are both detached
            // from the group before the group itself is taken apart.
            if( summaryField.getGroup() == thisGroup )
            {
                summaryField.setChangeField( null );
                remove = true;
            }
            if( summaryField.resetGroup == thisGroup )
            {
                summaryField.setResetField( null );
                remove = true;
            }
            if( remove )
            {
                j--; // we have removed at least a summaryfield thus we must
                // look now in the same position
                if( summaryField.name.indexOf( thisGroup.getField().name ) > 0 )
                {
                    String field2nd = null;
                    if( summaryField.field2nd != null )
                    {
                        field2nd = summaryField.field2nd.name;
                    }

                    // A summary name that contains the group field name after its first character
                    // is regenerated without a group part. This keeps the name consistent with the
                    // cleared change and reset fields.
                    summaryField.name = SummaryField.generateName( summaryField.getField().name, null, summaryField.summaryOperation, field2nd );
                }

            }
        }
        ReferencedObject[] refs = thisGroup.getReferencedObjects();
        for( int k = 0; k < refs.length; k++ )
        {
            if( refs[k] instanceof Field )
            {
                Field field = (Field)refs[k];
                // Only fields that still point at this exact group lose their group link. Fields
                // referenced from elsewhere are left alone.
                if( thisGroup.equals( field.getGroup() ) )
                {
                    field.setGroup( null );
                }
            }
        }
        thisGroup.detach();
        thisGroup.resetReferences();

        if( thisGroup.groupNameField != null )
        {
            thisGroup.groupNameField.resetReferences();
        }

        thisGroup.groupValues = null;

        // Delete GroupName-Field.
        int grIdx = -1;
        // The index of the group name field is read before its group link is cleared. An index of
        // -1 means the field is not in the field list, and nothing is removed.
        if( thisGroup.groupNameField != null )
        {
            grIdx = thisGroup.groupNameField.indexOf();
        }
        if( grIdx > -1 )
        {
            getFields().removeGroupNameField( grIdx );
        }
        if( thisGroup.groupNameField != null )
        {
            thisGroup.groupNameField.setGroup( null );
        }
        thisGroup.groupNameField = null;

        // Delete the Groups-Array entry.
        Group[] newGroups = new Group[reportContext.getGroups().length - 1];
        int offset = 0;
        // Index correction for the main report's extra leading entry. For groups [A,B,G1,G2,C] and
        // idx 1, the entry at slot idx+offset = 2 (G1) is removed, giving [A,B,G2,C].
        if( reportContext.reportId == 0 )
        {
            offset = 1;
        }
        // Copies everything before the removed slot unchanged.
        for( int k = 0; k < idx + offset; k++ )
        {
            newGroups[k] = reportContext.getGroups()[k];
        }
        // Shifts the entries after the removed slot one position down. This stops before the old
        // last entry, which is placed separately below.
        for( int k = idx + offset + 1; k < newGroups.length; k++ )
        {
            newGroups[k - 1] = reportContext.getGroups()[k];
        }
        // The trailing entry of the groups array is always carried over as the last element.
        newGroups[newGroups.length - 1] = reportContext.getGroups()[reportContext.getGroups().length - 1];
        reportContext.setGroups( newGroups );
    }

    /**
     * Provides an object for every group containing all information about the specified group.
     *
     * @param Nr Number of the group in this report counting begins with 1
     * @return group information about one group
     * @throws ReportException
     * @throws IndexOutOfBoundsException if there is no group available that corresponds to the specified index
     * @category Format
     * @see #getGroupCount()
     */
    public Group getGroup( int Nr ) throws ReportException, IndexOutOfBoundsException
    {
        checkReady();
        return reportContext.getGroup( Nr - 1 );
    }

    /**
     * Method to get the Group from a corresponding field
     *
     * @param f Field that is had been used for a group before
     * @return group information about this group
     * @throws ReportException
     * @category Database
     */
    public Group getGroupByField( Field f ) throws ReportException
    {
        checkNotFinished();
        if( f == null )
        {
            return null;
        }

        for( int i = 0; i < reportContext.getGroups().length; i++ )
        {
            Field field = reportContext.getGroups()[i].getField();

            if( field != null && field.equals( f ) )
            {
                return reportContext.getGroups()[i];
            }
        }
        return null;
    }

    /**
     * Method for changing the position of a group
     *
     * @param nFrom Number of the Group in the Report that should be moved
     * @param nTo Number of the Group in the Report after the change
     * @throws ReportException if an unexpected Error occurred
     * @category Format
     * @see #getGroup(int)
     */
    public void moveGroup( int nFrom, int nTo ) throws ReportException
    {
        checkNotFinished();
        if( nFrom == nTo )
        {
            return;
        }

        Group groupFrom = getGroup( nFrom );
        Group groupTo = getGroup( nTo );
        // Both positions stay 0 if a group is not found in the array. This makes the moves below
        // operate on slot 0.
        int Hpos = 0;
        int Zpos = 0;
        Group[] newGroups = new Group[reportContext.getGroups().length];

        // Search for the Array-Positions.
        for( int i = 0; i < reportContext.getGroups().length; i++ )
        {
            if( reportContext.getGroups()[i] == groupFrom )
            {
                Hpos = i;
            }
            else if( reportContext.getGroups()[i] == groupTo )
            {
                Zpos = i;
            }
        }

        // Move the groups.
        if( Hpos > Zpos )
        {
            // Moving towards the front: the entries between the target and the source shift back
            // by one. For example, [a,b,c,d] moving slot 3 to slot 1 gives [a,d,b,c].
            for( int i = 0; i < Zpos; i++ )
            {
                newGroups[i] = reportContext.getGroups()[i];
            }
            newGroups[Zpos] = reportContext.getGroups()[Hpos];

            for( int i = Zpos; i < Hpos; i++ )
            {
                newGroups[i + 1] = reportContext.getGroups()[i];
            }
            for( int i = Hpos + 1; i < reportContext.getGroups().length; i++ )
            {
                newGroups[i] = reportContext.getGroups()[i];
            }
        }
        else
        {
            // Moving towards the end: the entries after the source, up to and including the
            // target, shift forward by one. For example, [a,b,c,d] moving slot 1 to slot 3 gives
            // [a,c,d,b].
            for( int i = 0; i < Hpos; i++ )
            {
                newGroups[i] = reportContext.getGroups()[i];
            }
            newGroups[Zpos] = reportContext.getGroups()[Hpos];

            // inclusive group to
            for( int i = Hpos + 1; i < Zpos + 1; i++ )
            {
                newGroups[i - 1] = reportContext.getGroups()[i];
            }
            for( int i = Zpos + 1; i < reportContext.getGroups().length; i++ )
            {
                newGroups[i] = reportContext.getGroups()[i];
            }
        }
        reportContext.setGroups( newGroups );
        // Listeners on the fields are told that the moved group's field changed, so that dependent
        // views can refresh.
        reportContext.getEngine().getFields().fireFieldRefresh( groupFrom.getField(), 3 );
    }

    /**
     * Clears all sections of the given engine.
     *
     * @param engine the Engine to empty sections
     */
    static void clearSections( Engine engine )
    {
        ArrayList<Section> v = engine.reportContext.getSections();
        for( int i = 0, k = v.size(); i < k; i++ )
        {
            v.get( i ).clearElements();
        }
    }

    /**
     * Clears all sections of this engine and of all sub reports.
     */
    void clearAllSections()
    {
        clearSections( this );
        if( reportContext.subReports != null )
        {
            for( int i = 0, k = reportContext.subReports.size(); i < k; i++ )
            {
                clearSections( reportContext.subReports.get( i ).getEngine() );
            }
        }
    }

    /**
     * This method allows setting the printdate of the report. The printdate can be accessed in the report using the reserved field PrintDate.
     *
     * @param printDate Date for printing
     * @throws ReportException if an unexpected Error occurred
     * @see #getPrintDate()
     * @category Basic
     */
    public void setPrintDate( Date printDate ) throws ReportException
    {
        checkNotFinished();
        reportContext.setReportDate( printDate );
    }

    /**
     * Get the print date for this report. If no print date is set, it is set when the report is executed.
     *
     * @return the current print date of this engine
     * @see #setPrintDate(Date)
     */
    public Date getPrintDate() throws ReportException
    {
        checkNotFinished();
        return reportContext.getReportDate();
    }

    /**
     * Method to get exceptions thrown while loading the report file.
     *
     * @return Array of Exceptions
     * @category Diagnosis
     * @see #setMsgListener(com.inet.report.RDC.MsgListener)
     */
    public Exception[] getLoadExceptions()
    {
        if( loadExceptions == null || loadExceptions.size() == 0 )
        {
            return null;
        }
        else
        {
            return loadExceptions.toArray( new Exception[loadExceptions.size()] );
        }
    }

    public void setMsgListener( RDC.MsgListener msgListener )
    {
        this.msgListener = msgListener;
    }

    public RDC.MsgListener getMsgListener()
    {
        return msgListener;
    }

    /**
     * Is this report a subreport.
     *
     * @return <code>true</code> this engine is a subreport
     * @throws ReportException
     * @category Basic
     */
    public boolean isSubEngine() throws ReportException
    {
        checkReady();
        return reportContext.reportId != 0;
    }

    /**
     * Returns the current state of this engine.
     *
     * @return EngineStatus, containing the current eventData, pageNr and totalPages
     */
    public EngineStatus getStatus()
    {
        // Only the main engine keeps a status; a sub engine rejects the call.
        if( this.subEngine )
        {
            throw new IllegalStateException( "EngineStatus is not available for a sub report! Call getStatus() on the main engine instead!" );
        }
        return this.status;
    }

    /**
     * Gets the currently effective report properties.
     *
     * @return the report properties
     */
    public ReportProperties getReportProperties() throws ReportException
    {
        checkNotFinished();
        return reportContext.getReportProperties();
    }

    /**
     * Returns the FacturX settings.
     *
     * @return facturX settings
     */
    public @Nonnull FacturXSettings getFacturXSettings() throws ReportException
    {
        checkNotFinished();
        return reportContext.getOrCreateFacturXSettings();
    }

    // ------------------------------------------------------------------------
    // RESET REFERENCES TO SECTIONS
    // ------------------------------------------------------------------------

    /**
     * reset all reported fields in the engine
     */
    void resetReferences() throws ReportException
    {
        // Tablesources
        TablesourceList tables = reportContext.getDatabaseTables().getTablesources();
        for( int ti = 0; ti < tables.size(); ti++ )
        {
            tables.get( ti ).resetReferences();
        }

        // table joins
        if( reportContext.getDatabaseTables().getJoins() != null )
        {
            List<?> joins = reportContext.getDatabaseTables().getJoins();
            for( int i = 0; i < joins.size(); i++ )
            {
                ( (Join)joins.get( i ) ).resetReferences();
            }
        }

        // reset 2 special reserved fields
        FormulaField field = getSFField();
        if( field != null )
        {
            field.resetReferences();
        }
        FormulaField resv = getGFField();
        if( resv != null )
        {
            resv.resetReferences();
        }

        Fields fields = getFields();

        //
        // generic Field handling without preset all references
        //

        // formulaFields
        for( int formulaFieldIndex = 0, formulaFieldCount = fields.getFormulaFieldsCount(); formulaFieldIndex < formulaFieldCount; formulaFieldIndex++ )
        {
            FormulaField formulaField = fields.getFormulaField( formulaFieldIndex );
            formulaField.resetReferences();
        }

        // groupnames
        for( int n = 0, k = fields.getGroupNameFieldsCount(); n < k; n++ )
        {
            GroupField p = fields.getGroupNameField( n );
            p.resetReferences();
        }

        // sql exprs
        for( int n = 0; n < fields.getSQLExpressionFieldsCount(); n++ )
        {
            SQLField p = fields.getSQLExpressionField( n );
            p.resetReferences();
        }

        // summarys
        for( int n = 0; n < fields.getSummaryFieldsCount(); n++ )
        {
            SummaryField p = fields.getSummaryField( n );
            p.resetReferences();
        }

        // sorts
        for( int n = 0; n < fields.getSortFieldsCount(); n++ )
        {
            SortField p = fields.getSortField( n );
            p.resetReferences();
        }

        // group arrays
        Group groups[] = reportContext.getGroups();
        for( int i = 0; i < groups.length; i++ )
        {
            groups[i].resetReferences();
        }

        // Prompts
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
        {
            PromptField f = fields.getPromptField( i );
            f.resetReferences();
        }
    }

    // ------------------------------------------------------------------------
    // SET REFERENCES TO SECTIONS
    // ------------------------------------------------------------------------

    /**
     * set the references of all fields in the engine
     */
    void setReferences() throws ReportException
    {
        // Tablesources
        TablesourceList tablesourceList = reportContext.getDatabaseTables().getTablesources();
        for( int tableIndex = 0; tableIndex < tablesourceList.size(); tableIndex++ )
        {
            Tablesource table = tablesourceList.get( tableIndex );
            table.setReferences();
        }

        // table joins
        if( reportContext.getDatabaseTables().getJoins() != null )
        {
            List<?> joins = reportContext.getDatabaseTables().getJoins();
            for( int j = 0; j < joins.size(); j++ )
            {
                ( (Join)joins.get( j ) ).setReferences();
            }
        }

        // set 2 special reserved fields
        FormulaField field = getSFField();
        if( field != null )
        {
            field.setReferences();
        }
        FormulaField resv = getGFField();
        if( resv != null )
        {
            resv.setReferences();
        }

        // generic Field handling without preset all references
        Fields fields = getFields();

        // formulaFields
        for( int formulaFieldIndex = 0; formulaFieldIndex < fields.getFormulaFieldsCount(); formulaFieldIndex++ )
        {
            FormulaField formulaField = fields.getFormulaField( formulaFieldIndex );
            formulaField.setReferences();
        }

        // groupnames
        for( int n = 0; n < fields.getGroupNameFieldsCount(); n++ )
        {
            GroupField p = fields.getGroupNameField( n );
            p.setReferences();
        }

        // sql exprs
        for( int n = 0; n < fields.getSQLExpressionFieldsCount(); n++ )
        {
            SQLField p = fields.getSQLExpressionField( n );
            p.setReferences();
        }

        // summarys
        for( int n = 0; n < fields.getSummaryFieldsCount(); n++ )
        {
            SummaryField p = fields.getSummaryField( n );
            p.setReferences();
        }

        // sorts
        for( int n = 0; n < fields.getSortFieldsCount(); n++ )
        {
            SortField p = fields.getSortField( n );
            p.setReferences();
        }

        // Prompts
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
        {
            PromptField f = fields.getPromptField( i );
            f.setReferences();
        }

        // group arrays
        Group[] groups = reportContext.getGroups();
        for( int i = 0; i < groups.length; i++ )
        {
            groups[i].setReferences();
        }

        if ( reportContext.getFacturXSettings() != null )
        {
            reportContext.getFacturXSettings().setReferences();
        }
    }

    /**
     * The state of the references in the engine: 0 = reset, 1 = building, 2 = ready.
     */
    private int referenceState = 0;

    void invalidateReferences()
    {
        // Only a finished build is invalidated. A build in progress (state 1) is left as it is.
        if( getReferenceState() == 2 )
        {
            setReferenceState( 0 );
        }
    }

    void initReferences() throws ReportException
    {
        // References may only be built from the reset state. Call invalidateReferences first to
        // rebuild them.
        if( getReferenceState() == 2 )
        {
            throw new IllegalStateException( "references already initialized" );
        }
        // State 1 marks the build as in progress. If an exception is thrown, the state stays at 1.
        setReferenceState( 1 );
        long l = System.currentTimeMillis();
        // All subreports are reset before the main report, and all subreports are set before the
        // main report. Main report fields can then resolve references into subreports that are
        // already set.
        for( int i = 0; i < getSubReportCount(); i++ )
        {
            getSubReport( i ).resetReferences();
        }
        resetReferences();
        for( int i = 0; i < getSubReportCount(); i++ )
        {
            getSubReport( i ).setReferences();
        }
        setReferences();
        // debug output with the time for resolving references
        if( reportContext.isMainReport() && BaseUtils.isDebug() )
        {
            l = System.currentTimeMillis() - l;
            BaseUtils.debug( ReportingServerPlugin.MSG.getMsg( "initRefCounter", l ) );
        }
        // State 2 is only reached after every subreport and the main report have set their
        // references.
        setReferenceState( 2 );
    }

    /**
     * Method to get a list of installed fonts the font name must be in quotes like \"Times New Roman\".
     *
     * @return list of font names for embedded fonts.
     * @category Design
     */
    public static List<FontFamily> getEmbeddableFontNames()
    {
        if( embeddableFonts == null )
        {
            embeddableFonts = FontPool.getFontInstalled();
        }
        return embeddableFonts;
    }

    /**
     * Returns all added clipping listeners.
     *
     * @return list of clipping listerners
     */
    ArrayList<ClippingListener> getClippingListeners()
    {
        return clippingListeners;
    }

    /** All registered clipping listeners */
    private transient ArrayList<ClippingListener> clippingListeners;

    /**
     * Add a clipping listener. The clipping listener will be notified for every clipped element.
     *
     * @param listener
     */
    public void addClippingListener( ClippingListener listener )
    {
        if( clippingListeners == null )
        {
            clippingListeners = new ArrayList<ClippingListener>();
        }
        clippingListeners.add( listener );
    }

    /**
     * Removes a previous added listener
     */
    public void removeClippingListener( ClippingListener listener )
    {
        if( clippingListeners == null )
        {
            return;
        }
        clippingListeners.remove( listener );
        // The list is dropped when it becomes empty, so getClippingListeners returns null when
        // there are no listeners.
        if( clippingListeners.size() == 0 )
        {
            clippingListeners = null;
        }
    }

    /**
     * Add a {@link EngineFinishListener} to the engine. This listener will be inform if error or render finish occurs.
     *
     * @param listener the listener to be called
     */
    public void addFinishListener( EngineFinishListener listener )
    {
        if( finishListeners == null )
        {
            finishListeners = new ArrayList<EngineFinishListener>();
            // The list is shared with the statistics object when it is created, so that later
            // additions are visible there too.
            statistics.setFinishListeners( finishListeners );
        }
        finishListeners.add( listener );
    }

    /**
     * Remove an existing {@link EngineFinishListener} from the engine. For more information see {@link #addFinishListener(EngineFinishListener)}
     *
     * @param listener the listener to be removed
     */
    public void removeFinishListener( EngineFinishListener listener )
    {

        if( finishListeners == null )
        {
            return;
        }
        finishListeners.remove( listener );
    }

    // ------------------------------------------------------------
    // Started and Finish Listeners
    // ------------------------------------------------------------

    /**
     * notify registered listeners if the rendering has started
     *
     * @param reportUrl the report url of the rendering reuest
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void fireStartedListeners( URL reportUrl )
    {
        for( EngineStartedListener listener : (List<EngineStartedListener>)(List)ServerPluginManager.getInstance().get( EngineStartedListener.class ) )
        {
            // A failing started listener is logged and does not prevent the rendering.
            try
            {
                listener.engineStarted( this, reportUrl );
            }
            catch (Throwable e)
            {
                BaseUtils.error( e );
            }
        }
    }

    /**
     * notify registered listeners if the rendering has finished
     *
     * @param reportUrl the report url of the rendering reuest
     * @param duration the rendering duration
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void fireFinishListeners( URL reportUrl, long duration )
    {
        EngineFinishEvent event = new EngineFinishEvent( this, reportUrl, duration );
        // fire first extension plugins
        for( EngineFinishListener listener : (List<EngineFinishListener>)(List)ServerPluginManager.getInstance().get( EngineFinishListener.class ) )
        {
            try
            {
                listener.engineFinish( event );
            }
            catch (Throwable e)
            {
                BaseUtils.error( e );
            }
        }
        // Plugin listeners are always notified first. Listeners registered on this engine follow
        // in reverse order of registration.
        if( finishListeners == null )
        {
            return;
        }
        // Each listener call is guarded, so one failing listener does not stop the others.
        for( int i = finishListeners.size() - 1; i >= 0; i-- )
        {
            try
            {
                finishListeners.get( i ).engineFinish( event );
            }
            catch (Throwable e)
            {
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * Returns all formula fields which references a specific variable. The client can replace variable names or to check if a variable is
     * used in a formula.
     *
     * @param varName The name of the variable in a formula.
     * @return The array of formula fields.
     * @throws ReportException If engine not executed.
     */
    public FormulaField[] getVariableReferences( String varName ) throws ReportException
    {
        checkNotFinished();
        return reportContext.getFormulaContext().getVariableReferences( varName );
    }

    /**
     * The field types of the Field tag in the report XML.
     */
    private enum FieldType {
        FormulaField, RecordSelection, GroupSelection, PromptVarField, SqlExprField, SummaryField, SortField, GroupNameField, UserFunction;

        /**
         * Maps the type attribute of a Field tag to its kind. forName returns null for unknown or
         * missing types.
         */
        private static HashMap<String, FieldType> fieldTypesByName = new HashMap<String, FieldType>();
        static
        {
            fieldTypesByName.put( "FormulaField", FormulaField );
            fieldTypesByName.put( "RecordSelection", RecordSelection );
            fieldTypesByName.put( "GroupSelection", GroupSelection );
            fieldTypesByName.put( "PromptVarField", PromptVarField );
            fieldTypesByName.put( "SqlExprField", SqlExprField );
            fieldTypesByName.put( "SummaryField", SummaryField );
            fieldTypesByName.put( "SortField", SortField );
            fieldTypesByName.put( "GroupNameField", GroupNameField );
            fieldTypesByName.put( "UserFunction", UserFunction );
        }

        private static FieldType forName( String name )
        {
            return fieldTypesByName.get( name );
        }
    }

    // ------------------------------------------------------------
    // PARSER INTERFACE
    // ------------------------------------------------------------

    /**
     * Overrides {@link NodeParser#parseElement(XMLTag, String, Attributes, Map)}
     *
     * @param parent The parent XMLTag
     * @param tag XMLTag
     * @param attributes Attributes of the XMLTag
     * @param out Contains flags to define what elements to parse.
     *
     * @return the new parser
     * @throws FatalParserException if element can not be parsed
     */
    @Override
    public NodeParser parseElement( XMLTag parent, String tag, Attributes attributes, Map<String, Object> out ) throws FatalParserException
    {
        try
        {
            XMLTag currentElement = XMLTag.getValueOf( tag );
            if( currentElement == XMLTag.Unknown )
            {
                return null;
            }
            if( currentElement == XMLTag.Field )
            {
                String fieldType = attributes.getValue( "type" );
                FieldType type = FieldType.forName( fieldType );
                if( type != null )
                {
                    // -1 marks a value type that was missing or not accepted from the XML
                    // attribute.
                    int valueType = -1;
                    String value = attributes.getValue( "valueType" );
                    if( value != null )
                    {
                        int vt = Integer.valueOf( value ).intValue();
                        // Only the listed value types are taken over, after reduction modulo 128.
                        // For example, valueType 139 gives 11, and 5 gives -1.
                        switch( vt % 128 )
                        {
                            case -10:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 14:
                            case 15:
                            case 1024:
                                valueType = vt % 128;
                                break;
                        }
                    }
                    switch( type )
                    {
                        case FormulaField:
                        {
                            // The field is created with a placeholder name. The parser returned
                            // here fills in the real content from the nested tags.
                            FormulaField fc = getFields().addFormulaField( "temp" + System.identityHashCode( fieldType ), "", 0 );
                            fc.setValueType( valueType );
                            parseState.field = fc;
                            return fc;
                        }
                        case RecordSelection:
                        {
                            // A record selection replaces any existing selection formula of the
                            // renderer. It gets formula type 1, and group selection gets type 2.
                            FormulaField fc = new FormulaField( reportContext );
                            fc.setValueType( valueType );
                            reportContext.setReservedFieldA( fc );
                            parseState.field = reportContext.getReservedFieldA();
                            fc.setFormulaType( 1 );
                            return fc;
                        }
                        case GroupSelection:
                        {
                            FormulaField fc = new FormulaField( reportContext );
                            fc.setValueType( valueType );
                            parseState.field = reportContext.setReservedFieldB( fc );
                            fc.setFormulaType( 2 );
                            return fc;
                        }
                        case PromptVarField:
                        {
                            PromptField fc = getFields().addPromptField( "temp" + System.identityHashCode( fieldType ), "", valueType );
                            parseState.field = fc;
                            return fc;
                        }
                        case SqlExprField:
                        {
                            SQLField fc = new SQLField( reportContext );
                            fc.setValueType( valueType );
                            // SQL expression, summary, sort and group name fields are appended
                            // directly to the renderer's arrays. The returned parser then fills
                            // them from the nested tags.
                            reportContext.sqlFields = (SQLField[])Fields.appendField( reportContext.sqlFields, fc );
                            parseState.field = fc;
                            return fc;
                        }
                        case SummaryField:
                        {
                            SummaryField fc = new SummaryField( reportContext );
                            fc.setValueType( valueType );
                            reportContext.summaryFields = (SummaryField[])Fields.appendField( reportContext.summaryFields, fc );
                            parseState.field = fc;
                            return fc;
                        }
                        case SortField:
                        {
                            SortField fc = new SortField( reportContext );
                            fc.setValueType( valueType );
                            reportContext.sortFields = (SortField[])Fields.appendField( reportContext.sortFields, fc );
                            parseState.field = fc;
                            return fc;
                        }
                        case GroupNameField:
                        {
                            GroupField fc = new GroupField( reportContext );
                            fc.setValueType( valueType );
                            reportContext.groupFields = (GroupField[])Fields.appendField( reportContext.groupFields, fc );
                            // linked to its group at the end of the report
                            reportContext.getFields().groupFields.add( fc );
                            parseState.field = fc;
                            return fc;
                        }
                        case UserFunction:
                        {
                            UserFunctionField fc = new UserFunctionField( reportContext.userFunctions );
                            fc.setValueType( valueType );
                            reportContext.userFunctions.addFunction( fc );
                            // A user function is not tracked as the current field, so the end tag
                            // triggers no field refresh for it.
                            parseState.field = null;
                            return fc;
                        }
                        default:
                            BaseUtils.error( "unknown Field type: " + type );
                            return null;
                    }
                }
                BaseUtils.error( "No type given for <Field> Tag! " );
            }
            else
            {
                switch( currentElement )
                {
                    case Report:
                    {
                        Fields fs = reportContext.getFields();
                        // Starting a report resets the line element and group field lists, so that
                        // nothing from an earlier parse is carried over.
                        fs.lineElements = new ArrayList<>();
                        fs.groupFields = new ArrayList<>();

                        String version = attributes.getValue( "major_version" );
                        // major_version and minor_version are required attributes. A missing or
                        // non-numeric value throws a NumberFormatException out of this method.
                        reportContext.getReportProperties().setMajorVersion( Integer.parseInt( version ) );

                        version = attributes.getValue( "minor_version" );
                        reportContext.getReportProperties().setMinorVersion( Integer.parseInt( version ) );

                        version = attributes.getValue( "major_xml_version" );
                        if( version != null )
                        {
                            int i = Integer.parseInt( version );
                            // A file with a newer XML major version than this engine still loads.
                            // The mismatch is only recorded in the load exceptions.
                            if( i > getMajorVersion() )
                            {
                                if( loadExceptions == null )
                                {
                                    loadExceptions = new ArrayList<Exception>();
                                }
                                loadExceptions.add( ReportExceptionFactory.createReportException(ReportErrorCode.LoadingNewerVersion, version));
                            }
                            reportContext.getReportProperties().setMajorXmlVersion( i );
                        }

                        version = attributes.getValue( "minor_xml_version" );
                        if( version != null )
                        {
                            reportContext.getReportProperties().setMinorXmlVersion( Integer.parseInt( version ) );
                        }
                        reportContext.getReportProperties().setXmlFormat( true );
                        break;
                    }
                    case Datasource:
                    {
                        String dllName = attributes.getValue( "dll" );
                        String dbName = attributes.getValue( "host" );
                        String schemaName = attributes.getValue( "schema" );
                        String catalogName = attributes.getValue( "catalog" );
                        String user = attributes.getValue( "user" );
                        // The stored password is decrypted first. An empty result is treated as no
                        // password, and only a non-empty one marks the tables as storing
                        // passwords.
                        String password = Encryption.decrypt(attributes.getValue( "password" ));
                        String url = attributes.getValue( "url" );
                        String properties = attributes.getValue( "properties" );
                        if( null != password && password.length() > 0 )
                        {
                            getDatabaseTables().setSavePassword( true );
                        }
                        else
                        {
                            password = null;
                        }
                        // Without a host attribute no datasource is created. In that case the
                        // following tables use whichever datasource is current in the parse state.
                        if( dbName != null )
                        {
                            parseState.datasource = new Datasource( dllName, dbName, schemaName, catalogName, user, password, this );
                            getDatabaseTables().addDatasource( parseState.datasource );
                            if( ( null != url ) && ( url.length() > 0 ) )
                            {
                                parseState.datasource.setUrl( url );
                            }
                            if( null != properties )
                            {
                                ReportSourceUtils.applyDataSource( properties, parseState.datasource, reportContext.baseUrl );
                            }
                        }
                    }
                    break;
                    case DataSourceConfiguration:

                        String dataSourceConfigurationName = attributes.getValue( "name" );
                        // A configuration name that is already known is linked directly. Clearing
                        // the inline config makes the following property tags ignored.
                        if( DataSourceConfigurationManager.exists( dataSourceConfigurationName ))
                        {
                            parseState.datasource = getDatabaseTables().createDatasource( dataSourceConfigurationName );
                            parseState.dataSourceConfig = null;
                            break;
                        }
                        parseState.datasource = new Datasource( dataSourceConfigurationName, this );
                        // For an unknown name, the configuration is built from the property tags
                        // that follow inside this element.
                        parseState.dataSourceConfig = new DataSourceConfiguration( dataSourceConfigurationName, 0 );
                        parseState.hasConfigProperties = false;
                        parseState.datasource.setDataSourceConfiguration( parseState.dataSourceConfig );
                        getDatabaseTables().addDatasource( parseState.datasource );
                        break;

                    case property:
                        if( parseState.dataSourceConfig != null )
                        {
                            String propName = attributes.getValue( "name" );
                            String propValue = attributes.getValue( "value" );
                            propName = DataSourceConfigurationXMLFileStore.xmlDecode( propName );
                            propValue = DataSourceConfigurationXMLFileStore.xmlDecode( propValue );
                            // Only the property named password is decrypted. All other values are
                            // stored as they are after XML decoding.
                            if( propName.equals("password") )
                            {
                                propValue = Encryption.decrypt(propValue);
                            }
                            parseState.dataSourceConfig.addProperty( propName, propValue );
                            parseState.hasConfigProperties = true;
                        }
                    break;

                    case Tablesource:
                    {
                        String alias = attributes.getValue( "alias" );
                        String tablename = attributes.getValue( "databaseIdentifier" );
                        // A table source without a preceding datasource gets an empty datasource,
                        // so every table always belongs to one.
                        if( parseState.datasource == null )
                        {
                            parseState.datasource = new Datasource( null, null, null, null, null, null, this );
                            getDatabaseTables().addDatasource( parseState.datasource );
                        }
                        return parseState.datasource.createTablesource( tablename, alias );
                    }
                    case Join:
                    {
                        String sourceAlias = attributes.getValue( "from" );
                        String targetAlias = attributes.getValue( "to" );
                        String joinType = attributes.getValue( "type" );
                        Join join = new Join( reportContext, DatabaseTables.parseJoinType( joinType ), sourceAlias, targetAlias );
                        getDatabaseTables().getJoins().add( join );
                        return join;
                    }
                    case ReportProperties:
                        // Ensure defaults before loading report properties
                        getReportProperties().setPaperOrient( 1, 256 );
                        return reportContext.getReportProperties();
                    case FacturX:
                        FacturXSettings settings = reportContext.getOrCreateFacturXSettings();
                        String profile = attributes.getValue( "profile" );
                        if( profile != null )
                        {
                            settings.setProfile( ProfileLevel.valueOf( profile ) );
                        }
                        return settings;
                    case AreaPair:
                        // Area types 24, 27 and 33 need no index. Type 30 additionally reads a
                        // numeric id attribute, and a missing id throws a NumberFormatException.
                        int areaType = ReportSourceUtils.parseTypeAttribute( attributes );
                        switch( areaType )
                        {
                            case 24:
                            case 27:
                            case 33:
                                return new AreaParser( areaType, reportContext );
                            case 30:
                            {
                                int groupIndex = Integer.parseInt( attributes.getValue( "id" ) );
                                // the group of the pair is created here; its field comes with the AreaPairProperties
                                while( reportContext.getGroupCount() < groupIndex )
                                {
                                    createGroup( null );
                                }
                                return new AreaParser( areaType, reportContext, groupIndex );
                            }
                        }
                        break;
                    case Warning:
                        // The list is created before the warning parser is returned, because that
                        // parser appends to it without a null check.
                        if( loadExceptions == null )
                        {
                            loadExceptions = new ArrayList<Exception>();
                        }
                        return new WarningParser();
                }
            }
        }
        catch (ReportException ce)
        {
            // Report exceptions while parsing one element are only logged. Returning null then
            // skips that element instead of aborting the whole load.
            BaseUtils.printStackTrace( ce );
        }

        return null;
    }

    /**
     * Overrides {@link NodeParser#parseEndElement(XMLTag, String, Map)}.
     * <p>
     * This will enable the formula field for usage in an expression and finally
     * create and add a formula object to a formula field.
     * </p>
     *
     * @param parent The parent XMLTag
     * @param tag XMLTag
     * @param out Contains flags to define what elements to parse.
     * @throws FatalParserException if an Error occurs, while parsing the report
     */
    @Override
    public void parseEndElement( XMLTag parent, String tag, Map<String, Object> out ) throws FatalParserException
    {
        try
        {
            XMLTag currentElement = XMLTag.getValueOf( tag );

            switch( currentElement )
            {
                case Report:
                    // link fields and sections
                    reportContext.getEngine().getFields().linkFieldsAndSections();
                    // The parse state is discarded after the report end tag. Parsing another
                    // report with this engine would fail on the null state.
                    parseState = null;
                    break;

                case Datasource:
                    parseState.datasource = null;
                    break;

                case DataSourceConfiguration:
                {
                    if( parseState.dataSourceConfig != null )
                    {
                        // An inline configuration without any property tags is reduced to its
                        // name, so that a configuration defined elsewhere under that name is used.
                        if( parseState.hasConfigProperties )
                        {
                            parseState.datasource.setDataSourceConfiguration( parseState.dataSourceConfig );
                        }
                        else
                        {
                            parseState.datasource.setDataSourceConfigurationName( parseState.dataSourceConfig.getConfigurationName() );
                        }
                    }
                    break;
                }

                case Field:

                    // notify the FieldsLoader
                    getFields().fireFieldRefresh( parseState.field, 0 );
                    // The current field is cleared after the refresh so that a later end tag
                    // cannot refresh it a second time.
                    parseState.field = null;
                    break;
            }
        }
        catch (ReportException ce)
        {
            BaseUtils.printStackTrace( ce );
        }
    }

    /**
     * Overrides {@link NodeParser#parseText(String, Map)}
     *
     * @param text the text of the element
     * @param out Flag to define what elements to parse.
     */
    @Override
    public void parseText( String text, Map<String, Object> out )
    {
    }

    /**
     * Overrides {@link NodeParser#parseDOM(Node, Map)}
     *
     * @param node must not be null
     * @throws FatalParserException
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> out ) throws FatalParserException
    {
    }

    /**
     * Overrides {@link NodeParser#isDOMParser()}
     *
     * @return false
     */
    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    /**
     * Sets the format flag of the report properties without throwing an exception.
     *
     * @param state
     */
    void setReportPropertiesFlag( boolean state )
    {
        try
        {
            getReportProperties().setXmlFormat( state );
        }
        catch (ReportException e)
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Sets the reference state of this engine.
     *
     * @param state the new referenceState: 0 = reset, 1 = building, 2 = ready
     */
    void setReferenceState( int state )
    {
        this.referenceState = state;
    }

    /**
     * Gets the reference state of this engine.
     *
     * @return 0 = reset, 1 = building, 2 = ready
     */
    int getReferenceState()
    {
        return referenceState;
    }

    /**
     * Gets the internal report renderer.
     *
     * @return the renderer.
     */
    ReportRenderer<?> getRenderer()
    {
        return reportContext;
    }

    /**
     * Helper class to parse <Warning>.
     */
    private class WarningParser implements NodeParser
    {

        /**
         * isDOMParser.
         *
         * @return boolean
         */
        @Override
        public boolean isDOMParser()
        {
            return false;
        }

        /**
         * Empty.
         */
        @Override
        public void parseDOM( Node currentNode, Map<String, Object> out ) throws FatalParserException
        {
        }

        /**
         * Append the Text to the Engine.
         */
        @Override
        public void parseText( String srcText, Map<String, Object> out )
        {
            loadExceptions.add( ReportExceptionFactory.createReportException(ReportErrorCode.Parser_Misc_Warning, srcText) );
            BaseUtils.warning(srcText);
        }

        /**
         * Does nothing.
         */
        @Override
        public void parseEndElement( XMLTag parent, String tag, Map<String, Object> out ) throws FatalParserException
        {
        }

        /**
         * Does nothing.
         */
        @Override
        public NodeParser parseElement( XMLTag parent, String currentTag, Attributes attribs, Map<String, Object> oparams ) throws FatalParserException
        {
            return null;
        }
    }

    /**
     * Returns whether this {@link Engine} is used for a drilldown.
     *
     * @return true if the drilldown flag was set, else false
     */
    public boolean isDrillDownEngine()
    {
        return drillDownEngine;
    }

    /**
     * Activates/deactivates auto-update for formulars. If the auto update is inactive a formula will not be recalculated if the content has
     * changed.
     *
     * @param state flag
     */
    void setAutoUpdate( boolean state )
    {
        try
        {
            getFields().setUpdateReferences( !state );
        }
        catch (ReportException e)
        {
            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( "Engine: Could not set auto-update on Fields. The Fields object is currently not available." );
            }
        }
    }

    /**
     * Returns the generic meta properties object on this Engine. See also {@link #setMetaProperties(Properties)}
     *
     * @return a properties object containing properties that can be used to store meta data about the report.
     */
    public Properties getMetaProperties()
    {
        return metaProperties;
    }

    /**
     * Sets a generic meta properties object on this Engine.
     *
     * @param props the meta properties object, must not be null.
     * @throws IllegalArgumentException if the properties object is null.
     */
    public void setMetaProperties( Properties props )
    {
        if( props == null )
        {
            throw new IllegalArgumentException( "null not allowed" );
        }
        metaProperties = props;
    }

    /**
     * Gets the unique id of the corresponding report.
     *
     * @return the report id.
     */
    public int getReportID()
    {
        return reportContext.reportId;
    }

    /**
     * Gets the trigger object which can be used to notify the page factory to get the next page.
     * The trigger is created on the first call and passed to the renderer of the report.
     *
     * @return the trigger
     */
    public Trigger getTrigger()
    {
        if( trigger == null )
        {
            trigger = new Trigger();
            // The trigger is only passed on while a renderer exists. After the engine has finished
            // it is just created and returned.
            if( reportContext != null )
            {
                reportContext.setTrigger( trigger );
            }
        }
        return trigger;
    }

    /**
     * The statistics belong to the renderer that was given at construction.
     */
    @Override
    public @Nonnull EngineStatistics getStatistics()
    {
        return statistics;
    }

    /**
     * The actual export format used for this Engine.
     * <p>
     * Important: Differs from constructor parameter.
     *
     * @return format, never <code>null</code>
     */
    public @Nonnull String getExportFormat()
    {
        return exportFormat;
    }

}
