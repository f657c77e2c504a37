package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;
import java.util.function.Supplier;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The properties of a report: the paper, the margins, the versions of the report file, the layout in multiple
 * columns (mailing labels), the page numbering and the options of the viewer and the data.
 */
@PublicApi
public class ReportProperties implements NodeParser, Serializable {

    /**
     * Changing this number makes serialized properties unreadable by Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /** paper orientation portrait */
    public static final int DEFAULT_ORIENTATION = 0;

    /** paper orientation portrait */
    public static final int PORTRAIT = 1;

    /** paper orientation landscape */
    public static final int LANDSCAPE = 2;

    /** the paper format of a user defined paper size */
    public static final int USER_DEFINED = 256;

    /** width and height in twips of the paper formats, ordered by the paper id starting with 1 */
    public static final int[] pageSizes = {
        12240, 15840, 12240, 15840, 15840, 24480, 24480, 15840, 12240, 20160, 7920, 12240,
        10440, 15120, 16838, 23811, 11906, 16838, 11906, 16838, 8391, 11906, 14570, 20636,
        10318, 14570, 12240, 18720, 12189, 15591, 14400, 20160, 15840, 24480, 12240, 15840,
        5580, 12780, 5940, 13680, 6480, 14940, 6840, 15840, 7200, 16560, 24480, 31680,
        31680, 48960, 48960, 63360, 6236, 12472, 9184, 12983, 18369, 25965, 12983, 18369,
        6463, 9184, 6463, 12983, 14173, 20013, 9978, 14173, 9978, 7087, 6236, 13039,
        5580, 10800, 5220, 9360, 21420, 15840, 12240, 17280, 12240, 18720, 23811, 33676,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 4800, 3600, 6000, 3600,
        6480, 3600, 7200, 4800, 12000, 7200, 12810, 7200, 14400, 9600, 15360, 11520,
        19200, 10800, 28800, 16200, 5669, 8504, 5760, 8640, 5953, 8391, 7937, 8504
    };

    /** the configured paper format of new reports */
    private static final ConfigValue<String> DEFAULT_PAPER_FORMAT = new ConfigValue<>( ConfigKey.DEFAULT_PAPERSIZE );

    /** the configured paper orientation of new reports */
    private static final ConfigValue<String> DEFAULT_PAPER_ORIENTATION = new ConfigValue<>( ConfigKey.DEFAULT_ORIENTATION );

    /** the paper width of new reports from the configuration */
    static final Supplier<Integer> defaultPaperWidth = () -> Integer.valueOf( getDefaultPaperSize( false ) );

    /** the paper height of new reports from the configuration */
    static final Supplier<Integer> defaultPaperHeight = () -> Integer.valueOf( getDefaultPaperSize( true ) );

    /** the engine of the report */
    transient Engine engine;

    /** the tables of the report */
    private final DatabaseTables databaseTables;

    /**
     * Paper id 9 is at index 2 * (9 - 1) = 16 for the width and 17 for the height. Every table
     * lookup in this class uses 2 * (id - 1), with the ids starting at 1.
     */
    private int paperWidth = pageSizes[2 * ( 9 - 1 )];

    private int paperHeight = pageSizes[2 * ( 9 - 1 ) + 1];

    /**
     * With a changed default, writeXml stops writing the old value, and files that leave the
     * property out are read with the new default.
     */
    private int paperOrient = PORTRAIT;

    /**
     * Must name the same paper id as the table indices used for paperWidth and paperHeight,
     * otherwise a new report states a format whose size it does not have.
     */
    private int paperFormat = 9;

    /**
     * All four margins start at 360 twips, a quarter inch at 1440 twips per inch.
     */
    private int marginLeft = 360;

    private int marginRight = 360;

    private int marginTop = 360;

    private int marginBottom = 360;

    private int majorVersion;

    private int minorVersion;

    private int majorXmlVersion;

    private int minorXmlVersion;

    private boolean xmlFormat = true;

    private int creatorVersion;

    private int lastSavedVersion;

    /**
     * Transient and never written by writeXml, so after deserialization or reading it is false.
     */
    private transient boolean saved;

    private boolean saveDatasource = true;

    /**
     * Null means the property is absent; writeXml writes the formats whenever the array is not
     * null, even if it is empty.
     */
    private String[] enabledFormats;

    private int pageNumberingType = 8;

