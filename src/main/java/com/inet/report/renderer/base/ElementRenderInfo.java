package com.inet.report.renderer.base;

import com.inet.font.layout.FontContext;
import com.inet.report.Element;
import com.inet.report.renderer.doc.controller.ElementTag;

import javax.annotation.Nullable;

/**
 * The render state of an element that a document renderer reads: the element, its font and its structure tag.
 *
 * @param <T> the type of the element
 */
public interface ElementRenderInfo<T extends Element> {

    /**
     * @return the element
     */
    T getElement();

    /**
     * @return the font of the element, or null if it is not resolved yet
     */
    @Nullable
    FontContext getFontContext();

    /**
     * @param fontContext the resolved font of the element
     */
    void setFontContext( FontContext fontContext );

    /**
     * @return the tag of the element in a tagged document, or null
     */
    @Nullable
    ElementTag getStructType();
}
