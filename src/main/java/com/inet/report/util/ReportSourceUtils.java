package com.inet.report.util;

import com.inet.config.ConfigValue;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.ReportComponent;
import com.inet.report.ReportXmlWriter;
import com.inet.report.Section;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.plugins.structure.ResourceLimitKeys;
import com.inet.shared.utils.Version;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

import org.xml.sax.Attributes;

/**
 * Helper methods for reading report files and their elements.
 */
public final class ReportSourceUtils {

    public enum ElementAttribute {
        x_position,
        y_position,
        width,
        height,
        x2_position,
        y2_position;
    }

    /**
     * Connect timeout in seconds.
     */
    public static final ConfigValue<Integer> connectTimeout = new ConfigValue<Integer>(ResourceLimitKeys.downloadConnectTimeout);

    /**
     * Read timeout in seconds.
     */
    public static final ConfigValue<Integer> readTimeout = new ConfigValue<Integer>(ResourceLimitKeys.downloadReadTimeout);

    /**
     * Resolve a report URL from a base URL and a (potentially relative) report file reference.
     *
     * @param baseUrl the base URL, may be null
     * @param reportFile the report file reference, may be relative or absolute
     * @return the resolved URL or null if not resolvable
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "checks if the input stream is a report file")
    public static @Nullable URL resolveReportUrl(String baseUrl, String reportFile) {
        // Returns null for an empty reference before any URL is built.
        if (reportFile == null || reportFile.length() == 0) {
            return null;
        }

        URL url;
        try {
            if (baseUrl == null) {
                url = new URL(reportFile);
            } else {
                // The relative reference is encoded as a file URL path before it is resolved
                // against the base.
                url = new URL(new URL(baseUrl), EncodingFunctions.encodeFileUrlPath(reportFile));
            }
        } catch (MalformedURLException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Could not create URL from '" + baseUrl + "' and '" + reportFile + "' : " + e);
            }
            if (baseUrl == null) {
                return null;
            }
            // As a last attempt, base and reference are joined as plain strings.
            try {
                url = new URL(baseUrl + reportFile);
            } catch (MalformedURLException ignore) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("Could not create URL from '" + baseUrl + reportFile + "' : " + ignore);
                }
                return null;
            }
        }

        InputStream in = null;
        try {
            in = openInputStream(url);
            // Ensure that the file can be read and not only found.
            int sig = BaseUtils.checkSig(in);
            // The stream is opened and read only to check the signature; the URL, not the stream,
            // is returned.
            in.close();
            // A signature of 0 means the resource is readable but not a report, so null is
            // returned.
            if (sig == 0) {
                BaseUtils.warning("Open okay but this is not a report file: " + url);
                in = null;
            }
        } catch (AccessDeniedException ace) { // NOSONAR
            // the URL is only returned if the stream could already be opened
            return in == null ? null : url;
        } catch (Throwable e) { // NOSONAR
            in = null;
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Could not open: " + url);
            }
        }

        return in == null ? null : url; // return null when not found
    }

    /**
     * Check the report signature of the resource at the given URL.
     *
     * @param url the URL to check
     * @return the signature code
     * @throws IOException if the resource cannot be read
     */
    public static int checkReportSignature(URL url) throws IOException {
        return BaseUtils.checkSig(IOFunctions.getFileBuffer(url));
    }

    /**
     * Normalize a section type code.
     *
     * @param type the raw section type
     * @return the normalized section type
     */
    public static int normalizeSectionType(int type) {
        // -1 marks an unknown type and is kept so callers can detect it.
        if (type == -1) {
            return -1;
        }
        // All types below 6 become 6.
        if (type < 6) {
            return 6;
        }
        if ((type == 13) || (type == 12)) {
            // types 12 and 13 are mapped to 11
            return 11;
        }
        return type;
    }

    /**
     * Parse the "type" attribute from XML attributes, resolving it to a type code.
     *
     * @param atts the XML attributes
     * @return the type code, or -1 if not parseable
     */
    public static int parseTypeAttribute(@Nonnull Attributes atts) {
        // Returns -1 when the attribute is missing or cannot be looked up.
        int type = -1;
        try {
            String s = atts.getValue("type");
            if (s != null) {
                type = ReportXmlWriter.lookupTagCode(s);
            }
        } catch (Exception e) {
            // ignore
        }
        return type;
    }

    /**
     * Apply width and height from XML attributes to a section.
     *
     * @param ret the node parser
     * @param tag the XML tag
     * @param atts the XML attributes
     */
    public static void applySectionSize(@Nonnull NodeParser ret, @Nonnull XMLTag tag, @Nonnull Attributes atts) {
        int width = 0;
        int height = 0;
        // A value that is not a number stops parsing; values read before it are kept and the rest
        // stay 0.
        try {
            String s = atts.getValue(ElementAttribute.width.name());
            if (s != null) {
                width = Integer.parseInt(s);
            }
            s = atts.getValue(ElementAttribute.height.name());
            if (s != null) {
                height = Integer.parseInt(s);
            }
        } catch (Exception e) {
            // ignore
        }
        // The size is applied only when the tag is Section; other tags ignore it.
        switch (tag) {
            case Section:
                ((Section)ret).setWidth(width);
                ((Section)ret).setHeight(height);
                break;
        }
    }

