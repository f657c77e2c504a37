/*
 * Base for value commands holding formatted text, font context and element size, fixed in the
 * constructor and read through the getters when a subclass writes to a value layout.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;

abstract class TextValueCommand extends ValueLayoutCommand
{

    private final String text;

    private final FontContext fontContext;

    private final int size;

    public TextValueCommand( String text, FontContext fontContext, int size )
    {
        this.text = text;
        this.fontContext = fontContext;
        this.size = size;
    }

    String getText()
    {
        return text;
    }

    FontContext getFontContext()
    {
        return fontContext;
    }

    public int getSize()
    {
        return size;
    }

}
