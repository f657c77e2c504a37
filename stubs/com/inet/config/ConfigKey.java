// Stand-in for the server platform's ConfigKey: the configuration keys with their default values and value types.
package com.inet.config;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configuration key: its name, its default value as text and the type its value is converted to.
 */
public class ConfigKey {

    /** The keys by their names; declared first, so that it is there when the keys below are made. */
    private static final Map<String, ConfigKey> KEYS = new ConcurrentHashMap<>();

    /** URL parameters that set a data source are accepted. */
    public static final ConfigKey ALLOW_PARAM_DATASOURCE = new ConfigKey( "allowParamDatasource", "false", Boolean.class );

    /** The URL parameter gf (group formula) is accepted. */
    public static final ConfigKey ALLOW_PARAM_GF = new ConfigKey( "allowParamGf", "true", Boolean.class );

    /** The URL parameter init is accepted. */
    public static final ConfigKey ALLOW_PARAM_INIT = new ConfigKey( "allowParamInit", "true", Boolean.class );

    /** URL parameters that set database passwords are accepted. */
    public static final ConfigKey ALLOW_PARAM_PASSWORD = new ConfigKey( "allowParamPassword", "false", Boolean.class );

    /** URL parameters that set prompt values are accepted. */
    public static final ConfigKey ALLOW_PARAM_PROMPT = new ConfigKey( "allowParamPrompt", "true", Boolean.class );

    /** The URL parameter sf (record selection formula) is accepted. */
    public static final ConfigKey ALLOW_PARAM_SF = new ConfigKey( "allowParamSf", "true", Boolean.class );

    /** The URL parameter stopafterpage is accepted. */
    public static final ConfigKey ALLOW_PARAM_STOPAFTERPAGE = new ConfigKey( "allowParamStopAfterPage", "true", Boolean.class );

    /** JDBC driver class of the database cache. */
    public static final ConfigKey CACHE_DB_DRIVERCLASS = new ConfigKey( "cacheDbDriverClass", "", String.class );

    /** Password of the database cache, encoded. */
    public static final ConfigKey CACHE_DB_PASSWORD = new ConfigKey( "cacheDbPassword", "", String.class );

    /** JDBC URL of the database cache. */
    public static final ConfigKey CACHE_DB_URL = new ConfigKey( "cacheDbUrl", "", String.class );

    /** User of the database cache. */
    public static final ConfigKey CACHE_DB_USERNAME = new ConfigKey( "cacheDbUsername", "", String.class );

    /** Directory of the hard disk cache, empty for the default. */
    public static final ConfigKey CACHE_HD_ROOT_DIRECTORY = new ConfigKey( "cacheHdRootDirectory", "", String.class );

    /** Kind of the report cache: 0 memory, 1 database, 2 hard disk, 3 external database. */
    public static final ConfigKey CACHE_TYPE = new ConfigKey( "cacheType", "0", Integer.class );

    /** Sorting uses the collation of the report locale. */
    public static final ConfigKey COLLATION_DEFAULTCOLLATION = new ConfigKey( "collationDefault", "true", Boolean.class );

    /** Locale of the collation when the default collation is off. */
    public static final ConfigKey COLLATION_LOCALE = new ConfigKey( "collationLocale", "", String.class );

    /** Strength of the collation: PRIMARY, SECONDARY, TERTIARY or IDENTICAL. */
    public static final ConfigKey COLLATION_STRENGTH = new ConfigKey( "collationStrength", "TERTIARY", String.class );

    /** The version whose behaviour is kept, Integer.MAX_VALUE for the current behaviour. */
    public static final ConfigKey COMPATIBILITY_LEVEL = new ConfigKey( "compatibilityLevel", "2147483647", Integer.class );

    /** PDF streams are compressed. */
    public static final ConfigKey COMPRESSED_PDF = new ConfigKey( "compressedPdf", "true", Boolean.class );

    /** Fonts sent to the Java viewer are compressed. */
    public static final ConfigKey COMPRESS_FONT_VIEWER = new ConfigKey( "compressFontViewer", "true", Boolean.class );

