package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.authentication.LoginProcessor;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A <CODE>SpecialField</CODE> represents a special system field, e.g. page
 * value.
 * the following fields are valid:
 * <br><CODE> 0 = PRINT_DATE
 * <br> 1 = PRINT_TIME
 * <br> 2 = MODIFICATION_DATE
 * <br> 3 = MODIFICATION_TIME
 * <br> 4 = DATA_DATE
 * <br> 5 = DATA_TIME
 * <br> 6 = RECORD_NUMBER
 * <br> 7 = PAGE_NUMBER
 * <br> 8 = GROUP_NUMBER
 * <br> 9 = TOTAL_PAGE_COUNT
 * <br> 10 = REPORT_TITLE
 * <br> 11 = REPORT_COMMENTS
 * <br> 12 = RECORD_SELECTION_FORMULA
 * <br> 13 = GROUP_SELECTION_FORMULA
 * <br> 14 = REPORT_FILE
 * <br> 15 = REPORT_AUTHOR
 * <br> 16 = CREATION_DATE
 * <br> 17 = PAGE_N_OF_M
 * <br> 18 = RECORD_COUNT
 * <br> 19 = HORIZONTAL_PAGE_NUMBER
 * <br> 20 = CURRENT_USER_NAME
 * <br> 21 = CURRENT_USER_ID
 * </CODE>
 */
@PublicApi
public class SpecialField extends Field {

    /**
     * The current date the report is printed.
     */
    public final static int PRINT_DATE = 0;

    /**
     * The current time the report is printed.
     */
    public final static int PRINT_TIME = 1;

    /**
     * The date the report was last saved.
     */
    public final static int MODIFICATION_DATE = 2;

    /**
     * The time the report was last saved.
     */
    public final static int MODIFICATION_TIME = 3;

    /**
     * The last date of the report.
     */
    public final static int DATA_DATE = 4;
    /**
     * The last time of the report.
     */
    public final static int DATA_TIME = 5;
    /**
     * Current record number.
     */
    public final static int RECORD_NUMBER = 6;
    /**
     * Current page number.
     */
    public final static int PAGE_NUMBER = 7;
    /**
     * Current group number.
     */
    public final static int GROUP_NUMBER = 8;
    /**
     * Number of pages in the report.
     */
    public final static int TOTAL_PAGE_COUNT = 9;
    /**
     * Name of the report.
     */
    public final static int REPORT_TITLE = 10;
    /**
     * Comments of the report.
     */
    public final static int REPORT_COMMENTS = 11;
    /**
     * Record selection Formel.
     * e.g. {table1.field1} = 1
     */
    public final static int RECORD_SELECTION_FORMULA = 12;
    /**
     * Group seletion formel.
     * e.g. {table2.field1} = 1
     */
    public final static int GROUP_SELECTION_FORMULA = 13;
    /**
     * Name of the report file.
     */
    public final static int REPORT_FILE = 14;
    /**
     * Name of the report author.
     */
    public final static int REPORT_AUTHOR = 15;
    /**
     * Creation date of the report.
     */
    public final static int CREATION_DATE = 16;
    /**
     * Count of pages in the report.
     */
    public final static int PAGE_N_OF_M = 17;
    /**
     * Count of records.
     */
    public final static int RECORD_COUNT = 18;
    /**
     * Current horizontal page number.
     */
    public final static int HORIZONTAL_PAGE_NUMBER = 19;
    /**
     * Name of the current user, an empty string if there is no current login.
     */
    public final static int CURRENT_USER_NAME = 20;
    /**
     * ID of the current user.
     */
    public final static int CURRENT_USER_ID = 21;
    /**
     * Current time zone of the user, e.g. Europe/Berlin
     */
    public final static int CURRENT_USER_TIME_ZONE = 22;
    /**
     * Current used time zone from server. This could be the same as the {@link #CURRENT_USER_TIME_ZONE},
     * but if the report is fetched from a different timezone, then the timezone is different.
     */
    public final static int PRINT_TIME_ZONE = 23;
    /**
     * The Timezone of the date time objects form the data source
     */
    public final static int DATA_TIME_ZONE = 24;
    /**
     * The locale of the current user or report server in specified language
     */
    public final static int CONTENT_LOCALE = 25;
    /**
     * The locale of the current user or report server in specified language
     */
    public final static int SELECTION_LOCALE = 26;

