package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.XMLTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

/**
 * The class writes the XML serialization of the report to a stream.
 */
public final class ReportXmlWriter {

    /**
     * Maps XML symbol names to their numeric codes.
     */
    static final StringIntMap tagCodes = new StringIntMap();

    static {
        // Runs once when the class is loaded, so every lookup sees the full table.
        registerTagCodes();
    }

    /**
     * Returns the code registered for the given tag name.
     * @param tagName the tag name
     * @return the registered code
     */
    public static int lookupTagCode(String tagName) {
        // Returns whatever StringIntMap yields for names that were never registered; callers must
        // not assume a match.
        return tagCodes.get(tagName);
    }

    /**
     * Fills the name-to-code table: first the codes listed here, then those contributed by the
     * model classes, and finally the property symbols.
     */
    protected static void registerTagCodes() {

        tagCodes.put("PRAGMA_RUN_GC", 105);
        tagCodes.put("PRAGMA_Z_ORDER", 1500);

        tagCodes.put("Error", 122);
        tagCodes.put("message", 106);
        tagCodes.put("level", 107);
        tagCodes.put("1.0", 108);
        tagCodes.put("yes", 109);
        tagCodes.put("UTF-8", 110);
        tagCodes.put("version", 111);
        tagCodes.put("standalone", 112);
        tagCodes.put("encoding", 113);
        tagCodes.put("inet", 114);
        tagCodes.put("https://www.inetsoftware.de", 115);
        tagCodes.put("Attribute", 116);
        tagCodes.put("Report", 1);
        tagCodes.put("AreaPair", 117);
        tagCodes.put("Area", 23);
        tagCodes.put("Section", 119);
        tagCodes.put("Element", 120);
        tagCodes.put("Field", 121);

        tagCodes.put("PropertyFormula", 123);
        tagCodes.put("ReportProperties", 134);
        tagCodes.put("AreaPairProperties", 133);
        tagCodes.put("AreaProperties", 500);
        tagCodes.put("SectionProperties", 501);
        tagCodes.put("CommonProperties", 502);
        tagCodes.put("BorderProperties", 503);
        tagCodes.put("PictureProperties", 504);
        tagCodes.put("LineProperties", 505);
        tagCodes.put("BoxProperties", 506);
        tagCodes.put("HyperlinkProperties", 507);
        tagCodes.put("FontProperties", 508);
        tagCodes.put("TextProperties", 519);
        tagCodes.put("SubreportProperties", 509);
        tagCodes.put("ChartProperties", 127);
        tagCodes.put("Chart2Properties", 5601);
        tagCodes.put("ChartGroupProperties", 100271);
        tagCodes.put("CrossTabProperties", 128);
        tagCodes.put("CrossTabCellProperties", 139);
        tagCodes.put("StringProperties", 510);
        tagCodes.put("BooleanProperties", 511);
        tagCodes.put("NumberProperties", 512);
        tagCodes.put("DateTimeProperties", 124);
        tagCodes.put("TimeProperties", 126);
        tagCodes.put("DateProperties", 125);
        tagCodes.put("GridLineFormat", 129);
        tagCodes.put("GridLineStyle", 130);
        tagCodes.put("CrossTabColumnProperties", 513);
        tagCodes.put("CrossTabRowProperties", 514);
        tagCodes.put("JavaBeanProperties", 515);
        tagCodes.put("GeneralJavaBeanProperties", 520);
        tagCodes.put("CrosstabSection", 518);

        tagCodes.put("Database", 150);
        tagCodes.put("SqlSource", 151);
        tagCodes.put("SqlSourceOra", 516);
        tagCodes.put("SqlJoin", 152);
        tagCodes.put("SqlJoinColumns", 153);

        tagCodes.put("Join", 300);
        tagCodes.put("Link", 301);
        tagCodes.put("Datasource", 5000);

        tagCodes.put("DataSourceConfiguration", 5001);
        tagCodes.put("property", 5003);
        tagCodes.put("Tablesource", 5100);
        tagCodes.put("Column", 5110);
        tagCodes.put("Sql", 5120);

        tagCodes.put("Reference", 154);
        tagCodes.put("RecordSelection", 155);
        tagCodes.put("GroupSelection", 156);
        tagCodes.put("SubreportLinks", 157);
        tagCodes.put("SubreportLink", 158);
        tagCodes.put("Image", 159);

        tagCodes.put("PromptValue", 160);
        tagCodes.put("PromptValueDescr", 161);
        tagCodes.put("DefaultValue", 7702);
        tagCodes.put("DefaultPromptValues", 162);

        tagCodes.put("DatabaseProperties", 23047);
        tagCodes.put("DefaultValueProvider", 23048);
        tagCodes.put("query", 23049);
        tagCodes.put("reference name", 23053);
        tagCodes.put("dynamic value field", 23050);
        tagCodes.put("dynamic description field", 23051);
        tagCodes.put("cascading parent", 23052);

        tagCodes.put("ColumnNames", 163);
        tagCodes.put("QueryFile", 164);
        tagCodes.put("ValueRangeList", 165);
        tagCodes.put("ValueRange", 166);
        tagCodes.put("Sprocs", 167);
        tagCodes.put("GroupBySummary", 302);
        tagCodes.put("SortGroupIndex", 100302);
        tagCodes.put("Sproc", 168);
        tagCodes.put("QueryChanges", 169);
        tagCodes.put("PageAreaPair", 24);
        tagCodes.put("ReportAreaPair", 27);
        tagCodes.put("GroupAreaPair", 30);
        tagCodes.put("DetailArea", 33);
        tagCodes.put("PageHeader", 25);
        tagCodes.put("PageFooter", 26);
        tagCodes.put("ReportHeader", 28);
        tagCodes.put("ReportFooter", 29);
        tagCodes.put("GroupHeader", 31);
        tagCodes.put("GroupFooter", 32);
        tagCodes.put("Detail", 34);
        tagCodes.put("columnName", 170);
        tagCodes.put("xmlns", 171);
        tagCodes.put("type", 172);
        tagCodes.put("name", 173);
        tagCodes.put("value", 201);
        tagCodes.put("description", 7700);
        tagCodes.put("shortName", 174);
        tagCodes.put("valueType", 175);
        tagCodes.put("propertyType", 227);
        tagCodes.put("operation", 176);
        tagCodes.put("Properties", 177);
        tagCodes.put("summary_type", 178);
        tagCodes.put("reset_field", 180);
        tagCodes.put("change_field", 181);
        tagCodes.put("summary_nth", 182);
        tagCodes.put("chartFieldSelect", 1822);
        tagCodes.put("field", 189);
        tagCodes.put("2ndField", 517);
        tagCodes.put("count", 190);
        tagCodes.put("rows_count", 191);
        tagCodes.put("cells_count", 192);
        tagCodes.put("cols_count", 193);

        tagCodes.put("alias", 194);
        tagCodes.put("dll", 195);

        tagCodes.put("catalog", 196);
        tagCodes.put("host", 197);
        tagCodes.put("user", 198);
        tagCodes.put("password", 199);

        tagCodes.put("schema", 200);
        tagCodes.put("url", 201);

        tagCodes.put("group_number", 202);
        tagCodes.put("reset_group_number", 203);
        tagCodes.put("group number type", 204);
        tagCodes.put("execute on db", 18273);
        tagCodes.put("sort_type", 205);
        tagCodes.put("allow_multiple_values", 206);
        tagCodes.put("allow editing", 207);
        tagCodes.put("description_only", 229);
        tagCodes.put("discrete_or_range", 208);
        tagCodes.put("prompt_text", 209);
        tagCodes.put("use_range", 210);
        tagCodes.put("from_table", 211);
        tagCodes.put("to_table", 212);
        tagCodes.put("column", 213);
        tagCodes.put("id", 214);
        tagCodes.put("min range", 215);
        tagCodes.put("max range", 216);
        tagCodes.put("edit mask", 7701);
        tagCodes.put("formula", 217);
        tagCodes.put("mask", 218);
        tagCodes.put("queryChange", 219);
        tagCodes.put("show as percent value", 220);
        tagCodes.put("sproc parameter name", 221);
        tagCodes.put("prompt value", 222);
        tagCodes.put("prompt value description", 223);
        tagCodes.put("formula type", 224);
        tagCodes.put("basic syntax", 225);
        tagCodes.put("parameter", 226);
        tagCodes.put("Tablesource name", 228);
        tagCodes.put("data source name", 230);
        tagCodes.put("Error", 1000);

        // These calls add their own names to the same map; they run after the entries above, and
        // their order matters wherever two sources use the same name.
        ReportProperties.registerTagCodes(tagCodes);
        Fields.registerFieldTypes(tagCodes);
        Field.registerTypeNames(tagCodes);
        Group.registerTagCodes(tagCodes);
        SpecifiedOrder.registerTagCodes(tagCodes);
        BySummaryOrder.registerAttributeKeys(tagCodes);

        Element.registerTypeNames(tagCodes);

        Subreport.registerTagCodes(tagCodes);
        AdditionalTagCodes.registerTagCodes(tagCodes);

        CrossTab.registerTypeNames(tagCodes);

        CrossTabGridLineFormat.registerKeys(tagCodes);

        // Runs last, so the property symbols are added after every other registration.
        tagCodes.putAll(PropertyConstants.symbols);
    }

