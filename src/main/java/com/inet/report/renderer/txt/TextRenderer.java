package com.inet.report.renderer.txt;

import com.inet.font.layout.FontLayout;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabLayoutTransfer;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Paragraph;
import com.inet.report.ParagraphProperties;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextProperties;
import com.inet.report.renderer.doc.DocumentWriter;

import java.util.ArrayList;

/**
 * Snap objects from a {@link Section} of a {@link Report} to the grid dimensions.
 * <p>
 * Adapts the values for x, y, width and height of a {@link Element} so that
 * both width and height are multiples of the grid dimensions, and x and y
 * also fall onto a multiple of these dimensions.
 * <p>
 * The padding of texts, borders and alignment are adapted, too.
 */
public class TextRenderer {

    /**
     * Indexed like the array from getCrossTabGridLineFormat: 0 sets the width to one character, 1
     * to one line height and 2 to zero.
     */
    private static final byte[] gridLineTypes = new byte[] {0, 1, 1, 1, //
            0, 0, 0, 1, //
            1, 1, 0, 2, //
            0, 1, 1, 2 };

    private TxtDocumentWriter writer;

    private FontLayout fontLayout;

    private int charWidth, lineHeight;

    /**
     * create an instance for the TXT writer.
     *
     * @param writer is the base reference to the renderer
     * @throws ReportException if the writer isn't a TextDocumentWriter
     */
    public TextRenderer(DocumentWriter writer) throws ReportException {
        // Snapping works on the grid of the text writer, so any other writer is rejected.
        if (!(writer instanceof TxtDocumentWriter)) {
            throw new ReportException("Not TXTDocumentWriter", 0);
        }
        this.writer = (TxtDocumentWriter)writer;
        // The width of a space and the line height (ascent + descent + leading) make up one grid
        // cell; every snap below rounds to these.
        fontLayout = this.writer.getCapabilities().getFontLayout("MONOSPACED", 0, 45, "");
        charWidth = fontLayout.charWidth(' ');
        lineHeight = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
    }