    /**
     * define the operation types:<br>
     * <code>PrintDate</code><br>
     * <code>PrintTime</code><br>
     * <code>ModificationDate</code><br>
     * <code>ModificationTime</code><br>
     * <code>DataDate</code><br>
     * <code>DataTime</code><br>
     * <code>RecordNumber</code><br>
     * <code>PageNumber</code><br>
     * <code>GroupNumber</code><br>
     * <code>TotalPageCount</code><br>
     * <code>ReportTitle</code><br>
     * <code>ReportComments</code><br>
     * <code>RecordSelection</code><br>
     * <code>GroupSelection</code><br>
     * <code>FileName</code><br>
     * <code>FileAuthor</code><br>
     * <code>FileCreationDate</code><br>
     * <code>PageNofM</code><br>
     * <code>RecordCount</code><br>
     * <code>HorizontalPageNumber</code><br>
     * <code>CurrentUserName</code><br>
     * <code>CurrentUserTimeZone</code><br>
     * <code>PrintTimeZone</code><br>
     * <code>DataTimeZone</code><br>
     * <code>ContentLocale</code><br>
     * <code>SelectionLocale</code>
     */
    public enum OperationType {
        PrintDate(PRINT_DATE),
        PrintTime(PRINT_TIME),
        ModificationDate(MODIFICATION_DATE),
        ModificationTime(MODIFICATION_TIME),
        DataDate(DATA_DATE),
        DataTime(DATA_TIME),
        RecordNumber(RECORD_NUMBER),
        PageNumber(PAGE_NUMBER),
        GroupNumber(GROUP_NUMBER),
        TotalPageCount(TOTAL_PAGE_COUNT),
        ReportTitle(REPORT_TITLE),
        ReportComments(REPORT_COMMENTS),
        RecordSelection(RECORD_SELECTION_FORMULA),
        GroupSelection(GROUP_SELECTION_FORMULA),
        FileName(REPORT_FILE),
        FileAuthor(REPORT_AUTHOR),
        FileCreationDate(CREATION_DATE),
        /**
         * PageNOfM and PageNofM both carry PAGE_N_OF_M, so either spelling resolves to the same
         * special type.
         */
        PageNOfM(PAGE_N_OF_M),
        PageNofM(PAGE_N_OF_M),
        RecordCount(RECORD_COUNT),
        HorizontalPageNumber(HORIZONTAL_PAGE_NUMBER),
        CurrentUserName(CURRENT_USER_NAME),
        CurrentUserTimeZone(CURRENT_USER_TIME_ZONE),
        PrintTimeZone(PRINT_TIME_ZONE),
        DataTimeZone(DATA_TIME_ZONE),
        ContentLocale(CONTENT_LOCALE),
        SelectionLocale(SELECTION_LOCALE);

        private int value;

        OperationType( int type )
        {
            value = type;
        }

        int getValue()
        {
            return value;
        }
    }

    /**
     * Holds one of the int constants above. Neither the setter nor the parser checks the range;
     * unknown values give "" as name and a text message as value.
     */
    int specialType;

    /**
     * Constructs a <CODE>SpecialField</CODE>-object.
     */
    SpecialField( RendererBase renderer )
    {
        type = 10;
        this.renderer = (ReportRenderer<?>)renderer;
    }

    public void setName( String name )
    {
        // The name is always derived from specialType through getName, so any value, including
        // null, is rejected.
        throw new IllegalStateException("A special field does not have a name.");
    }

