package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.encode.Decoder;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaOptions;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.formula.userfunctions.UserFunctions;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.Translations;

import java.awt.FontMetrics;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common report representation used for main report and sub-report.
 *
 */
public abstract class ReportBase implements Serializable {

    @Nonnull
    private final ReportProperties reportProperties;
    private Engine engine;
    private transient FormulaContext formulaContext;
    FormulaOptions formulaOptions;
    @Nonnull
    private final DatabaseTables databaseTables;
    private final SummaryInfo summaryInfo = new SummaryInfo();
    @Nonnull
    private final Fields fields = new Fields((ReportRenderer)this);
    private DatabaseFieldList databaseFieldList = new DatabaseFieldList();
    FormulaField[] formulaFields;
    SpecialField[] specialFields;
    private PromptField[] promptFields = new PromptField[0];
    UserFunctions userFunctions = new UserFunctions();
    GroupField[] groupFields;
    SummaryField[] summaryFields;
    SQLField[] sqlFields;
    SortField[] sortFields;
    private FormulaField reservedFieldA;
    private FormulaField reservedFieldB;
    private ArrayList<Section> sections;
    private FacturXSettings facturXSettings;
    private Group @Nonnull[] groups;
    Area pageHeaderArea;
    Area pageFooterArea;
    Area reportHeaderArea;
    Area reportFooterArea;
    Area detailArea;
    ArrayList<ReportRenderer<?>> subReports;
    int reportId;
    int pageIndex;
    String exportPrefix = "";
    String exportSuffix = "";
    int flags;
    URL baseUrl;
    @Nonnull
    static String productName = "i-net Clear Reports " + Engine.getVersion();
    IntList rowIndexes;
    int rowCount;
    private Date reportDate;
    int lastPageNumber;
    public int zoomFactor;
    public int printOffset;
    private HashMap<String, Decoder> decoders;
    private Translations translations;
    private boolean onDemand;
    private MethodProvider methodProvider;

    // in this variable the default value of the locale is set
    @Nonnull
    public Locale defaultLocale = Locale.getDefault();
    /**
     * The current locale.
     */
    @Nonnull
    public Locale locale = defaultLocale;
    // in this variable the currency of current or default locale is set 
    private Currency currency;
    private int numeralLanguage = -1;
    transient Boolean bufferRowSourceEnabled;

    /**
     * A new report is created
     * @param parent parent renderer, or null if this is the main report
     * @param formulaOptions the formula options to copy, or null to use default options
     */
    public ReportBase( ReportRenderer<?> parent, FormulaOptions formulaOptions ) {
        // A URL with the file scheme and no path is valid, so this normally never throws; a
        // failure only leaves baseUrl null for the sub-report.
        try {
            if( parent != null ) {
                // Only sub-reports get this base URL. getBaseUrl() on a sub-report asks the parent
                // anyway, so the value matters only when no parent is reachable.
                baseUrl = new URL( "file://" );
            }
        } catch( Exception e2 ) {
            // ignore
        }
        // The tables must exist before the report properties, because ReportProperties takes them
        // in its constructor. The engine passed on the next line is still null at this point;
        // setEngine() fills it in later.
        databaseTables = new DatabaseTables( ( ReportRenderer )this );
        reportProperties = new ReportProperties( getDatabaseTables(), getEngine() );
        if( formulaOptions == null ) {
            // A null argument gives fresh default options. Otherwise the options are copied, so
            // later changes to the caller's options do not reach this report.
            this.formulaOptions = new FormulaOptions();
        } else {
            this.formulaOptions = new FormulaOptions( formulaOptions );
        }
        // setFormulaContext() also hands the context to userFunctions. The userFunctions field is
        // initialised at its declaration, before this constructor body runs, so the call is not on
        // a null object.
        setFormulaContext( new FormulaContext( ( ReportRenderer )this, this.formulaOptions ) );
        if(parent != null) {
            // A sub-report shares the parent's method provider, so its formulas can call the same
            // Java functions. This reads the parent's field at construction time, so a provider
            // set on the parent later does not reach the sub-report.
            getFormulaContext().setMethodProvider(((ReportBase)parent).methodProvider);
        }
    }

