package com.inet.report.renderer.doc.controller;

import com.inet.report.Section;

import javax.annotation.Nonnull;

/**
 * The section that a field element is laid out in, as the render state of the field keeps it for a flowing layout.
 */
public class FieldLayoutController
{

    @Nonnull
    private final Section section;

    /**
     * @param section the section of the field
     */
    public FieldLayoutController( @Nonnull Section section )
    {
        this.section = section;
    }

    /**
     * @return the section of the field
     */
    @Nonnull
    public Section getSection()
    {
        return section;
    }
}
