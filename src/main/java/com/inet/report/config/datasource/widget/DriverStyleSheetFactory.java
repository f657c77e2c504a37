package com.inet.report.config.datasource.widget;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.XmlElement;
import com.inet.report.config.datasource.XmlElementList;
import com.inet.report.config.datasource.XmlParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

/**
 * Here the different DriverStyleSheets are loaded. Each DriverStyleSheet is
 * located in a xml file.
 */
@InternalApi
public class DriverStyleSheetFactory {

    /**
     * A property having a string value.
     */
    public static final int PROPERTY_TYPE_STRING = 1;

    /**
     * A property having a integer value.
     */
    public static final int PROPERTY_TYPE_INTEGER = 2;

    /**
     * A property having a boolean value.
     */
    public static final int PROPERTY_TYPE_BOOLEAN = 3;

    /**
     * A file param
     */
    public static final int PROPERTY_TYPE_FILE = 4;

    /**
     * A catalog param
     */
    public static final int PROPERTY_TYPE_SEARCH_CATALOG = 6;

    /**
     * A password param
     */
    public static final int PROPERTY_TYPE_PASSWORD = 7;

    /**
     * A folder param
     */
    public static final int PROPERTY_TYPE_FOLDER = 8;

    /**
     * A hidden param not visible in the gui
     */
    public static final int PROPERTY_TYPE_HIDDEN = 9;

    private DriverStyleSheet[] driverStyleSheets = null;

    private final String languageCode;

    /**
     * Only the part before the first underscore is kept, so a language of "en_US" gives "en". That
     * is the element name readDisplayName looks for.
     */
    private DriverStyleSheetFactory(Locale locale) {
        String l = locale.getLanguage();
        if (l.contains("_")) {
            l = l.substring(0, l.indexOf('_'));
        }
        languageCode = l;
        // Runs while getInstance holds the lock on instances, so the first caller for a language
        // blocks the others until every sheet is parsed.
        loadDriverStyleSheets();
    }

    /**
     * Get the factory which returns the specified language
     * 
     * @param locale the specified language
     * @return the factory
     */
    public static DriverStyleSheetFactory getInstance(Locale locale) {
        // The HashMap is not thread-safe, so every read and write of it happens inside this block.
        // There is one factory per language string.
        synchronized (instances) {
            DriverStyleSheetFactory factory = instances.get(locale.getLanguage());
            if (factory == null) {
                factory = new DriverStyleSheetFactory(locale);
                instances.put(locale.getLanguage(), factory);
            }
            return factory;
        }
    }

    private static Map<String, DriverStyleSheetFactory> instances = new HashMap<String, DriverStyleSheetFactory>();

    /**
     * Returns all possible DriverStyleSheets.
     * 
     * @return DriverStyleSheet array
     */
    public DriverStyleSheet[] getDriverStyleSheets() {
        if (driverStyleSheets == null) {
            loadDriverStyleSheets();
        }
        return driverStyleSheets;
    }

    /**
     * Gets best matching driverstylesheet to a given datasource.
     * 
     * @param dsc the datasource configuration
     * @return The best fitting stylesheet
     */
    public DriverStyleSheet getDriverStylesheetByDataSourceConfiguration(
            DataSourceConfiguration dsc) {
        if (driverStyleSheets == null) {
            loadDriverStyleSheets();
        }
        DriverStyleSheet bestStyleSheet = null;
        int bestScore = -1;
        // A sheet is a candidate only if its driver class and URL both match exactly. Because the
        // comparison is strictly greater and the start value is -1, a -1 score is never chosen,
        // and on a tie the sheet earlier in the array wins. The result is null if nothing
        // qualifies.
        for (int i = 0; i < driverStyleSheets.length; i++) {
            DriverStyleSheet styleSheet = driverStyleSheets[i];
            if (styleSheet.getDriverClassName().equals(dsc.getDriverClassname())
                    && styleSheet.getUrl().equals(dsc.getUrl())) {
                int score = matchScore(styleSheet, dsc);
                if (score > bestScore) {
                    bestScore = score;
                    bestStyleSheet = styleSheet;
                }
            }
        }
        return bestStyleSheet;
    }