    /** Minutes that an unused pooled connection is kept. */
    public static final ConfigKey CONNECTION_POOL_TIMEOUT = new ConfigKey( "connectionPoolTimeout", "5", Double.class );

    /** Path prefix of the core data files, empty for CCcore in the working directory. */
    public static final ConfigKey CORE_FILE = new ConfigKey( "coreFile", "", String.class );

    /** Maximal count of cross-tab cells, 0 for no limit. */
    public static final ConfigKey CROSSTAB_CELL_LIMIT = new ConfigKey( "crosstabCellLimit", "0", Integer.class );

    /** Default page orientation: 1 portrait, 2 landscape. */
    public static final ConfigKey DEFAULT_ORIENTATION = new ConfigKey( "defaultOrientation", "1", String.class );

    /** Default paper size, 9 for A4. */
    public static final ConfigKey DEFAULT_PAPERSIZE = new ConfigKey( "defaultPaperSize", "9", String.class );

    /** Export format when a request names none. */
    public static final ConfigKey DEFAULT_RENDERING_FORMAT = new ConfigKey( "defaultRenderingFormat", "html", String.class );

    /** Minutes that a rendered report stays in the cache. */
    public static final ConfigKey ENGINE_CACHE_TIMEOUT = new ConfigKey( "engineCacheTimeout", "10", Double.class );

    /** Reports may come from file locations. */
    public static final ConfigKey FILELOCATION_ENABLED = new ConfigKey( "fileLocationEnabled", "true", Boolean.class );

    /** Font for the Java monospaced font in document formats. */
    public static final ConfigKey FONTMAPPING_DOCUMENT_MONOSPACED = new ConfigKey( "fontmapping.rtf.monospaced", "Courier New", String.class );

    /** Font for the Java sans serif font in document formats. */
    public static final ConfigKey FONTMAPPING_DOCUMENT_SANSSERIF = new ConfigKey( "fontmapping.rtf.sansserif", "Arial", String.class );

    /** Font for the Java serif font in document formats. */
    public static final ConfigKey FONTMAPPING_DOCUMENT_SERIF = new ConfigKey( "fontmapping.rtf.serif", "Times New Roman", String.class );

    /** Font for the Java monospaced font in PostScript. */
    public static final ConfigKey FONTMAPPING_PS_MONOSPACED = new ConfigKey( "fontmapping.ps.monospaced", "Courier", String.class );

    /** Font for the Java sans serif font in PostScript. */
    public static final ConfigKey FONTMAPPING_PS_SANSSERIF = new ConfigKey( "fontmapping.ps.sansserif", "Helvetica", String.class );

    /** Font for the Java serif font in PostScript. */
    public static final ConfigKey FONTMAPPING_PS_SERIF = new ConfigKey( "fontmapping.ps.serif", "Times-Roman", String.class );

    /** Font for the Java monospaced font in spreadsheets. */
    public static final ConfigKey FONTMAPPING_XLS_MONOSPACED = new ConfigKey( "fontmapping.xls.monospaced", "Courier New", String.class );

    /** Font for the Java sans serif font in spreadsheets. */
    public static final ConfigKey FONTMAPPING_XLS_SANSSERIF = new ConfigKey( "fontmapping.xls.sansserif", "Arial", String.class );

    /** Font for the Java serif font in spreadsheets. */
    public static final ConfigKey FONTMAPPING_XLS_SERIF = new ConfigKey( "fontmapping.xls.serif", "Times New Roman", String.class );

    /** Fonts are scaled to fit. */
    public static final ConfigKey FONT_AUTO_SCALING = new ConfigKey( "fontAutoScaling", "false", Boolean.class );

    /** Additional font directories. */
    public static final ConfigKey FONT_PATH = new ConfigKey( "FontPath", "", String.class );

    /** Classes with additional formula functions. */
    public static final ConfigKey FORMULA_EXPANDER_CLASS = new ConfigKey( "formulaExpanderClass", "", String.class );