    /**
     * Gets the parent report or null if this report is the main report
     * @return the parent report or null if this report is the main report
     */
    abstract @Nullable ReportBase getParentReport();

    /**
     * Checks if this report is the main report
     * @return <code>true</code> if this report is the main report; <code>false</code> otherwise
     */
    public boolean isMainReport() {
        // The main report is recognised by reportId 0; sub-reports are expected to carry a
        // non-zero id.
        return reportId == 0;
    }

    /**
     * Returns the current Currency value. The Currency is defined in the
     * format part of the engine.
     *
     * @return currency value
     */
    public @Nonnull Currency getCurrency() {
        // Currency is filled in lazily. The call below uses the default locale's currency and,
        // failing that, "XXX", so the method never returns null.
        if( currency == null ) {
            // this is only if there is no Currency defined in the Report
            setLocale( locale, true ); // a desperate try so the engine does not stop here with Exception 
        }
        return currency;
    }

    /**
     * Set the locale to the specified value and update the currency instance stored in <code>currency</code>. If
     * <code>fallbackToDefaultLocale</code> is set to <code>true</code> then the currency of the default locale is used.
     * Otherwise the currency of <code>locale</code> is used, and if it cannot be determined the currency of the default locale.
     *
     * @param locale
     *            that should be set as default of the report. This locale must not be null.
     * @param fallbackToDefaultLocale
     *            if <code>true</code> then the currency of the default locale is used
     */
    public void setLocale(@Nonnull Locale locale, boolean fallbackToDefaultLocale ) {
        this.locale = locale;
        try {
            // Currency.getInstance throws for a locale without a country, for example
            // Locale.ENGLISH, or for an unsupported country. That exception is turned into null
            // here, so the fallbacks below can handle it.
            currency =  Currency.getInstance( fallbackToDefaultLocale ? defaultLocale : locale );
        } catch( Exception ex ) {
            currency = null;
        }
        if( currency == null && !fallbackToDefaultLocale ) {
            try { 
                currency = Currency.getInstance( defaultLocale ); // if locale has no associated currency
            } catch( Exception ex ) {
                currency = null;
            }
        }
        if( currency == null ) {
            // "XXX" is the ISO 4217 code for "no currency", so this last resort always resolves.
            currency = Currency.getInstance( "XXX" ); // it is still better to report no currency than to stop report generation at all.
        }
        // count usage of client locales
        Accumulator.countClientLanguages(locale);
        // When we change the locale, maybe a subreport has another currency
        if(subReports != null) {
            // Sub-reports take the parent's locale and currency directly and do not go through
            // their own setLocale, so their own sub-reports are not updated by this loop.
            for (ReportBase subReport : subReports) {
                subReport.locale = locale;
                subReport.currency = currency;
            }
        }
    }

    /**
     * Wraps the text at white spaces for a specified width.
     *
     * @param text
     *            The text to be wrapped
     * @param fm
     *            The FontMetrics used to calculate string length
     * @param prefWidth
     *            The preferred width in points
     * @return The wrapped text
     */
    public static String wrapText( String text, FontMetrics fm, int prefWidth ) {
        return wrapText(text, fm, prefWidth, false);
    }