    // score between 100 for full match and -1 if there is a mismatch
    private int matchScore(DriverStyleSheet dstyleSheet, DataSourceConfiguration datasource) {
        String databaseClassName = null;
        for (int i = 0; i < dstyleSheet.getPropertyCount(); i++) {
            DriverProperty driverProperty = dstyleSheet.getDriverProperty(i);
            if (driverProperty.getName().equals("databaseClassName")) {
                databaseClassName = driverProperty.getDefaultValue();
                break;
            }
        }
        // A missing or blank databaseClassName default places no restriction on the data source.
        if (databaseClassName != null && databaseClassName.trim().length() != 0 && !databaseClassName.equals(datasource
                .getDatabaseClassname()))
            return -1;

        int countMatch = 0;
        String[] dnames = datasource.getDriverSpecificProperties();
        String[] sheetNames = new String[dstyleSheet.getPropertyCount()];
        for (int i = 0; i < sheetNames.length; i++) {
            DriverProperty driverProperty = dstyleSheet.getDriverProperty(i);
            sheetNames[i] = driverProperty.getName();
        }
        for (int i = 0; i < dnames.length; i++) {
            String name = dnames[i];
            for (int j = 0; j < sheetNames.length; j++) {
                // Each data source name counts at most once, even if the sheet declares it in
                // several groups.
                if (name.equals(sheetNames[j])) {
                    ++countMatch;
                    break;
                }
            }
        }
        if (dnames.length == 0) {
            return 100;
        }
        return countMatch * 100 / dnames.length;
    }

    /**
     * Returns the DriverStyleSheet instance with the given display name or null if
     * the name does not exist.
     * 
     * @param driverStyleSheetName The style sheet name
     * @return the DriverStyleSheet instance or null
     */
    public DriverStyleSheet getDriverStylesheet(String driverStyleSheetName) {
        if (driverStyleSheets == null) {
            loadDriverStyleSheets();
        }

        for (int i = 0; i < driverStyleSheets.length; i++) {
            // The name must match exactly, including case, and the first match is returned.
            if (driverStyleSheets[i].getDisplayName().equals(driverStyleSheetName)) {
                return driverStyleSheets[i];
            }
        }
        return null;
    }

    /**
     * Parses the specified <code>XmlElement</code> as xml data and extracts the
     * paramgroup node.
     * 
     * @param curA            the current xml node
     * @param driverStylSheet the current style sheet for adding param
     */
    private void parseParamGroup(XmlElement curA, DriverStyleSheet driverStylSheet) {
        String paramgroup = curA.getAttribute("name");
        XmlElementList childs = curA.getChildren();
        // Only the first displayname child of the group counts. It reaches new properties only,
        // never ones that already exist.
        String paramGroupDisplayName = null;
        Iterator<XmlElement> it = childs.iterator();
        while (it.hasNext()) {
            XmlElement inetTag = it.next();
            if (inetTag.getName().equals("displayname")) {
                paramGroupDisplayName = readDisplayName(inetTag);
                break;
            }
        }
        for (int i = 0; i < childs.size(); i++) {
            XmlElement paramXML = childs.get(i);
            if (paramXML.getName().equals("param")) {
                String paramName = paramXML.getAttribute("name");
                String paramType = paramXML.getAttribute("type");
                String paramDefault = paramXML.getAttribute("default");
                // A property already declared in this group keeps its names and display data. Only
                // its default is overwritten, and the type "Hidden" switches it to hidden. The
                // inet parameters are parsed first, so a driver sheet redefining one of them lands
                // here.
                DriverPropertyImpl driverProperty = (DriverPropertyImpl) driverStylSheet.findProperty(paramgroup, paramName);
                if (driverProperty == null) {
                    driverProperty = new DriverPropertyImpl(paramName, paramgroup, paramGroupDisplayName, paramType, paramDefault);
                    driverStylSheet.addProperty(driverProperty);
                } else {
                    driverProperty.setDefaultValue(paramDefault);
                    if ("Hidden".equals(paramType)) {
                        driverProperty.setType(PROPERTY_TYPE_HIDDEN);
                    }
                }
                XmlElementList xmlParamList = paramXML.getChildren();
                // A later displayname or help element replaces an earlier one. Each value element
                // attaches its display names under its key attribute.
                for (int j = 0; j < xmlParamList.size(); j++) {
                    XmlElement paramXmlDetailElement = xmlParamList.get(j);
                    if (paramXmlDetailElement.getName().equals("displayname")) {
                        driverProperty.setDisplayName(readDisplayName(paramXmlDetailElement));
                    } else if (paramXmlDetailElement.getName().equals("value")) {
                        String key = paramXmlDetailElement.getAttribute("key");
                        XmlElementList valueList = paramXmlDetailElement.getChildren();
                        for (int k = 0; k < valueList.size(); k++) {
                            XmlElement valueElement = valueList.get(k);
                            if (valueElement.getName().equals("displayname")) {
                                driverProperty.addValueChoice(key, readDisplayName(valueElement));
                            }
                        }
                    } else if (paramXmlDetailElement.getName().equals("help")) {
                        driverProperty.setHelp(readDisplayName(paramXmlDetailElement));
                    }

                }
            }

        }
    }