    /** Reports have a group tree. */
    public static final ConfigKey HAS_GROUP_TREE = new ConfigKey( "hasGroupTree", "true", Boolean.class );

    /** Reports may come from JNDI locations. */
    public static final ConfigKey JNDILOCATION_ENABLED = new ConfigKey( "jndiLocationEnabled", "true", Boolean.class );

    /** Resource bundle for the translation of reports. */
    public static final ConfigKey LANGUAGE_RESOURCE = new ConfigKey( "languageResource", null, String.class );

    /** Directories with additional jar files such as JDBC drivers. */
    public static final ConfigKey LIB_DIRECTORY = new ConfigKey( "libDirectory", "", String.class );

    /** The licence key. */
    public static final ConfigKey LICENSEKEY = new ConfigKey( "licenseKey", "", String.class );

    /** Reports may come from this machine. */
    public static final ConfigKey LOCALHOST_ENABLED = new ConfigKey( "localhostEnabled", "true", Boolean.class );

    /** Seconds to wait for a database login. */
    public static final ConfigKey LOGIN_TIMEOUT = new ConfigKey( "loginTimeout", "10", Integer.class );

    /** Fetched data is logged. */
    public static final ConfigKey LOG_DATA = new ConfigKey( "logData", "false", Boolean.class );

    /** The JDBC drivers log. */
    public static final ConfigKey LOG_DRIVER = new ConfigKey( "logDriver", "false", Boolean.class );

    /** The engine logs in detail. */
    public static final ConfigKey LOG_ENGINE = new ConfigKey( "logEngine", "false", Boolean.class );

    /** File of the log output, empty for the console. */
    public static final ConfigKey LOG_FILE = new ConfigKey( "logFile", "", String.class );

    /** Log levels of the loggers, "name=level" separated by ';', a single number for all. */
    public static final ConfigKey LOG_LEVELS = new ConfigKey( "logLevels", "", String.class );

    /** Standard fonts are mapped to the PDF base fonts. */
    public static final ConfigKey MAP_TO_ADOBE_FONTS = new ConfigKey( "mapToAdobeFonts", "false", Boolean.class );

    /** Count of errors after which rendering stops. */
    public static final ConfigKey MAXIMUM_ERRORS = new ConfigKey( "maximumErrors", "100", Integer.class );

    /** Maximal count of pooled database connections. */
    public static final ConfigKey MAX_CONNECTIONS = new ConfigKey( "maxConnections", "100", Integer.class );

    /** Database metadata is cached. */
    public static final ConfigKey METADATACACHE_ENABLED = new ConfigKey( "metadataCacheEnabled", "true", Boolean.class );

    /** Minutes that database metadata stays cached. */
    public static final ConfigKey METADATACACHE_TIMEOUT = new ConfigKey( "metadataCacheTimeout", "10", Double.class );

    /** A query is run without the selection formula if that formula can't be converted to SQL. */
    public static final ConfigKey ONERROR_EXECUTESQL_WITHOUTSF = new ConfigKey( "onErrorExecuteSqlWithoutSf", "false", Boolean.class );

    /** Code page of Asian fonts in PDF. */
    public static final ConfigKey PDF_ASIAN_FONT_ENCODING = new ConfigKey( "pdfAsianFontEncoding", "932", Integer.class );

    /** Fonts that replace monospaced fonts in PDF, as JSON array. */
    public static final ConfigKey PDF_MONOSPACED_FONT_LIST = new ConfigKey( "fontmapping.pdf.monospacedFontList", "[\"Courier New\",\"Courier\"]", ArrayList.class );

    /** Characters that a font lacks are taken from other fonts. */
    public static final ConfigKey PDF_REPLACE_MISSING_CHAR = new ConfigKey( "pdfReplaceMissingChar", "true", Boolean.class );

    /** Fonts that can't be embedded are replaced. */
    public static final ConfigKey PDF_REPLACE_NOT_EMBEDDED_FONTS = new ConfigKey( "pdfReplaceNotEmbeddedFonts", "false", Boolean.class );