    /**
     * Wraps the text at white spaces for a specified width.
     *
     * @param text
     *            The text to be wrapped
     * @param fm
     *            The FontMetrics used to calculate string length
     * @param prefWidth
     *            The preferred width in points
     * @param singleLine
     *            true if the text should not get wrapped
     * @return The wrapped text
     */
    public static String wrapText( String text, FontMetrics fm, int prefWidth, boolean singleLine ) {
        // Text is split into lines at spaces and at '\n'. Each line is kept within prefWidth as
        // measured by fm. A word that is wider than prefWidth is cut by characters. A null text is
        // returned unchanged.
        String result;

        if( text != null ) {
            int lineStart = 0;
            int newLinePosition = 0;

            StringBuilder curTxt = new StringBuilder( text.length() );
            while( lineStart != -1 ) {
                int wordEnd = lineStart;
                // This is the next hard line break at or after the current line start; -1 means
                // there are no more breaks.
                newLinePosition = text.indexOf( '\n', wordEnd );

                int index = -1;
                String resultLine = null;
                while( wordEnd >= lineStart ) {
                    wordEnd = text.indexOf( ' ', wordEnd );

                    // A hard break comes before the next space, or there are no more spaces. The
                    // text up to the break is taken as the line. A "\r" just before the break is
                    // dropped, so "ab\r\ncd" gives the line "ab".
                    if( ( newLinePosition != -1 ) && ( ( newLinePosition < wordEnd ) || ( wordEnd == -1 ) ) ) {

                        // Check for carriage return character
                        int newLineWidth = newLinePosition;
                        if( newLinePosition > 0 && text.charAt( newLinePosition - 1 ) == '\r' ) {
                            newLineWidth--;
                        }
                        resultLine = text.substring( lineStart, newLineWidth );
                        if( fm.stringWidth( resultLine ) > prefWidth ) {
                            // The text up to the break is too wide. It falls back to the words
                            // that already fit, or, if none fit yet, to the whole text through the
                            // break.
                            if( index < lineStart ) {
                                index = newLinePosition + 1;
                            }
                            resultLine = text.substring( lineStart, index );
                            if( singleLine ) {
                                // remove words from the end as long as we are larger then the prefWidth
                                index = Math.min( index + 1, text.length() );
                                // Single-line mode cuts characters from the end until the width is
                                // strictly smaller than prefWidth. Note that this test is "<",
                                // while the word fit test below uses "<=".
                                while( index > lineStart ) {
                                    resultLine = text.substring( lineStart, index );
                                    if( fm.stringWidth( resultLine ) < prefWidth ) {
                                        break;
                                    }
                                    index--;
                                }
                                return resultLine;
                            }
                        } else {
                            // The whole line fits. The next line starts just after the '\n'.
                            index = newLinePosition + 1;
                            newLinePosition = text.indexOf( "\n", index );
                        }
                        break;
                    } else {
                        // get next word
                        String token;
                        if( wordEnd == -1 ) {
                            token = text.substring( lineStart );
                        } else {
                            token = text.substring( lineStart, wordEnd );
                        }
                        // check if it fits into the line
                        if( fm.stringWidth( token ) <= prefWidth ) {
                            resultLine = token;
                            index = wordEnd;
                        } else {
                            break;
                        }
                        // we reach end of text
                        if( wordEnd == -1 ) {
                            break;
                        }
                    }
                    wordEnd++;
                }

                // Not even the first word fits. The text is cut character by character at the
                // width limit. For example, with 10 pt characters and prefWidth 25, two characters
                // are taken.
                if( resultLine == null ) {
                    // check if it is one word larger then width
                    int counter = 0;
                    int l;
                    for( l = lineStart; l < text.length(); l++ ) {
                        int charWidth = fm.charWidth( text.charAt( l ) );
                        if( counter + charWidth > prefWidth ) {
                            break;
                        }
                        counter += charWidth;
                    }
                    if( singleLine ) {
                        return text.substring( lineStart, l );
                    }
                    if( curTxt.length() > 0 ) {
                        curTxt.append( '\n' );
                    }
                    // wenn nicht nur ein Wort nicht in eine Zeile passt
                    if( l != lineStart ) {
                        result = text.substring( lineStart, l );
                        curTxt.append( result );
                        lineStart = l;
                    } else {
                        // Not even one character fits, so the text is returned unwrapped. Without
                        // this return the loop would never advance.
                        return text;
                    }
                } else {
                    if( singleLine ) {
                        return resultLine;
                    }
                    if( curTxt.length() > 0 ) {
                        curTxt.append( '\n' );
                    }
                    curTxt.append( resultLine );
                    // index is -1 when the last word reached the end of the text. That ends the
                    // outer loop, because the loop runs while lineStart is not -1.
                    lineStart = index;
                }

                // skip spaces
                while( lineStart >= 0 && lineStart < text.length() && text.charAt( lineStart ) == ' ' ) {
                    lineStart++;
                }
            }
            result = curTxt.toString();
        } else {
            result = text;
        }

        return result;
    }

