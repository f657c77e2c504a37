/*
 * Locates a stored data file for a report or subreport and loads its column names and rows into
 * the report engine in place of a database query. buildCoreName, buildKeyString and encode derive
 * a file name from the report and its prompt values. findCoreFile then probes a core directory and
 * several paths next to the report through resolveFile. readCoreFile and getColumns both check the
 * first bytes to choose a Java-serialized layout or a binary layout, read by readSerializedCore,
 * or by readCoreContent and the recursive readValue. fetchData hands names and rows to a
 * JoinedDataCollector, while getColumns returns only column names with the value types of matching
 * database fields.
 */
package com.inet.report;

import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.coredata.CoreDataPath;
import com.inet.report.database.coredata.CoreDataSource;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;
import com.inet.report.database.fetch.JoinedDataCollector;
import com.inet.report.formula.number.NumberConverter;
import com.inet.report.list.DatabaseFieldList;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.annotation.SuppressFBWarnings;

/**
 * Load data from core file
 *
 */
public class CoreFileDataSource implements CoreDataSource {


    /**
     * Lowercase hex digits used by encode to write a %XX escape for ASCII characters that are not
     * alphanumeric.
     */
    private static final char[] HEX_DIGITS = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

    /**
     * Orders keys by descending hashCode, so buildKeyString puts keys in a fixed order whatever
     * order the Properties enumeration yields; for "r" (114), "p" (112) and "h" (104) the order is
     * r, p, h.
     */
    private static final Comparator<Object> HASH_COMPARATOR = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            // Equal hash codes compare as 0, so colliding keys keep their enumeration order under
            // the stable object sort.
            if(o1.hashCode()<o2.hashCode())
                return 1;
            if(o1.hashCode()==o2.hashCode())
                return 0;
            else
                return -1;
        }
    };

    /**
     * Renderer used by getColumns; fetchData instead gets its renderer from the engine it is
     * passed.
     */
    private ReportRenderer<?> reportContext;


    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
    }



    /**
     * Create a new instance with the passed report context.
     * 
     * @param reportContext the report context
     */
    public CoreFileDataSource(ReportRenderer<?> reportContext) {
        this.reportContext = reportContext;
    }



    /**
     * Holder filled by readCoreContent: column names, the row-by-column value matrix and the
     * trailing flags word of a binary core file.
     */
    private static class CoreFileContent {

        private String[] names;

        private Object[][] values;

        /**
         * Read after all values; readBinaryCore tests bit 0x10 of it.
         */
        private int flags;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchData(Engine engine, FetchTables fetchTables, DataCollector collector) throws ReportException {
        ReportRenderer renderer = ParameterApplier.getRenderer(engine);
        renderer.setCurrentFormula((FormulaField)null);
        // The first lookup uses the hashed name, which for a subreport sums its prompt values into
        // one hex hash; for a main report both name variants come out the same.
        String coreName = buildCoreName(renderer, true);
        // A main report (id 0) resolves paths against its own engine, a subreport against its
        // parent's engine, so subreport files sit beside the parent report.
        File file = findCoreFile(engine.getReportID() == 0 ? engine : renderer.getParentRenderer().getEngine(), engine.getReportID(), coreName);
        if(file == null) {
            if(BaseUtils.isDebug()) {
                BaseUtils.debug("core file: " + coreName + " not found. Try old core names");
            }
            // Second attempt with the prompt values written directly into the name instead of
            // hashed.
            coreName = buildCoreName(renderer, false);
            file = findCoreFile(engine.getReportID() == 0 ? engine : renderer.getParentRenderer().getEngine(), engine.getReportID(), coreName);
        }
        if(file == null) {
            // Reached only when neither name variant is found in any of the four locations
            // findCoreFile probes.
            throw ReportExceptionFactory.createReportExceptionWithCause(new FileNotFoundException("core file: " + coreName));
        }
        try {
            // The collector must be a JoinedDataCollector, otherwise this cast throws
            // ClassCastException.
            readCoreFile(engine, file, fetchTables, (JoinedDataCollector)collector);
        } catch(IOException ex) {
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        }
    }

    /**
     * Try to resolve the file. If the file does not exist as given, the path is tried as a file URI.
     *
     * @param path the path as string
     * @return the file if it exists, null if not
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "path is not user specified") private static File resolveFile(String path) {
        // The path is tried first as a plain file name; a directory or a missing file falls
        // through to the URI form.
        File file = new File(path);
        if(!file.exists() || !file.isFile()) {
            try {
                URI uri = new URI("file:///" + path);
                file = new File(uri);
            } catch(URISyntaxException | IllegalArgumentException e) {
                // invalid path, keep the plain file
            }
        }
        // The check applies to whichever File survived, so a failed URI attempt still reports the
        // plain path as not found.
        if(file.exists() && file.isFile()) {
            if(BaseUtils.isDebug()) {
                BaseUtils.debug("using file: " + file);
            }
            return file;
        }
        if(BaseUtils.isDebug()) {
            BaseUtils.debug("not found: " + file);
        }
        return null;
    }

    /**
     * Probes four candidates in order and returns the first existing regular file, or null: the
     * core prefix plus "id.name", then "id.name", "CCcore.id.name" and "core/CCcore.id.name" in
     * the report URL's directory. For baseUrl path /reports/sales.rpt, id 0 and name rsales.rpt,
     * the second candidate is /reports/0.rsales.rpt.
     */
    private static File findCoreFile(Engine engine, int reportid, String coreName) {
        File file = null;
        // first try on the core path
        file = resolveFile(CoreDataPath.getCoreFilePrefix() + reportid + "." + coreName);
        // try a path relative to the report
        if(file == null) {
            String path = engine.renderer.baseUrl.getPath();
            try {
                // Percent escapes such as %20 are decoded only for this second candidate; the
                // later two use the raw URL path.
                path = URLDecoder.decode(path, "UTF-8");
            } catch(UnsupportedEncodingException e) {
                BaseUtils.printStackTrace(e);
            }
            // Cutting at the last slash leaves the directory of the report URL; a path without a
            // slash is used whole.
            int lastIndexOf = path.lastIndexOf('/');
            if(lastIndexOf != -1) {
                path = path.substring(0, lastIndexOf);
            }
            file = resolveFile(path + "/" + reportid + "." + coreName);
        }
        if(file == null) {
            String path = engine.renderer.baseUrl.getPath();
            int lastIndexOf = path.lastIndexOf('/');
            if(lastIndexOf != -1) {
                path = path.substring(0, lastIndexOf);
            }
            file = resolveFile(path + "/CCcore." + reportid + "." + coreName);
        }
        if(file == null) {
            String path = engine.renderer.baseUrl.getPath();
            int lastIndexOf = path.lastIndexOf('/');
            if(lastIndexOf != -1) {
                path = path.substring(0, lastIndexOf);
            }
            file = resolveFile(path + "/core/CCcore." + reportid + "." + coreName);
        }
        return file;
    }

    /**
     * Picks the layout from the leading bytes and dispatches to the serialized or binary reader;
     * anything that is not layout 1 or 2 closes the stream and throws IOException.
     */
    private void readCoreFile(Engine engine, File coreFile, FetchTables fetchTables, JoinedDataCollector collector) throws IOException, ReportException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(coreFile)));
        // Up to four bytes are read ahead of a reset, so a mark limit of 8 keeps the reset valid.
        in.mark(8);
        int formatversion;
        int magic = in.read();
        switch(magic) {
            // 172 is the first byte of the Java serialization stream header, so the whole stream
            // goes back to ObjectInputStream from the start.
            case 172: // serialized stream
                formatversion = 1;
                in.reset();
                break;
            case 67: // "CORE" magic
                // A leading 67 not followed by 79, 82, 69 is rejected as invalid; after a full
                // match the next int is the format version and the stream stays positioned behind
                // this header.
                if(in.read() != 79 || in.read() != 82 || in.read() != 69) {
                    formatversion = 0;
                    in.reset();
                } else {
                    formatversion = in.readInt();
                }
                break;
            // The reset matters: the zero byte is the high byte of the column count that
            // readCoreContent reads first.
            case 0: // binary format without any magic
                formatversion = 2;
                in.reset();
                break;
            default:
                // unknown format
                formatversion = 0;
                in.reset();
                break;
        }
        switch(formatversion) {
            case 1:
                readSerializedCore(engine, in, fetchTables, collector);
                break;
            case 2:
                readBinaryCore(engine, in, fetchTables, collector);
                break;
            case 0:
                in.close();
                throw new IOException("Invalid Core File");
            default:
                in.close();
                throw new IOException("Unknown Core File format (version " + formatversion + ")");

        }
        in.close();
    }


    /**
     * Class names that may occur in a serialized core file.
     */
    private static final List<String> CORE_VALUE_CLASSES = Arrays.asList( "java.lang.Object", "java.lang.String", "java.lang.Number",
                    "java.lang.Boolean", "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
                    "java.lang.Double", "java.lang.Character", "java.math.BigDecimal", "java.math.BigInteger", "java.util.Date",
                    "java.sql.Date", "java.sql.Time", "java.sql.Timestamp" );

    /**
     * Creates an object stream for a serialized core file that only resolves the classes of core values.
     *
     * @param in the underlying stream
     * @return the object stream
     * @throws IOException if an I/O error occurs
     */
    private static ObjectInputStream createCoreObjectInputStream(InputStream in) throws IOException {
        // Deserialization stream that checks every class descriptor against CORE_VALUE_CLASSES or
        // the com.inet.report package before resolving it, and throws InvalidClassException for
        // any other class.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                String element = name;
                // Array descriptors are stripped of their dimension markers:
                // "[[Ljava.lang.String;" becomes "Ljava.lang.String;" and then java.lang.String.
                while(element.startsWith("[")) {
                    element = element.substring(1);
                }
                if(element.length() != name.length()) {
                    // A one-letter remainder such as "B" from "[B" is a primitive component type
                    // and is resolved without the name check.
                    if(element.length() == 1) {
                        return super.resolveClass(desc); // array of a primitive type
                    }
                    if(element.startsWith("L") && element.endsWith(";")) {
                        element = element.substring(1, element.length() - 1);
                    }
                }
                // Non-array names are checked exactly as given; the package test is a plain prefix
                // match.
                if(!CORE_VALUE_CLASSES.contains(element) && !element.startsWith("com.inet.report.")) {
                    throw new InvalidClassException(name, "Unsupported class in core file");
                }
                return super.resolveClass(desc);
            }
        };
    }


    /**
     * Expects exactly two objects in this order: a String[] of column names, then an Object[][] of
     * rows; any other type fails with ClassCastException.
     */
    private void readSerializedCore(Engine engine, InputStream in, FetchTables fetchTables, JoinedDataCollector collector) throws IOException, ReportException {
        ObjectInputStream ois = createCoreObjectInputStream(in);
        try {
            String[] names = (String[])ois.readObject();
            Object[][] values = (Object[][])ois.readObject();
            ReportRenderer renderer = ParameterApplier.getRenderer(engine);
            collector.addJoinedData(fetchTables.getTableSources(), new TableData(names, values), ReportDataHandler.createFieldList(names, renderer),
                true, true, true, null);
            // Filtering is deferred after the rows are added, as readBinaryCore does too.
            ParameterApplier.getRenderer(engine).getDataHandler().setFilterLater(true);
            return;
        } catch(ClassNotFoundException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        } catch(OutOfMemoryError e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        } finally {
            ois.close();
        }
    }


    private void readBinaryCore(Engine engine, DataInputStream in, FetchTables fetchTables, JoinedDataCollector collector) throws IOException, ReportException {
        try {
            CoreFileContent content = readCoreContent(in);
            // Only bit 0x10 of the flags counts: flags 0x11 gives true, 0x01 gives false.
            boolean ucsConverted = (content.flags & 0x10) == 16;
            // The binary path also hands names and values to the engine before adding them to the
            // collector.
            engine.setData(content.names, content.values, ucsConverted);
            ReportRenderer renderer = ParameterApplier.getRenderer(engine);
            collector.addJoinedData(fetchTables.getTableSources(), new TableData(content.names, content.values), ReportDataHandler.createFieldList(content.names, renderer),
                true, true, true, null);
            renderer.getDataHandler().setFilterLater(true);
            return;
        } catch(OutOfMemoryError e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }


    /**
     * Binary layout: int column count, that many modified UTF-8 names, int row count, int column
     * count, row-major values as readValue encodes them, then an int flags word.
     */
    private CoreFileContent readCoreContent(DataInputStream in) throws IOException {
        CoreFileContent content = new CoreFileContent();

        // Fields
        int columnCount = in.readInt();
        content.names = new String[columnCount];
        for(int i = 0; i < columnCount; i++) {
            content.names[i] = in.readUTF();
        }

        // read values in the core file
        int rowCount = in.readInt();
        // The matrix width comes from its own int, separate from the name count read above.
        int colCount = in.readInt();
        Object[][] values = new Object[rowCount][colCount];
        content.values = values;
        for(int row = 0; row < values.length; row++) {
            // values[0] is touched only when at least one row exists, so a zero row count leaves
            // an empty matrix without an index error.
            for(int col = 0; col < values[0].length; col++) {
                values[row][col] = readValue(in);
            }
        }

        content.flags = in.readInt();

        return content;
    }


    /**
     * Used internal to read a value from a data stream
     * 
     * @param in the datastream
     * @return the value
     * @throws IOException if and I/O error occurs
     */
    public static Object readValue(DataInputStream in) throws IOException {
        // Reads one type byte and the payload for that type; an end of stream yields type -1 and
        // lands in the default branch as an IOException.
        Object result;
        int type = in.read();
        switch(type) {
            case 0: //NULL value
                result = null;
                break;
            case 1: //Boolean value
                result = in.readBoolean();
                break;
            // Converted by NumberConverter with its second argument true, unlike type 13, which
            // wraps the double directly.
            case 16: //formula number value
                result = NumberConverter.toNumber(in.readDouble(), true);
                break;
            case 13: //Number value (double)
                // BigDecimal(double) keeps the exact binary value, so a stored 0.1 becomes
                // 0.1000000000000000055511151231257827….
                result = new BigDecimal(in.readDouble());
                break;
            case 14: //BigDecimal as scale and unscaled bigInt
                // Stored as scale first, then byte length and big-endian two's-complement bytes;
                // scale 2 with bytes 0x04 0xD2 (1234) gives 12.34.
                int scaledValue = in.readInt();
                int length = in.readInt();
                byte[] bigInt = new byte[length];
                in.readFully(bigInt);
                result = new BigDecimal(new BigInteger(bigInt), scaledValue);
                break;
            case 6: //int value
                result = Integer.valueOf(in.readInt());
                break;
            case 5: //short value
                result = Short.valueOf(in.readShort());
                break;
            case 4: //byte value
                result = Byte.valueOf(in.readByte());
                break;
            case 8: //String value
                // readUTF reads a two-byte length and then modified UTF-8, which limits one string
                // to 65535 encoded bytes.
                result = in.readUTF();
                break;
            case 2: //float value
                result = Float.valueOf(in.readFloat());
                break;
            case 3: //double value
                result = Double.valueOf(in.readDouble());
                break;
            case 7: //long value
                result = Long.valueOf(in.readLong());
                break;
            case 9: //Time value
                result = new Time(in.readLong());
                break;
            case 10: //Timestamp value
                result = new Timestamp(in.readLong());
                break;
            case 11: //date value
                result = new Date(in.readLong());
                break;
            case 12: //byte array
                // The length variable from case 14 is reused; its declaration is in scope across
                // the switch.
                length = in.readInt();
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                result = bytes;
                break;
            case 32: //range value
                // A range is two nested values read recursively, start before end, each with its
                // own type byte.
                Object start = readValue(in);
                Object end = readValue(in);
                result = new FormulaRange(start, end);
                break;
            default:
                throw new IOException("Datatype not supported! :" + type);
        }
        return result;
    }


    /**
     * Reads the column names from the core file of the report.
     * {@inheritDoc}
     */
    @Override
    public List<ColumnInfo> getColumns(final String ownerName) throws IOException {
        // Locates the file just as fetchData does, but a missing file gives an empty list instead
        // of an exception.
        reportContext.setCurrentFormula((FormulaField)null);
        Engine engine = reportContext.getEngine();
        String coreName = buildCoreName(reportContext, true);
        File file = findCoreFile(engine.getReportID() == 0 ? engine : reportContext.getParentRenderer().getEngine(), engine.getReportID(), coreName);
        if(file == null) {
            if(BaseUtils.isDebug()) {
                BaseUtils.debug("core file: " + coreName + " not found. Try old core names");
            }
            coreName = buildCoreName(reportContext, false);
            file = findCoreFile(engine.getReportID() == 0 ? engine : reportContext.getParentRenderer().getEngine(), engine.getReportID(), coreName);
            if(file == null) {
                return Collections.emptyList();
            }
        }
        String[] names;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            in.mark(8);
            int formatversion;
            switch(in.read()) {
                case 172: // serialized stream
                    formatversion = 1;
                    in.reset();
                    break;
                case 67: // "CORE" magic
                    if(in.read() != 79 || in.read() != 82 || in.read() != 69) {
                        formatversion = 0;
                        in.reset();
                    } else {
                        formatversion = in.readInt();
                    }
                    break;
                case 0: // binary format without any magic
                    formatversion = 2;
                    in.reset();
                    break;
                default:
                    // unknown format
                    formatversion = 0;
                    in.reset();
                    break;
            }
            switch(formatversion) {
                case 1:
                    // Only the first serialized object, the names array, is read; the rows are
                    // never deserialized.
                    try (ObjectInputStream ois = createCoreObjectInputStream(in)) {
                        names = (String[])ois.readObject();
                    } catch(ClassNotFoundException e) {
                        throw new IOException("Parse failure");
                    }
                    break;
                case 2:
                    // The binary layout stores names before values, yet readCoreContent still
                    // reads every value before the names are taken.
                    names = readCoreContent(in).names;
                    break;
                default:
                    throw new IOException("Unknown Core File format (version " + formatversion + ")");
            }
        }
        List<ColumnInfo> columns = new ArrayList<>();
        DatabaseFieldList fieldList = reportContext.getDatabaseFieldList();
        for(String name : names) {
            // The lookup uses the full stored name, including any table prefix.
            DatabaseField dbField = fieldList.get(name);
            String columnName = name;
            // Only the part after the first dot is kept: "Orders.Amount" gives "Amount", and
            // "a.b.c" gives "b.c".
            if(name.contains(".")) {
                columnName = name.substring(name.indexOf('.') + 1);
            }
            // -1 marks a column without a matching database field in the report.
            int type = dbField == null ? -1 : dbField.getValueType();
            columns.add(new ColumnInfo(columnName, type));
        }
        return columns;
    }

    /**
     * Parameter keys that are not part of the core name.
     */
    private static final HashMap<String, String> CORE_KEYS = new HashMap<String, String>(25);
    static {
        // Only presence counts: buildKeyString skips a key when this map returns non-null, and key
        // and value are the same string.
        CORE_KEYS.put("context", "context");
        CORE_KEYS.put("grouptree", "grouptree");
        CORE_KEYS.put("cmd", "cmd");
        CORE_KEYS.put("init", "init");
        CORE_KEYS.put("vgen", "vgen");
        CORE_KEYS.put("locale", "locale");
        CORE_KEYS.put("vfmt", "vfmt");
        CORE_KEYS.put("page", "page");
        CORE_KEYS.put("viewer", "viewer");
        CORE_KEYS.put("pversion", "pversion");
        CORE_KEYS.put("promptonrefresh", "promptonrefresh");
        CORE_KEYS.put("incomplete_page", "incomplete_page");
        CORE_KEYS.put("incomplete_page_count", "incomplete_page_count");
        CORE_KEYS.put("ttl_info", "ttl_info");
        CORE_KEYS.put("content", "content");
        CORE_KEYS.put("http_server", "http_server");
        CORE_KEYS.put("http_server_port", "http_server_port");
        CORE_KEYS.put("http_server_base", "http_server_base");
        CORE_KEYS.put("application_context", "application_context");
        CORE_KEYS.put("selectprompt", "selectprompt");
        CORE_KEYS.put("http_method", "http_method");
        CORE_KEYS.put("http_url", "http_url");
        CORE_KEYS.put("cookie", "cookie");
        CORE_KEYS.put("getscheduleinprocessreport", "getscheduleinprocessreport");
        CORE_KEYS.put("PropertyChecker", "PropertyChecker");
    }

    /**
     * Builds the core name for the report and its prompt values.
     * 
     * @param reportContext the renderer
     * @param multiplyHash if true, the prompt values of a subreport are combined into a hash, else the prompt values are used directly.
     * @return the encoded core name
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "file is not user specified")
    public static final String buildCoreName(ReportRenderer<?> reportContext, boolean multiplyHash) {
        // Collects "r" for the report, plus "p" or "h" for prompt values; buildKeyString and
        // encode turn these into the file name.
        Properties params = new Properties();
        // Stands in for every null prompt value and every null array element in the hash sum.
        int emptyPromptHash = "CCEmptyPrompt".hashCode();
        if(reportContext.reportId == 0) {
            try {
                // getName keeps only the last path segment of the report file, so reports with the
                // same file name in different directories share a name.
                params.put("r", new File(reportContext.getEngine().getReportFile().getFile()).getName());
            } catch(Throwable e) {
                // On any failure the whole file part of the base URL is used instead of just the
                // name.
                BaseUtils.printStackTrace(e);
                params.put("r", reportContext.baseUrl.getFile());
            }
            // A main report adds prompt values only when it is on demand; otherwise its name
            // depends on the report file alone.
            if(reportContext.isOnDemand()) {
                for(int i = 0; i < reportContext.getPromptFields().length; i++) {
                    PromptField field = reportContext.getPromptFields()[i];
                    if(BaseUtils.isDebug()) {
                        BaseUtils.debug("Prompt[" + i + "]=" + field.getValue());
                    }
                    // Every prompt writes the same "p" key, so only the last prompt's value stays
                    // in the name.
                    params.put("p", String.valueOf(field.getValue()));
                }
            }
        } else {
            try {
                // The subreport title is concatenated with the parent's report file name, so
                // subreports of one parent differ by title.
                params.put("r", reportContext.getSummaryInfo().getReportTitle() + new File(reportContext.getParentRenderer().getEngine().getReportFile().getFile()).getName());
            } catch(Throwable e) {
                BaseUtils.printStackTrace(e);
                params.put("r", reportContext.getSummaryInfo().getReportTitle() + ((ReportRenderer)reportContext.getParentRenderer()).baseUrl.getFile());
            }
            if(multiplyHash) {
                // Summing hashCodes makes the result independent of prompt order, and int overflow
                // simply wraps; prompts "A" (65) and "B" (66) give 131.
                int hash = 0;
                for(int i = 0; i < reportContext.getPromptFields().length; i++) {
                    PromptField field = reportContext.getPromptFields()[i];
                    if(BaseUtils.isDebug()) {
                        BaseUtils.debug("[CCcore] Prompt[" + i + "]=" + field.getValue());
                    }
                    Object value = field.value;
                    // Array elements are added one by one, so a multi-value prompt counts like
                    // that many single prompts.
                    if(value instanceof Object[]) {
                        Object[] valuearray = (Object[])value;
                        for(int j = 0; j < valuearray.length; j++) {
                            if(valuearray[j] == null) {
                                hash += emptyPromptHash;
                            } else {
                                hash += valuearray[j].hashCode();
                            }
                        }
                    } else if(value == null) {
                        hash += emptyPromptHash;
                    } else {
                        hash += value.hashCode();
                    }
                }
                // toHexString writes the sum as unsigned hex, so 131 gives "83" and -1 gives
                // "ffffffff".
                params.put("h", Integer.toHexString(hash));// h stands for hash
            } else {
                for(int i = 0; i < reportContext.getPromptFields().length; i++) {
                    params.put("p", String.valueOf(reportContext.getPromptFields()[i].getValue()));// each prompt overwrites the same key
                }
            }
        }
        // encode keeps '*', which is then replaced by 'A'; r "Tsales.rpt" with h "83" gives
        // "rTsales.rpth83".
        String name = encode(buildKeyString(params).toString()).replace('*', 'A');
        if(BaseUtils.isInfo()) {
           BaseUtils.info("get binary core called: " + name);
        }
        return name;
    }

    /**
     * Encodes a string to be used as a filename, similar to a url encode. A space becomes +, characters from 0x80
     * upwards are written as an escaped numeric character reference.
     * 
     * @param s The string with reserved signs
     * @return the encoded String
     */
    public static String encode(String s) {
        // ASCII letters, digits and "*-._" pass through, a space becomes '+', other ASCII becomes
        // %xx in lowercase hex, and anything from 0x80 becomes %26%23, the decimal code and %3B.
        StringBuilder result = new StringBuilder();
        char c;
        int l = s.length();
        for(int i = 0; i < l; i++) {
            c = s.charAt(i);
            switch(c) {
                case ' ':
                    result.append('+');
                    break;
                // always allowed
                case '*':
                case '-':
                case '.':
                case '_':
                    result.append(c);
                    break;
                default:
                    // Surrogate pairs are handled one char at a time, so a supplementary character
                    // yields two references.
                    if('0' <= c && c <= '9' || 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z') {
                        result.append(c);
                    } else if(c < 0x80) {
                        result.append('%');
                        result.append(HEX_DIGITS[(c >> 4) & 0x0f]);
                        result.append(HEX_DIGITS[c & 0x0f]);
                    } else {
                        // 'é' (233) is written as %26%23233%3B.
                        result.append("%26%23");
                        result.append((int)c);
                        result.append("%3B");
                    }
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Joins the kept keys in HASH_COMPARATOR order, each key directly followed by its value with
     * no separator: {"r":"x.rpt"} gives "rx.rpt".
     */
    static StringBuilder buildKeyString(Properties params) {
        StringBuilder result = new StringBuilder();
        // Sized for every key; skipped keys leave unused null slots at the end, which the sort and
        // the loop exclude through index.
        Object[] keys = new Object[params.size()];
        Object key;
        Enumeration<Object> e = params.keys();
        int index = 0;
        while(e.hasMoreElements()) {
            key = e.nextElement();
            // "password" and any key in CORE_KEYS are left out, so these parameters never change
            // the file name.
            if(!key.equals("password") && CoreFileDataSource.CORE_KEYS.get(key) == null) {
                // skip the password and the core parameters
                keys[index++] = key;
            }
        }
        Arrays.sort(keys, 0, index, HASH_COMPARATOR);
        for(int i = 0; i < index; i++) {
            Object keyName = keys[i];
            result.append(keyName).append(params.get(keyName));
        }
        return result;
    }
}
