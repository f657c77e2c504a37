package com.inet.report.renderer.xlsx;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Entry for all styles.xml tags which are under the xf tags. Each CellStyle can be stored, but also normal borders
 */
class CellFormat {

    private XlsxStyleWriter styles;
    private int valueType = -1;
    private CellAdornment adornment;
    private int col;
    private final int verAlign;
    private int indent;
    private int lineHeight;
    private int alignment = 1;
    private FontContext fontContext;
    private Insets padding;
    private int fontId;
    private int borderId;
    private int fillId;
    private int numFmtId; // see styles.xml numFmts.
    private int styleXf;
    private boolean wrapText;

    /**
     * @param styles the styles to add the font into.
     * @param adornment the cell adornment with border styles.
     * @param col color of cell background
     * @param verAlign the vertical alignment
     * @param indent number of spaces in indentation
     * @param lineHeight cell line height
     */
    CellFormat(XlsxStyleWriter styles, CellAdornment adornment, int col, int verAlign, int indent, int lineHeight) {
        this.styles = styles;
        this.adornment = adornment;
        this.col = col;
        this.verAlign = verAlign;
        this.indent = indent;
        this.lineHeight = lineHeight;
        fillId = styles.getOrAddFillColor(col);
        borderId = styles.getOrAddBorder(adornment);
    }

    /**
     * This variant turns a single-style Adornment into a CellAdornment with the same style, width
     * and color on all four sides.
     */
    CellFormat(XlsxStyleWriter styles, int col, Adornment adornment, int verAlign, int indent, int lineHeight) {
        this.styles = styles;
        setAdornment(adornment);
        this.col = col;
        this.verAlign = verAlign;
        this.indent = indent;
        this.lineHeight = lineHeight;
        fillId = styles.getOrAddFillColor(col);
        borderId = styles.getOrAddBorder(this.adornment);
    }

    /**
     * Checks is this format equals the given format
     * 
     * @param other the second format
     * @return <code>true</code> if both format are associated to the same font.
     */
    public final boolean matches(CellFormat other) {
        if (other == null) {
            return false;
        }
        // Equality covers the style ids and layout settings only; col, lineHeight, padding and
        // styleXf are not compared.
        return fontId == other.fontId && borderId == other.borderId && fillId == other.fillId && numFmtId == other.numFmtId //
                && alignment == other.alignment && wrapText == other.wrapText//
                && verAlign == other.verAlign && indent == other.indent;
    }

    /**
     * Creates a clone
     * 
     * @return the clone
     */
    public @Nonnull
    CellFormat copy() {
        // The copy registers its fill and border again through the constructor, which looks up
        // existing entries or adds them.
        CellFormat newInstance = new CellFormat(styles, adornment, col, verAlign, indent, lineHeight);
        newInstance.setFontContext(fontContext);
        newInstance.setAlignment(alignment);
        // value type 35 is copied without a number format
        if (valueType == 35) {
            newInstance.setNumFmt(0, 35);
        } else {
            newInstance.setNumFmt(numFmtId, -1);
        }
        newInstance.setStyleXf(styleXf);
        newInstance.wrapText = wrapText;
        return newInstance;
    }

    /**
     * @param xf
     * @see #getStyleXf()
     */
    public void setStyleXf(int xf) {
        if (xf < 0) {
            return;
        }
        styleXf = xf;
    }

    /**
     * 
     * @return the id to the right cell style
     */
    public int getStyleXf() {
        return styleXf;
    }

    /**
     * 
     * @return the font id of this format
     */
    public int getFontId() {
        return fontId;
    }

    /**
     * 
     * @return border id for this format
     */
    public int getBorderId() {
        return borderId;
    }

    /**
     * @param borderId border id to associates to this format
     */
    public void setBorderId(int borderId) {
        // Negative ids are clamped to 0.
        if (borderId < 0) {
            borderId = 0;
        }
        this.borderId = borderId;
    }

    /**
     * 
     * @return fill id for this format
     */
    public int getFillId() {
        return fillId;
    }

    /**
     * 
     * @param fillId set the fillerId.
     * 
     * @see #getFillId()
     */
    public void setFillId(int fillId) {
        // Negative ids are clamped to 0.
        if (fillId < 0) {
            fillId = 0;
        }
        this.fillId = fillId;
    }

    /**
     * 
     * @return numfmt id for this format
     */
    public int getNumFmtId() {
        return numFmtId;
    }

    /**
     * sets the id pf the number format and related value type;
     * 
     * @param numFmtId
     * @param valueType
     */
    void setNumFmt(int numFmtId, int valueType) {
        this.numFmtId = numFmtId;
        this.valueType = valueType;
    }

    /**
     * Indicates the {@link LayoutBox} value type which is saved next to the style.
     * 
     * @return <code>int</code> id within {@link LayoutBox}.
     */
    public int getValueType() {
        return valueType;
    }

    /**
     * 
     * @param alignment font alignment
     */
    public void setAlignment(int alignment) {
        // Values outside 0..4 are ignored and the current alignment stays.
        if (!(alignment >= 0 && alignment <= 4)) {
            return;
        }
        this.alignment = alignment;
    }

    /**
     * 
     * @return alignment id of this CellFormat
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * 
     * @return vertical alignments
     */
    public int getVerAlign() {
        return verAlign;
    }

    /**
     * @return number of spaces in indentation
     */
    public int getIndent() {
        return indent;
    }

    /**
     * Cell padding
     * 
     * @param insets
     */
    public void setInsets(Insets insets) {
        padding = insets;
        if (padding != null) {
            // Values are divided by 105 and then reduced by 2, or by 4 on the left; e.g. top 420
            // gives 2 and left 420 gives 0. Small insets become negative.
            padding = new Insets((int)(insets.top / 105.) - 2, (int)(insets.left / 105.) - 4, (int)(insets.bottom / 105.) - 2, (int)(insets.right / 105.) - 2);
        }
    }

    /**
     * @return Padding of the cell
     */
    public Insets getInsets() {
        return padding;
    }

    /**
     * register the font in the Style.xml. It is used also to search other identical formats
     * 
     * @param fontContext
     */
    public void setFontContext(FontContext fontContext) {
        this.fontContext = fontContext;
        // A null font context leaves the previous font id unchanged.
        if (fontContext == null) {
            return;
        }
        fontId = styles.getOrAddFont(fontContext);
    }

    private void setAdornment(Adornment adornment) {
        if (adornment == null) {
            this.adornment = null;
            return;
        }
        this.adornment = new CellAdornment(adornment.getTopStyle(), adornment.getLeftStyle(), adornment.getBottomStyle(), adornment.getRightStyle(), //
                adornment.getLineWidth(), adornment.getLineWidth(), adornment.getLineWidth(), adornment.getLineWidth(),//
                adornment.getBorderColor(), adornment.getBorderColor(), adornment.getBorderColor(), adornment.getBorderColor(), //
                adornment.getBackColor());
    }

    /**
     * @return the adornment
     */
    public CellAdornment getAdornment() {
        return adornment;
    }

    /**
     * @return <code>true</code> If this font has characteristics which need a richtext within inlineStr xml tags
     */
    public boolean needsRichText() {
        // Type 11 or wrapping needs inline rich text.
        return valueType == 11 || wrapText;
    }

    /**
     * Indicates the feature wrap text.
     * 
     * @param wrap use wrap text or not.
     */
    public void setWrapText(boolean wrap) {
        wrapText = wrap;
    }

    @Override
    public @Nonnull
    Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * @return the index of the fill of this format in the fills of the styles
     * @see #getFillId()
     */
    public int getFillIndex() {
        return getFillId();
    }
}