    private int pageNumberingMode;

    private int rowBufferSize;

    private boolean ccFormat;

    private boolean clipboardEnabled = true;

    private boolean exportEnabled = true;

    private boolean printingEnabled = true;

    private boolean formPrint;

    private boolean convertNullValuesToDefault;

    private boolean distinct;

    private boolean groupTreeVisible = true;

    private boolean showSuppressedGroupTreeNodes;

    private boolean ignoreFiltering;

    private boolean ignoreSorting;

    private boolean suppressIfNoRows;

    /** the details are printed in multiple columns, as for mailing labels */
    boolean multiColumn;

    /** the width of a column */
    int columnWidth;

    /** the horizontal distance between the columns */
    int columnGap;

    /** the vertical distance between the rows of a multi column layout */
    int rowGap;

    /** the columns are filled across then down */
    boolean fillAcross;

    /** the groups are formatted in columns too */
    boolean columnGroups;

    /** the height of a group in a column layout */
    int columnGroupHeight;

    /** the height of a label */
    int labelHeight;

    /** the name of the label */
    String labelName;

    /** the type of the label */
    String labelType;

    /** the page footer is not printed on the first page */
    boolean suppressFirstPageFooter;

    /**
     * Creates the report properties.
     * @param databaseTables the tables of the report
     * @param engine the engine of the report, can be null until the engine is set
     */
    ReportProperties( DatabaseTables databaseTables, Engine engine ) {
        // Both arguments may be null, as writeXml does for its default instance; getReportLocale
        // then falls back to the JVM default locale.
        this.databaseTables = databaseTables;
        this.engine = engine;
    }

    /**
     * Returns the configured default paper size.
     * @param height true for the height, false for the width
     * @return the size in twips
     */
    private static int getDefaultPaperSize( boolean height ) {
        // Paper id 9 is used when the configuration has no paper format or names an unusable id.
        int id = 9;
        Object format = DEFAULT_PAPER_FORMAT.get();
        if( format != null && format.toString().length() > 0 ) {
            // A configured value that is not an integer throws NumberFormatException, which is not
            // caught here and reaches the caller of the supplier.
            id = Integer.parseInt( format.toString().trim() );
        }
        boolean landscape = false;
        Object orient = DEFAULT_PAPER_ORIENTATION.get();
        if( orient != null && orient.toString().length() > 0 ) {
            // Only the value 2 (LANDSCAPE) counts as landscape; any other integer means portrait.
            landscape = Integer.parseInt( orient.toString().trim() ) == LANDSCAPE;
        }
        // Falls back to id 9 for ids below 1, ids beyond the table, and ids whose table entry is
        // 0. For example, 2 * id > pageSizes.length rejects every id whose width index would be
        // past the end.
        if( id < 1 || 2 * id > pageSizes.length || pageSizes[2 * ( id - 1 )] == 0 ) {
            id = 9;
        }
        // The table entry is used as stored, with no min or max. A width request in landscape
        // reads the height index: for id 9, width reads index 17 and height reads index 16.
        return pageSizes[2 * ( id - 1 ) + ( height != landscape ? 1 : 0 )];
    }

    /**
     * Returns the property paper width.
     * @return the value
     */
    public int getPaperWidth() {
        return paperWidth;
    }

    /**
     * Sets the property paper width.
     * @param value the new value
     */
    public void setPaperWidth( int value ) {
        paperWidth = value;
    }

    /**
     * Returns the property paper height.
     * @return the value
     */
    public int getPaperHeight() {
        return paperHeight;
    }

    /**
     * Sets the property paper height.
     * @param value the new value
     */
    public void setPaperHeight( int value ) {
        paperHeight = value;
    }

    /**
     * Returns the property paper orient.
     * @return the value
     */
    public int getPaperOrient() {
        return paperOrient;
    }

    /**
     * Returns the property paper format.
     * @return the value
     */
    public int getPaperFormat() {
        return paperFormat;
    }

    /**
     * Returns the property margin left.
     * @return the value
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * Sets the property margin left.
     * @param value the new value
     */
    public void setMarginLeft( int value ) {
        marginLeft = value;
    }

    /**
     * Returns the property margin right.
     * @return the value
     */
    public int getMarginRight() {
        return marginRight;
    }