    /**
     * Values without a case here, such as CURRENT_USER_ID, yield an empty string. REPORT_FILE
     * yields "Filename" and PAGE_N_OF_M yields "PageNOfM", spelled as written.
     */
    public String getOperationName()
    {
        switch( specialType ) {
            case PRINT_DATE :
                return "PrintDate";
            case PRINT_TIME :
                return "PrintTime";
            case MODIFICATION_DATE :
                return "ModificationDate";
            case MODIFICATION_TIME :
                return "ModificationTime";
            case DATA_DATE :
                return "DataDate";
            case DATA_TIME :
                return "DataTime";
            case RECORD_NUMBER :
                return "RecordNumber";
            case PAGE_NUMBER :
                return "PageNumber";
            case GROUP_NUMBER :
                return "GroupNumber";
            case TOTAL_PAGE_COUNT :
                return "TotalPageCount";
            case REPORT_TITLE :
                return "ReportTitle";
            case REPORT_COMMENTS :
                return "ReportComments";
            case RECORD_SELECTION_FORMULA :
                return "RecordSelection";
            case GROUP_SELECTION_FORMULA :
                return "GroupSelection";
            case REPORT_FILE :
                return "Filename";
            case REPORT_AUTHOR :
                return "FileAuthor";
            case CREATION_DATE :
                return "FileCreationDate";
            case PAGE_N_OF_M :
                return "PageNOfM";
            case RECORD_COUNT :
                return "RecordCount";
            case HORIZONTAL_PAGE_NUMBER :
                return "HorizontalPageNumber";
            case CURRENT_USER_NAME :
                return "CurrentUserName";
            case CURRENT_USER_TIME_ZONE :
                return "CurrentUserTimeZone";
            case PRINT_TIME_ZONE :
                return "PrintTimeZone";
            case DATA_TIME_ZONE :
                return "DataTimeZone";
            case CONTENT_LOCALE :
                return "ContentLocale";
            case SELECTION_LOCALE :
                return "SelectionLocale";
        }
        return "";
    }

    /**
     * Set the special type.
     *
     * @param type The <CODE>special type</CODE> must be one of following types:
     *             <br><CODE> PRINT_DATE =0
     *             <br> PRINT_TIME = 1
     *             <br> MODIFICATION_DATE = 2
     *             <br> MODIFICATION_TIME = 3
     *             <br> DATA_DATE = 4
     *             <br> DATA_TIME = 5
     *             <br> RECORD_NUMBER = 6
     *             <br> PAGE_NUMBER = 7
     *             <br> GROUP_NUMBER = 8
     *             <br> TOTAL_PAGE_COUNT = 9
     *             <br> REPORT_TITLE = 10
     *             <br> REPORT_COMMENTS = 11
     *             <br> RECORD_SELECTION_FORMULA = 12
     *             </CODE>
     */
    public void setSpecialType( int type )
    {
        // Any int is accepted. Values outside the constants show as "" in getOperationName and as
        // "Unknown SpecialField: n" in getValue.
        this.specialType = type;
    }

    /**
     * Returns the special type.
     */
    public int getSpecialType()
    {
        return specialType;
    }

    Field[] getSubFields( int count )
    {
        // Typed array so the result holds SpecialField elements only.
        return new SpecialField[count];
    }

    protected void writeBody( PrintWriter outputStream, int indent )
    {
        StringBuilder buffer = new StringBuilder();
        ReportXmlWriter.appendValueElement( buffer,indent, "Operation",ReportXmlWriter.intToString( specialType ) );
        if( buffer.length() > 0 ) {
            outputStream.print( buffer );
        }
    }



    /**
     * Property 176 carries the special type as decimal text; non-numeric text throws
     * NumberFormatException. Every other property number goes to Field.
     */
    final void applyAttribute( int nr, String ch, ParseContext parser )
    {
        switch( nr ) {
            case 176 :
                specialType = Integer.parseInt( ch );
                break;
            default:
            super.applyAttribute( nr, ch, parser );
            break;
        }
    }

    public String getRefName()
    {
        // The reference name embeds the numeric type, e.g. "Specialfield:7" for PAGE_NUMBER.
        return "Specialfield:" + specialType;
    }

    public boolean equals( Object object )
    {
        // Equal only when both the inherited Field state and the special type match.
        if( ( object instanceof SpecialField ) && super.equals( object ) ) {
            if( specialType == ( (SpecialField)object ).specialType ) {
                return true;
            }
        }
        return false;
    }

    public String getName()
    {
        // Derived from specialType, so the name always follows setSpecialType.
        return getOperationName();
    }