    /**
     * Extracts the correct dispay name from the xml data.
     * 
     * @param displayNameA the current xml node with the display name
     * @return The correct name for the current language
     */
    private String readDisplayName(XmlElement displayNameA) {
        // If several children match languageCode, the last one wins. Otherwise the node's own text
        // is used. The result is never null; it is "" when neither exists.
        String language = null;
        XmlElementList languageList = displayNameA.getChildren();
        for (int j = 0; j < languageList.size(); j++) {
            XmlElement languageElement = languageList.get(j);
            if (languageElement.getName().equals(languageCode)) {
                language = languageElement.getValue();
            }
        }
        if (language == null) {
            language = displayNameA.getValue();
        }
        return language != null ? language : "";
    }

    /**
     * Loads the DriverStyleSheets.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "only resource files are read")
    private void loadDriverStyleSheets() {
        // Every StyleSheetIndex.txt on the class path is read, one file name per line. A failure
        // in one index is logged and the rest still load; the last such exception is logged again
        // at the end.
        List<DriverStyleSheet> sheets = new ArrayList<DriverStyleSheet>();
        try {
            // get URL to file 'StyleSheetIndex.txt'.
            Enumeration<URL> files = LoaderUtils.getResources(DriverStyleSheetFactory.class.getPackage().getName()
                    .replace('.', '/') + "/StyleSheetIndex.txt", this);
            if (!files.hasMoreElements()) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("Can't find 'StyleSheetIndex.txt'");
                }
                return;
            }
            Exception e1 = null;
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                try {
                    // read the file and temporarily save the data.
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                    String curLine;
                    while ((curLine = in.readLine()) != null) {
                        loadStyleSheet(curLine, sheets);
                    }
                    in.close();
                } catch (Exception e) {
                    e1 = e;
                    BaseUtils.error(url + " - " + e);
                }
            }
            if (e1 != null) {
                BaseUtils.error(e1);
            }
            // Plugin sheets come after the XML sheets, so display-name lookups prefer an XML sheet
            // with the same name.
            sheets.addAll(ServerPluginManager.getInstance().get(DriverStyleSheet.class));
        } catch (Exception e) {
            BaseUtils.error(e);
        } finally {
            // This also runs on the early return and on any exception. The field therefore always
            // ends up non-null, possibly an empty array.
            driverStyleSheets = new DriverStyleSheet[sheets.size()];
            sheets.toArray(driverStyleSheets);
        }
    }

    /**
     * parses an driver style xml file, errors are logged
     * 
     * @param curLine file name
     * @param sheets  all parsed files
     */
    @SuppressFBWarnings(value = {"URLCONNECTION_SSRF_FD", "URLCONNECTION_SSRF_FD"}, justification = "only resource files are read")
    private void loadStyleSheet(String curLine, List<DriverStyleSheet> sheets) {
        try {
            // Skips blank or non-XML lines in the index.
            if (!curLine.endsWith(".xml")) {
                return;
            }
            // build URL to resource file
            URL sheetURL = LoaderUtils.getResource("com/inet/report/config/datasource/stylesheets/" + curLine, this);
            if (sheetURL == null) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("Can't find " + curLine);
                }
                return;
            }

            // read the file and temporarily save the data.
            XmlParser sheetParser = new XmlParser();
            XmlElement driverNode = sheetParser.parse(sheetURL.openStream());
            // Files whose root is not a Driver element are ignored.
            if (!driverNode.toString().startsWith("<Driver ")) {
                return;
            }

            String driver_displayname = driverNode.getAttribute("name");
            String driver_class = driverNode.getAttribute("class");
            String driver_url = driverNode.getAttribute("url");
            String driver_company = driverNode.getAttribute("company");

