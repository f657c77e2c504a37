package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.font.FontPool;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.certificate.DefaultCertificateInfoFactory;
import com.inet.report.database.coredata.CoreData;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportWriter;
import com.inet.report.parser.ReportXmlParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.translation.TranslationExporter;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This class is a static access point to the viewer API.
 */
@PublicApi
public class RDC implements java.io.Serializable {

    /** the names of the special fields, indexed by their operation */
    static final String[] specialFieldNames = createSpecialFieldNames();

    /**
     * Creates the names of the special fields, indexed by their operation.
     * @return the names
     */
    private static String[] createSpecialFieldNames() {
        int max = 0;
        for( SpecialField.OperationType type : SpecialField.OperationType.values() ) {
            max = Math.max( max, type.getValue() );
        }
        String[] names = new String[max + 1];
        for( SpecialField.OperationType type : SpecialField.OperationType.values() ) {
            if( names[type.getValue()] == null ) {
                names[type.getValue()] = type.name();
            }
        }
        return names;
    }

    private static final URL defaultURL;
    static {
        URL url = null;
        // create a default URL for reports loaded without a URL (no problem if this fails).
        try {
            // This is the fallback URL used when loadEngine( URL, InputStream, ... ) receives a
            // null report URL.
            url = new URL( "file://" );
        } catch( MalformedURLException e1 ) {
            BaseUtils.printStackTrace( e1 );
        }
        finally {
            // The assignment sits in finally so that the final field is always set exactly once,
            // with null if the URL could not be built.
            defaultURL = url;
        }
    }
    /**
     * Special fields are ordered in a different order than their values are encoded in the report file.
     * When reading/writing the special fields, the index in the returned/saved array is looked up with
     * this array by index.
     */
    static final int[] altFieldOrder = { 0, 1, 2, 3, 4, 5, 13, 17, 14, 15, 6, 7, 8, 9, 10, 11, 12, 16, 18, 19, 20, 21, 22, 23, 24, 25, 26 };

    /**
     * The kind of each special field of a renderer, by index.
     */
    static final int[] specialFieldKinds = { 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 6, 8, 9, 17, 7, 18, 19, 20, 21, 22, 23, 24, 25, 26 };

    /**
     * The colors are packed as BGR, with blue in bits 16-23, green in bits 8-15 and red in bits
     * 0-7. For example, COLOR_RED is 0x0000FF and COLOR_BLUE is 0xFF0000. Use toJavaColor and
     * toCcColor to convert to and from java.awt.Color.
     */
    public static final int COLOR_AQUA = (255 << 16) | (255 << 8) | 0;
    public static final int COLOR_BLACK = (0 << 16) | (0 << 8) | 0;
    public static final int COLOR_BLUE = (255 << 16) | (0 << 8) | 0;
    public static final int COLOR_FUCHSIA = (255 << 16) | (0 << 8) | 255;
    public static final int COLOR_GRAY = (128 << 16) | (128 << 8) | 128;
    public static final int COLOR_GREEN = (0 << 16) | (128 << 8) | 0;
    public static final int COLOR_LIME = (0 << 16) | (255 << 8) | 0;
    public static final int COLOR_MAROON = (0 << 16) | (0 << 8) | 128;
    public static final int COLOR_NAVY = (128 << 16) | (0 << 8) | 0;
    public static final int COLOR_OLIVE = (0 << 16) | (128 << 8) | 128;
    public static final int COLOR_PURPLE = (128 << 16) | (0 << 8) | 128;
    public static final int COLOR_RED = (0 << 16) | (0 << 8) | 255;
    public static final int COLOR_SILVER = (192 << 16) | (192 << 8) | 192;
    public static final int COLOR_TEAL = (128 << 16) | (128 << 8) | 0;
    public static final int COLOR_WHITE = (255 << 16) | (255 << 8) | 255;
    public static final int COLOR_YELLOW = (0 << 16) | (255 << 8) | 255;
    public static final int COLOR_PINK = (203 << 16) | (200 << 8) | 255;
    public static final int COLOR_BROWN = (42 << 16) | (42 << 8) | 165;
    /**
     * Do not fill background
     */
    public static final int COLOR_NO_COLOR = -1;

    private RDC() {}

