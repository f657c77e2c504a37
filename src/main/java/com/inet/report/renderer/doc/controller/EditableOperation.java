package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.EditableLayout;

import javax.annotation.Nonnull;

/**
 * An operation that can be processed to construct an {@link EditableLayout}.
 *
 */
public abstract class EditableOperation implements LayoutItem {

    /**
     * {@inheritDoc}
     */
    @Override
    public final @Nonnull LayoutType layoutKind() {
        // Final, so no subclass can report a layout kind other than the one its write method
        // serves.
        return LayoutType.EditableLayout;
    }

    /**
     * Executes this operation on the specified {@code EditableLayout}.
     *
     * @param layout the sink that receives composed output
     * @throws ReportException if the layout operation cannot be completed
     */
    abstract void write( @Nonnull EditableLayout layout ) throws ReportException;
}
