package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * This class creates a form field.
 */
public class FormFieldItem extends LayoutOp
{

    private final int y;

    private final int height;

    private final int x;

    private final int width;

    private final int flags;

    private final String[] options;

    private final Adornment adornment;

    private final FontContext fontContext;

    private String fieldName;

    /**
     * This is only a Data bean
     * 
     * @param x x position
     * @param y y position
     * @param width field width
     * @param height field height
     * @param adornment adornment
     * @param flags flags
     * @param options options
     * @param fontContext the context of the generated text
     * @param fieldName the name of the field
     */
    public FormFieldItem( int x, int y, int width, int height, Adornment adornment, int flags, String[] options,
            FontContext fontContext, String fieldName )
    {
        // All fields except fieldName are final. The options array is stored by reference without
        // copying, so later changes to it show up when draw runs.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.flags = flags;
        this.options = options;
        this.fontContext = fontContext;
        this.fieldName = fieldName;
    }

    @Override
    void draw( @Nonnull FixedLayout documentLayout ) throws ReportException
    {
        // Flags and options are passed unchanged; their meaning is decided by the fixed layout.
        documentLayout.drawFormField( x, y, width, height, adornment, flags, options, fontContext, fieldName );
    }

}