    /**
     * Sets the property margin right.
     * @param value the new value
     */
    public void setMarginRight( int value ) {
        marginRight = value;
    }

    /**
     * Returns the property margin top.
     * @return the value
     */
    public int getMarginTop() {
        return marginTop;
    }

    /**
     * Sets the property margin top.
     * @param value the new value
     */
    public void setMarginTop( int value ) {
        marginTop = value;
    }

    /**
     * Returns the property margin bottom.
     * @return the value
     */
    public int getMarginBottom() {
        return marginBottom;
    }

    /**
     * Sets the property margin bottom.
     * @param value the new value
     */
    public void setMarginBottom( int value ) {
        marginBottom = value;
    }

    /**
     * Returns the property major version.
     * @return the value
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Sets the property major version.
     * @param value the new value
     */
    public void setMajorVersion( int value ) {
        majorVersion = value;
    }

    /**
     * Returns the property minor version.
     * @return the value
     */
    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Sets the property minor version.
     * @param value the new value
     */
    public void setMinorVersion( int value ) {
        minorVersion = value;
    }

    /**
     * Sets the property major xml version.
     * @param value the new value
     */
    public void setMajorXmlVersion( int value ) {
        majorXmlVersion = value;
    }

    /**
     * Sets the property minor xml version.
     * @param value the new value
     */
    public void setMinorXmlVersion( int value ) {
        minorXmlVersion = value;
    }

    /**
     * Sets the property xml format.
     * @param value the new value
     */
    public void setXmlFormat( boolean value ) {
        xmlFormat = value;
    }

    /**
     * Sets the property creator version.
     * @param value the new value
     */
    public void setCreatorVersion( int value ) {
        creatorVersion = value;
    }

    /**
     * Sets the property last saved version.
     * @param value the new value
     */
    public void setLastSavedVersion( int value ) {
        lastSavedVersion = value;
    }

    /**
     * Sets the property saved.
     * @param value the new value
     */
    public void setSaved( boolean value ) {
        saved = value;
    }

    /**
     * Sets the property save datasource.
     * @param value the new value
     */
    public void setSaveDatasource( boolean value ) {
        saveDatasource = value;
    }

    /**
     * Returns the property enabled formats.
     * @return the value
     */
    public String[] getEnabledFormats() {
        return enabledFormats;
    }

    /**
     * Returns the property page numbering type.
     * @return the value
     */
    public int getPageNumberingType() {
        return pageNumberingType;
    }

    /**
     * Returns the property page numbering mode.
     * @return the value
     */
    public int getPageNumberingMode() {
        return pageNumberingMode;
    }

    /**
     * Returns the property row buffer size.
     * @return the value
     */
    public int getRowBufferSize() {
        return rowBufferSize;
    }

    /**
     * Returns the property cc format.
     * @return the value
     */
    public boolean isCCFormat() {
        return ccFormat;
    }

    /**
     * Returns the property clipboard enabled.
     * @return the value
     */
    public boolean isClipboardEnabled() {
        return clipboardEnabled;
    }

    /**
     * Returns the property export enabled.
     * @return the value
     */
    public boolean isExportEnabled() {
        return exportEnabled;
    }

    /**
     * Returns the property printing enabled.
     * @return the value
     */
    public boolean isPrintingEnabled() {
        return printingEnabled;
    }

    /**
     * Sets the property printing enabled.
     * @param value the new value
     */
    public void setPrintingEnabled( boolean value ) {
        printingEnabled = value;
    }

    /**
     * Returns the property form print.
     * @return the value
     */
    public boolean isFormPrint() {
        return formPrint;
    }

    /**
     * Returns the property convert null values to default.
     * @return the value
     */
    public boolean isConvertNullValuesToDefault() {
        return convertNullValuesToDefault;
    }

    /**
     * Returns the property distinct.
     * @return the value
     */
    public boolean isDistinct() {
        return distinct;
    }

    /**
     * Returns the property group tree visible.
     * @return the value
     */
    public boolean isGroupTreeVisible() {
        return groupTreeVisible;
    }

    /**
     * Returns the property show suppressed group tree nodes.
     * @return the value
     */
    public boolean isShowSuppressedGroupTreeNodes() {
        return showSuppressedGroupTreeNodes;
    }

    /**
     * Returns the property ignore filtering.
     * @return the value
     */
    public boolean isIgnoreFiltering() {
        return ignoreFiltering;
    }

