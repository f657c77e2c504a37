package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Base class of the items that draw on a {@link FixedLayout}. A subclass implements either {@link #write(FixedLayout)}
 * or {@link #draw(FixedLayout)}.
 */
public abstract class LayoutOp implements LayoutItem
{

    /**
     * Final: the page writer casts FixedLayout and PaintedLayout items to LayoutOp and calls write
     * only when the layout is a FixedLayout.
     */
    @Override
    public final @Nonnull LayoutType layoutKind()
    {
        return LayoutType.FixedLayout;
    }

    /**
     * Writes the item to the layout; draws it by default.
     *
     * @param layout the layout
     * @throws ReportException if writing fails
     */
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        draw( layout );
    }

    /**
     * Draws the item on the layout. Only reached for a subclass that does not implement {@link #write(FixedLayout)}.
     *
     * @param layout the layout
     * @throws ReportException if writing fails
     */
    void draw( @Nonnull FixedLayout layout ) throws ReportException
    {
        // A subclass that overrides neither method compiles fine but fails here when it is
        // written.
        throw new IllegalStateException( getClass().getName() + " implements neither write nor draw" );
    }
}