    /**
     * Parse position attributes (x, y, width, height) from XML attributes.
     *
     * @param atts the XML attributes
     * @return array with [x, y, width, height], defaults are 0
     */
    public static int[] parsePositions(Attributes atts) {
        // One bad number leaves that entry and all later entries at 0, because the loop ends at
        // the first exception.
        int[] positions = new int[4]; // x, y, width, height
        try {
            String s = null;
            s = atts.getValue(ElementAttribute.x_position.name());
            if (s != null) {
                positions[0] = Integer.parseInt(s);
            }
            s = atts.getValue(ElementAttribute.y_position.name());
            if (s != null) {
                positions[1] = Integer.parseInt(s);
            }
            s = atts.getValue(ElementAttribute.width.name());
            if (s != null) {
                positions[2] = Integer.parseInt(s);
            }
            s = atts.getValue(ElementAttribute.height.name());
            if (s != null) {
                positions[3] = Integer.parseInt(s);
            }
        } catch (Exception e) {
            // ignore
        }
        return positions;
    }

    /**
     * Apply position attributes (x, y, width, height) to a ReportComponent from XML attributes.
     *
     * @param ret the report component
     * @param atts the XML attributes
     */
    public static void applyPositions(ReportComponent ret, Attributes atts) {
        int[] positions = parsePositions(atts);
        ret.setX(positions[0]);
        ret.setY(positions[1]);
        ret.setWidth(positions[2]);
        ret.setHeight(positions[3]);
        // Only line elements read the end point x2/y2; it is applied after the base position.
        if (ret instanceof AbstractLineElement) {
            try {
                String s = null;
                s = atts.getValue(ElementAttribute.x2_position.name());
                if (s != null) {
                    ((AbstractLineElement)ret).setX2(Integer.parseInt(s));
                }
                s = atts.getValue(ElementAttribute.y2_position.name());
                if (s != null) {
                    ((AbstractLineElement)ret).setY2(Integer.parseInt(s));
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Clamp all negative values in the array to zero.
     *
     * @param values the array to clamp
     */
    public static void clampNegative(int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                values[i] = 0;
            }
        }
    }

    /**
     * Parse a connection string and apply the resulting data source configuration to the given datasource.
     *
     * @param connectionString the connection string to parse
     * @param ds the datasource to configure
     * @param reportUrl the URL of the report for context (e.g. Access database paths)
     */
    public static void applyDataSource(@Nonnull String connectionString, @Nonnull Datasource ds,
            @Nonnull URL reportUrl) {
        Properties props = new Properties();
        // Entries are split on exactly two semicolons not followed by a third, e.g. "a=1;;b=2"
        // gives a=1 and b=2; parts without '=' at a position above 0 are dropped.
        for (String s : connectionString.split("(;){2}(?!;)")) {
            int p = s.indexOf('=');
            if (p > 0) {
                props.put(s.substring(0, p), s.substring(p + 1));
            }
        }
        String useJdbc = props.getProperty("Use JDBC");
        // JDBC use is marked by "-1" or "True".
        if ("-1".equals(useJdbc) || "True".equalsIgnoreCase(useJdbc)) {
            String url = props.getProperty("Connection URL");
            String name = props.getProperty("JNDI Datasource Name");
            if (name == null || name.length() == 0) {
                // Without a JNDI name the connection URL minus its first five characters is used,
                // e.g. "jdbc:x" becomes "x"; this needs "Connection URL" to be set.
                name = url.length() > 5 ? url.substring(5) : url;
            }
            DataSourceConfiguration dbc;
            // An existing configuration with this name is reused as it is, and the connection
            // string values are ignored.
            if (!DataSourceConfigurationManager.exists(name)) {
                dbc = new DataSourceConfiguration(name, 0);
                dbc.setUrl(url);
                dbc.setDriverClassname(props.getProperty("Database Class Name"));
                dbc.setUser(props.getProperty("User ID"));
                String pw = props.getProperty("Password");
                dbc.setPassword(pw);
                // The password is marked for saving only when it is not empty.
                dbc.setSavePassword(pw != null && pw.length() > 0);
                String catalog = props.getProperty("Database");
                if (catalog != null && catalog.length() > 0) {
                    dbc.setCatalog(catalog);
                }
            } else {
                dbc = DataSourceConfigurationManager.getDataSourceConfiguration(name, 3);
            }
            ds.setDataSourceConfiguration(dbc);
        } else if ("pdbdao.dll".equalsIgnoreCase(props.getProperty("PreQEServerType"))) {
            ds.setDataSourceConfiguration(createAccessDataSource(props, reportUrl, props.getProperty("PreQEServerName")));
        } else {
            // The Access path is used only when the current configuration name is dao.dll and a
            // database name is given.
            String qeName = ds.getDataSourceConfigurationName();
            String dbName = props.getProperty("Database Name");
            if ("dao.dll".equalsIgnoreCase(qeName) && dbName != null) {
                ds.setDataSourceConfiguration(createAccessDataSource(props, reportUrl, dbName));
            }
        }
    }

    /**
     * Create a data source configuration for a Microsoft Access database.
     *
     * @param props the connection properties
     * @param reportUrl the report URL for resolving relative paths
     * @param dbName the database name or file name
     * @return the data source configuration
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "only to get the scheme")
    private static DataSourceConfiguration createAccessDataSource(Properties props, URL reportUrl, String dbName) {
        DataSourceConfiguration dbc;
        if (!DataSourceConfigurationManager.exists(dbName)) {
            dbc = new DataSourceConfiguration(dbName, 0);
            dbc.setUrl("jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};");
            String file;
            try {
                // A name without ':' is taken as relative to the report URL and turned into a file
                // path; otherwise, or on any failure, the name is used as it stands.
                if (dbName.indexOf(':') < 0) {
                    file = new File(new URL(reportUrl, dbName).toURI().getSchemeSpecificPart()).toString();
                } else {
                    file = dbName;
                }
            } catch (Throwable t) {
                file = dbName;
            }
            dbc.addProperty("file", file);
            dbc.setDriverClassname("sun.jdbc.odbc.JdbcOdbcDriver");
            dbc.setUser(props.getProperty("UserId"));
            // The password is never saved for Access configurations.
            dbc.setSavePassword(false);
        } else {
            dbc = DataSourceConfigurationManager.getDataSourceConfiguration(dbName, 3);
        }
        return dbc;
    }

    /**
     * Check whether a .NET Framework of major version 2 or 3 is installed on this Windows system by checking the
     * framework directory.
     *
     * @return true if such a .NET Framework is installed
     */
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="No user input is used")
    public static boolean hasDotNetFramework() {
        try {
            String version = System.getenv("WINDIR") + "\\Microsoft.NET\\Framework";
            File winForms = new File(version);
            if (winForms.exists() && winForms.isDirectory()) {
                File[] listFiles = winForms.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        // Only entries like "v2.0.50727" pass; the leading "v" is dropped before
                        // parsing the version.
                        return name.startsWith("v") && dir.isDirectory() && name.contains(".");
                    }
                });
                List<Integer> supportedVersions = Arrays.asList(2, 3);
                for (File file : listFiles) {
                    String fileName = file.getName();
                    Version fileVersion = new Version(fileName.substring(1));
                    if (supportedVersions.contains(fileVersion.getMajor())) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Throwable e) { // NOSONAR
            return false;
        }
    }