    /**
     * Returns the property ignore sorting.
     * @return the value
     */
    public boolean isIgnoreSorting() {
        return ignoreSorting;
    }

    /**
     * Returns the property suppress if no rows.
     * @return the value
     */
    public boolean isSuppressIfNoRows() {
        return suppressIfNoRows;
    }

    /**
     * Returns the property multi column.
     * @return the value
     */
    public boolean isFormatWithMultipleColumns() {
        return multiColumn;
    }

    /**
     * Returns the property column width.
     * @return the value
     */
    public int getLabelWidth() {
        return columnWidth;
    }

    /**
     * Returns the property column gap.
     * @return the value
     */
    public int getHorizontal() {
        return columnGap;
    }

    /**
     * Returns whether the records of a multi column report are filled across the columns first and then down.
     * @return true for across then down, false for down then across
     */
    public boolean isAcrossThenDown() {
        return fillAcross;
    }

    /**
     * Sets the property fill across.
     * @param value the new value
     */
    public void setAcrossThenDown( boolean value ) {
        fillAcross = value;
    }

    /**
     * Finds the paper format id matching the given page size.
     * @param width the paper width in twips
     * @param height the paper height in twips
     * @param landscape true if the size is given in landscape orientation
     * @return the paper format id, or {@link #USER_DEFINED} if no known format matches
     */
    public static int findPaperFormat( int width, int height, boolean landscape ) {
        // In landscape the smaller side is compared as width and the larger as height. A portrait
        // call takes width and height as given, so a swapped portrait size matches no format.
        int w = landscape ? Math.min( width, height ) : width;
        int h = landscape ? Math.max( width, height ) : height;
        int best = USER_DEFINED;
        int bestDiff = Integer.MAX_VALUE;
        // The loop stops before an odd trailing entry, so it never reads past the end of the
        // table.
        for( int i = 0; 2 * i + 1 < pageSizes.length; i++ ) {
            int pw = pageSizes[2 * i];
            int ph = pageSizes[2 * i + 1];
            // Zero entries mark unused ids and are never matched, even by a 0 by 0 size.
            if( pw == 0 ) {
                continue;
            }
            int diff = Math.abs( pw - w ) + Math.abs( ph - h );
            // tolerance of 1 mm for rounding
            if( diff <= 114 && diff < bestDiff ) {
                bestDiff = diff;
                // Stores the 1-based paper id, not the table index.
                best = i + 1;
            }
        }
        return best;
    }

    /**
     * Sets the orientation and the format of the paper. For a known paper format the paper size is taken from
     * the format, turned for landscape.
     * @param orient the orientation, {@link #PORTRAIT} or {@link #LANDSCAPE}, 0 for the default
     * @param format the paper id, {@link #USER_DEFINED} to keep the current size
     */
    public void setPaperOrient( int orient, int format ) {
        // Accepts the same ids as getDefaultPaperSize's fallback test: within the table and with a
        // nonzero entry.
        if( format > 0 && 2 * format <= pageSizes.length && pageSizes[2 * ( format - 1 )] > 0 ) {
            int w = pageSizes[2 * ( format - 1 )];
            int h = pageSizes[2 * ( format - 1 ) + 1];
            boolean landscape = orient == LANDSCAPE;
            // The table sides are sorted by size, so LANDSCAPE always gives the wider side as
            // width. Any other orient, including DEFAULT_ORIENTATION, gives portrait.
            paperWidth = landscape ? Math.max( w, h ) : Math.min( w, h );
            paperHeight = landscape ? Math.min( w, h ) : Math.max( w, h );
        } else if( ( orient == LANDSCAPE ) != ( paperWidth > paperHeight ) && orient != DEFAULT_ORIENTATION ) {
            int w = paperWidth;
            paperWidth = paperHeight;
            paperHeight = w;
        }
        paperOrient = orient;
        // The format is stored as given even when it matched no table entry, for example
        // USER_DEFINED.
        paperFormat = format;
    }

    /**
     * Sets a user defined paper size.
     * @param width the width in twips
     * @param height the height in twips
     */
    public void setPaperSize( int width, int height ) {
        paperWidth = width;
        paperHeight = height;
        paperFormat = USER_DEFINED;
        // Orientation follows the aspect; a square size counts as PORTRAIT.
        paperOrient = width > height ? LANDSCAPE : PORTRAIT;
    }