    @Override
    public String toString() {
        if( isMainReport() ) {
            return "mainreport";
        } else {
            return "subreport id=" + reportId;
        }
    }

    /**
     * Reinitialize the transient fields after this report is deserialized.
     */
    private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
        // The formula context is transient and is rebuilt in a validation callback. The callback
        // runs only after the whole object graph has been read, so the sub-reports and
        // formulaOptions are complete by then.
        stream.defaultReadObject();

        stream.registerValidation( new ObjectInputValidation() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void validateObject() throws InvalidObjectException {

                ReportRenderer renderer = (ReportRenderer)ReportBase.this ;
                ReportBase.this.setFormulaContext( new FormulaContext( renderer , renderer.formulaOptions ) );
                if( ReportBase.this.subReports != null) {
                    for( int i = 0; i < ReportBase.this.subReports.size(); i++ ) {
                        ReportBase.this.subReports.get( i ).setFormulaContext( new FormulaContext( ReportBase.this.subReports.get( i ), ReportBase.this.subReports.get( i ).formulaOptions )  );
                    }
                }
                // the method provider for java functions is passed to the deserialized report context
                ReportBase.this.getFormulaContext().setMethodProvider( ReportBase.this.methodProvider );
            }

        }, 0 );

    }

    /**
     * Set the date of the report that was used in the report.
     *
     * @param reportDate The date that was used for the report
     */
    public void setReportDate( Date reportDate ) {
        this.reportDate = reportDate;
    }

    /**
     * Get the date of the report that was used in the report.
     *
     * @return The report's date value used
     */
    public Date getReportDate() {
        return reportDate;
    }

    /**
     * Sets the engine of this report and of its report properties.
     *
     * @param engine
     *            engine to set
     */
    public void setEngine( Engine engine ) {
        this.engine = engine;
        getReportProperties().engine = engine;
    }

    /**
     * Return the internal engine.
     *
     * @return engine
     */
    public Engine getEngine() {
        return engine;
    }

    /**
     * Returns an internal list over all sections of the report. Also takes care
     * about void areas.
     *
     * @return an internal list over all sections of the report
     */
    public @Nonnull ArrayList<Section> getSections() {
        if( sections == null ) {
            sections = buildSections();
        }
        return sections;
    }

    void clearSections() {
        // Drops the cache, so the next getSections() call rebuilds the list from the current areas
        // and groups.
        sections = null;
    }

    /**
     * Builds the section list in this order: areas 1, 4, 0 and 3, then the group areas with odd
     * numbers (5, 7, …) for each group, then the group areas with even numbers (6, 8, …), then
     * area 2. If a ReportException occurs, the list stays partial and is still returned and
     * cached.
     */
    private ArrayList<Section> buildSections() {
        ArrayList<Section> list = new ArrayList<Section>();
        try {
            addAreaSections( list, engine.getArea( 1 ) );
            addAreaSections( list, engine.getArea( 4 ) );
            addAreaSections( list, engine.getArea( 0 ) );
            addAreaSections( list, engine.getArea( 3 ) );
            for( int i = 0; i < getGroupCount(); i++ ) {
                addAreaSections( list, engine.getArea( 5 + ( i * 2 ) ) );
            }
            for( int i = 0; i < getGroupCount(); i++ ) {
                addAreaSections( list, engine.getArea( 6 + ( i * 2 ) ) );
            }
            addAreaSections( list, engine.getArea( 2 ) );
        } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return list;
    }

    private static void addAreaSections( ArrayList<Section> list, Area a ) {
        if( a != null ) {
            for( int i = 0; i < a.getSectionCount(); i++ ) {
                list.add( a.getSection( i ) );
            }
        }
    }

    /**
     * Returns the map with decoders for the fields.
     *
     * @return the map with decoders for the fields
     */
    Map<String, Decoder> getDecoders() {
        if( decoders == null ) {
            decoders = new HashMap<String, Decoder>();
        }
        return decoders;
    }

    void setPromptFields( PromptField[] promptFields ) {
        this.promptFields = promptFields;
    }

    PromptField[] getPromptFields() {
        return promptFields;
    }

    /**
     * This method finds a promptField by name. A name of the form #n#name is looked up in the n-th sub report.
     *
     * @param name
     *            PromptField name
     * @return the PromptField or null if not exist in this report or its subreports
     */
    PromptField findPromptField( String name ) {
        if( subReports != null ) {
            // Names like "#2#Param" are passed to the second sub-report, counting from 1. A value
            // of 0 passes the size check but then makes get(-1) throw an
            // IndexOutOfBoundsException. An index larger than the number of sub-reports falls
            // through to a lookup in this report.
            Pattern reg = Pattern.compile( "^#(\\d+)#(.*)" );
            Matcher reg_x = reg.matcher( name );
            if( reg_x.find() ) {
                try {
                    int nSubReport = Integer.valueOf( reg_x.group( 1 ) );
                    if( subReports.size() >= nSubReport ) {
                        // The remainder of the name goes to the sub-report's own lookup, so a
                        // nested prefix such as "#1#2#Name" reaches deeper levels.
                        return subReports.get( nSubReport - 1 ).findPromptField( reg_x.group( 2 ) );
                    }
                } catch( NumberFormatException cause ) {
                    // ignore, report uses own prompt field
                }
            }
        }
        PromptField[] promptFields1 = getPromptFields();
        if( promptFields1 != null && name != null ) {
            for( int i = 0; i < promptFields1.length; i++ ) {
                // Names are matched without regard to case; the first match wins.
                if( name.equalsIgnoreCase( promptFields1[i].name ) ) {
                    return promptFields1[i];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * returns the position of a field in an array, returns -1 if not found and throws an exception if
     * wished
     */
    protected int getFieldIndex2(boolean throwIfNotFound, @Nonnull Field field ) throws ReportException {
        // The two reserved fields are matched by identity and get fixed negative indexes, -1 and
        // -2. That is why -1 from this method does not always mean "not found" when
        // throwIfNotFound is false.
        if( field == getReservedFieldA() ) {
            return -1;
        }
        if( field == getReservedFieldB() ) {
            return -2;
        }
        Field[] set = null;
        switch( field.type ) {
            case 17:
                set = sqlFields;
                break;
            case 13:
                set = formulaFields;
                break;
            case 14:
                // Database fields use the index in the field list and never throw, even when
                // throwIfNotFound is true.
                return getDatabaseFieldList().indexOf((DatabaseField)field);
            case 12:
                set = groupFields;
                break;
            case 11:
                set = summaryFields;
                break;
            case 15:
                set = sortFields;
                break;
            case 16:
                set = getPromptFields();
                break;
        }
        if( set != null ) {
            for( int i = 0; i < set.length; i++ ) {
                if( field == set[i] ) {
                    return i;
                }
            }
        }
        // Fields are found by identity, not by name, so an equal but separate field instance is
        // not found.
        if( throwIfNotFound ) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.FieldNotFound, field.name, Field.typeNameOf(field.type));
        }
        return -1;
    }

    /**
     * Gets the properties that defines the behaviour of the report.
     *
     * @return the report properties
     */
    public @Nonnull ReportProperties getReportProperties() {
        return reportProperties;
    }

    /**
     * If this property returns a non-null, the report has special Factur-X properties.
     *
     * @return the Factur-X properties for this report or null
     */
    public @Nullable FacturXSettings getFacturXSettings() {
        return facturXSettings;
    }

    @Nonnull
    FacturXSettings getOrCreateFacturXSettings() {
        FacturXSettings fx = facturXSettings;
        // This is created on first use and kept afterwards. The check is not synchronised.
        if (fx == null) {
            facturXSettings = fx = new FacturXSettings((ReportRenderer)this);
        }
        return fx;
    }

    /**
     * Returns the tables and relations of the report.
     *
     * @return the database tables
     */
    public @Nonnull DatabaseTables getDatabaseTables() {
        return databaseTables;
    }

    protected void setDatabaseFieldList( DatabaseFieldList databaseFieldList ) {
        this.databaseFieldList = databaseFieldList;
    }

    /**
     * Returns the DatabaseFieldList
     *
     * @return list
     */
    public DatabaseFieldList getDatabaseFieldList() {
        return databaseFieldList;
    }

    public @Nonnull Fields getFields() {
        return fields;
    }

    void setTranslations( Translations translations ) {
        this.translations = translations;
    }

    Translations getTranslations() {
        return translations;
    }

    /**
     * Sets the reservedFieldA
     *
     * @param reservedFieldA formula field
     */
    public void setReservedFieldA( FormulaField reservedFieldA ) {
        this.reservedFieldA = reservedFieldA;
    }

    /**
     * gets the reservedFieldA
     *
     * @return the reservedFieldA
     */
    public FormulaField getReservedFieldA() {
        return reservedFieldA;
    }

    /**
     * Sets the reservedFieldB
     *
     * @param reservedFieldB formula field
     * @return the given formula field
     */
    public FormulaField setReservedFieldB( FormulaField reservedFieldB ) {
        this.reservedFieldB = reservedFieldB;
        return reservedFieldB;
    }

    /**
     * gets the reservedFieldB
     *
     * @return the reservedFieldB
     */
    public FormulaField getReservedFieldB() {
        return reservedFieldB;
    }

    /**
     * Sets the new context and passes it to the user functions.
     * @param context the new formula context
     */
    void setFormulaContext( FormulaContext context ) {
        this.formulaContext = context;
        userFunctions.setContext( context );
    }

    public FormulaContext getFormulaContext() {
        return formulaContext;
    }

    // --- ALL ABOUT AREAS AND GROUPS ---

    /**
     * Sets the groups of the report.
     *
     * @param groups list
     */
    public void setGroups( Group @Nonnull[] groups ) {
        this.groups = groups;
    }

    /**
     * Returns the groups.
     *
     * @return list
     */
    public Group @Nonnull[] getGroups() {
        return groups;
    }
    
    /**
     * Returns the Area to the given codename.
     *
     * @param code
     *            RH, PH, D, RF, PF, GHn or GFn (n=index of the group)
     * @return Area instance
     * @throws IllegalArgumentException thrown if there are no areas to the given codename
     */
    public Area getArea( String code ) throws IllegalArgumentException {
        if( "RH".equals( code ) ) {
            return reportHeaderArea;
        } else if( "PH".equals( code ) ) {
            return pageHeaderArea;
        } else if( "D".equals( code ) ) {
            return detailArea;
        } else if( "RF".equals( code ) ) {
            return reportFooterArea;
        } else if( "PF".equals( code ) ) {
            return pageFooterArea;
        } else if( groups != null ) {
            // The groups array holds more than the real groups at its start. In the standard
            // layout, real groups begin at index 2, otherwise at index 1. getGroupCount and
            // getGroup use the same offset.
            int start = usesStandardAreaLayout() ? 2 : 1;
            for( int i = start; i < groups.length; i++ ) {
                if( ( "GH" + groups[i].indexOf() ).equals( code ) ) {
                    return groups[i].headerArea;
                }
                if( ( "GF" + groups[i].indexOf() ).equals( code ) ) {
                    return groups[i].footerArea;
                }
            }
        }
        throw new IllegalArgumentException( "No Area with specified name was found: " + code );
    }

    public SummaryInfo getSummaryInfo() {
        return summaryInfo;
    }

    void setOnDemand( boolean onDemand ) {
        this.onDemand = onDemand;
    }

    boolean isOnDemand() {
        return onDemand;
    }

    /**
     * Returns if this is the main report and onDemand is not used.
     *
     * @return if this is the main report and onDemand is not used
     */
    boolean usesStandardAreaLayout() {
        return !isOnDemand() && isMainReport();
    }

    /**
     * Get the count of the groups of the report.
     *
     * @return int Number of groups.
     */
    public int getGroupCount() {
        // With the standard layout there are 3 entries that are not groups, otherwise 2. For
        // example, an array of 5 gives 2 groups in the standard layout.
        return groups == null 
            ? 0
            : groups.length - (usesStandardAreaLayout() ? 3 : 2);
    }

    public Group getGroup( int grNum ) throws IndexOutOfBoundsException {
        int index = grNum + ( usesStandardAreaLayout() ? 2 : 1 );
        // The last array entry also does not count as a group. The check on index+1 rejects it, so
        // the valid range for grNum is 0 to getGroupCount()-1.
        if( grNum < 0 || groups.length <= index+1 ) {
            String message = "Group index out of range: " + grNum;
            BaseUtils.error( message );
            throw new IndexOutOfBoundsException( message );
        }
        return groups[index];
    }

    void setNumeralLanguage( int numeralLanguage ) {
        this.numeralLanguage = numeralLanguage;
    }

    /**
     * The language used for numeral characters.
     * 
     * @return the numeral language
     */
    public int getNumeralLanguage() {
        return numeralLanguage;
    }

    /**
     * Returns the formula context of the report of the given engine.
     * @param engine the engine
     * @return the formula context
     */
    public static FormulaContext getFormulaContext( Engine engine ) {
        return engine.renderer.getFormulaContext();
    }

    /**
     * The MethodProvider to support the formula java functions.
     * @param provider the method provider
     */
    public void setMethodProvider( MethodProvider provider ) {
        methodProvider = provider;
    }

    /**
     * Add an error to the errors of the engine.
     * @param e The Exception with the detailed stackTrace
     */
    public void addError(@Nonnull Exception e) {
        // The error list is created lazily on the engine; there is no synchronisation.
        if(engine.loadExceptions == null) {
            engine.loadExceptions = new ArrayList<>();
        }
        engine.loadExceptions.add( e );
        BaseUtils.printStackTrace(e);
    }


    public int getSubReportCount() {
        return subReports != null ? subReports.size() : 0;
    }

    /**
     * Get the sub report at index i. 
     * @param i the index of the sub report
     * @return the renderer of the selected sub report
     * @throws ReportException if the report has no sub reports or the index i is invalid
     */
    public ReportRenderer<?> getSubReport( int i ) throws ReportException {
        try {
            int count = getSubReportCount();
            if( count <= 0 ) {
                if( getParentReport() == null ) {
                    throw ReportExceptionFactory.createReportException(ReportErrorCode.NoSubReports);
                } else {
                    throw ReportExceptionFactory.createReportException(ReportErrorCode.SubReport_NoSubReports);
                }
            }
            if( i < 0 || i >= count ) {
                throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidArgument, "getSubReport", String.valueOf(i));
            }
            return subReports.get( i );
        } catch( final Throwable cause ) {
            throw ReportExceptionFactory.createReportExceptionWithCause(cause);
        }
    }

    /**
     * Return the base URL of the main report.
     *
     * @return URL
     */
    public @Nonnull URL getBaseUrl() {
        ReportBase parentReport = getParentReport();
        // Sub-reports use the main report's base URL, found by walking the parent chain.
        if( isMainReport() || parentReport == null ) {
            return baseUrl;
        }
        return parentReport.getBaseUrl();
    }

    /**
     * Initialize the header and footer areas of all groups.
     * @throws ReportException if an area cannot be initialized
     */
    void initAreas() throws ReportException {
        Group[] groups2 = groups;
        // Every entry in groups is initialised, including the entries that are not groups, as long
        // as they have areas. groups must not be null here.
        for( int i = 0; i < groups2.length; i++ ) {
            Group group = groups2[i];
            Area a = group.headerArea;
            if( a != null ) {
                a.initialize();
            }
            a = group.footerArea;
            if( a != null ) {
                a.initialize();
            }
        }
    }

}
