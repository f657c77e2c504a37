package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FieldElement;

/**
 * Reads the format settings of an element for the band layout.
 */
public final class ElementFormatUtils {

    /**
     * The inner space between a border line and the text in twips.
     */
    private static final int BORDER_PADDING = 40;

    private ElementFormatUtils() {
    }

    /**
     * @param element the element
     * @return the hyperlink or null
     */
    public static String getHyperlink( Element element ) {
        String url = element.getHyperlinkUrl();
        // An empty URL counts as no hyperlink, so callers only need to test for null.
        return url == null || url.isEmpty() ? null : url;
    }

    /**
     * @param element the element
     * @return the tooltip or null
     */
    public static String getTooltip( Element element ) {
        String text = element.getToolTipsText();
        // An empty tooltip counts as none, like the hyperlink above.
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * @param element the element
     * @return true if the text may break into more lines
     */
    public static boolean canWrap( Element element ) {
        return element.isCanGrow();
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
     * @return true if the element is suppressed for the current record
     */
    public static boolean isSuppressed( Element element ) {
        // Same check as ElementUtils.isHidden, so a suppress formula is evaluated for the current
        // record.
        return ElementUtils.isHidden( element );
    }

    /**
     * @param element the field element
     * @return true if a value equal to the previous one is not printed
     */
    public static boolean isSuppressIfDuplicated( FieldElement element ) {
        return element.isSuppressIfDuplicated();
    }

    /**
     * The space between the bordered sides and the text.
     * @param element the field element
     * @return the padding in twips
     */
    public static int getPadding( FieldElement element ) {
        // Any side with a nonzero line style counts as bordered, and then the whole padding
        // applies; e.g. a bottom line alone still gives 40 twips.
        boolean border = element.getLeftLineStyle() != 0 || element.getRightLineStyle() != 0 || element.getTopLineStyle() != 0
                        || element.getBottomLineStyle() != 0;
        return border ? BORDER_PADDING : 0;
    }
}
