/*
 * Marker-kind layout item whose identity is its integer id alone: items with the same id are equal
 * and hash alike, so they can serve as matching keys.
 */
package com.inet.report.renderer.doc.controller;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Marker item that is identified by its id.
 */
public class ElementIndexItem implements LayoutItem
{

    private final int markerId;

    /**
     * @param markerId the id of the marker
     */
    public ElementIndexItem( int markerId )
    {
        this.markerId = markerId;
    }

    @Override
    public @Nonnull LayoutType layoutKind()
    {
        return LayoutType.Marker;
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        // Comparing exact classes, not instanceof, keeps a subclass from ever equalling this
        // class.
        if( obj == null || !( obj.getClass() == this.getClass() ) )
        {
            return false;
        }
        return this.markerId == ( (ElementIndexItem)obj ).markerId;
    }

    @Override
    public int hashCode()
    {
        return markerId;
    }

}
