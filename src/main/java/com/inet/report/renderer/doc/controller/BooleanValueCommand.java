package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;

/**
 * Writes a boolean value
 */
class BooleanValueCommand extends TextValueCommand
{

    private final Boolean value;

    private final com.inet.report.renderer.doc.BooleanStyle specifiedStyle;

    /**
     * Creates a new instance
     * 
     * @param value the value
     * @param specifiedStyle the base style
     * @param strFormat the format string
     * @param fc the font settings
     * @param objWidth the element width
     */
    public BooleanValueCommand(Boolean value, String strFormat, com.inet.report.renderer.doc.BooleanStyle specifiedStyle,
                               FontContext fc, int objWidth)
    {
        super(strFormat, fc, objWidth);
        // The raw value is kept beside the formatted text from the base class, so the layout
        // receives both.
        this.value = value;
        this.specifiedStyle = specifiedStyle;
    }

    @Override
    void write( com.inet.report.renderer.doc.ValueLayout layout ) throws ReportException
    {

        // Value, formatted text, style, font and size are handed to the layout unchanged; this
        // command does no formatting of its own.
        layout.writeBoolean( value, getText(), specifiedStyle, getFontContext(), getSize() );
    }

}
