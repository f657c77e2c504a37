package com.inet.report.renderer.xlsx;

import com.inet.font.layout.FontContext;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.NumberFormatProperties;
import com.inet.report.renderer.doc.NumberFormatSpec;

import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This class manages the style for the Excel document
 */
class XlsxStyleWriter {

    /**
     * One of the entries from the prefix will be added in number formats 
     */
    static final String[] numeralPrefixes = { "", "[$-2000000]" };

    /**
     * Separators used in time formats
     */
    static final String[] timeSeparators = { ":", ":", ":" };

    /**
     * Separators used in number formats
     */
    static final String[] padSeparators = { " ", "-", "-", " ", " " };
    
    /**
     * Built-in number format ids (first column) with their format settings
     */
    private static final int[][] formatTable = new int[][] { 
        new int[] { 1, 0, -1, 0, -1, -1, 1, 0, 1, 1 }, {2, 0, -1, 2, 0, -1, 1, 0, 1, 1 }, 
        new int[] { 3, 0, -1, 0, -1,  0, 1, 0, 1, 1 }, {4, 0, -1, 2, 0,  0, 1, 0, 1, 1 }, 
        new int[] { 9, 2,  1, 0, -1, -1, 1, 0, 1, 1 }, {10,2, 1, 2, 0, -1, 1, 0, 1, 1 }
    };

    /**
     * The writer that is used to create the export
     */
    private XmlWriter writer;

    /**
     * Language of the creator of this export
     */
    private Locale locale = Locale.US;
    
    /**
     * The cell distribution of the export
     */
    private final CellDistribution cellDistribution;

    /**
     * Representation of the cell formats in the end result
     */
    private ArrayList<CellFormat> cellFormats;

    /**
     * Cached list of fill colors
     */
    private ArrayList<Integer> fillColors;

    /**
     * Cached list of fonts
     */
    private ArrayList<XlsxFont> fonts;

    /**
     * Cached list of borders
     */
    private ArrayList<BorderWriter> borders;
    
    /**
     * An associative array of objects that has been written already.
     * Maps the object to its id
     */
    private HashMap<Object, Integer> objectIds;

    /**
     * If we have a negative number, how do we display it?
     */
    private int negativeType = 1;

    /**
     * What is the currency symbol for the current number format
     */
    private String currencySymbol = null;

    /**
     * What is the symbol type for the current number format, 0 means no symbol
     */
    private int currencySymbolType = 0;

    /**
     * Current number of digits after the decimal point
     */
    private int decimalPlaces = 2;

    /**
     * Position of the currency symbol:
     * 0 and 1 = before the number, 2 and 3 = after the number, -1 = not set
     */
    private int currencyPosition = -1;

    /**
     * True if the currency symbol is spaced from the number in a negative number
     */
    private boolean negativeSpaced;

    /**
     * The separator between the currency symbol and the number
     */
    private String currencySeparator = null;

    /**
     * 0 if the symbol is written without quotes, -1 otherwise
     */
    private int percentMode = -1;

    /**
     * An associative array of number formats in the format <code>format code -> id</code>
     */
    private final HashMap<String, Integer> numberFormats;

