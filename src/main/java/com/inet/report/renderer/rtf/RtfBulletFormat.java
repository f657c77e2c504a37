/*
 * Collects the layout of one RTF list with up to nine levels while its paragraphs are written,
 * then emits its list table entry and list override. Paragraph writing first fixes each level's
 * number type and its bullet and text positions, stored relative to xPosition. writeLevelIndent
 * and writeListLabel then emit per-paragraph indent controls and the visible label, and the label
 * step also lowers each numbered level's start value. writeListDefinition reads all these arrays,
 * so it must run after the last paragraph. setFinished writes the definition and the override into
 * the streams set beforehand, once, and marks the format used.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.PlainTextLayout;
import com.inet.shared.utils.MemoryStream;


/**
 * Arrays are indexed by 0-based level while the methods take a 1-based listNumber; of these, only
 * getBulletPosition checks that the number lies in 1..9.
 */
class RtfBulletFormat {
    private static final int NUM_LEVELS = 9;
    /**
     * Set once the definition and override have been written; RtfListStorage skips used formats
     * when looking one up by x position.
     */
    private boolean used = false;


    /**
     * As initialised, the header writes \listhybrid and each level takes the single-level text
     * path.
     */
    private boolean simpleList = false;
    private boolean simpleLevelText = true;

    protected void setUsed(boolean used) {
        this.used = used;
    }

    protected boolean isUsed() {
        return used;
    }

    private int listStyleId;
    /**
     * The same id is written in the definition and in the override, so the two refer to one list.
     */
    private int listId;
    /**
     * Left edge of the list; bullet and text positions are kept as offsets from it.
     */
    private int xPosition;

    /**
     * Shared by all levels; when positive, writeLevelIndent writes the stored bullet position
     * itself as the first-line indent.
     */
    private int firstLineOffset = 0;

    /**
     * Per level, filled by buildLevelTexts: the \leveltext body, its length in RTF characters, and
     * the 1-based position of the number placeholder (0 for bullets).
     */
    private byte[][] levelTextBytes;
    private int[] levelTextLengths;
    private int[] levelNumberPositions;
    private int[] levelNumberTypes;
    private boolean[] levelDefined;
    private int[] fontIndexes;

    private int[] bulletPositions;
    private int[] textPositions;
    private int[] levelStartValues;
    private RtfFontTable fontTable;
    private MemoryStream listStream;
    private MemoryStream listOverrides;

    RtfBulletFormat(int listStyleId, int xPosition, RtfFontTable fontTable) {
        this.fontTable = fontTable;
        this.xPosition = xPosition;
        this.listStyleId = listStyleId;
        listId = listStyleId + 10;

        levelDefined = new boolean[NUM_LEVELS];
        levelNumberTypes = new int[NUM_LEVELS];
        levelStartValues = new int[NUM_LEVELS];
        bulletPositions = new int[NUM_LEVELS];
        textPositions = new int[NUM_LEVELS];

        levelTextBytes = new byte[NUM_LEVELS][];
        levelTextLengths = new int[NUM_LEVELS];
        levelNumberPositions = new int[NUM_LEVELS];
        fontIndexes = new int[NUM_LEVELS];

        // -1 marks a level as unset, so that a real offset or start value of 0 can still be told
        // apart.
        for (int i = 0; i < NUM_LEVELS; ++i) {
            levelDefined[i] = false;
            bulletPositions[i] = -1;
            textPositions[i] = -1;
            fontIndexes[i] = -1;
            levelStartValues[i] = -1;
        }
        used = false;
    }

    /**
     * The first type given for a level wins and later calls are ignored; the stored value is the
     * converted RTF code that isNumberedType and the glyph switches test.
     */
    void setLevelNumberType(int type, int listNumber) {
        if (levelDefined[listNumber - 1]) {
            return;
        }
        type = PlainTextLayout.toRtfListType(type);
        levelNumberTypes[listNumber - 1] = type;
        levelDefined[listNumber - 1] = true;
    }

    /**
     * The first call per level stores the offset, e.g. x 1360 with xPosition 1000 stores 360; a
     * later, different x only warns and keeps the first value.
     */
    void setBulletPosition(int x, int listNumber) {
        if (x < 0) {
            if (BaseUtils.isWarning())
                BaseUtils.warning("bullet position x = " + x);
            x = 0;
        }

        if (bulletPositions[listNumber - 1] == -1) {
            bulletPositions[listNumber - 1] = x - xPosition;

        } else if (bulletPositions[listNumber - 1] != x - xPosition) {
            if (BaseUtils.isWarning())
                BaseUtils.warning("bullet position x=" + x + "<> xpos=" + xPosition + "+" + bulletPositions[listNumber - 1]);
        }
    }