    /**
     * snap the section's elements to the grid dimensions.
     *
     * @param sections are the sections to process
     */
    public final void prepare(ArrayList<Section> sections) {
        // Null sections do nothing.
        if (sections == null) {
            return;
        }

        // Adding half a line before integer division rounds to the nearest line, with halves going
        // up: with lineHeight 200, 299 snaps to 200 and 300 to 400.
        int roundUp = lineHeight / 2;
        int length = sections.size();

        for (int i = 0; i < length; i++) {
            Section sec = sections.get(i);
            // Bottom of the lowest snapped element; the section is grown to reach it.
            int height = 0;
            // Not reset per element: once a line or box sets it, the following elements of the
            // section keep that value until the next line or box.
            boolean diffHeight = false;

            for (int j = 0, len = sec.getReportElementsCount(); j < len; j++) {
                Element element = sec.getReportElement(j);

                switch (element.getType()) {
                    // Falls through so that field elements also lose rotation and top border, like
                    // memo elements.
                    case 36: // field element
                        // Only field elements have their spacing snapped and font reset here; memo
                        // elements keep theirs.
                        snapLineSpacing((FieldElement)element);
                        resetFontStyle((FieldElement)element);

                        // NO BREAK
                    case 39: // memo element
                        ((TextProperties)element).setTextRotation(0);
                        // The top border is cleared only for field and memo elements; their other
                        // borders stay.
                        element.setTopLineStyle(0);
                        break;

                    case 35: // text element
                        Text text = (Text)element;
                        text.setTextRotation(0); // Rotated texts are not supported
                        // Every paragraph gets whole-line spacing and every part a plain font.
                        for (int k = 0; k < text.getParagraphCount(); k++) {
                            Paragraph paragraph = text.getParagraph(k);
                            snapLineSpacing(paragraph);
                            for (int m = 0; m < paragraph.getPartCount(); m++) {
                                resetFontStyle((AbstractFontElement)paragraph.getPart(m));
                            }
                        }
                        break;

                    case 37: // line element
                    case 38: // box element
                        AbstractLineElement line = (AbstractLineElement)element;
                        // calculate and use new Y2 value
                        int y2 = (lineHeight * ((line.getY2() + roundUp) / lineHeight));
                        line.setY2(y2);
                        // If a box or line element ends in another section so he can become descrepant here
                        diffHeight = line.getEndSection() != null && line.getParent() != line.getEndSection();
                        break;

                    case 49: // crosstab element
                        // The crosstab itself is not snapped;
                        // instead a few other layout-sensitive changes are done to the crosstab
                        CrossTab ctab = (CrossTab)element;
                        CrossTabDescriptionSection cds = ctab.getDescriptionSection();
                        Element[] cdsElements = cds.getElements();
                        // Every element of the description section is removed.
                        for (int l = cdsElements.length - 1; l >= 0; l--) {
                            cds.remove(cdsElements[l]);
                        }
                        // The transfer calls run false, true, false; header and body sizes are
                        // snapped only between the true call and the final false call.
                        CrossTabLayoutTransfer.transfer(ctab, false);
                        CrossTabOptions options = ctab.getOptions();
                        options.setCellMarginsX(0);
                        options.setCellMarginsY(0);
                        // X is rounded to the nearest column: with charWidth 120, 170 becomes 120
                        // and 180 becomes 240.
                        ctab.setX((ctab.getX() + charWidth / 2) / charWidth * charWidth);
                        // The crosstab itself loses rotation, shadow and borders, like its headers
                        // and cells below.
                        resetElementStyle(ctab);

                        CrossTabGridLineFormat[] gls = ctab.getCrossTabGridLineFormat();
                        // Formats beyond the 16 table entries keep their width.
                        for (int k = 0; k < gls.length && k < gridLineTypes.length; k++) {
                            CrossTabGridLineFormat gl = gls[k];
                            switch (gridLineTypes[k]) {
                                case 0: //vertical lines
                                    gl.width = charWidth;
                                    break;
                                case 1: // horizontal lines
                                    gl.width = lineHeight;
                                    break;
                                default:
                                    gl.width = 0;
                            }
                        }
                        // The widths were changed on the array's entries; the array is handed back
                        // so the crosstab takes the new widths.
                        ctab.setCrossTabGridLineFormat(gls);

                        //remove everything that is standing on our way to the snapped collision-free crosstab
                        CrossTabHeaderList rows = ctab.getRows();
                        // Header field elements and texts lose rotation, shadow and borders. A
                        // missing one is skipped.
                        for (int k = 0; k < rows.size(); k++) {
                            CrossTabHeader header = rows.get(k);
                            resetElementStyle(header.getFieldElement());
                            resetElementStyle(header.getText());
                        }

                        CrossTabHeaderList columns = ctab.getColumns();
                        for (int k = 0; k < columns.size(); k++) {
                            CrossTabHeader header = columns.get(k);
                            resetElementStyle(header.getFieldElement());
                            resetElementStyle(header.getText());
                        }

                        CrossTabBody body = ctab.getBody();
                        for (int k = 0; k < body.getCellCount(); k++) {
                            CrossTabBodyCell cell = body.getCell(k);
                            for (int m = 0, max = cell.getFieldElementCount(); m < max; m++) {
                                resetElementStyle(cell.getFieldElement(m));
                            }
                        }

                        // change some layout sensitive information which will conflict with the final grid layouted output
                        CrossTabLayoutTransfer.transfer(ctab, true);

                        // now snap all row flds ...
                        for (int k = rows.size() - 1; k >= 0; k--) {
                            CrossTabHeader header = rows.get(k);
                            snapElementSize(header.getFieldElement());
                            // With indented row labels, only the first row's text is snapped.
                            if (k == 0 || !rows.getIndentLabel()) {
                                snapElementSize(header.getText());
                            }
                        }

                        for (int k = columns.size() - 1; k >= 0; k--) {
                            CrossTabHeader header = columns.get(k);
                            snapElementSize(header.getFieldElement());
                            snapElementSize(header.getText());
                        }

                        for (int k = 0; k < body.getCellCount(); k++) {
                            CrossTabBodyCell cell = body.getCell(k);
                            for (int m = 0, max = cell.getFieldElementCount(); m < max; m++) {
                                snapElementSize(cell.getFieldElement(m));
                            }
                        }

                        // transfer back
                        CrossTabLayoutTransfer.transfer(ctab, false);
                        break;

                    default:
                        break;
                }

                // calculate and use new Y value. Will be presented in grid including horizontal alignment
                int y = (lineHeight * ((element.getY() + roundUp) / lineHeight));
                // A negative result is only logged. The element keeps its old Y, but the negative
                // value still enters the section height below.
                if (y < 0) {
                    BaseUtils.error("Element Y < 0: " + y + " - " + element);
                } else {
                    element.setY(y);
                }

                // While diffHeight is set, the element height is neither snapped nor counted
                // toward the section height.
                if (!diffHeight) {
                    try {
                        // Elements whose height cannot be set are left out of the section height;
                        // only a debug message is written.
                        int elementHeight = (lineHeight * ((element.getHeight() + roundUp) / lineHeight));
                        element.setHeight(elementHeight);
                        height = Math.max(height, y + elementHeight);
                    } catch (Exception ex) {
                        //We have some strange elements which do not support the height property
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug(" calcElementeRaster: " + ex.getMessage());
                        }
                    }
                }
            }
            // The section ends at its own snapped height or at the bottom of its lowest snapped
            // element, whichever is greater.
            sec.setHeight(Math.max(height, lineHeight * ((sec.getHeight() + roundUp) / lineHeight)));
        }
    }

    /**
     * snap the line spacing to whole multiples of a line, at least one line.
     * @param paragraphProps the paragraph properties to change
     */
    private final void snapLineSpacing(ParagraphProperties paragraphProps) {
        double spacing = paragraphProps.getLineSpacingRelative();
        // -Double.MAX_VALUE marks that no relative spacing is set. The absolute value is then
        // turned into a factor of the font size: 300 over a 150 twip font gives 2.0.
        if (spacing == -Double.MAX_VALUE) {
            spacing = ((double)paragraphProps.getLineSpacingAbsolute())/((double)fontLayout.getSizeTwips());
        }
        // Spacing becomes a whole number of lines, at least one: 0.5 gives 1 and 2.7 gives 2.
        if (spacing < 1) {
            spacing = 1;
        } else {
            spacing = Math.floor(spacing);
        }
        // The result is always stored as relative spacing, also when it came from the absolute
        // value.
        paragraphProps.setLineSpacingRelative(spacing);
    }

    /**
    * reset font styling properties to the default/plain values.
    * @param ele the element to change
    */
    private final void resetFontStyle(AbstractFontElement ele) {
        // The formulas are cleared too, since they could otherwise set a style, font, size or
        // color again at run time.
        ele.setFontStyle(0);
        ele.setFontStyleFormula(null);
        ele.setFontNameFormula(null);
        ele.setFontColorFormula(null);
        ele.setFontSizeFormula(null);
        ele.setForeColorFormula(null);
    }

    /**
     * reset element properties to the default/plain values.
     * @param element the element to change
     */
    private final void resetElementStyle(Element element) {
        // A null element is ignored.
        if (element != null) {
            // Only elements with text properties have a rotation to reset.
            if (element instanceof TextProperties) {
                ((TextProperties)element).setTextRotation(0);
            }
            // Shadow and all four borders are cleared along with their formulas, so no formula can
            // bring them back.
            element.setDropShadow(false);
            element.setDropShadowFormula(null);
            element.setLeftLineStyle(0);
            element.setLeftLineStyleFormula(null);
            element.setRightLineStyle(0);
            element.setRightLineStyleFormula(null);
            element.setTopLineStyle(0);
            element.setTopLineStyleFormula(null);
            element.setBottomLineStyle(0);
            element.setBottomLineStyleFormula(null);
        }
    }

    /**
     * Snap an elements size to lines and col dimensions.
     * @param el element to snap
     */
    private final void snapElementSize(Element el) {
        // A null element is ignored.
        if (el != null) {
            final int h = el.getHeight();
            if (h > 0) {
                // Height snaps to the nearest line and never drops below one line: with lineHeight
                // 200, 50 gives 200 and 350 gives 400. Zero or negative sizes stay unchanged.
                el.setHeight(Math.max((h + lineHeight / 2) / lineHeight * lineHeight, lineHeight));
            }
            final int width = el.getWidth();
            if (width > 0) {
                // Width has no minimum: with charWidth 120, a width of 50 rounds to 0.
                el.setWidth((width + charWidth / 2) / charWidth * charWidth);
            }
        }
    }
}
