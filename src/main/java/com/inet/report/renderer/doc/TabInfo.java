package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * A tab stop of a text line of an {@link EditableLayout}.
 */
@InternalApi
public interface TabInfo {

    /**
     * @return the position of the tab stop from the start of the line in twips
     */
    int getOffset();

    /**
     * @return the alignment of the text at the tab stop
     */
    int getAlignment();
}