    /**
     * Returns 0 for a level outside 1..9 or one not yet set.
     */
    int getBulletPosition(int listNumber) {
        if (listNumber <= 0 || listNumber > NUM_LEVELS)
            return 0;

        if (bulletPositions[listNumber - 1] == -1)
            return 0;

        return bulletPositions[listNumber - 1];
    }

    /**
     * Unlike setBulletPosition, this stores x as given, not relative to xPosition, and it
     * remembers the offset only when it sets the level.
     */
    void setFirstLineBulletPosition(int x, int listNumber, int firstLineOffset) {
        if (firstLineOffset == 0) {
            return;
        }

        if (bulletPositions[listNumber - 1] == -1) {
            bulletPositions[listNumber - 1] = x;
            this.firstLineOffset = firstLineOffset;
        } else if (bulletPositions[listNumber - 1] != x) {
            if (BaseUtils.isWarning())
                BaseUtils.warning("bullet position x = " + x + "<> xpos=" + xPosition + "+" + bulletPositions[listNumber - 1]);
        }
    }

    /**
     * Returns the 1-based level whose offset equals x - xPosition and claims the first unset level
     * if no earlier one matches. Example: offsets {0, 360, -1, ...}, xPosition 0 and x 720 give
     * level 3 the offset 720 and return 3. The result is -1 only when all nine levels are set and
     * none matches.
     */
    int findLevelByPosition(int x) {
        int level = -1;

        // the first free level is claimed for a new position
        for (int i = 0; i < bulletPositions.length; ++i) {
            if (bulletPositions[i] == -1)
                bulletPositions[i] = x - xPosition;

            if (bulletPositions[i] == x - xPosition) {
                level = i + 1;
                break;
            }
        }
        return level;
    }

    int getListStyleId() {
        return listStyleId;
    }

    int getXPosition() {
        return xPosition;
    }

    /**
     * Places a list paragraph: first-line indent, then left indent and tab stop at the text
     * offset, then the list style and the 0-based level.
     */
    void writeLevelIndent(int x, int listNumber, MemoryStream out) {
        if (x < 0) {
            if (BaseUtils.isWarning())
                BaseUtils.warning("text position x=" + x);
            x = 0;
        }

        // The first call per level fixes the text offset relative to xPosition.
        if (textPositions[listNumber - 1] == -1)
            textPositions[listNumber - 1] = x - xPosition;
        else if (listNumber < textPositions.length) {
            if (textPositions[listNumber] != x) {
                if (BaseUtils.isWarning())
                    BaseUtils.warning("bullet position x=" + x + "<> xPos=" + xPosition + "+" + textPositions[listNumber]);
            }
        }

        int leftIndent = textPositions[listNumber - 1];
        // The indent is negative when the bullet sits left of the text: bullet 0 and text 360 give
        // \fi-360\li360.
        int firstLineIndent = bulletPositions[listNumber - 1] - leftIndent;

        if (firstLineOffset > 0)
            firstLineIndent = bulletPositions[listNumber - 1];

        out.write(BaseUtils.getBytes("\\fi"));
        out.writeIntAsString(firstLineIndent);

        out.write(BaseUtils.getBytes("\\li"));
        out.writeIntAsString(leftIndent);

        out.write(BaseUtils.getBytes("\\tx"));
        out.writeIntAsString(leftIndent);

        out.write(BaseUtils.getBytes("\\ls"));
        out.writeIntAsString(listStyleId);

        out.write(BaseUtils.getBytes("\\ilvl"));
        out.writeIntAsString(listNumber - 1);
    }

    /**
     * Writes the \listtext label group. A numbered level keeps the smallest value seen as its
     * start, so labels 3, 2, 5 leave 2 for \levelstartat; the label text is the converted value
     * followed by a period.
     */
    void writeListLabel(BulletChunk b, int listNumber, MemoryStream out) {
        out.write(BaseUtils.getBytes("{\\listtext\\pard\\plain "));

        int listType = levelNumberTypes[listNumber - 1];
        if (isNumberedType(listType)) {
            if (levelStartValues[listNumber - 1] == -1)
                levelStartValues[listNumber - 1] = b.getValue();
            else
                levelStartValues[listNumber - 1] = Math.min(levelStartValues[listNumber - 1], b.getValue());
            out.write(BaseUtils.getBytes(ListChunk.convertNumber(b.getValue(), b.getBulletType()) + "."));
        } else {
            // bullet glyph: -2 and 18 have their own, all others share one
            switch (listType) {
            case -2:
                out.write(BaseUtils.getBytes("\\u-3929 ?;"));
                break;
            case 18:
                out.write(BaseUtils.getBytes("o"));
                break;
            default:
                out.write(BaseUtils.getBytes("\\u-3913 ?;"));
                break;
            }
        }
        // The tab moves the text to the tab stop that writeLevelIndent set.
        out.write(BaseUtils.getBytes("\\tab}\\plain\\ql"));
    }