    Object getValue() throws ReportException
    {
        // Fetched up front, but only the record and group cases use it.
        ReportDataHandler dataHandler = renderer.getDataProvider();
        switch( specialType ) {
            // Print and data values share the renderer's current date. Wrapping in java.sql.Date
            // or java.sql.Time marks the value as date-only or time-only.
            case PRINT_DATE :
            case DATA_DATE :
                return new java.sql.Date( renderer.getCurrentDate().getTime() );
            case PRINT_TIME :
            case DATA_TIME :
                return new java.sql.Time( renderer.getCurrentDate().getTime() );
            case MODIFICATION_DATE :
                return new java.sql.Date( renderer.getSummaryInfo().getLastSaved().getTime() );
            case MODIFICATION_TIME :
                return new java.sql.Time( renderer.getSummaryInfo().getLastSaved().getTime() );
            case RECORD_NUMBER :
                return new Integer( dataHandler.getRowPosition() );
            case PAGE_NUMBER :
                // Page number relative to the offset, e.g. zoomFactor 12 with printOffset 2 gives
                // 10.
                return new Integer( renderer.zoomFactor - renderer.printOffset );
            case GROUP_NUMBER :
                return new Integer( dataHandler.getCurrentGroupNumber() );
            case TOTAL_PAGE_COUNT :
                // the count is read only once the data is ready; before that, evaluation stops by throwing.
                if (!renderer.isDataReady()) {
                    throw new TotalPageCountException(renderer);
                }
                return new Integer( renderer.getPageOffset() );
            case REPORT_TITLE :
                return renderer.getSummaryInfo().getReportTitle();
            case REPORT_COMMENTS :
                return renderer.getSummaryInfo().getComments();
            case RECORD_SELECTION_FORMULA :
                // Null when the report has no record selection formula; the group selection case
                // below works the same way.
                return renderer.getRecordSelectionFormula() != null ? renderer.getRecordSelectionFormula().getFormula() : null;
            case GROUP_SELECTION_FORMULA :
                return renderer.getGroupSelection() != null ? renderer.getGroupSelection().getFormula() : null;
            case REPORT_FILE :
                // The protocol of the report source decides the form. "file" gives the file name,
                // while repo, drive and jndi paths are URL-decoded, e.g. "%20" becomes a space.
                switch (renderer.getReportURL().getProtocol()) {
                    case "file":
                        return IOFunctions.getFileName(renderer.getReportURL());
                    case "repo":
                    case "drive":
                    case "jndi":
                        return EncodingFunctions.decodeUrlPath(renderer.getReportURL().getPath());
                    // all other report sources return the original reference
                    default:
                        return renderer.getReportURL().getFile();
                }
            case REPORT_AUTHOR:
                return renderer.getSummaryInfo().getAuthor();
            case CREATION_DATE :
                return new java.sql.Date( renderer.getSummaryInfo().getCreated().getTime() );
            case PAGE_N_OF_M :
                return renderer.getPageOfText();
            case RECORD_COUNT :
                return new Integer( dataHandler.getRowCount() );
            case HORIZONTAL_PAGE_NUMBER :
                // Always 1 for this field.
                return new Integer( 1 );
            case CURRENT_USER_NAME : {
                // Without a current login the value is an empty string, never null.
                LoginProcessor loginProcessor = LoginProcessor.getCurrent();
                if (loginProcessor != null)
                    return loginProcessor.getLoginID();

                return "";
            }
            case CURRENT_USER_TIME_ZONE:
                // Always an empty string here.
                return "";
            case PRINT_TIME_ZONE:
            case DATA_TIME_ZONE: {
                // Both time zone types describe the JVM default zone. The daylight flag for the
                // current date picks the summer or winter names, e.g. "CET, Central European Time,
                // Europe/Berlin" for an English locale outside daylight time.
                TimeZone zone = TimeZone.getDefault();
                boolean daylight = zone.inDaylightTime(renderer.getCurrentDate());
                StringBuilder buffer = new StringBuilder(zone.getDisplayName(daylight, TimeZone.SHORT, renderer.locale));
                buffer.append(", ").append(zone.getDisplayName(daylight, TimeZone.LONG, renderer.locale));
                buffer.append(", ").append(zone.getID());
                return buffer.toString();
            }
            case CONTENT_LOCALE:
                return renderer.locale;
            case SELECTION_LOCALE:
                // Falls back to the JVM default locale when no server locale is set.
                if (renderer.defaultLocale == null) {
                    return Locale.getDefault();
                } else {
                    return renderer.defaultLocale;
                }
            default :
                // Unknown types give a text value instead of throwing.
                return "Unknown SpecialField: " + specialType;
        }
    }

}
