package com.inet.report.util;

/**
 * Constants for known URL parameter
 */
public abstract class UrlConstants {

    /** Viewer identification type */
    public static final String VIEWER = "viewer";

    /** JAVA2 identification type */
    public static final String JAVA2 = "java2";

    /** The promptonrefresh flag that indicates that a changed prompt will result in a call to refresh the page. */
    public static final String PROMPT_ON_REFRESH = "promptonrefresh";

    /** Flag to reorder the prompt values */
    public static final String REORDER = "reorder";

    /** Export a part of the report and stop after the specified page. */
    public static final String STOP_AFTER_PAGE = "stopafterpage";

    /** Export format */
    public static final String EXPORT_FMT = "export_fmt";

    /** Parameter to execute command */
    public static final String CMD = "cmd";

    /** Default parameter to define report path */
    public static final String REPORT = "report";

    /** Parameter to define report paths */
    public static final String REPORTS = "reports";

    /** Encoding constant that will be set to export CSV reports */
    public static final String ENCODING = "encoding";

    /** Newline constant that will be set to export CSV reports */
    public static final String NEWLINE = "newline";

    /** Pagebreak constant that will be set to export CSV reports */
    public static final String PAGEBREAK = "pagebreak";

    /** Export layout style */
    public static final String LAYOUT = "layout";

    /** Add navigation tree */
    public static final String NAVVIEW = "navview";

    /** An indicator whether to write tags to the PDF */
    public static final String PDFTAGS = "pdftags";

    /** The user password */
    public static final String UPASS = "upass";

    /** The owner password */
    public static final String OPASS = "opass";

    /** The level of PDF/A compliance. */
    public static final String PDFA = "pdfa";

    /** Indicator whether fast web view should be enabled */
    public static final String FASTWEBVIEW = "fastwebview";

    /** Editable marker */
    public static final String EDITABLE = "editable";

    /** Background color for export */
    public static final String BACKGROUND = "background";

    /** The zoom factor */
    public static final String ZOOM = "zoom";

    /** The page width */
    public static final String WIDTH = "width";

    /** The page height */
    public static final String HEIGHT = "height";

    /** The cell distribution of the export */
    public static final String CELLDISTRIBUTION = "celldistribution";

    /** Whether cell content is truncated */
    public static final String CELLTRUNCATE = "celltruncate";

    /** Flag to export each group into a separate sheet */
    public static final String FIRSTGROUPASSHEETS = "firstgroupassheets";

    /** The group level */
    public static final String GROUPLEVEL = "grouplevel";

    /** The delimiter for the export */
    public static final String DELIMITER = "delimiter";

    /** The quote character for the export */
    public static final String QUOTECHAR = "quotechar";

    /** Whether to export the column names */
    public static final String COLUMNNAMES = "columnnames";

    /** The column widths */
    public static final String COLSWIDTH = "colswidth";

    /** Locale identifier */
    public static final String LOCALE = "locale";

    /** Datasource connection string for the report */
    public static final String DATASOURCE = "datasource";
}
