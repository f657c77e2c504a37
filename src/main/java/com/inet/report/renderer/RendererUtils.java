package com.inet.report.renderer;

import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractPictureElement;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeader;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.InteractiveSorting;
import com.inet.report.Paragraph;
import com.inet.report.Subreport;

import javax.annotation.Nullable;

/**
 * Reads the format settings of elements that the renderers need.
 */
public final class RendererUtils {

    private RendererUtils() {
    }

    /**
     * An empty string becomes null.
     */
    @Nullable
    private static String nonEmpty( @Nullable String text ) {
        // Callers test only for null, so an empty hyperlink or tooltip is treated like none.
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * @param element the element
     * @return the hyperlink or null
     */
    @Nullable
    public static String getHyperlink( Element element ) {
        return nonEmpty( element.getHyperlinkUrl() );
    }

    /**
     * @param element the element
     * @return the tooltip or null
     */
    @Nullable
    public static String getToolTip( Element element ) {
        return nonEmpty( element.getToolTipsText() );
    }

    /**
     * @param sorting the interactive sorting element
     * @return the tooltip or null
     */
    @Nullable
    public static String getToolTip( InteractiveSorting sorting ) {
        // The cast selects the Element overload; without it overload resolution would pick this
        // method again and recurse without end.
        return getToolTip( (Element)sorting );
    }

    /**
     * @param subreport the subreport
     * @return the tooltip or null
     */
    @Nullable
    public static String getToolTip( Subreport subreport ) {
        // The cast selects the Element overload; without it this method would call itself without
        // end.
        return getToolTip( (Element)subreport );
    }

    /**
     * The alternative text of an element for readers that can not see it: its tooltip.
     * @param element the element
     * @return the text or null
     */
    @Nullable
    public static String getAltText( Element element ) {
        // The alternative text is the tooltip, so both are null together.
        return getToolTip( element );
    }

    /**
     * The hyperlink of an element in a table cell.
     * @param element the element
     * @return the hyperlink or null
     */
    @Nullable
    public static String getSvgNamePattern( Element element ) {
        return getHyperlink( element );
    }

    /**
     * The tooltip of an element in a table cell.
     * @param element the element
     * @return the tooltip or null
     */
    @Nullable
    public static String getSvgPattern( Element element ) {
        return getToolTip( element );
    }

    /**
     * The hyperlink of the table of a cross tab.
     * @param crossTab the cross tab
     * @return the hyperlink or null
     */
    @Nullable
    public static String getGridStyle( CrossTab crossTab ) {
        return getHyperlink( crossTab );
    }

    /**
     * The tooltip of the table of a cross tab.
     * @param crossTab the cross tab
     * @return the tooltip or null
     */
    @Nullable
    public static String getGridAttributes( CrossTab crossTab ) {
        return getToolTip( crossTab );
    }

    /**
     * The vertical alignment of an element in a table cell.
     * @param element the element
     * @return the vertical alignment
     */
    public static int getAlignment( Element element ) {
        // The overload is chosen by the declared argument type: this one returns the vertical
        // alignment, the AbstractFontElement overload the horizontal one.
        return element.getVerAlign();
    }

    /**
     * The horizontal alignment of the paragraphs of a text element.
     * @param element the element
     * @return the horizontal alignment
     */
    public static int getAlignment( AbstractFontElement element ) {
        return element.getHorAlign();
    }

    /**
     * @param element the element
     * @return the horizontal alignment
     */
    public static int getHorAlign( Element element ) {
        return element.getHorAlign();
    }

    /**
     * @param paragraph the paragraph
     * @return the horizontal alignment of the paragraph
     */
    public static int getHorAlign( Paragraph paragraph ) {
        return paragraph.getHorAlign();
    }

    /**
     * @param element the element
     * @return the horizontal alignment
     */
    public static int getHorizontalAlignment( Element element ) {
        return element.getHorAlign();
    }

    /**
     * @param element the element
     * @return the vertical alignment
     */
    public static int getVerticalAlignment( Element element ) {
        return element.getVerAlign();
    }

    /**
     * @param element the picture
     * @return the horizontal scaling factor
     */
    public static double getHorizontalScaling( AbstractPictureElement element ) {
        return element.getScaleX();
    }

    /**
     * @param element the picture
     * @return the vertical scaling factor
     */
    public static double getVerticalScaling( AbstractPictureElement element ) {
        return element.getScaleY();
    }

    /**
     * @param element the element
     * @return true if the element can grow
     */
    public static boolean canGrow( Element element ) {
        return element.isCanGrow();
    }

    /**
     * @param element the element
     * @return true if the element can grow
     */
    public static boolean isCanGrow( Element element ) {
        return element.isCanGrow();
    }

    /**
     * @param element the element
     * @return true if a value equal to the previous one is not printed
     */
    public static boolean isSuppressIfDuplicated( Element element ) {
        return element.isSuppressIfDuplicated();
    }

    /**
     * @param element the element
     * @return true if the element is suppressed for the current record
     */
    public static boolean isSuppressed( Element element ) {
        return ElementUtils.isHidden( element );
    }

    /**
     * An element is empty if it is suppressed or has no area.
     * @param element the element
     * @return true if nothing of the element is printed
     */
    public static boolean isEmptyElement( Element element ) {
        // Zero or negative width or height counts as no area. The suppress formula is evaluated
        // first, and the size is read only when the element is shown.
        return ElementUtils.isHidden( element ) || element.getWidth() <= 0 || element.getHeight() <= 0;
    }

    /**
     * An element in a cross tab cell whose value is not printed, because it is no field.
     * @param element the element
     * @return true if the cell value is ignored
     */
    public static boolean ignoresValue( Element element ) {
        // Anything but a FieldElement is ignored, a null element too, since instanceof is false
        // for null.
        return !(element instanceof FieldElement);
    }

    /**
     * @param element the element in a cross tab cell
     * @return true if the element height depends on its content
     */
    public static boolean hasDynamicHeight( Element element ) {
        return element.isCanGrow();
    }

    /**
     * @param header the cross tab header
     * @return true if the total of the header is not printed
     */
    public static boolean isHeaderSuppressed( CrossTabHeader header ) {
        return header.getSuppressTotal();
    }

    /**
     * @param header the cross tab header
     * @return true if a formula decides on the suppression of the total
     */
    public static boolean hasHeaderSuppressFormula( CrossTabHeader header ) {
        // Only the presence of a formula counts; its result is not evaluated here.
        return header.getSuppressTotalFormula() != null;
    }

    /**
     * Reads the link target of a text run: the text without surrounding whitespace.
     * @param data the link data of the run
     * @return the target or null if there is none
     */
    @Nullable
    public static String parseRuns( @Nullable String data ) {
        // Whitespace-only data gives null, not an empty target; e.g. " a.html " gives "a.html".
        return data == null ? null : nonEmpty( data.trim() );
    }
}