    /**
     * get the string field code from the fixed constants values
     *
     * @param type the field type
     * @param format_sub the sub format
     * @return the defines constant or 0
     */
    public static int getFieldCode(int type, int format_sub) {
        // Types 1 to 3 need format_sub 0 or 1; type 4 ignores it; anything else gives 0.
        switch (type) {
            case 1:
                switch (format_sub) {
                    case 0:
                        return 26;
                    case 1:
                        return 25;
                }
                return 0;
            case 2:
                switch (format_sub) {
                    case 0:
                        return 29;
                    case 1:
                        return 28;
                }
                return 0;
            case 3:
                switch (format_sub) {
                    case 0:
                        return 32;
                    case 1:
                        return 31;
                }
                return 0;
            case 4:
                return 34;
        }
        return 0;
    }

    /**
     * Open a connection for the given URL, applying the configured connect and read timeouts.
     * The caller is responsible to check the URL before opening.
     *
     * @param url the URL to open a connection for
     * @return the configured URL connection
     * @throws IOException if the connection cannot be opened
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "caller must check the url")
    public static @Nonnull URLConnection openConfiguredConnection(@Nonnull URL url) throws IOException {
        URLConnection openConnection = url.openConnection();
        // The configured values are seconds, so they are multiplied by 1000 to get milliseconds.
        openConnection.setConnectTimeout(connectTimeout.get() * 1000);
        openConnection.setReadTimeout(readTimeout.get() * 1000);
        return openConnection;
    }

    /**
     * Open an input stream for the given URL with configured timeouts.
     * The caller is responsible to check the URL before opening.
     *
     * @param url the URL to open a stream for
     * @return the input stream
     * @throws IOException if the stream cannot be opened
     */
    public static @Nonnull InputStream openInputStream(@Nonnull URL url) throws IOException {
        return openConfiguredConnection(url).getInputStream();
    }
}