    /**
     * Listener that is notified when an element is removed.
     */
    public static interface ElementRemoveListener {
        /**
         * Removes the element.
         *
         * @param elem the element
         */
        public void remove( Element elem );
    }
    /**
     * Shows a query message (Yes/No/Cancel)
     */
    public static interface MsgListener {
        public static final int CANCEL = 0;
        public static final int NO = 1;
        public static final int YES = 2;
        /**
         * Shows the question. canceled the query then return CANCEL.
         */
        public int query( String query );
    }
    /**
     * Listener handling the redraw of the designer during field add/remove/update
     */
    public static interface FieldsRefreshListener extends EventListener {
        public void refresh( FieldsRefreshEvent refrevent );
    }
    /**
     * This event carries the engine, the affected field and one of the cause constants below to a
     * FieldsRefreshListener.
     */
    public static class FieldsRefreshEvent {
        Field field;
        int cause;
        Engine engine;
        public static final int ADD = 0;
        public static final int DELETE = 1;
        public static final int UPDATE = 2;
        public static final int UPDATE_ALL = 3;
        FieldsRefreshEvent( Engine engine, Field fld, int cause ) {
            this.engine = engine;
            this.cause = cause;
            this.field = fld;
        }
        private final static String[] causeNames = {"ADD", "DEL", "UPD", "ALL" };

        public Engine getEngine() {
            return engine;
        }

        public Field getField() {
            return field;
        }

        public int getCause() {
            return cause;
        }

        public String paramString() {
            // causeNames is indexed by cause, so cause must be in the range 0 to 3 (ADD through
            // UPDATE_ALL). Any other value throws ArrayIndexOutOfBoundsException here.
            return getClass().getName() + '[' + getField() + ',' + causeNames[ getCause() ] + ']';
        }
    }
    /**
     * <p>Turns the given report into a mailing label report. Each field is placed into its own
     * section of the detail area.</p>
     *
     * @param eng the new report into which the fields are added.
     * @param labelWidth the label width in twips
     * @param labelHeight the label height in twips
     * @param labelHorizontalDistance the horizontal distance between labels in twips
     * @param labelVerticalDistance the vertical distance between labels in twips
     * @param acrossThenDown the label print direction
     * @param fields the fields to add.
     * @return the given Engine
     * @throws ReportException if adding a field fails
     * @see Engine#getReportProperties()
     * @see Engine#getArea(String)
     */
    public static Engine createMailingLabel( Engine eng, int labelWidth, int labelHeight, int labelHorizontalDistance, int labelVerticalDistance, boolean acrossThenDown, List<Field> fields )
            throws ReportException {
        ReportRenderer r = eng.renderer;
        ReportProperties rp = r.getReportProperties();
        rp.fillAcross = acrossThenDown;
        rp.multiColumn = true;
        rp.labelName = "User-Defined Label";
        rp.labelType = "User-Defined Label";
        rp.labelHeight = labelHeight;
        rp.columnWidth = labelWidth;
        rp.columnGap = labelHorizontalDistance;
        rp.rowGap = labelVerticalDistance;
        Area a = r.getArea( "D" ); // Get the detail area
        Section s = null;
        for( int i = 0; i < fields.size(); i++ ) {
            Field curfld = fields.get( i );
            // Each field gets an equal share of the label height after half the vertical gap is
            // subtracted. For example, height 1440, distance 200 and 4 fields give (1440 - 100) /
            // 4 = 335 twips per field. The value does not depend on i, and the division is integer
            // division, so any remainder is dropped.
            int height_div_page = (labelHeight - labelVerticalDistance / 2) / fields.size();
            // The first field reuses the detail area's existing first section. Every later field
            // gets a section of its own. An empty list adds nothing but still marks the report as
            // a mailing label.
            if( i == 0 ) {
                s = a.getSection( 0 );
                s.addFieldElement( curfld, 0, 0, labelWidth, height_div_page );
                // The section spans the full paper width, while the field itself is only
                // labelWidth wide.
                s.setWidth( rp.getPaperWidth() );
            } else {
                s = a.addSection();
                s.setWidth( rp.getPaperWidth() );
                s.addFieldElement( curfld, 0, 0, labelWidth, height_div_page );
            }
        }
        return eng;
    }