    // ----------------- BEGIN of section written for xml output -------------------

    /**
     * Write the XML representation of the report to the print writer using
     * print().
     * @param printWriter <code>PrintWriter</code>, where the report data should
     *            be written to
     * @param engine an Engine object, containing the filled names
     * @throws ReportException if there is a problem writing the report
     */
    public static void writeReport(PrintWriter printWriter, Engine engine) throws ReportException {

        // Checked before anything is printed, so invalid input never leaves a partial document
        // behind.
        if (printWriter == null) {
            throw new NullPointerException("PrintWriter is null");
        }
        if (engine == null) {
            throw new NullPointerException("engine is null");
        }
        ReportRenderer renderer = engine.renderer;
        if (renderer == null) {
            throw new NullPointerException("engine.renderer is null");
        }
        // Numbers all header sections, then all footer sections of each group, in one running
        // sequence. Example: two groups with 2 header and 1 footer section each get the numbers
        // 0,1,2 and 3,4,5.
        int nSl = 0;
        Group[] groups = renderer.getGroups();
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] == null) {
                // Errors, not exceptions: a missing group or header means the renderer is in a
                // broken state.
                throw new java.lang.Error("engine.renderer.areaPairs[i]==null");
            }
            if (groups[i].headerArea == null) {
                throw new java.lang.Error("engine.renderer.areaPairs[i].headerLink==null");
            }
            if (groups[i].headerArea.sections == null) {
                throw new java.lang.Error("engine.renderer.areaPairs[i].headerLink.sections==null");
            }
            for (int j = 0; j < groups[i].headerArea.sections.length; j++) {
                groups[i].headerArea.sections[j].setSectionNumber(nSl++);
            }
            // A group may lack a footer; its header is required.
            if (groups[i].footerArea != null) {
                for (int j = 0; j < groups[i].footerArea.sections.length; j++) {
                    groups[i].footerArea.sections[j].setSectionNumber(nSl++);
                }
            }
        }
        // Printed before the try block, so the XML declaration is written even if prompt numbering
        // fails.
        printWriter.print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n\n");

        // A failure while numbering prompts is recorded on the renderer instead of aborting; the
        // XML is still written.
        try {

            // Assign sequential id to the prompts of all subreports
            int promptFieldIndex = 1;
            ArrayList sectionIterator = renderer.getSections();
            int sectionIteratorSize = sectionIterator.size();
            for (int i = 0; i < sectionIteratorSize; i++) {
                Section section = ((Section) sectionIterator.get(i));
                if (section.getElementList() != null) {
                    int elementsSize = section.getElementList().size();
                    for (int j = 0; j < elementsSize; j++) {
                        Element element = section.getElementList().get(j);
                        // 39: subreport element
                        if (element.elementType == 39) {
                            Subreport subEl = (Subreport) element;
                            Fields fields = subEl.getEngine().getFields();
                            // Every prompt of the subreport is cleared first, so prompts not
                            // reached through a link end up with no index.
                            for (int k = 0; k < fields.getPromptFieldsCount(); k++) {
                                PromptField pField = fields.getPromptField(k);
                                pField.promptIndex = null;
                            }

                            // The counter runs across all subreports of all sections. Example:
                            // links 2 and 3 across two subreports receive indexes 1,2 and 3,4,5.
                            for (int k = 0; k < subEl.links.length; k++) {
                                PromptField pField = subEl.links[k].getPromptField();
                                subEl.links[k].setPromptIndex(promptFieldIndex);
                                pField.promptIndex = new Integer(promptFieldIndex);
                                promptFieldIndex++;
                            }
                        }

                    }
                }
            }

        } catch (Exception e) {
            renderer.addError(e);
        }
        // -------------------------------------
        printWriter.print("<inet:Report" + attribute("xmlns:inet", "https://www.inetsoftware.de")
                + attribute("major_version", intToString(renderer.getReportProperties().getMajorVersion()))
                + attribute("minor_version", intToString(renderer.getReportProperties().getMinorVersion()))
                + attribute("major_xml_version", String.valueOf(Engine.getMajorVersion()))
                + attribute("minor_xml_version", String.valueOf(Engine.getMinorVersion())) + attribute("id", intToString(engine.renderer.reportId)) + ">\n");
        // dbserver, dbname etc.
        renderer.getDatabaseTables().writeXml(printWriter, 1);
        // fields
        Fields.writeFields(printWriter, engine, 1);
        // reserved "0" field
        FormulaField field0 = renderer.getReservedFieldA();
        // A reserved field is written only when its formula is non-blank; null or whitespace-only
        // formulas are omitted.
        if (field0 != null && field0.getFormula() != null && field0.getFormula().trim().length() != 0) {
            field0.writeXml(printWriter, 1);
        }
        // reserved "1" field
        FormulaField field1 = renderer.getReservedFieldB();
        if (field1 != null && field1.getFormula() != null && field1.getFormula().trim().length() != 0) {
            field1.writeXml(printWriter, 1);
        }
        // reportproperties
        renderer.getReportProperties().writeXml(printWriter, 1);

        // FacturX Settings
        FacturXSettings settings = renderer.getFacturXSettings();
        if (settings != null) {
            settings.writeXml(printWriter, 1);
        }

        // groups and sections
        writeGroups(printWriter, engine, 1);

        // subsubreports
        ArrayList subsubreports = renderer.subReports;
        if (subsubreports != null) {
            for (int i = 0; i < renderer.subReports.size(); i++) {
                ReportRenderer subsubr = (ReportRenderer) (subsubreports.get(i));
                Engine sub = subsubr.getEngine();

                // Only renderers attached to a subreport element get their data saved; an
                // IOException there aborts the write as a ReportException.
                if (sub.getSubReportElement() != null) {
                    try {
                        // save the data
                        com.inet.report.parser.ReportWriter.saveSubEngine(sub, sub.renderer.reportId);
                    } catch (IOException e) {
                        throw new IOReportException(e);
                    }
                }
            }
        }

        // The writer is closed here, so callers cannot append anything after the report.
        printWriter.print("</inet:Report>\n");
        printWriter.flush();
        printWriter.close();
        // Runs only after the XML has been fully written and closed.
        com.inet.report.translation.TranslationExporter.exportTranslations(engine, renderer.getTranslations());

    }

    // -----------------------
    private static void writeGroups(PrintWriter printWriter, Engine engine, int depth) throws ReportException {
        Group[] groups = engine.renderer.getGroups();
        // Each group writes its own XML at the given depth, in array order.
        for (int k = 0; k < groups.length; k++)
            groups[k].writeXml(printWriter, depth, true);
    }

    // -----------------------
    /**
     * Writes the XML representation of the field.
     * @param sb The StringBuilder to write content
     * @param depth the depth for pretty print
     * @param field the field
     * @param type the type
     */
    static void appendFieldReference(StringBuilder sb, int depth, Field field, String type) {
        // 13: formula field, 3: property formula
        if (field.type == 13 && ((FormulaField) field).getFormulaType() == 3)
            throw new IllegalArgumentException("writeFieldReference is not allowed for property formula fields");
        // Property-formula fields were rejected above, so every field reaching this point can be
        // written as a Reference.
        sb.append(BaseUtils.getIndent(depth)
                + "<Reference"
                + attribute("name", type)
                + attribute("type", field.getTypeAsString()));

        // 10: special field, 12: group field
        if (field.type == 10 ||//$JL-SERVER$
            field.type == 12 || field.name == null || field.name.length() <= 0) {
            // Special fields, group fields and fields with no name are written by value or id
            // instead of by reference name.
            if (field.type == 10) {
                String value = "";
                // An operation outside the known name table produces an empty value, and
                // attribute() then omits it entirely.
                if (((SpecialField) field).specialType < RDC.specialFieldNames.length) {
                    value = ((SpecialField) field).getOperationName();
                    // Operation 14 is written as the FileName enum name instead of its operation
                    // name.
                    if (((SpecialField) field).specialType == 14) {
                        value = SpecialField.OperationType.FileName.name();
                    }
                }
                sb.append(attribute("value", value));
            } else if (field.type == 12) {
                // Group fields are written by the group's index, not by name.
                sb.append(attribute("id", "" + ((GroupField) field).getGroup().indexOf()));
            }
        } else {
            //reference
            if (field.groupTree) {
                //append FieldPath
                sb.append(attribute("value", field.getRefName()));
                //if it is a subtotalfield append the group
                if (field.valueType == 9 ||//$JL-SERVER$
                    field.valueType == 15) {
                    sb.append(attribute("printSection", intToString(field.getGroup().getSectionWillBePrinted())));
                }
            } else {
                //normal field
                sb.append(attribute("value", field.getRefName()));
            }
        }
        sb.append("/").append(">\n");
    }

    //-----------------------
    /**
     * Returns the XML representation including a leading space if the value is not null and not empty.
     * @param name the name
     * @param value the value
     * @return an empty string if the value is null or empty, else the XML representation including a leading space
     */
    public static String attribute(String name, String value) {
        if (name == null || name.length() == 0) {
            throw new IllegalStateException("XML generation failed");
        }
        // An empty or null value produces no attribute at all, so callers can concatenate the
        // result without checking.
        if (value == null || value.length() <= 0) {
            return "";
        }
        // Example: ("id", "a<b") gives ` id="a&lt;b"`, with the leading space.
        return ' ' + name + "=\"" + com.inet.report.util.XmlUtils.escapeXml(value) + '\"';
    }

    //-----------------------
    /**
     * Appends a XML representation of the attribute to a StringBuilder 
     * @param sb the StringBuilder to write the XML into
     * @param name the name of the attribute
     * @param value the value of the attribute
     */
    static void appendAttribute(StringBuilder sb, String name, String value) {
        // Same rules as attribute(): a blank name throws, an empty value adds nothing.
        if (name == null || name.length() == 0) {
            throw new IllegalStateException("XML generation failed");
        }
        if (value == null || value.length() <= 0) {
            return;
        }
        sb.append(' ').append(name).append('=').append('\"').append(com.inet.report.util.XmlUtils.escapeXml(value)).append('\"');
    }

    /**
     * Same rules as attribute(), but prints straight to the writer instead of building a string.
     */
    static void printAttribute(PrintWriter printWriter, String name, String value) {
        if (name == null || name.length() == 0) {
            throw new IllegalStateException("XML generation failed");
        }
        if (value == null || value.length() <= 0) {
            return;
        }
        printWriter.print(' ');
        printWriter.print(name);
        printWriter.print('=');
        printWriter.print('\"');
        printWriter.print(com.inet.report.util.XmlUtils.escapeXml(value));
        printWriter.print('\"');
    }

    //-----------------------
    /**
     * Writes a XML element with one "value" attribute
     * @param sb the StringBuilder to write to
     * @param depth the level of the XML element for pretty print
     * @param name the name of the element
     * @param value the value of it
     */

    static void appendValueElement(StringBuilder sb, int depth, String name, String value) {
        String ind = BaseUtils.getIndent(depth);
        if (name == null || name.length() == 0) {
            throw new IllegalStateException("XML generation failed");
        }
        // Only null is skipped; an empty string still writes value="".
        if (value != null) {
            sb.append(ind + '<' + name + " value=\"" + com.inet.report.util.XmlUtils.escapeXml(value) + "\"/>\n");
        }
    }

    //-----------------------
    /**
     * Returns a value as String
     * @param value the value
     * @return the string value "true" or "false"
     */
    static String booleanToString(boolean value) {
        return value ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
    }

    //-----------------------
    /**
     * Returns the XML text of an int, the same as {@link #intToString(int)}.
     * @param value the int value
     * @return the int value as String
     */
    static String toXmlInt(int value) {
        return intToString(value);
    }

    /**
     * Returns the XML text of a boolean, the same as {@link #booleanToString(boolean)}.
     * @param value the value
     * @return the text
     */
    static String toXmlBoolean(boolean value) {
        return booleanToString(value);
    }

    /**
     * Returns a int value as String
     * @param value the int value
     * @return the int value as String
     */
    static String intToString(int value) {
        return Integer.toString(value);
    }

    //-----------------------
    /**
     * Returns a double value as String
     * @param value the double value
     * @return the double value as String
     */
    static String doubleToString(double value) {
        return Double.toString(value);
    }

    /**
     * Converts the given text to a specific xml text format. If the string contains invalid characters for xml it
     * will be converted to a base64 string.
     *
     * <Blabla><TextData>Content | base64 String of Content</TextData></Blabla>
     *
     * @param text the text to convert
     * @return the formatted text
     */
    public static String toXmlText(String text) {
        if (text == null) {
            text = "";
        }

        StringBuilder result = new StringBuilder();
        StringBuilder textBuilder = new StringBuilder();

        // CRLF is normalised to LF, so "a\r\nb" is stored as "a\nb"; a lone CR is kept.
        String content = text.replaceAll("\r\n", "\n");

        // A single invalid character switches the whole text to Base64, so no escaping is ever
        // mixed into one element.
        for (int i = 0; i < content.length(); i++) {
            if (isInvalidXmlChar(content.charAt(i))) {
                return toBase64Text(content);
            }
        }

        // protect CDATA block if already exist
        content = content.replaceAll("\\]\\]>", "\\]\\]\\]\\]><!\\[CDATA\\[>");

        // The "]]>" sequences were split beforehand, so the content cannot end this CDATA section
        // early.
        textBuilder.append("<![CDATA[").append(content).append("]]>");
        result.append("<").append(XMLTag.TextData.name()).append(">").append(textBuilder).append("<")
              .append("/").append(XMLTag.TextData.name()).append(">");

        return result.toString();
    }

    /**
     * Uses Base64 to encode the given text.
     *
     * <Blabla><TextData base64="true">Base64 String of Content</TextData></Blabla>
     *
     * @param content a string which will be encode in Base64
     * @return the content which encode in Base64
     * @see Base64
     */
    private static String toBase64Text(String content) {
        StringBuilder result = new StringBuilder();

        // The MIME encoder breaks its output into lines, which stays valid inside CDATA. The bytes
        // are UTF-8, so the reader must decode with UTF-8.
        String dc = Base64.getMimeEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));//$NON-NLS$

        result.append("<").append(XMLTag.TextData.name()).append(" base64=\"true\">").append("<![CDATA[").append(dc).append("]]>")
              .append("<").append("/").append(XMLTag.TextData.name()).append(">");

        return result.toString();
    }

    /**
     * Checks that the given char value is not a valid xml char and needs a xml encoding, else false.
     *
     * @param c the char value to check
     * @return boolean
     */
    private static boolean isInvalidXmlChar(char c) {
        // Tab, LF and CR are allowed. Other controls below 0x20, 0x7F-0x84 and 0x86-0x9F count as
        // invalid, except 0x85. Surrogates and 0xFFFE/0xFFFF are invalid too, while 0xE000-0xFFFD
        // is accepted.
        return (c != 0x9 && c != 0xA && c != 0xD) && ((c < 0x20 || c > 0xD7FF) || (c >= 0x7F && c <= 0x84) || (c >= 0x86 && c <= 0x9F)) && (c < 0xE000 || c > 0xFFFD);
    }

}