    /** Fonts that replace sans serif fonts in PDF, as JSON array. */
    public static final ConfigKey PDF_SANSSERIF_FONT_LIST = new ConfigKey( "fontmapping.pdf.sansserifFontList", "[\"Arial\",\"Helvetica\"]", ArrayList.class );

    /** Fonts that replace serif fonts in PDF, as JSON array. */
    public static final ConfigKey PDF_SERIF_FONT_LIST = new ConfigKey( "fontmapping.pdf.serifFontList", "[\"Times New Roman\",\"Times\"]", ArrayList.class );

    /** Reports may use data sources that are not configured. */
    public static final ConfigKey PERMISSION_ALLOW_UNKNOWN_DATASOURCE = new ConfigKey( "permissionAllowUnknownDatasource", "true", Boolean.class );

    /** What happens with prompts without value. */
    public static final ConfigKey PROMPT_BEHAVIOR = new ConfigKey( "promptBehavior", "VALUES_MUST_BE_EXPLICITLY_SET", String.class );

    /** Class that checks the request properties. */
    public static final ConfigKey PROPERTY_CHECKER = new ConfigKey( "propertyChecker", "", String.class );

    /** Seconds a query may take, 0 for no limit. */
    public static final ConfigKey QUERY_TIMEOUT = new ConfigKey( "queryTimeout", "0", Integer.class );

    /** A new request renders the report again instead of taking it from the cache. */
    public static final ConfigKey RELOAD_ON_NEW_REQUEST = new ConfigKey( "reloadOnNewRequest", "false", Boolean.class );

    /** Reports may come from the repository. */
    public static final ConfigKey REPOLOCATION_ENABLED = new ConfigKey( "repoLocationEnabled", "true", Boolean.class );

    /** Allowed report locations. */
    public static final ConfigKey REPOSITORY = new ConfigKey( "repository", "", String.class );

    /** Reports may come only from the allowed locations. */
    public static final ConfigKey REPOSITORY_ENABLED = new ConfigKey( "repositoryEnabled", "false", Boolean.class );

    /** Fetched rows are cached. */
    public static final ConfigKey ROWSOURCE_CACHE_ENABLED = new ConfigKey( "rowSourceCacheEnabled", "false", Boolean.class );

    /** Seconds that cached rows are kept. */
    public static final ConfigKey ROWSOURCE_CACHE_TIME_TO_LIVE = new ConfigKey( "rowSourceCacheTimeToLive", "60", Integer.class );

    /** Maximal count of rows a report reads, 0 for no limit. */
    public static final ConfigKey ROW_LIMIT = new ConfigKey( "rowLimit", "0", Integer.class );

    /** The URL under which the server is reached. */
    public static final ConfigKey SERVER_URL = new ConfigKey( "serverUrl", "http://127.0.0.1:9000/", String.class );

    /** Servlet filter classes. */
    public static final ConfigKey SERVLET_FILTER = new ConfigKey( "servlet.filter", "", String.class );

    /** Key store with the signing key. */
    public static final ConfigKey SIGN_KEYSTORE_FILE = new ConfigKey( "signKeystoreFile", "", String.class );

    /** Password of the key store, encoded. */
    public static final ConfigKey SIGN_KEYSTORE_PASSWORD = new ConfigKey( "sign.keystore.password", "", String.class );

    /** Type of the key store. */
    public static final ConfigKey SIGN_KEYSTORE_TYPE = new ConfigKey( "signKeystoreType", "JKS", String.class );

    /** Alias of the signing key. */
    public static final ConfigKey SIGN_KEY_NAME = new ConfigKey( "signKeyName", "", String.class );

    /** Password of the signing key, encoded. */
    public static final ConfigKey SIGN_KEY_PASSWORD = new ConfigKey( "sign.key.password", "", String.class );

    /** Exported PDF files are signed. */
    public static final ConfigKey SIGN_PDF_ENABLED = new ConfigKey( "signPdfEnabled", "false", Boolean.class );