    /**
     * This function has the same functionality as <code>Font.getFont</code>. It is base on
     * the CrystalReports Format strings. The style (bold, italic) is given as a separate parameter.
     *
     * @param name e.g. "Lucinda Console", with spaces (no quotes).
     * @param style PLAIN, BOLD, ITALIC, BOLDITALIC
     * @param size Font size in Twips
     * @return awt Font object
     */
    public static final Font getFont( String name, int style, int size ) {
        return FontPool.getFont( name, style, size );
    }
    /**
     * Create an empty Report.
     * <ul>
     * <li>Page size from the configuration
     * <li>Creates 3 groups page, report, detail
     * <li>Creates 5 areas Header/Footer, ReportHeader/Footer and Detail
     * <li>Linkage between groups and areas
     * <li>Creates one section in each area
     * <li>Width from paper width - left margin and right margin
     * <li>XPos = Left Margin
     * </ul>
     * @param eng the engine to initialize
     */
    static void initEmptyReport( Engine eng ) {
        ReportRenderer r = eng.renderer;
        try {
            // If the configured default paper size cannot be read, the failure is only logged and
            // the renderer keeps its current paper size.
            int w = ReportProperties.defaultPaperWidth.get();
            int h = ReportProperties.defaultPaperHeight.get();
            r.getReportProperties().setPaperSize( w, h );
        } catch( Throwable ex ) {
            BaseUtils.info("Could not read default paper size from the Contoso Publisher configuration.");
        }

        try {
            r.getSummaryInfo().setCreated( new Date( System.currentTimeMillis() ) );

            // groupFields must be cleared before setGroups, because setGroups rebuilds them only
            // when they are missing.
            r.groupFields = null; // reset these values, so that the correct values are created.
            // setGroups() also creates the groupFields
            r.setGroups( new Group[3] ); // Page,Report, Detail
            // The array is read back from the renderer, so the Group objects stored below land in
            // the renderer's own array.
            Group[] groups = eng.renderer.getGroups();
            groups[0] = new Group(r);
            groups[0].setType( 24 );
            groups[1] = new Group(r);
            groups[1].setType( 27 );
            groups[2] = new Group(r);
            groups[2].setType( 33 );
            Area a = null;
            r.pageHeaderArea =  new Area(25, r);
            r.pageFooterArea =  new Area(26, r);
            r.reportHeaderArea =  new Area(28, r);
            r.reportFooterArea =  new Area(29, r);
            r.detailArea =  new Area(34, r);

            groups[0].headerArea = r.pageHeaderArea;
            groups[0].footerArea = r.pageFooterArea;

            groups[1].headerArea = r.reportHeaderArea;
            groups[1].footerArea = r.reportFooterArea;

            // The detail group owns only a header area and has no footer.
            groups[2].headerArea = r.detailArea;

            // finishReportSetup refreshes the engine before any sections exist. The loop below
            // therefore runs against the refreshed area list.
            finishReportSetup(eng);

            // Now add one section to each area
            for( int i = 0; i < eng.getAreaCount(); i++ ) {
                a = eng.getArea( i );
                if( a != null ) {
                    Section sec = a.addSection();
                    // Each new section starts at the left margin and fills the printable width.
                    // For example, paper 12240 with margins 1440 and 1440 gives a width of 9360.
                    sec.marginLeft = r.getReportProperties().getMarginLeft();
                    sec.width = r.getReportProperties().getPaperWidth() -
                                r.getReportProperties().getMarginRight() -
                                r.getReportProperties().getMarginLeft();
                }
            }
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
        }
    }
    /**
     * Create an empty SubReport.
     * <ul>
     * <li>Creates 2 groups Report, Detail
     * <li>Creates 3 areas ReportHeader/Footer and Detail
     * <li>Linkage between groups and areas
     * <li>Creates one section in each area
     * <li>SortFields = Empty
     * </ul>
     *
     * @param eng the engine
     * @param primrenderer the renderer to the mainreport (the one that draw the subreport)
     */
    static void initSubReport( Engine eng, ReportRenderer primrenderer ) {
        try {
            // The groups and areas are built on the newly created sub-renderer. The area loop
            // below reads them back through eng.
            ReportRenderer r = eng.createSubRenderer();
            r.groupFields = null; // reset these values, so that the correct values are created.
            // setGroups() also creates the groupFields
            r.setGroups( new Group[2] ); // Report, Detail
            Group[] groups = r.getGroups();
            groups[0] = new Group(r);
            groups[0].setType( 27 );
            groups[1] = new Group(r);
            groups[1].setType( 33 );
            Area a = null;
            r.reportHeaderArea =  new Area(28, r);
            r.reportFooterArea =  new Area(29, r);
            r.detailArea =  new Area(34, r);

            groups[0].headerArea = r.reportHeaderArea;
            groups[0].footerArea = r.reportFooterArea;

            groups[1].headerArea = r.detailArea;

            // Now add one section to each area
            for( int i = 0; i < eng.getAreaCount() + 2; i++ ) {
                a = eng.getArea( i );
                if( a != null ) {
                    a.addSection();
                }
            }
            // Unlike initEmptyReport, this setup runs after the sections have been added.
            finishReportSetup(eng);
            // finishReportSetup already assigns an empty array, so this check only matters if that
            // call failed partway.
            if( r.sortFields == null ) {
                r.sortFields = new SortField[0];
            }
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
        }
    }