    /**
     * Returns the locale of the report, in which its values are formatted.
     * @return the locale
     */
    public java.util.Locale getReportLocale() {
        if( engine != null && engine.renderer != null ) {
            // The renderer's locale is read on every call, so a locale set on the renderer later
            // applies here too.
            return engine.renderer.locale;
        }
        return java.util.Locale.getDefault();
    }

    /**
     * Returns the tables of the report.
     * @return the tables
     */
    DatabaseTables getDatabaseTables() {
        return databaseTables;
    }

    /**
     * Registers the names of the report properties for the report file.
     * @param tagCodes the map of tag names
     */
    static void registerTagCodes( StringIntMap tagCodes ) {
        // Codes run from 9100 in the order of TAGS, 9100 to 9141 for its 42 names. Reordering or
        // inserting names shifts every later code.
        int code = 9100;
        for( String name : TAGS ) {
            tagCodes.put( name, code++ );
        }
    }

    /** the names of the properties in the report file */
    private static final String[] TAGS = { "PaperWidth", "PaperHeight", "PaperOrientation", "PaperFormat", "MarginLeft", "MarginRight", "MarginTop", "MarginBottom", "MajorVersion", "MinorVersion", "MajorXmlVersion", "MinorXmlVersion", "CreatorVersion", "LastSavedVersion", "SaveDatasource", "EnabledFormats", "PageNumberingType", "PageNumberingMode", "RowBufferSize", "CCFormat", "ClipboardEnabled", "ExportEnabled", "PrintingEnabled", "FormPrint", "ConvertNullValuesToDefault", "Distinct", "GroupTreeVisible", "ShowSuppressedGroupTreeNodes", "IgnoreFiltering", "IgnoreSorting", "SuppressIfNoRows", "MultiColumn", "ColumnWidth", "ColumnGap", "RowGap", "FillAcross", "ColumnGroups", "ColumnGroupHeight", "LabelHeight", "LabelName", "LabelType", "SuppressFirstPageFooter" };