    /** Rendering stops after this page, 0 for no limit. */
    public static final ConfigKey STOP_AFTER_PAGE = new ConfigKey( "stopAfterPage", "0", Integer.class );

    /** Support e-mail address shown in error pages. */
    public static final ConfigKey SUPPORT_EMAIL = new ConfigKey( "supportEmail", "", String.class );

    /** The system permissions of users are checked. */
    public static final ConfigKey SYSTEMPERMISSION_ENABLED = new ConfigKey( "systemPermissionEnabled", "false", Boolean.class );

    /** PDF files are tagged. */
    public static final ConfigKey TAGGED_PDF = new ConfigKey( "taggedPdf", "false", Boolean.class );

    /** Rendering goes on whatever the count of errors. */
    public static final ConfigKey TOLERATE_ERRORS = new ConfigKey( "tolerateErrors", "false", Boolean.class );

    /** Font of the text export. */
    public static final ConfigKey TXT_FONTNAME = new ConfigKey( "txt.fontname", "Courier New", String.class );

    /** Font size in points of the text export. */
    public static final ConfigKey TXT_FONTSIZE = new ConfigKey( "txtFontSize", "10", Double.class );

    /** The locale of the browser is used. */
    public static final ConfigKey USE_CLIENT_LOCALE = new ConfigKey( "useClientLocale", "true", Boolean.class );

    /** The time zone of the browser is used. */
    public static final ConfigKey USE_CLIENT_TIMEZONE = new ConfigKey( "useClientTimezone", "false", Boolean.class );

    /** PostScript images are compressed. */
    public static final ConfigKey USE_IMAGE_COMPRESSION = new ConfigKey( "useImageCompression", "true", Boolean.class );

    /** The fonts of the operating system are used. */
    public static final ConfigKey USE_NATIVE_FONTS = new ConfigKey( "useNativeFonts", "true", Boolean.class );

    /** PostScript output sets the page device. */
    public static final ConfigKey USE_SET_PAGE_DEVICE = new ConfigKey( "useSetPageDevice", "true", Boolean.class );

    /** How spreadsheet exports distribute elements over cells. */
    public static final ConfigKey XLS_CELLDISTRIBUTION = new ConfigKey( "xlsCellDistribution", "staticlayout", String.class );

    /** Spreadsheet cells truncate their text. */
    public static final ConfigKey XLS_CELLTRUNCATE = new ConfigKey( "xlsCellTruncate", "false", Boolean.class );

    private final String   key;

    private volatile String defaultValue;

    private final Class<?> type;

    /**
     * Creates a key.
     * @param key the name of the key in the configuration
     * @param defaultValue the default value as text
     * @param type the type of the value: String, Boolean, Integer, Long, Double, Number, an enum or a list
     */
    public ConfigKey( @Nonnull String key, String defaultValue, @Nonnull Class<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
        KEYS.putIfAbsent( key, this );
    }

    /**
     * Returns the key of a name.
     * @param key the name of the key
     * @return the key, null if no key has the name
     */
    @Nullable
    public static ConfigKey valueOf( @Nonnull String key ) {
        return KEYS.get( key );
    }

    /**
     * Returns the name of the key.
     * @return the name
     */
    @Nonnull
    public String getKey() {
        return key;
    }

    /**
     * Returns the default value as text.
     * @return the default
     */
    public String getDefault() {
        return defaultValue;
    }

    /**
     * Changes the default value; the values of the key are updated if the configuration does not set it.
     * @param defaultValue the new default as text
     */
    public void setDefault( String defaultValue ) {
        this.defaultValue = defaultValue;
        ConfigurationManager.getInstance().fireChanged( key );
    }

    /**
     * Returns the type of the value.
     * @return the type
     */
    @Nonnull
    public Class<?> getType() {
        return type;
    }

    /**
     * Returns the current value converted to the type of the key.
     * @return the value
     */
    public Object getCurrent() {
        return ConfigValue.convertValue( type, ConfigurationManager.getInstance().getCurrent().get( key, defaultValue ), defaultValue );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return key;
    }
}
