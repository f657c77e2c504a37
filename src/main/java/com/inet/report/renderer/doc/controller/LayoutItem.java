package com.inet.report.renderer.doc.controller;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * An independent unit of layout work (a page, a text, an image, etc.) that is replayed on a layout.
 */
public interface LayoutItem extends Serializable
{

    /**
     * Returns the kind of layout this item is written to.
     *
     * @return The type of layout
     */
    public @Nonnull LayoutType layoutKind();
}