            // The first sheet loaded with a given display name wins. Later ones are dropped, so
            // index and line order decide.
            for (int i = 0; i < sheets.size(); i++) {
                if (sheets.get(i).getDisplayName().equals(driver_displayname)) {
                    return;
                }
            }
            DriverStyleSheetImpl driverStyleSheet = new DriverStyleSheetImpl(driver_displayname, driver_class,
                    driver_company, driver_url);
            // The sheet is added before its parameters are parsed. An exception further down
            // leaves it in the list partly filled.
            sheets.add(driverStyleSheet);
            String helpname = driverNode.getAttribute("help");
            if (helpname != null && helpname.length() > 0) {
                InputStream stream = null;
                // Tries the most specific help file first. With "help.html" and German/Germany the
                // order is "help_de_DE.html", then "help_de.html", then "help.html". This uses the
                // default locale, not languageCode.
                String language = Locale.getDefault().getLanguage();
                stream = openResource(replaceLast(helpname, ".", '_' + language + '_' + Locale.getDefault().getCountry() + '.'));
                if (stream == null) {
                    stream = openResource(replaceLast(helpname, ".", '_' + language + '.'));
                }
                if (stream == null) {
                    stream = openResource(helpname);
                }
                if (stream != null) {
                    driverStyleSheet.setHelp(IOFunctions.readAsciiString(stream));
                }
            }

            // get URL to file 'inetproperties.xml'.
            URL inetpropURL = LoaderUtils.getResource("com/inet/report/config/datasource/stylesheets/inetproperties.xml", this);
            if (inetpropURL == null) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("Can't find inetproperties.xml");
                }
            } else {
                // parsing the xml data for the inet params.
                XmlElement tag = sheetParser.parse(inetpropURL.openStream());
                if (tag.getName().equals("paramgroup")) {
                    parseParamGroup(tag, driverStyleSheet);
                }
            }

            // parsing the xml data of the driver style sheet.
            XmlElementList xmlParamList = driverNode.getChildren();

            // Only description and paramgroup children are used; all others are ignored.
            for (int i = 0; i < xmlParamList.size(); i++) {
                XmlElement curA = xmlParamList.get(i);
                if (curA.getName().equals("description")) {
                    driverStyleSheet.setDescription(readDisplayName(curA));
                }
                if (curA.getName().equals("paramgroup")) {
                    parseParamGroup(curA, driverStyleSheet);
                }
            }
        } catch (Exception e) {
            BaseUtils.error("Error Loading Driver Style:" + curLine);
            BaseUtils.error(e);
        }
    }

    /**
     * Open a resource either per classloader or as a file.
     * 
     * @param resource the resource
     * @return the resource stream
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only resources are loaded")
    private final InputStream openResource(String resource) {
        // The lookup is relative to this class's package unless the name starts with '/'. When
        // getResource finds nothing, the resulting exception is caught and the name is tried as a
        // file path instead. The method returns null when both fail.
        InputStream stream = null;
        try {
            stream = getClass().getResource(resource).openStream();
        } catch (Throwable t) {
            // nothing to do here
        }
        if (stream == null) {
            try {
                stream = new FileInputStream(resource);
            } catch (Throwable t) {
                // nothing to do here
            }
        }
        return stream;
    }

    /**
     * Replace the last occurrence of a string given by search with a replacement
     * string.
     * 
     * @param source  the base string where to search in
     * @param search  the string to search
     * @param replace the string to replace
     */
    private final String replaceLast(String source, String search, String replace) {
        String currentString = source;
        // The match ignores case. With no match, the source is returned unchanged. For example,
        // ("help.html", ".", "_de.") gives "help_de.html".
        int lastPos = currentString.toUpperCase().lastIndexOf(search.toUpperCase(), currentString.toUpperCase().length());

        if (lastPos != -1) {
            currentString = currentString.substring(0, lastPos).concat(replace).concat(currentString.substring(lastPos + search
                    .length(), currentString.length()));
        }
        return currentString;
    }

    /**
     * Returns the DriverStyleSheet instance with the name, DefaultDriver
     * 
     * @return DriverStyleSheet instance
     */
    public DriverStyleSheet getDefaultDriverStyleSheet() {
        if (driverStyleSheets == null) {
            loadDriverStyleSheets();
        }
        for (int i = 0; i < driverStyleSheets.length; i++) {
            if (driverStyleSheets[i].getDisplayName().equals("DefaultDriver")) {
                return driverStyleSheets[i];
            }
        }
        // Callers rely on a sheet named exactly "DefaultDriver". The message includes how many
        // sheets were loaded.
        throw new RuntimeException("No default stylesheets loaded. " + driverStyleSheets.length);
    }

}