    /**
     * Sets the version, base URL, special fields, sort fields and save date of a new report and refreshes it.
     * @param eng the engine
     * @throws Exception if the setup fails
     */
    static void finishReportSetup( Engine eng ) throws Exception {
        // These steps run in order: the version, base URL and error reset come first, then the
        // special fields, then the empty sort fields and save date. The final refresh sees all of
        // them.
        eng.renderer.getReportProperties().setCreatorVersion( Engine.getMajorVersion() );
        eng.renderer.baseUrl = new URL( "file://" );
        eng.setErrorMsg( null );

        initSpecialFields(eng);

        // The existing sort fields are always replaced with an empty array.
        eng.renderer.sortFields = new SortField[0];
        eng.renderer.getSummaryInfo().setLastSaved( new Date( System.currentTimeMillis() ) );

        eng.refresh();
    }
    /**
     * Initializes the kind and valueType of the renderers special fields.
     * See {@link SpecialField#valueType} and {@link #specialFieldKinds}
     *
     * @param eng the engine
     */
    static void initSpecialFields( Engine eng ) {
        // Special fields
        if( (eng.renderer.specialFields != null) && (eng.renderer.specialFields.length == specialFieldKinds.length) ) {
            // A renderer that already holds exactly specialFieldKinds.length fields is left
            // unchanged. An array of any other length, or null, is rebuilt from scratch, and that
            // discards its existing entries.
            return;
        }
        int cnt = specialFieldKinds.length;
        // The new array is assigned to the renderer and to the local variable at once, so the loop
        // below fills the renderer's own array.
        SpecialField[] fields = eng.renderer.specialFields = new SpecialField[cnt];
        for( int i = 0; i < cnt; i++ ) {
            SpecialField f = fields[i] = new SpecialField(eng.renderer);
            // cachedIndex records the slot, so each field knows its position in the array.
            f.cachedIndex = i;
            // specialFieldKinds and altFieldOrder both have 27 entries. Adding a field means
            // extending both arrays and the switch in setSpecialFieldType.
            f.specialType = specialFieldKinds[i];
            setSpecialFieldType( f );
        }
    }
    /**
     * Sets the value type of the special field from its kind.
     *
     * @param f the special field
     * @see #specialFieldKinds
     */
    static void setSpecialFieldType( SpecialField f ) {
        // If a kind is not listed here, valueType keeps whatever value it already had. Kind 21 is
        // not listed, so it falls to the default branch and is left unchanged.
        switch( f.specialType ) {
            case 0:
            case 2:
            case 4:
            case 16:
                f.valueType = 9;
                break;
            case 1:
            case 3:
            case 5:
                f.valueType = 10;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 18:
            case 19:
                f.valueType = 6;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                f.valueType = 11;
                break;
            default:
                break;
        }
    }

