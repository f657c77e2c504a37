package com.inet.report.layout;

import com.inet.font.layout.JavaFontLayout;

import java.awt.Font;

/**
 * The settings of a text layout that measures text without a renderer and without the fonts of an element: the text
 * is measured with the default font of Java, Dialog with 10 points.
 */
public class LayoutSettings extends JavaFontLayout {

    /**
     * Creates the settings with the default font.
     */
    public LayoutSettings() {
        // Font.DIALOG is a logical font that every Java runtime maps to an installed font.
        super( new Font( Font.DIALOG, Font.PLAIN, 10 ), Font.DIALOG, 200 );
    }
}