    /**
     * @param writer    the writer to be used
     */
    XlsxStyleWriter(XmlWriter writer) {
        // The writer supplies the locale and cell distribution once, so a style writer belongs to
        // exactly one export and its ids are only meaningful inside that export's stylesheet.
        this.writer = writer;
        locale = writer.getLocale();
        cellDistribution = writer.getCellDistribution();
        cellFormats = new ArrayList<>();
        fillColors = new ArrayList<>();
        fonts = new ArrayList<>();
        borders = new ArrayList<>();
        objectIds = new HashMap<>();
        // A LinkedHashMap keeps insertion order, which is also ascending id order (164, 165, ...),
        // so writeNumberFormats emits the numFmt entries in the same order the ids were handed
        // out.
        numberFormats = new LinkedHashMap<>();
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the style index of the passed cell format
     *
     * @param cellFormat    the cell format
     * @return style index, 0 for null or -1, if the cell format cannot be found in the stylesheet
     */
    private int indexOfCellFormat(CellFormat cellFormat) {
        // A null format maps to style index 0, the default style that precedes every registered
        // cell format.
        if (cellFormat == null) {
            return 0;
        }

        for (int i = 0; i < this.cellFormats.size(); i++) {
            if (this.cellFormats.get(i).matches(cellFormat)) {
                // Style indices are 1-based because slot 0 is the default style, so list position
                // i becomes index i + 1; getOrAddCellFormat and writeCellFormats rely on this
                // offset.
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Gets an existing cell format or adds it to cellFormats
     *
     * @param cellFormat    the {@link CellFormat}
     * @return the style index to be used in XLSX
     */
    int getOrAddCellFormat(CellFormat cellFormat) {
        // Lookup is a linear scan using CellFormat.matches, so two distinct but matching formats
        // share one style index and no duplicate xf is written.
        int index = indexOfCellFormat(cellFormat);
        if (index == -1) {
            cellFormats.add(cellFormat);
            // The format was just appended, so its 1-based index equals the new list size, e.g.
            // the third distinct format gets index 3.
            index = cellFormats.size();
        }

        return index;
    }

    /**
     * Get the number of CellFormats
     *
     * @return count
     */
    public int getCellFormatCount() {
        return cellFormats.size();
    }

    /**
     * Writes all cell formats
     * @throws ReportException if the export fails
     */
    void writeCellFormats() throws ReportException {
        // Formats are written in list order, so the n-th xf element is the style index n returned
        // earlier; reordering cellFormats before writing would break every cell that already
        // stored an index.
        for (int i = 0; i < cellFormats.size(); i++) {
            CellFormat cellFormat = cellFormats.get(i);
            // write the cell format
            writer.startElement("xf");
            // xfId uses the same i + 1 offset as the style index.
            writer.attribute("xfId", String.valueOf(i + 1));
            writer.attribute("borderId", String.valueOf(cellFormat.getBorderId()));
            writer.attribute("fillId", String.valueOf(cellFormat.getFillId()));
            writer.attribute("fontId", String.valueOf(cellFormat.getFontId()));
            writer.attribute("numFmtId", String.valueOf(cellFormat.getNumFmtId()));
            // The apply flags are only set for ids above 0, because id 0 in each table is the
            // default entry.
            if (cellFormat.getFillId() > 0) {
                writer.attribute("applyFill", "1");
            }
            if (cellFormat.getFontId() > 0) {
                writer.attribute("applyFont", "1");
            }
            if (cellFormat.getBorderId() > 0) {
                writer.attribute("applyBorder", "1");
            }
            if (cellFormat.getNumFmtId() > 0) {
                writer.attribute("applyNumberFormat", "1");
            }
            // applyAlignment is always written because an alignment element follows for every
            // format.
            writer.attribute("applyAlignment", "1");
            writer.startEmptyElement("alignment");

            String horizontal, vertical;
            // The indent value carries the text rotation in degrees: 90, 180 and 270 get their own
            // horizontal and vertical mappings, and any other value is handled as unrotated text.
            int indent = cellFormat.getIndent();
            switch (indent) {
            // With the text turned by 90 degrees the axes swap, so the vertical alignment of the
            // source decides the horizontal attribute and the horizontal alignment decides the
            // vertical one.
            case 90:
                // vertical text from top to bottom
                switch( cellFormat.getVerAlign() ) {
                case 2:
                    horizontal = "center";
                    break;
                case 3:
                    horizontal = "right";
                    break;
                default:
                    horizontal = "left";
                    break;
                }
                switch( cellFormat.getAlignment() ) {
                case 2:
                    vertical = "center";
                    break;
                case 3:
                    vertical = "top";
                    break;
                default:
                    vertical = "bottom";
                    break;
                }
                break;
            case 180:
                // upside down horizontal
                indent = 0;
                // Upside-down text mirrors left and right, so alignment 3 becomes "left" and the
                // default becomes "right".
                switch( cellFormat.getAlignment() ) {
                case 2:
                    horizontal = "center";
                    break;
                case 3:
                    horizontal = "left";
                    break;
                case 4:
                    horizontal = "justify";
                    break;
                default:
                    horizontal = "right";
                    break;
                }
                switch( cellFormat.getVerAlign() ) {
                case 2:
                    vertical = "center";
                    break;
                case 3:
                    vertical = "top";
                    break;
                default:
                    vertical = "bottom";
                    break;
                }
                break;
            case 270:
                // vertical text from bottom to top
                indent = 180;
                // The axes swap as in the 90 case but mirrored, so vertical alignment 3 becomes
                // "left" and horizontal alignment 3 becomes "bottom".
                switch( cellFormat.getVerAlign() ) {
                case 2:
                    horizontal = "center";
                    break;
                case 3:
                    horizontal = "left";
                    break;
                default:
                    horizontal = "right";
                    break;
                }
                switch( cellFormat.getAlignment() ) {
                case 2:
                    vertical = "center";
                    break;
                case 3:
                    vertical = "bottom";
                    break;
                default:
                    vertical = "top";
                    break;
                }
                break;
            default:
                switch( cellFormat.getAlignment() ) {
                case 2:
                    horizontal = "center";
                    break;
                case 3:
                    horizontal = "right";
                    break;
                case 4:
                    horizontal = "justify";
                    break;
                default:
                    horizontal = "left";
                    break;
                }
                switch( cellFormat.getVerAlign() ) {
                case 2:
                    vertical = "center";
                    break;
                case 3:
                    vertical = "bottom";
                    break;
                default:
                    vertical = "top";
                    break;
                }
                break;
            }
            // identity comparison works because all values are string literals
            if( horizontal == "left" && indent == 0 ) {
                // indentation applied only when left
                Insets insets = cellFormat.getInsets();
                // Only a positive left inset becomes an indent; the inset value is written
                // unchanged as the indent attribute.
                if( insets != null && insets.left > 0 ) {
                    int left = insets.left;
                    writer.attribute("indent", String.valueOf(left));
                }
            }
            writer.attribute("horizontal", horizontal);
            writer.attribute("vertical", vertical);

            // The original rotation is tested, not the local one, so a rotation of 180 still
            // writes a textRotation attribute, carrying the rewritten value 0.
            if( cellFormat.getIndent() > 0 ) {
                writer.attribute("textRotation", String.valueOf(indent));
            }
            // Cells that need rich text get wrapText so their multi-line content is shown.
            if (cellFormat.needsRichText()) {
                writer.attribute("wrapText", "1");
            }
            writer.endElement();
        }
    }

    /**
     * Gets the index of a fill color but adds it if not existing.
     *
     * @param color    a color 
     * @return index    the index of the color that can be used for a cell format even if the color has been added.
     */
    int getOrAddFillColor(int color) {
        // A negative color stands for no fill of its own and maps to fill id 0 without being
        // stored.
        if (color < 0) {
            // negative colors use the default fill
            return 0;
        }
        Integer argb = new Integer(color);
        // indexOf compares boxed Integers with equals, so the same ARGB value always reuses its
        // slot.
        int index = fillColors.indexOf(argb);
        if (index == -1) {
            fillColors.add(argb);
            index = fillColors.size() - 1;
        }
        // fill ids 0 and 1 are reserved
        index += 2;
        return index;
    }

    /**
     * Get the color of a fill id
     *
     * @param id    the id of the fill
     * @return the color or -1 if not found
     */
    int getFillColor(int id) {
        // fill ids 0 and 1 are reserved
        id -= 2;
        // An id below 2 or past the end of the list yields -1, meaning no stored color.
        if (id >= 0 && fillColors != null && this.getFillColorCount() >= id + 1) {
            return fillColors.get(id);
        }
        return -1;
    }

    /**
     * Get the number of fill colors saved
     *
     * @return count
     */
    public int getFillColorCount() {
        return fillColors.size();
    }

    /**
     * Write out all fill colors as solid fills
     *
     * @throws ReportException if the export fails
     */
    void writeFills() throws ReportException {

        // Colors are written in list order, so the k-th written fill matches fill id k + 2 only
        // while no entry is skipped.
        for (Integer aFillColor : fillColors) {
            int mycolor = aFillColor;
            if (mycolor == -1) {
                continue;
            }
            // split into alpha and rgb
            int alpha = ColorUtils.getAlpha(mycolor);
            mycolor = mycolor & 0xffffff;
            writer.startElement("fill");
            writer.startElement("patternFill");
            writer.attribute("patternType", "solid");
            writer.startEmptyElement("fgColor");
            String alphaHex = ShapeStyles.byteToHex(alpha);
            String rgb = ShapeStyles.colorToHex(mycolor);
            writer.attribute("rgb", alphaHex + rgb);
            writer.endElement();
            writer.endElement();
        }
    }

    /**
     * Gets the id of a font but adds it if not existing.
     * In XLSX, id 0 is always the default font
     *
     * @param fontContext    per-style XLSX font for cells and rich text runs
     * @return font id that can be used for a cell format or for a rich text font even if the font has been added.
     *         0 if no font is used
     */
    int getOrAddFont(FontContext fontContext) {
        if (fontContext == null) {
            return 0;
        }
        // Fonts are found through XlsxFont.matches, and each stored font keeps the id it was
        // given, which is returned on a match.
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).matches(fontContext)) {
                return fonts.get(i).getFontId();
            }
        }
        XlsxFont font = new XlsxFont(fontContext);
        fonts.add(font);
        // The id is the 1-based list position, because font id 0 is the default font; writeFonts
        // emits the fonts in this same order.
        font.setFontId(fonts.size());
        return fonts.size();
    }

    /**
     * Get the number of fonts saved
     *
     * @return count
     */
    public int getFontCount() {
        return fonts.size();
    }

    /**
     * Write out all fonts
     *
     * @throws ReportException if the export fails
     */
    void writeFonts() throws ReportException {
        for (XlsxFont font : fonts) {
            font.write(writer);
        }
    }

    /**
     * Gets the id of a border but adds it if not existing.
     * Call add methods first then write at the end
     *
     * @param cell    the cell that needs a border
     * @return the id of the border or 0 if the cell has no border
     */
    int getOrAddBorder(CellAdornment cell) {
        if (cell == null) {
            return 0;
        }
        // Cells without any border share border id 0 instead of creating an entry.
        if (!BorderWriter.hasBorders(cell)) {
            return 0;
        }
        for (int i = 0; i < borders.size(); i++) {
            if (borders.get(i).sameAdornment(cell)) {
                return borders.get(i).getIndex();
            }
        }
        BorderWriter border = new BorderWriter(cell);
        borders.add(border);
        // As with fonts, the border id is its 1-based position in the list, so borders must be
        // written in list order.
        border.setIndex(borders.size());
        return borders.size();
    }

    /**
     * Get the number of borders saved
     *
     * @return count
     */
    public int getBorderCount() {
        return borders.size();
    }

    /**
     * Write out all borders
     *
     * @throws ReportException    thrown if an error occurs when styling the document
     */
    void writeBorders() throws ReportException {
        for (BorderWriter border : borders) {
            border.writeBorders(writer);
        }
    }

    /**
     * Find a saved object in the list of objects
     *
     * @param obj the object
     * @return the id of the first found object or -1 if none
     */
    int findObjectId(Object obj) {
        // The lookup walks every key and compares with equals rather than hashing, so it finds an
        // equal object even when its hashCode differs from the stored key's; cost grows linearly
        // with the number of saved objects.
        if (objectIds.isEmpty() || obj == null) {
            return -1;
        }
        for (Object memberObject : objectIds.keySet()) {
            if (memberObject.equals(obj)) {
                return objectIds.get(memberObject);
            }
        }
        return -1;
    }

    /**
     * Save the id associated with the specified object.
     *
     * @param obj the object to insert
     * @param id the id to save
     */
    void putObjectId(Object obj, int id) {
        // Null objects and ids of 0 or below are never cached, so a format resolved to id 0 is
        // resolved again on every call.
        if (obj == null || id <= 0) {
            return;
        }
        objectIds.put(obj, id);
    }

    /**
     * Get format or add and return its id
     *
     * @param formatCode the format code of the new format
     * @return the id of a number format
     */
    int getOrAddNumberFormat(@Nonnull String formatCode) {
        // An identical format code string always returns the same id, so different settings that
        // produce the same code share one numFmt.
        Integer id = numberFormats.get(formatCode);
        if (id == null) {
            // custom number format ids start at 164
            numberFormats.put(formatCode, id = 164 + numberFormats.size());
        }
        return id;
    }

    /**
     * Get number of number formats saved, if > 0 then a numberFormats section must exist in the XML
     *
     * @return number of formats
     */
    public int getNumberFormatCount() {
        return numberFormats.size();
    }

    /**
     * Write out all number formats
     *
     * @throws ReportException    if an error occurs in case of number formatting
     */
    void writeNumberFormats() throws ReportException {
        // The numFmts element is left out completely when no custom format was registered.
        if (getNumberFormatCount() > 0) {
            writer.startElement("numFmts");
            writer.attribute("count", String.valueOf(getNumberFormatCount()));
            for (Map.Entry<String, Integer> entry : numberFormats.entrySet()) {
                writer.startEmptyElement("numFmt");
                writer.attribute("numFmtId", entry.getValue().toString());
                writer.attribute("formatCode", entry.getKey());
            }
            writer.endElement();
        }
    }

    /**
     * Register and return the id of a number format for XLSX.
     * The ids for built-in values are 1 to 4
     *
     * @param format the number format settings
     * @param number the number used to determine the necessary lengths
     * @return the number format id, 0 if no format is given
     */
    int resolveNumberFormat(NumberFormatProperties format, Number number) {
        if (format == null) {
            return 0;
        }
        // The per-format state fields are reset on every call because buildFormatCode reads them
        // and they would otherwise carry over from the previous format.
        percentMode = -1;
        currencySymbolType = 0;
        currencyPosition = -1;
        negativeType = 1;
        negativeSpaced = false;
        currencySeparator = format.getCurrencySeparator();
        // For any type other than 2 the locale's currency pattern fills in symbol, decimals,
        // symbol position and negative display; type 2 takes these values from the format itself
        // further down.
        if (format.getNumberFormatType() != 2) {
            detectCurrencyFormat(getLocale());
        }
        // The result is cached per format object, so the number argument only affects the code
        // built on the first call; later numbers with more digits reuse the thousands grouping
        // chosen then.
        int id = findObjectId(format);
        if (id == -1) {
            boolean custom = true;
            id = 0;
            String numFormat = "";
            switch (format.getNumberFormatType()) {

            case 2:

                // try first to resolve a built-in number format and use it if possible
                if (format.getCurrencySymbolType() == 0
                        && format.getNegativeType() == 1
                        && "0".equals(format.getZeroValueString()) //$NON-NLS-1$
                        && format.isLeadingZero()) {
                    int nf = getBuiltInFormatId(format.getDecimals(), format.isThousandsSeparator());
                    if (nf != -1) {
                        // it is a built-in format, so no custom number format here
                        id = nf;
                        custom = false;
                        break;
                    }
                }

                currencySymbol = format.getCurrencySymbol();
                currencySeparator = format.getCurrencySeparator();
                currencyPosition = format.getCurrencyPosition();
                decimalPlaces = format.getDecimals();
                negativeType = format.getNegativeType();

                currencySymbolType = format.getCurrencySymbolType();
                if (currencySymbolType == 0) {
                    currencySymbol = null;
                } else {
                    currencySymbol = format.getCurrencySymbol();
                    // Any symbol containing a percent sign is reduced to just "%".
                    if (currencySymbol.indexOf("%") != -1) {
                        currencySymbol = "%";
                    }
                }
                break;
            case 4:
                // only 0 and 2 decimals have built-in formats
                if (format.getDecimals() != 0 && format.getDecimals() != 2) {
                    currencySymbolType = 0;
                    currencySymbol = null;
                    decimalPlaces = format.getDecimals();
                    break;
                }

                id = getBuiltInFormatId(format.getDecimals(), format.isThousandsSeparator());
                custom = false;

                break;
            case 5:
                // Percent is treated as a symbol of type 1 placed after the number, with
                // percentMode 0 so the sign is written without quotes.
                currencySymbolType = 1;
                currencySymbol = "%";
                currencyPosition = 3;
                decimalPlaces = format.getDecimals();
                percentMode = 0;
                break;
            case 6:
                decimalPlaces = 2;
                currencySymbolType = 2;
                break;
            default:
                currencySymbolType = 0;
                currencySymbol = null;
                // Any other type uses the built-in integer format, id 1 or 3 depending on the
                // thousands separator.
                id = getBuiltInFormatId(0, format.isThousandsSeparator());
                custom = false;
                break;
            }
            if (custom) {
                numFormat = buildFormatCode(format, number);
                // get the id of the format code, it is added if not exists
                id = getOrAddNumberFormat(numFormat);
            }
            // The cache stores the final id, whether built-in or custom, against the format
            // object.
            putObjectId(format, id);
        }
        return id;
    }

    /**
     * Return a built-in number format id for the usual combination of number of
     * digits and thousand separator.
     *
     * @param decimals number of digits after the decimal separator
     * @param thousandSep if true the thousand separator is set
     * @return the built-in format id or -1 if not found
     */
    private int getBuiltInFormatId(int decimals, boolean thousandSep) {
        // Mapping: 0 decimals gives id 1, or 3 with a thousands separator; 2 decimals gives id 2,
        // or 4 with a separator; any other count gives -1.
        int nf = -1;
        switch (decimals) {
        case 0:
            nf = thousandSep ? 3 : 1;
            break;
        case 2:
            nf = thousandSep ? 4 : 2;
            break;
        }
        return nf;
    }

    /**
     * Builds the format code
     * @param format the number format settings used to get currency location and symbol
     * @param number the number used to determine the necessary lengths
     * @return the matching combination of the format code
     */
    private @Nonnull String buildFormatCode(NumberFormatProperties format, Number number ) {
        // quick copy of instance variables to simplify reading the code below
        int currencySymbolType = this.currencySymbolType;
        int negativeType = this.negativeType;
        // The suppress-if-zero flag governs the zero section here, so when it is set the zero
        // section is just "#" and stays empty for a zero value.
        boolean displayLeadingZero = format.isSuppressIfZero();
        String zeroText = format.getZeroValueString();
        boolean thousandSep = format.isThousandsSeparator();
        String groupingSymbol = format.getThousandsSeparatorSymbol();
        if ( !thousandSep || groupingSymbol == null) {
            groupingSymbol = "";
        }
        // The three builders are the positive, negative and zero sections of the format code,
        // joined later with ';'; negParts holds each section's trailing part and is appended after
        // the digits.
        StringBuilder[] sections = new StringBuilder[] { new StringBuilder(), new StringBuilder(), new StringBuilder() };
        StringBuilder[] negParts = new StringBuilder[] { new StringBuilder(), new StringBuilder(), new StringBuilder() };

        // locale prefix matching the decimal separator
        switch( format.getDecimalSeparatorSymbol() ) {
        case ".":
            sections[0].append( "[$-409]" );
            break;
        case ",":
            sections[0].append( "[$-407]" );
            break;
        }

        // the "_" prefixed parts reserve the width of the following character for alignment
        String negativePrefix = "";
        String negativePostfix = "";
        String fillSymbol = "* ";
        String negativePrefixWithoutSpace = "-";
        boolean percent = currencySymbolType == 1;
        String positivePostfix = null;
        // Negative type 1 puts a minus before the number, 2 a minus after it, and 3 wraps the
        // number in parentheses; the "_-" and "_)" padding keep positive values aligned with
        // negative ones.
        String negativePostfixOpening = "";
        String negativePostfixClosing = "";
        switch( negativeType ) {
        case 1:
            negativePostfixOpening = negativePrefixWithoutSpace;
            if( percent ) {
                negativePrefix = "_-";
            }
            break;
        case 2:
            negativePostfixClosing = negativePrefixWithoutSpace;
            negativePostfix = "_-";
            break;
        case 3:
            negativePostfixOpening = "(";
            negativePostfixClosing = ")";
            if( percent ) {
                negativePrefix = "_(";
            }
            negativePostfix = "_)";
            break;
        }
        
        int symbolPosition = this.currencyPosition;
        if( currencySymbolType > 0 ) {
            String symbol = currencySymbol;
            // In percent mode 0 the symbol goes in without quotes, so Excel reads "%" as a percent
            // sign that scales the value; every other symbol is written in quotes as literal text.
            boolean quotedIfPrefix = this.percentMode == 0;
            switch( symbolPosition ) {
            case 0:
                // e.g. $#,##0.00 and $-#,##0.00
                appendCurrencyPart(false, currencySeparator, sections[0], symbol, false, !quotedIfPrefix);
                appendCurrencyPart(false, currencySeparator, sections[1], symbol, false, !quotedIfPrefix);
                // The symbol is left out of the zero section when that section only shows "#".
                if( !displayLeadingZero ) {
                    appendCurrencyPart(false, currencySeparator, sections[2], symbol, false, !quotedIfPrefix);
                }
                // For percent the "* " fill repeats a space to fill the cell width between the
                // symbol and the number.
                if( percent ) {
                    sections[0].append( fillSymbol );
                    sections[1].append( fillSymbol );
                    sections[2].append( fillSymbol );
                }
                switch( negativeType ) {
                case 1:
                    sections[1].append( negativePrefixWithoutSpace );
                    break;
                case 2:
                    negParts[0].append( negativePostfix );
                    negParts[1].append( negativePostfixClosing );
                    negParts[2].append( negativePostfix );
                    break;
                case 3:
                    sections[1].append( negativePostfixOpening );
                    negParts[0].append( negativePostfix );
                    negParts[1].append( negativePostfixClosing );
                    negParts[2].append( negativePostfix );
                    break;
                }
                break;
            case 1:
                // e.g. -$#,##0.00 and ($#,##0.00)
                switch( negativeType ) {
                case 1:
                    sections[0].append( negativePrefix );
                    sections[1].append( negativePostfixOpening );
                    sections[2].append( negativePrefix );
                    break;
                case 2:
                    negParts[0].append( negativePostfix );
                    negParts[1].append( negativePostfixClosing );
                    negParts[2].append( negativePostfix );
                    break;
                case 3:
                    sections[0].append( negativePrefix );
                    sections[1].append( negativePostfixOpening );
                    sections[2].append( negativePrefix );
                    negParts[0].append( negativePostfix );
                    negParts[1].append( negativePostfixClosing );
                    negParts[2].append( negativePostfix );
                    break;
                }
                
                appendCurrencyPart(false, currencySeparator, sections[0], symbol, false, !quotedIfPrefix);
                appendCurrencyPart(false, currencySeparator, sections[1], symbol, false, !quotedIfPrefix);
                if( !displayLeadingZero ) {
                    appendCurrencyPart(false, currencySeparator, sections[2], symbol, false, !quotedIfPrefix);
                }
                if( percent ) {
                    sections[0].append( fillSymbol );
                    sections[1].append( fillSymbol );
                    sections[2].append( fillSymbol );
                }
                break;
            case 2:
                // e.g. #,##0.00-$ and (#,##0.00)$
                switch( negativeType ) {
                case 1:
                    sections[1].append( negativePrefixWithoutSpace );
                    break;
                case 2:
                    negParts[0].append( negativePostfix );
                    negParts[1].append( negativePostfixClosing );
                    negParts[2].append( negativePostfix );
                    break;
                case 3:
                    sections[1].append( negativePostfixOpening );
                    negParts[0].append( negativePostfix );
                    negParts[1].append( negativePostfixClosing );
                    negParts[2].append( negativePostfix );
                    break;
                }
                
                // With the symbol after the number, the separator is written before the symbol,
                // and without an explicit separator a space is added when the locale spaces it in
                // negative numbers.
                appendCurrencyPart(true, currencySeparator, negParts[0], symbol, negativeSpaced,!quotedIfPrefix );
                appendCurrencyPart(true, currencySeparator, negParts[1], symbol, negativeSpaced,!quotedIfPrefix );
                if( !displayLeadingZero ) {
                    appendCurrencyPart(true, currencySeparator, negParts[2], symbol, negativeSpaced,!quotedIfPrefix );
                }
                break;
            case 3:
                // e.g. #,##0.00$- and (#,##0.00$)
                appendCurrencyPart(true, currencySeparator, negParts[0], symbol, negativeSpaced,!quotedIfPrefix );
                appendCurrencyPart(true, currencySeparator, negParts[1], symbol, negativeSpaced,!quotedIfPrefix );
                if( !displayLeadingZero ) {
                    appendCurrencyPart(true, currencySeparator, negParts[2], symbol, negativeSpaced,!quotedIfPrefix );
                }
                switch( negativeType ) {
                case 1:
                    sections[1].append( negativePrefixWithoutSpace );
                    break;
                case 2:
                    negParts[0].append( negativePostfix );
                    negParts[1].append( negativePostfixClosing );
                    negParts[2].append( negativePostfix );
                    break;
                case 3:
                    sections[1].append( negativePostfixOpening );
                    negParts[0].append( negativePostfix );
                    negParts[1].append( negativePostfixClosing );
                    negParts[2].append( negativePostfix );
                    break;
                }
                break;
            default:
                break;
            }
        } else {
            switch( negativeType ) {
            case 1:
                // e.g. -#,##0.00
                sections[1].append( negativePrefixWithoutSpace );
                break;
            case 2:
                // e.g. #,##0.00-
                negParts[0].append( negativePostfix );
                negParts[1].append( negativePostfixClosing );
                negParts[2].append( negativePostfix );
                break;
            case 3:
                // e.g. (#,##0.00)
                sections[1].append( negativePostfixOpening );
                negParts[0].append( negativePostfix );
                negParts[1].append( negativePostfixClosing );
                negParts[2].append( negativePostfix );
                break;
            }
        }

        if( thousandSep ) {
            // Only symbols other than "." and "," get counted groups; with those two, or for
            // values under 1000, the standard "#,##" pattern is used.
            int thousandGroupCount = countThousandsGroups(number, true, groupingSymbol);
            if( thousandGroupCount == 0 ) {
                // use the standard grouping
                String sep = ",";
                for ( int i = 0; i <= 1; i++) {
                    sections[i]
                        .append( '#' )
                        .append( sep )
                        .append( '#' )
                        .append( '#' );
                }
            } else {
                // A custom symbol is repeated once per counted group, e.g. 1234567 has 2 groups,
                // so a "'" separator gives #\'###\'##0.
                for ( int i = 0; i <= 1; i++) {
                    for ( int groupIndex = 0; groupIndex < thousandGroupCount; groupIndex++) {
                        sections[i].append( '#' );
                        // escape every character of the symbol with a backslash
                        for ( int seperatorIndex = 0; seperatorIndex < groupingSymbol.length(); seperatorIndex++) {
                            sections[i].append( '\\' );
                            sections[i].append( groupingSymbol.charAt( seperatorIndex ) );
                        }
                        sections[i].append( '#' )
                            .append( '#' );
                    }
                }
            }
        }

        // integer part
        for ( int i = 0; i <= 1; i++) {
            // The integer digit is "0" to always print a leading zero, or "#" to hide it for
            // values below 1.
            if( format.isLeadingZero() ) {
                sections[i].append( '0' );
            } else {
                sections[i].append( '#' );
            }
        }
        // zero section
        if( displayLeadingZero ) {
            sections[2].append( '#' );
        } else {
            // An explicit zero text of "0" or "-" is written as is; any other text adds nothing
            // here.
            if( zeroText != null ) {
                if( zeroText.equals( "0" ) ) {
                    sections[2].append( '0' );
                } else if( zeroText.equals( "-" ) ) {
                    sections[2].append( '-' );
                }
            } else {
                // Without a zero text the zero section mirrors the digits, e.g. 2 decimals with a
                // leading zero gives "0.00".
                if( decimalPlaces == 0 || format.isLeadingZero() ) {
                    sections[2].append( '0' );
                }
                if( decimalPlaces > 0 ) {
                    sections[2].append( '.' );
                    for ( int i = 0; i < decimalPlaces; i++) {
                        sections[2].append( '0' );
                    }
                }
            }
        }
        // fraction part
        if( decimalPlaces > 0 ) {
            for ( int i = 0; i <= 1; i++) {
                sections[i].append( '.' );
                for ( int j = 0; j < decimalPlaces; j++) {
                    sections[i].append( '0' );
                }
            }
        }
        
        // The trailing parts go after the fraction, e.g. negative type 3 with 2 decimals and no
        // symbol gives "[$-409]#,##0.00_);(#,##0.00);0.00_)".
        for( int i= 0; i < 3; i++ ) {
            if( negParts[i] != null) {
                sections[i].append( negParts[i] );
            }
        }

        sections[0].append( ';' ).append( sections[1] );
        // The zero section is only added when something was written to it, leaving a two-section
        // code otherwise.
        if (sections[2].length() > 0) {
            sections[0].append( ';' ).append( sections[2] );
        }

        String numberContent = sections[0].toString();
        // Numeral language 1 adds the prefix from numeralPrefixes; other values add nothing.
        if (format.getNumeralLanguage() != -1) {
            String languagePrefix = "";
            switch (format.getNumeralLanguage()) {
            case 1: languagePrefix = XlsxStyleWriter.numeralPrefixes[1]; break;
            default: break;
            }
            numberContent = languagePrefix + numberContent;
        }
        return numberContent;
    }

    /**
     * Counts the number of thousand delimiters for long values
     *
     * @param value       value to process
     * @param useLong     false if no groups should be counted
     * @param delimiter   the delimiter that separates the 1000th groups
     * @return number of 1000 groups in the value, 0 if the value is less than 1000 or the delimiter is "." or ","
     */
    private int countThousandsGroups(Number value, boolean useLong, String delimiter) {
        if( value == null || !useLong ) {
            return 0;
        }
        if( ".".equals( delimiter ) || ",".equals( delimiter ) ) {
            return 0;
        }
        int count = 0;
        // Values of Long.MAX_VALUE or above are not counted and return 0, which avoids an
        // overflowing conversion to long.
        if( Math.abs(value.doubleValue()) < Long.MAX_VALUE ) {
            long v = Math.abs(value.longValue());
            // Each division by 1000 is one group, e.g. 999 gives 0, 1000 gives 1 and 1234567 gives
            // 2.
            while( v >= 1000 ) {
                v /= 1000;
                count++;
            }
        }
        return count;
    }

    /**
     * Detects currency symbol, decimal places, symbol position and negative display from the currency format of the locale
     *
     * @param locale the locale
     */
    private void detectCurrencyFormat( Locale locale ) {
        try {
            // The cast assumes the JDK currency instance is a DecimalFormat; if it is not, or
            // anything else fails, the catch below keeps the values set before the call.
            DecimalFormat inst = (DecimalFormat) NumberFormat.getCurrencyInstance( locale );
            DecimalFormatSymbols symbols = inst.getDecimalFormatSymbols();
            currencySymbol = symbols.getCurrencySymbol();
            decimalPlaces = inst.getMaximumFractionDigits();

            char negativeChar = symbols.getMinusSign();
            String negativePattern = inst.getNegativePrefix();
            String negativeSuffix = inst.getNegativeSuffix();
            // Defaults to the symbol after the number unless the negative prefix and suffix show
            // otherwise.
            currencyPosition = 3;
            int cLoc_n = negativePattern.indexOf( currencySymbol );
            int cLoc_np = negativeSuffix.indexOf( currencySymbol );
            int nLoc_n = negativePattern.indexOf( negativeChar );
            int nLoc_np = negativeSuffix.indexOf( negativeChar );
            int pLoc_n = negativePattern.indexOf( '(' );
            int pLoc_np = negativeSuffix.indexOf( ')' );
            if( nLoc_n == -1 && nLoc_np == -1 ) {
                // no minus sign, check for parentheses
                if( pLoc_n != -1 && pLoc_np != -1 ) {
                    if( cLoc_n != -1 ) {
                        currencyPosition = 1;
                    }
                    negativeType = 3;

                }
            } else {
                if( cLoc_n != -1 ) {
                    // currency symbol in the prefix
                    if( nLoc_n != -1 ) {
                        // With symbol and minus both in the prefix, their order decides between
                        // position 0 (symbol first) and 1 (minus first).
                        if( cLoc_n < nLoc_n ) {
                            currencyPosition = 0;
                        } else {
                            currencyPosition = 1;
                        }
                    } else {
                        currencyPosition = 0;
                    }
                } else if( nLoc_n != -1 ) {
                    // minus sign in the prefix, currency symbol in the suffix
                    if( cLoc_np > 0 ) {
                        negativeSpaced = true;
                    }
                } else if( nLoc_np < cLoc_np ) {
                    // minus sign and currency symbol in the suffix
                    currencyPosition = 2;
                    // A gap of more than one character between minus and symbol in the suffix
                    // marks the negative form as spaced.
                    if( cLoc_np > nLoc_np + 1 ) {
                        negativeSpaced = true;
                    }
                    negativeType = 2;
                }
            }
        } catch( Throwable th ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "XLSX export: cannot cast in decimal format" );
            }
        }
    }

    /**
     * Appends the currency symbol together with its separator
     *
     * @param separatorFirst    true if the separator is appended before the symbol, false if after it
     * @param currencySeparator the separator between symbol and number
     * @param str               where to append
     * @param symbol            the currency symbol
     * @param negativeSpaced    true if a space is appended when the separator is null
     * @param unquoted          true if the symbol is enclosed in quotes
     */
    private void appendCurrencyPart(boolean separatorFirst, String currencySeparator, StringBuilder str, String symbol, boolean negativeSpaced, boolean unquoted ) {
        // The separator sits on the side of the symbol that faces the number: before the symbol
        // when it follows the number, after it when it precedes.
        if( separatorFirst ) {
            appendEscapedSeparator( str, currencySeparator, negativeSpaced );
        }
        // When the last flag is true the symbol is wrapped in double quotes so Excel shows it as
        // literal text.
        if( unquoted ) {
            str.append( "\"" );
        }
        str.append( symbol );
        if( unquoted ) {
            str.append( "\"" );
        }
        if( !separatorFirst ) {
            appendEscapedSeparator( str, currencySeparator, negativeSpaced );
        }
    }

    /**
     * Appends the separator between the symbol and the number representation
     *
     * @param out       where to append the separator
     * @param separator the separator, it may be a space, an empty string or null
     * @param negativeSpaced true if there is a space at this location if the separator is null
     */
    private void appendEscapedSeparator(StringBuilder out, String separator, boolean negativeSpaced) {
        // Each separator character is escaped with a backslash so Excel prints it literally; an
        // empty separator adds nothing and no fallback space.
        if( separator != null ) {
            for( int i = 0; i < separator.length(); i++ ) {
                out.append( '\\' );
                out.append( separator.charAt( i ) );
            }
        } else if( negativeSpaced ) {
            // if we have no explicit separator then there may be still a space
            out.append( ' ' );
        }
    }

    /**
     * Registers a cell format.
     *
     * @param cellFormat the format, null for the default format
     * @return the index of the format in the cell formats, 0 for the default format
     * @see #getOrAddCellFormat(CellFormat)
     */
    int addCellFormat( CellFormat cellFormat ) {
        return cellFormat == null ? 0 : getOrAddCellFormat( cellFormat );
    }

    /**
     * Registers the number format of a value.
     *
     * @param format the number format settings
     * @param number the number used to determine the necessary lengths
     * @return the number format id, 0 if no format is given
     * @see #resolveNumberFormat(NumberFormatProperties, Number)
     */
    int addNumberFormat( NumberFormatSpec format, Number number ) {
        return resolveNumberFormat( format, number );
    }
}
