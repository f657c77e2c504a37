/*
 * Turns one CellAdornment into a border entry of the SpreadsheetML styles part. hasBorders tells
 * whether an adornment draws anything at all. sameAdornment tells whether an adornment equals this
 * entry's own, and setIndex and getIndex hold the entry's position. writeBorders emits the left,
 * right, top and bottom sides, each either empty or with a style name from borderStyleName and an
 * ARGB color from writeColor, and ends with an empty diagonal.
 */
package com.inet.report.renderer.xlsx;

import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;

/**
 * A border entry of the styles.xml.
 */
class BorderWriter {

    /**
     * The index stays 0 until setIndex stores a non-negative value.
     */
    private int index = 0;
    private CellAdornment adornment;

    /**
     * @param adornment the cell adornment with border styles.
     */
    BorderWriter(CellAdornment adornment) {
        this.adornment = adornment;
    }

    /**
     * @param index the border index.
     * @see #getIndex()
     */
    public void setIndex(int index) {
        // Negative indexes are ignored, so the previous value (initially 0) is kept.
        if (index < 0) {
            return;
        }
        this.index = index;
    }

    /**
     * 
     * @return the border index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Checks if given {@link CellAdornment} equals this entity.
     * 
     * @param adornment the cell adornment.
     * @return <code>true</code> if the cell adornment is equal.
     */
    public final boolean sameAdornment(CellAdornment adornment) {
        // A null on either side counts as different, even when both are null, so a null adornment
        // never matches an entry.
        if (this.adornment == null || adornment == null) {
            return false;
        }
        return this.adornment.equals(adornment);
    }

    static boolean hasBorders(CellAdornment adornment) {
        if (adornment == null) {
            return false;
        }
        // Each test covers all four sides at once. The adornment is borderless when every side has
        // style 0, or every color is -1, or every width is at most 0, so one usable value on any
        // side is enough to pass a test.
        if (adornment.getBottomStyle() == 0 && adornment.getTopStyle() == 0 && adornment.getLeftStyle() == 0 && adornment.getRightStyle() == 0) {
            return false;
        }
        if (adornment.getBottomBorderColor() == -1 && adornment.getTopBorderColor() == -1 //
                && adornment.getLeftBorderColor() == -1 && adornment.getRightBorderColor() == -1) {
            return false;
        }
        if (adornment.getBottomLineWidth() <= 0 && adornment.getTopLineWidth() <= 0 //
                && adornment.getLeftLineWidth() <= 0 && adornment.getRightLineWidth() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Example: style 1 with width 40 is above 20 and below 60, so it maps to medium, and with
     * width 60 it becomes thick. Styles other than 1 to 4 fall back to thin.
     */
    private String borderStyleName(int style, int width) {
        if (style == 0 || width <= 0) {
            return "none";
        }
        String styleName = "thin";
        switch (style) {
            case 1: //L_SOLID:
                if (width <= 20) {
                    styleName = "thin";
                } else if (width < 60) {
                    styleName = "medium";
                } else {
                    styleName = "thick";
                }
                break;
            case 2: //L_DOUBLE
                styleName = "double";
                break;
            case 3: //L_DASH
                if (width >= 60) {
                    styleName = "mediumDashed";
                } else {
                    styleName = "dashed";
                }
                break;
            case 4: //L_DOT
                styleName = "dotted";
                break;
        }
        return styleName;
    }

    /**
     * Writes the borders within <code>&lt;borders&gt;</code> tag.
     * 
     * @param writer the target writer.
     * @throws ReportException if the XML writing fails.
     */
    void writeBorders(XmlWriter writer) throws ReportException {
        writer.startElement("border");

        // A side is written empty when its style is 0, its color is -1 or its width is not
        // positive, so borderStyleName never sees those cases from here. The sides go out as left,
        // right, top, bottom and then diagonal, the order the SpreadsheetML border element
        // expects.
        if (adornment.getLeftStyle() == 0 || adornment.getLeftBorderColor() == -1 || adornment.getLeftLineWidth() <= 0) {
            writer.emptyElement("left");
        } else {
            writer.startElement("left");
            writer.attribute("style", borderStyleName(adornment.getLeftStyle(), adornment.getLeftLineWidth()));
            writeColor(adornment.getLeftBorderColor(), writer);
            writer.endElement();
        }

        if (adornment.getRightStyle() == 0 || adornment.getRightBorderColor() == -1 || adornment.getRightLineWidth() <= 0) {
            writer.emptyElement("right");
        } else {
            writer.startElement("right");
            writer.attribute("style", borderStyleName(adornment.getRightStyle(), adornment.getRightLineWidth()));
            writeColor(adornment.getRightBorderColor(), writer);
            writer.endElement();
        }

        if (adornment.getTopStyle() == 0 || adornment.getTopBorderColor() == -1 || adornment.getTopLineWidth() <= 0) {
            writer.emptyElement("top");
        } else {
            writer.startElement("top");
            writer.attribute("style", borderStyleName(adornment.getTopStyle(), adornment.getTopLineWidth()));
            writeColor(adornment.getTopBorderColor(), writer);
            writer.endElement();
        }

        if (adornment.getBottomStyle() == 0 || adornment.getBottomBorderColor() == -1 || adornment.getBottomLineWidth() <= 0) {
            writer.emptyElement("bottom");
        } else {
            writer.startElement("bottom");
            writer.attribute("style", borderStyleName(adornment.getBottomStyle(), adornment.getBottomLineWidth()));
            writeColor(adornment.getBottomBorderColor(), writer);
            writer.endElement();
        }

        // The diagonal is always written empty, whatever the adornment holds.
        writer.emptyElement("diagonal");

        writer.endElement();
    }

    /**
     * emptyElement opens the color element and the attribute call that follows attaches to it. The
     * rgb value is the alpha byte in hex followed by the hex of the low 24 color bits, so alpha
     * leads the string.
     */
    private void writeColor(int color, XmlWriter writer) throws ReportException {
        writer.emptyElement("color");
        writer.attribute("rgb", ShapeStyles.byteToHex(ColorUtils.getAlpha(color)) + ShapeStyles.colorToHex(color & 0xffffff));
    }

}