    /**
     * Writes the properties, that do not have their default value, as XML.
     * @param writer the output
     * @param indent the indent level
     */
    void writeXml( PrintWriter writer, int indent ) {
        // A fresh instance supplies the defaults from the field initializers, so only values that
        // differ from them are written. Its null tables and engine are never used here.
        ReportProperties def = new ReportProperties( null, null );
        StringBuilder b = new StringBuilder();
        int level = indent + 1;
        if( paperWidth != def.paperWidth ) {
            ReportXmlWriter.appendValueElement( b, level, "PaperWidth", ReportXmlWriter.intToString( paperWidth ) );
        }
        if( paperHeight != def.paperHeight ) {
            ReportXmlWriter.appendValueElement( b, level, "PaperHeight", ReportXmlWriter.intToString( paperHeight ) );
        }
        if( paperOrient != def.paperOrient ) {
            ReportXmlWriter.appendValueElement( b, level, "PaperOrientation", ReportXmlWriter.intToString( paperOrient ) );
        }
        if( paperFormat != def.paperFormat ) {
            ReportXmlWriter.appendValueElement( b, level, "PaperFormat", ReportXmlWriter.intToString( paperFormat ) );
        }
        if( marginLeft != def.marginLeft ) {
            ReportXmlWriter.appendValueElement( b, level, "MarginLeft", ReportXmlWriter.intToString( marginLeft ) );
        }
        if( marginRight != def.marginRight ) {
            ReportXmlWriter.appendValueElement( b, level, "MarginRight", ReportXmlWriter.intToString( marginRight ) );
        }
        if( marginTop != def.marginTop ) {
            ReportXmlWriter.appendValueElement( b, level, "MarginTop", ReportXmlWriter.intToString( marginTop ) );
        }
        if( marginBottom != def.marginBottom ) {
            ReportXmlWriter.appendValueElement( b, level, "MarginBottom", ReportXmlWriter.intToString( marginBottom ) );
        }
        if( majorVersion != def.majorVersion ) {
            ReportXmlWriter.appendValueElement( b, level, "MajorVersion", ReportXmlWriter.intToString( majorVersion ) );
        }
        if( minorVersion != def.minorVersion ) {
            ReportXmlWriter.appendValueElement( b, level, "MinorVersion", ReportXmlWriter.intToString( minorVersion ) );
        }
        if( majorXmlVersion != def.majorXmlVersion ) {
            ReportXmlWriter.appendValueElement( b, level, "MajorXmlVersion", ReportXmlWriter.intToString( majorXmlVersion ) );
        }
        if( minorXmlVersion != def.minorXmlVersion ) {
            ReportXmlWriter.appendValueElement( b, level, "MinorXmlVersion", ReportXmlWriter.intToString( minorXmlVersion ) );
        }
        if( creatorVersion != def.creatorVersion ) {
            ReportXmlWriter.appendValueElement( b, level, "CreatorVersion", ReportXmlWriter.intToString( creatorVersion ) );
        }
        if( lastSavedVersion != def.lastSavedVersion ) {
            ReportXmlWriter.appendValueElement( b, level, "LastSavedVersion", ReportXmlWriter.intToString( lastSavedVersion ) );
        }
        if( saveDatasource != def.saveDatasource ) {
            ReportXmlWriter.appendValueElement( b, level, "SaveDatasource", ReportXmlWriter.booleanToString( saveDatasource ) );
        }
        // Written whenever the array is not null, even when it matches nothing. The comma join is
        // undone by the split in parseElement, so a format name containing a comma would come back
        // as two entries.
        if( enabledFormats != null ) {
            ReportXmlWriter.appendValueElement( b, level, "EnabledFormats", String.join( ",", enabledFormats ) );
        }
        if( pageNumberingType != def.pageNumberingType ) {
            ReportXmlWriter.appendValueElement( b, level, "PageNumberingType", ReportXmlWriter.intToString( pageNumberingType ) );
        }
        if( pageNumberingMode != def.pageNumberingMode ) {
            ReportXmlWriter.appendValueElement( b, level, "PageNumberingMode", ReportXmlWriter.intToString( pageNumberingMode ) );
        }
        if( rowBufferSize != def.rowBufferSize ) {
            ReportXmlWriter.appendValueElement( b, level, "RowBufferSize", ReportXmlWriter.intToString( rowBufferSize ) );
        }
        if( ccFormat != def.ccFormat ) {
            ReportXmlWriter.appendValueElement( b, level, "CCFormat", ReportXmlWriter.booleanToString( ccFormat ) );
        }
        if( clipboardEnabled != def.clipboardEnabled ) {
            ReportXmlWriter.appendValueElement( b, level, "ClipboardEnabled", ReportXmlWriter.booleanToString( clipboardEnabled ) );
        }
        if( exportEnabled != def.exportEnabled ) {
            ReportXmlWriter.appendValueElement( b, level, "ExportEnabled", ReportXmlWriter.booleanToString( exportEnabled ) );
        }
        if( printingEnabled != def.printingEnabled ) {
            ReportXmlWriter.appendValueElement( b, level, "PrintingEnabled", ReportXmlWriter.booleanToString( printingEnabled ) );
        }
        if( formPrint != def.formPrint ) {
            ReportXmlWriter.appendValueElement( b, level, "FormPrint", ReportXmlWriter.booleanToString( formPrint ) );
        }
        if( convertNullValuesToDefault != def.convertNullValuesToDefault ) {
            ReportXmlWriter.appendValueElement( b, level, "ConvertNullValuesToDefault", ReportXmlWriter.booleanToString( convertNullValuesToDefault ) );
        }
        if( distinct != def.distinct ) {
            ReportXmlWriter.appendValueElement( b, level, "Distinct", ReportXmlWriter.booleanToString( distinct ) );
        }
        if( groupTreeVisible != def.groupTreeVisible ) {
            ReportXmlWriter.appendValueElement( b, level, "GroupTreeVisible", ReportXmlWriter.booleanToString( groupTreeVisible ) );
        }
        if( showSuppressedGroupTreeNodes != def.showSuppressedGroupTreeNodes ) {
            ReportXmlWriter.appendValueElement( b, level, "ShowSuppressedGroupTreeNodes", ReportXmlWriter.booleanToString( showSuppressedGroupTreeNodes ) );
        }
        if( ignoreFiltering != def.ignoreFiltering ) {
            ReportXmlWriter.appendValueElement( b, level, "IgnoreFiltering", ReportXmlWriter.booleanToString( ignoreFiltering ) );
        }
        if( ignoreSorting != def.ignoreSorting ) {
            ReportXmlWriter.appendValueElement( b, level, "IgnoreSorting", ReportXmlWriter.booleanToString( ignoreSorting ) );
        }
        if( suppressIfNoRows != def.suppressIfNoRows ) {
            ReportXmlWriter.appendValueElement( b, level, "SuppressIfNoRows", ReportXmlWriter.booleanToString( suppressIfNoRows ) );
        }
        if( multiColumn != def.multiColumn ) {
            ReportXmlWriter.appendValueElement( b, level, "MultiColumn", ReportXmlWriter.booleanToString( multiColumn ) );
        }
        if( columnWidth != def.columnWidth ) {
            ReportXmlWriter.appendValueElement( b, level, "ColumnWidth", ReportXmlWriter.intToString( columnWidth ) );
        }
        if( columnGap != def.columnGap ) {
            ReportXmlWriter.appendValueElement( b, level, "ColumnGap", ReportXmlWriter.intToString( columnGap ) );
        }
        if( rowGap != def.rowGap ) {
            ReportXmlWriter.appendValueElement( b, level, "RowGap", ReportXmlWriter.intToString( rowGap ) );
        }
        if( fillAcross != def.fillAcross ) {
            ReportXmlWriter.appendValueElement( b, level, "FillAcross", ReportXmlWriter.booleanToString( fillAcross ) );
        }
        if( columnGroups != def.columnGroups ) {
            ReportXmlWriter.appendValueElement( b, level, "ColumnGroups", ReportXmlWriter.booleanToString( columnGroups ) );
        }
        if( columnGroupHeight != def.columnGroupHeight ) {
            ReportXmlWriter.appendValueElement( b, level, "ColumnGroupHeight", ReportXmlWriter.intToString( columnGroupHeight ) );
        }
        if( labelHeight != def.labelHeight ) {
            ReportXmlWriter.appendValueElement( b, level, "LabelHeight", ReportXmlWriter.intToString( labelHeight ) );
        }
        // The label name and type have no default to compare against, so they are written whenever
        // they are set, even when empty.
        if( labelName != null ) {
            ReportXmlWriter.appendValueElement( b, level, "LabelName", labelName );
        }
        if( labelType != null ) {
            ReportXmlWriter.appendValueElement( b, level, "LabelType", labelType );
        }
        if( suppressFirstPageFooter != def.suppressFirstPageFooter ) {
            ReportXmlWriter.appendValueElement( b, level, "SuppressFirstPageFooter", ReportXmlWriter.booleanToString( suppressFirstPageFooter ) );
        }
        // The elements are collected first and wrapped afterwards. A report with only default
        // values still gets an empty ReportProperties element.
        String ind = BaseUtils.getIndent( indent );
        writer.print( ind + "<ReportProperties>\n" );
        writer.print( b );
        writer.print( ind + "</ReportProperties>\n" );
    }