    /**
     * Converted types 0 to 4 are numbered; every other type is drawn as a bullet glyph.
     */
    private boolean isNumberedType(int listType) {
        switch (listType) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            return true;
        default:
            return false;
        }
    }

    void writeListDefinition(MemoryStream out) {
        // Leading undefined levels get type 0, which is numbered.
        int listType = 0;
        for (int i = 0; i < NUM_LEVELS; ++i) {
            // undefined levels inherit the type of the last defined level
            if (levelDefined[i]) {
                listType = levelNumberTypes[i];
            } else {
                levelNumberTypes[i] = listType;
                if (BaseUtils.isWarning())
                    BaseUtils.warning("(0-based) level " + i + " is not defined");
            }
        }
        buildLevelTexts();

        writeListHeader(out);

        for (int i = 0; i < NUM_LEVELS; ++i) {
            writeListLevel(i, out);
        }
        writeListTrailer(out);
    }

    private void buildLevelTexts() {
        MemoryStream levelText = new MemoryStream();

        for (int i = 0; i < NUM_LEVELS; ++i) {
            String prefix = getLevelPrefix(levelNumberTypes[i]);
            String suffix = getLevelSuffix(levelNumberTypes[i]);
            boolean isNumberedType = isNumberedType(levelNumberTypes[i]);
            int keepLen = 0;

            levelText.setLength(0);

            if (prefix != null) {
                levelText.write(BaseUtils.getBytes(prefix));
                keepLen = prefix.length();
            }

            if (isNumberedType) {
                // The position is 1-based within the level text and counts any prefix before the
                // placeholder.
                levelNumberPositions[i] = keepLen + 1;

                writeHexByte(levelText, i);
                keepLen++;
            } else {
                levelNumberPositions[i] = 0;
                switch (levelNumberTypes[i]) {
                case -2:
                    levelText.write(BaseUtils.getBytes("\\u-3929 ?;"));
                    break;
                case 18:
                    levelText.write(BaseUtils.getBytes("o"));
                    break;
                default:
                    levelText.write(BaseUtils.getBytes("\\u-3913 ?;"));
                    break;
                }
                keepLen++;
            }

            if (suffix != null) {
                levelText.write(BaseUtils.getBytes(suffix));
                keepLen += suffix.length();
            }
            levelTextLengths[i] = keepLen;

            levelTextBytes[i] = levelText.toByteArray();
        }
    }

    /**
     * Opens the list group that writeListTrailer closes with the list id after the nine levels.
     */
    private void writeListHeader(MemoryStream out) {
        out.write(BaseUtils.getBytes("{\\list"));
        if (simpleList) {
            out.write(BaseUtils.getBytes("\\listsimple"));
        } else {
            out.write(BaseUtils.getBytes("\\listhybrid"));
        }

    }

    private void writeListTrailer(MemoryStream out) {
        out.write(BaseUtils.getBytes("\\listid"));
        out.writeIntAsString(listId);
        out.write('}');
        out.write('\n');
    }

    /**
     * Writes one \listlevel group: number format, left alignment, start value (1 if no numbered
     * label was written), level text with length byte and number positions, bullet font, and
     * indents.
     */
    private void writeListLevel(int i, MemoryStream out) {
        int listType = levelNumberTypes[i];
        int nfc;
        int nfcn;
        int leveljc = 0;
        // Types -1 and -2 map to the bullet format 23. Any other type, including 18, is written as
        // its own code, and type 18 still gets a bullet font below.
        if (listType != -1 && listType != -2) {
            nfc = listType;
            nfcn = nfc;
        } else {
            // 23 is the RTF number format for a bullet
            nfc = 23;
            nfcn = nfc;
        }


        out.write(BaseUtils.getBytes("{\\listlevel\\levelnfc"));
        out.writeIntAsString(nfc);
        out.write(BaseUtils.getBytes("\\levelnfcn"));
        out.writeIntAsString(nfcn);
        out.write(BaseUtils.getBytes("\\leveljc"));
        out.writeIntAsString(leveljc);
        out.write(BaseUtils.getBytes("\\leveljcn"));
        out.writeIntAsString(leveljc);
        if (levelStartValues[i] == -1)
            out.write(BaseUtils.getBytes("\\levelstartat1"));
        else {
            out.write(BaseUtils.getBytes("\\levelstartat"));
            out.writeIntAsString(levelStartValues[i]);
        }
        out.write(BaseUtils.getBytes("{\\leveltext"));
        if (simpleLevelText) {

            // For numbered level 1 (0-based), this yields
            // {\leveltext\'02\'01.;}{\levelnumbers\'01;}.
            writeHexByte(out, levelTextLengths[i]);

            out.write(levelTextBytes[i]);
            out.write(BaseUtils.getBytes(";}{\\levelnumbers"));
            writeHexByte(out, levelNumberPositions[i]);
            out.write(BaseUtils.getBytes(";}"));
        } else {

            int levelLengths = 0;
            for (int k = 0; k <= i; k++) {
                levelLengths += levelTextLengths[k];
            }
            writeHexByte(out, levelLengths);


            int pos = 0;

            MemoryStream levelNumberBytes = new MemoryStream();
            levelNumberBytes.write(BaseUtils.getBytes(";}{\\levelnumbers"));
            for (int k = 0; k <= i; k++) {
                out.write(levelTextBytes[i]);
                writeHexByte(out, pos + levelNumberPositions[i]);

                pos += levelTextLengths[k];
            }
            levelNumberBytes.writeTo(out);
            try {
                levelNumberBytes.close();
            } catch (Throwable t) {
            }

            out.write(BaseUtils.getBytes(";}"));
        }

        // Registers the font of the glyph chosen in buildLevelTexts in the shared font table:
        // Wingdings for -2, Courier New for 18, Symbol otherwise.
        if (!isNumberedType(listType)) {
            String fontname;
            switch (listType) {
            case -2:
                fontname = "Wingdings";
                break;
            case 18:
                fontname = "Courier New";
                break;
            default:
                fontname = "Symbol";
                break;
            }
            fontIndexes[i] = fontTable.registerFont(fontname, -1);
            out.write(BaseUtils.getBytes("\\f"));
            out.writeIntAsString(fontIndexes[i]);
        }
        out.write(BaseUtils.getBytes("\\fi"));
        // Same indent rule as writeLevelIndent, without the firstLineOffset case.
        out.writeIntAsString(bulletPositions[i] - textPositions[i]);
        out.write(BaseUtils.getBytes("\\li"));
        out.writeIntAsString(textPositions[i]);
        out.write(BaseUtils.getBytes("\\tx"));
        out.writeIntAsString(textPositions[i]);

        out.write('}');
        out.write('\n');
    }

    /**
     * Always null, so level texts carry no prefix.
     */
    private String getLevelPrefix(int listType) {
        String listPrefix = null;
        return listPrefix;
    }

    private String getLevelSuffix(int listType) {
        String listSuffix = null;
        switch (listType) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            listSuffix = ".";
            break;
        default:
            break;
        }
        return listSuffix;
    }

    /**
     * Sets the list table stream that receives the definition of this list when it is finished.
     */
    void setListStream(MemoryStream listStream) {
        this.listStream = listStream;
    }

    /**
     * Sets the list override stream that receives the override of this list when it is finished.
     */
    void setListOverrides(MemoryStream listOverrides) {
        this.listOverrides = listOverrides;
    }

    /**
     * Finishing a list writes its definition and its override into the streams set before and marks the list as
     * used, so it is not written again at the end of the document.
     */
    void setFinished(boolean finished) {
        // without both streams the list stays unused and the body writer writes it at the end
        if (finished && !used && listStream != null && listOverrides != null) {
            writeListDefinition(listStream);
            writeListOverride(listOverrides);
            used = true;
        }
    }

    /**
     * Binds the list, by listId, to the \ls number that paragraphs use; it writes no level
     * overrides.
     */
    void writeListOverride(MemoryStream out) {
        out.write(BaseUtils.getBytes("{\\listoverride\\listid"));
        out.writeIntAsString(listId);
        out.write(BaseUtils.getBytes("\\listoverridecount0\\ls"));
        out.writeIntAsString(listStyleId);
        out.write('}');
    }

    /**
     * Writes an RTF hex escape with two lowercase digits, e.g. 10 gives \'0a; a value above 255 is
     * reported as an error and nothing is written.
     */
    private void writeHexByte(MemoryStream out, int value) {
        if (value > 255) {
            BaseUtils.error("rtf export: hex number > 255: " + value);
            return;
        }

        out.write(BaseUtils.getBytes("\\'"));
        if (value < 16) {
            out.write('0');
        }
        out.write(BaseUtils.getBytes(Integer.toHexString(value)));
    }

}