    /**
     * Creates an empty but valid report.
     *
     * @param export_fmt one of the FORMAT constants.
     * @return a new report, never {@code null}.
     */
    public static @Nonnull Engine createEmptyEngine( String export_fmt ) {
        try {
            Engine eng = new Engine( export_fmt );
            initEmptyReport(eng);
            eng.renderer.getReportProperties().setSaveDatasource( false );
            // The queued state is flushed so the new report starts with an empty queue.
            eng.renderer.getQueueState().flush();
            return eng;
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            // Any checked exception is rethrown without being declared. Callers therefore never
            // receive null, but may get an undeclared exception.
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Apply {@code Properties} to the report.
     *
     * @param engine the engine.
     * @param props the parameters.
     * @param checker a check for each parameter. Can be null if all properties are required
     * or the method need to throw exceptions (e.g. useful to detect typo errors).
     * @param req is either a {@link java.util.Locale} that is used to parse number, date or time parameter
     * or a {@link java.util.TimeZone} for date or time parameter. The Locale or Timezone is not used for any other type or
     * if the String is already a {@link java.util.Date} or {@link java.util.Number}. Or it is a com.inet.report.ReportExecuter
     * that replaces the logged in Server.
     * @throws ReportException if setting the paramter fails.
     */
    @SuppressWarnings("deprecation")
    public static void setEngineParams( Engine engine, Properties props, PropertiesChecker checker, Object req ) throws ReportException {
        ParameterApplier.applyParameters(null, engine, props, checker, req, true);
    }

    /**
     * <p>Writes the report to file which is either a file name, or a directory.</p>
     *
     * @param file the file or directory
     * @param engine the report
     * @throws ReportException indicates a non-recoverable error occured
     */
    public static void saveEngine( File file, Engine engine ) throws ReportException {
        try {
            if( file.isDirectory() ) {
                ReportWriter.saveToDirectory( engine, file );
            } else {
                ReportWriter.saveToFile( engine, file );
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // The saved flags are set only after the write returns normally. A failed write leaves
        // them unchanged.
        engine.getReportProperties().setSaved( true );
        engine.getReportProperties().setLastSavedVersion( Engine.getMajorVersion() );
    }

    /**
     * Saves a report to a uncompressed directory tree.
     * @param dir The folder, that contains the files
     * @param engine the report
     * @throws ReportException if saving fails
     */
    public static void saveEngineToDir( File dir, Engine engine ) throws ReportException {
        try {
            ReportWriter.saveToDirectory( engine, dir );
        } catch( FileNotFoundException e ) {
            // A missing file or denied access is reported with the directory name. Other I/O
            // errors are wrapped generically.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, BaseErrorCode.AccessDeniedOrFileNotExists, dir.getName() );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        engine.getReportProperties().setSaved( true );
        engine.getReportProperties().setLastSavedVersion( Engine.getMajorVersion() );
    }
    /**
     * Saves this report to an OutputSteam. This is similar to the method @link com.inet.report.Engine#saveToStream(OutputStream).
     * @param out the target stream
     * @param engine the report
     * @throws ReportException if writing the report fails
     * @throws IOException if writing the stream fails
     */
    public static void saveEngine( OutputStream out, Engine engine ) throws ReportException, IOException {
        ReportWriter.writeReport( engine, out, engine.getReportFile() );
        engine.getReportProperties().setSaved( true );
        engine.getReportProperties().setLastSavedVersion( Engine.getMajorVersion() );
    }

    /**
     * <p>Loads a report from file. The file can be a zipped file or a directory.</p>
     *
     * @param file report name or directory
     * @return the engine
     * @throws ReportException indicates a non-recoverable error occurred while loading
     */
    public static @Nonnull Engine loadEngine( File file ) throws ReportException {
        return loadEngineFromFile(file, null, null, null);
    }

    private static @Nonnull Engine createEngineFromDirectory(File dir, Properties properties, String export_fmt) throws IOException, ReportException,
                                                                                                                                      IllegalArgumentException {
        Engine engine = createEmptyEngine( export_fmt );
        loadReportDirectory( engine, dir, properties );
        return engine;
    }

    /**
     * Load the content of the given directory into an existing Engine.
     */
    static void loadReportDirectory( Engine engine, File dir, Properties properties ) throws IOException, ReportException, IllegalArgumentException {
        // Both a null dir and a plain file are rejected with IllegalArgumentException, not with
        // ReportException.
        if( (dir != null) && dir.isDirectory() ) {
            RFReader reader = null;
            try {
                reader = new RFReader( dir );
            } catch( FileNotFoundException e ) {
                // If the folder cannot be read, this becomes a FileNotFound report error that
                // carries the directory and the original message.
                throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.FileNotFound, dir, e.getMessage() );
            }
            reader.initSummaryInfo( engine.getSummaryInfo() );
            engine.setMetaProperties( reader.readMetaProperties() );
            ReportXmlParser b = ReportXmlParser.getInstance();
            // The parser finds the reader under this context key, so the key must be in place
            // before parse is called.
            b.getContext().put( "KEY_RF_READER", reader );
            // The loading flag is cleared in finally, so a parse failure cannot leave the engine
            // stuck in loading mode.
            engine.setLoading( true );
            try {
                b.parse( engine, XMLTag.Report, reader.getContent() );
            } finally {
                engine.setLoading( false );
            }
            byte[] thumbnail = reader.getThumbnail();
            if( thumbnail != null ) {
                engine.getSummaryInfo().setThumbnailData( thumbnail);
            }
            // relocateFile runs after parsing and points the report at the directory's URL.
            engine.relocateFile( dir.toURI().toURL() );
            engine.renderer.setTranslations( TranslationExporter.loadTranslations( reader ) );
            GenericBreakPointProvider.checkJson(engine);
            // Parameters are applied last, once the report content, translations and breakpoints
            // are in place.
            if( properties != null ) {
                ParameterApplier.applyParameters( null, engine, properties, null, null, true );
            }
        } else {
            throw new IllegalArgumentException( "parameter 'dir' is null or not a directory file" );
        }
    }

    /**
     * Loads a report from file. The file can be a zipped file or a directory.
     *
     * Use the Properties to preset some properties, i.e. the user name in case of user prompting.
     *
     * @param reportFile report name or directory. If file is null then the content from reader is parsed.
     * @return the engine
     * @throws ReportException indicates a non-recoverable error change while loading
     */
    private static @Nonnull Engine loadEngineFromFile( File reportFile, BufferedReader reader, Properties props, String export_fmt ) throws ReportException {
        if( reportFile != null ) {
            try {
                // Directories are loaded eagerly from their content. Plain files are handed to the
                // engine by URL.
                if( reportFile.isDirectory() ) {
                    return createEngineFromDirectory( reportFile, props, export_fmt );
                }
            } catch( IOException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }

            try {
                URL reportFileURL = IOFunctions.getFileURL( reportFile );

                Engine engine = new Engine( export_fmt );
                engine.setReportFile( reportFileURL );
                // With properties, the engine is driven by applying them. Without properties, it
                // is refreshed only if it has not rendered yet.
                if( props != null ) {
                    ParameterApplier.applyParameters( null, engine, props, null, null, true );
                } else if( !engine.isFinish() ) {
                    engine.refresh();
                }
                return engine;
            } catch( MalformedURLException e ) {
                BaseUtils.printStackTrace( e );
                // try a different approach
            }
        }

        // This path is also taken when reportFile is null, in which case the reader or props
        // supply the content.
        return ParseContext.loadEngine(reportFile, reader, props, export_fmt);
    }

    /**
     * Loads a report from an InputStream. If the zipped content does not have a compatible
     * mime type of <code>application/crystalclear.report</code> an exception is thrown.
     *
     * @param reportURL null for default file URL
     * @param in input stream
     * @param exportFormat the export format
     * @param props the Properties (e.g. DiskSavePath, Caching, User Name ... ) or null
     * @return the engine
     * @throws ReportException if there's an error parsing the report
     * @throws IOException if there's an error reading the InputStream
     *
     */
    public static @Nonnull Engine loadEngine( URL reportURL, InputStream in, String exportFormat, Properties props ) throws ReportException, IOException {
        if( reportURL == null ) {
            reportURL = defaultURL;
        }

        // This check runs after the URL default, so a null stream still fails here with
        // IllegalArgumentException.
        if( in == null ) throw new IllegalArgumentException( "InputStream is null" );
        // The buffered stream lets isZipFile inspect the leading bytes without consuming them for
        // the readers that follow.
        FastBufferedInputStream fis = new FastBufferedInputStream( in );
        Engine eng;
        if( IOFunctions.isZipFile( fis ) ) {
            RFReader reader = new RFReader( fis );
            String mime = reader.getMimetype();
            // The check passes when the declared mime type is a prefix of the expected type. For
            // example, "application/crystalclear" is accepted, while a null mime type is rejected.
            if( (mime == null) || !"application/crystalclear.report".startsWith( mime ) ) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidMimeType, mime );
            }
            eng = new Engine( exportFormat );
            // The engine is set up as an empty report first, so the parsed content lands on a
            // complete group and area structure.
            initEmptyReport(eng);
            eng.relocateFile( reportURL );
            reader.initSummaryInfo( eng.getSummaryInfo() );
            eng.setMetaProperties( reader.readMetaProperties() );
            ReportXmlParser b = ReportXmlParser.getInstance();
            b.getContext().put( "KEY_RF_READER", reader );
            eng.setLoading( true );
            try {
                b.parse( eng, XMLTag.Report, reader.getContent() );
            } finally {
                eng.setLoading( false );
            }
            byte[] thumbnail = reader.getThumbnail();
            if( thumbnail != null ) {
                eng.getSummaryInfo().setThumbnailData( thumbnail);
            }
            eng.renderer.setTranslations( TranslationExporter.loadTranslations( reader ) );
            // The engine returns to the first page and refreshes before any core data is
            // processed.
            eng.setPageIndex( 0 );
            eng.refresh();
            if(reader.isContainingCoreData()) {
                CoreData.onLoadingReportWithCoreData(eng, reader, reportURL);
            }
        } else {
            // Content that is not a zip is read fully into memory and passed to loadBytes.
            byte[] bytes = IOFunctions.readBytes( fis );
            eng = new Engine( exportFormat );
            eng.relocateFile( reportURL );
            eng.loadBytes( reportURL, bytes, false );
        }
        if( props != null ) {
            ParameterApplier.applyParameters(null, eng, props, null, null, true);
        }
        GenericBreakPointProvider.checkJson(eng);
        // The queue is flushed last, after any parameters have been applied.
        eng.renderer.getQueueState().flush();
        return eng;
    }

    /**
     * Loads a report from file. The file can be a zipped file or a directory.
     *
     * @param file report name or directory
     * @param export_fmt the export format
     * @return the engine
     * @throws ReportException indicates a non-recoverable error change while loading
     */
    public static Engine loadEngine( File file, String export_fmt ) throws ReportException {
        return loadEngineFromFile(file, null, null, export_fmt);
    }

    public static Engine loadEngine( Properties properties ) throws ReportException {
        // properties must not be null. Its "export_fmt" entry selects the format, and the report
        // is loaded from the properties alone.
        return loadEngineFromFile(null, null, properties, properties.getProperty( "export_fmt" ));
    }

    /**
     * Encrypts a String.
     * @param value the string to be encrypted
     * @return the encrypted value
     */
    public static String encrypt( String value ) {
        return Encryption.encrypt( value );
    }

    /**
     * Convert a color in BGR format to java format.
     * @param abgr a color in format BGR.
     * @return java.awt.Color RGB value
     */
    public static java.awt.Color toJavaColor( int abgr ) {
        return ColorUtils.toJavaColor( abgr );
    }
    /**
     * Convert a java color to BGR format.
     * @param color AWT.color RGB value to convert to format BGR.
     * @return BGR format
     */
    public static int toCcColor( Color color ) {
        return ColorUtils.toCcColor( color );
    }

    /**
     * Sets the CertificateInfoFactory that is used to create the {@link CertificateInfo} when exporting as PDF.
     * @param factory a CertificateInfoFactory or null
     */
    public static void setCertificateInfoFactory(CertificateInfoFactory factory) {
        certificateFactory = factory;
    }

    /**
     * Gets the current CertificateInfoFactory that is used to create the {@link CertificateInfo} when exporting as PDF.
     * @return a CertificateInfoFactory or null
     */
    public static CertificateInfoFactory getCertificateFactory() {
        return certificateFactory;
    }

    private static CertificateInfoFactory certificateFactory;

    /**
     * This {@link ConfigValue} defines if the exported PDF files are signed or not.
     */
    private static final ConfigValue<Boolean> signPdfEnabled = new ConfigValue<Boolean>(ConfigKey.SIGN_PDF_ENABLED) {

        @Override
        protected void setValue( String strValue ) throws IllegalArgumentException {
            super.setValue( strValue );
            // When signing is turned on, a default factory is created only if none is set or the
            // current one is already a default. A factory set through setCertificateInfoFactory is
            // kept.
            if( get() ) {
                if(certificateFactory == null || certificateFactory instanceof DefaultCertificateInfoFactory) {
                    try {
                        certificateFactory = new DefaultCertificateInfoFactory( ConfigurationManager.getInstance().getCurrent() );
                    } catch( Throwable e ) {
                        // If the default factory cannot be built, the error is logged and the
                        // previous factory remains.
                        BaseUtils.printStackTrace(e);
                    }
                }
            } else {
                // When signing is turned off, only a default factory is removed. A custom factory
                // stays in place.
                if(certificateFactory instanceof DefaultCertificateInfoFactory) {
                    certificateFactory = null;
                }
            }
        }
    };

}