    /**
     * Reads one property of the report file.
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String qName, Attributes atts, Map<String, Object> options ) throws FatalParserException {
        // A property without a value attribute is ignored and keeps its current value.
        String value = atts.getValue( "value" );
        if( value == null ) {
            return null;
        }
        try {
            // The cases must use the same names as TAGS and writeXml, otherwise a written property
            // is reported as unknown when it is read back.
            switch( qName ) {
                case "PaperWidth":
                    paperWidth = Integer.parseInt( value );
                    break;
                case "PaperHeight":
                    paperHeight = Integer.parseInt( value );
                    break;
                case "PaperOrientation":
                    paperOrient = Integer.parseInt( value );
                    break;
                case "PaperFormat":
                    paperFormat = Integer.parseInt( value );
                    break;
                case "MarginLeft":
                    marginLeft = Integer.parseInt( value );
                    break;
                case "MarginRight":
                    marginRight = Integer.parseInt( value );
                    break;
                case "MarginTop":
                    marginTop = Integer.parseInt( value );
                    break;
                case "MarginBottom":
                    marginBottom = Integer.parseInt( value );
                    break;
                case "MajorVersion":
                    majorVersion = Integer.parseInt( value );
                    break;
                case "MinorVersion":
                    minorVersion = Integer.parseInt( value );
                    break;
                case "MajorXmlVersion":
                    majorXmlVersion = Integer.parseInt( value );
                    break;
                case "MinorXmlVersion":
                    minorXmlVersion = Integer.parseInt( value );
                    break;
                case "CreatorVersion":
                    creatorVersion = Integer.parseInt( value );
                    break;
                case "LastSavedVersion":
                    lastSavedVersion = Integer.parseInt( value );
                    break;
                case "SaveDatasource":
                    // Boolean.parseBoolean gives true only for "true" in any letter case; every
                    // other text, including "1" or "yes", reads as false.
                    saveDatasource = Boolean.parseBoolean( value );
                    break;
                case "EnabledFormats":
                    // String.split drops trailing empty entries but keeps inner ones, so "a,,b"
                    // gives three entries and "a,b," gives two.
                    enabledFormats = value.split( "," );
                    break;
                case "PageNumberingType":
                    pageNumberingType = Integer.parseInt( value );
                    break;
                case "PageNumberingMode":
                    pageNumberingMode = Integer.parseInt( value );
                    break;
                case "RowBufferSize":
                    rowBufferSize = Integer.parseInt( value );
                    break;
                case "CCFormat":
                    ccFormat = Boolean.parseBoolean( value );
                    break;
                case "ClipboardEnabled":
                    clipboardEnabled = Boolean.parseBoolean( value );
                    break;
                case "ExportEnabled":
                    exportEnabled = Boolean.parseBoolean( value );
                    break;
                case "PrintingEnabled":
                    printingEnabled = Boolean.parseBoolean( value );
                    break;
                case "FormPrint":
                    formPrint = Boolean.parseBoolean( value );
                    break;
                case "ConvertNullValuesToDefault":
                    convertNullValuesToDefault = Boolean.parseBoolean( value );
                    break;
                case "Distinct":
                    distinct = Boolean.parseBoolean( value );
                    break;
                case "GroupTreeVisible":
                    groupTreeVisible = Boolean.parseBoolean( value );
                    break;
                case "ShowSuppressedGroupTreeNodes":
                    showSuppressedGroupTreeNodes = Boolean.parseBoolean( value );
                    break;
                case "IgnoreFiltering":
                    ignoreFiltering = Boolean.parseBoolean( value );
                    break;
                case "IgnoreSorting":
                    ignoreSorting = Boolean.parseBoolean( value );
                    break;
                case "SuppressIfNoRows":
                    suppressIfNoRows = Boolean.parseBoolean( value );
                    break;
                case "MultiColumn":
                    multiColumn = Boolean.parseBoolean( value );
                    break;
                case "ColumnWidth":
                    columnWidth = Integer.parseInt( value );
                    break;
                case "ColumnGap":
                    columnGap = Integer.parseInt( value );
                    break;
                case "RowGap":
                    rowGap = Integer.parseInt( value );
                    break;
                case "FillAcross":
                    fillAcross = Boolean.parseBoolean( value );
                    break;
                case "ColumnGroups":
                    columnGroups = Boolean.parseBoolean( value );
                    break;
                case "ColumnGroupHeight":
                    columnGroupHeight = Integer.parseInt( value );
                    break;
                case "LabelHeight":
                    labelHeight = Integer.parseInt( value );
                    break;
                case "LabelName":
                    labelName = value;
                    break;
                case "LabelType":
                    labelType = value;
                    break;
                case "SuppressFirstPageFooter":
                    suppressFirstPageFooter = Boolean.parseBoolean( value );
                    break;
                default:
                    // An unknown property is only logged, so reading continues with the remaining
                    // properties.
                    BaseUtils.warning( "Unknown report property: " + qName );
            }
        } catch( NumberFormatException e ) {
            // A number that cannot be parsed stops reading with a fatal error; values set by
            // earlier properties remain in place.
            throw new FatalParserException( qName, atts, "Invalid value of report property " + qName + ": " + value, 0 );
        }
        // Every property is complete with its start tag, so no child parser is returned.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> options ) {
        // the properties have their values in attributes
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag tag, String qName, Map<String, Object> options ) throws FatalParserException {
        // every property is complete with its start tag
    }

    /**
     * @return false, the properties are read with SAX events
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * Not called, because {@link #isDOMParser()} returns false.
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node ele, Map<String, Object> options ) throws FatalParserException {
        throw new IllegalStateException( "Report properties are not read as DOM: " + ele.getNodeName() );
    }
}
