// Small working replacement for the HTML engine's CSS: the CSS attribute keys of the Swing HTML model and setters
// that put CSS values for the default font of a document into an attribute set.
package com.inet.html.css;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.swing.text.MutableAttributeSet;

import com.inet.html.parser.converter.AttributeValue;

/**
 * CSS attributes (CSS.Attribute of javax.swing.text.html) and setters for them. The values are written as CSS text.
 */
public class CSS extends javax.swing.text.html.CSS {

    private static final long serialVersionUID = 1L;

    /**
     * Sets the font family.
     * @param attributes the attributes
     * @param family the family name
     */
    public static void setFontFamily( @Nonnull MutableAttributeSet attributes, @Nonnull String family ) {
        String value = family.indexOf( ' ' ) >= 0 ? '"' + family + '"' : family;
        attributes.addAttribute( Attribute.FONT_FAMILY, new AttributeValue( value ) );
    }

    /**
     * Sets the font weight.
     * @param attributes the attributes
     * @param bold true for bold, false for normal
     */
    public static void setFontWeight( @Nonnull MutableAttributeSet attributes, boolean bold ) {
        attributes.addAttribute( Attribute.FONT_WEIGHT, new AttributeValue( bold ? "bold" : "normal" ) );
    }

    /**
     * Sets the font style.
     * @param attributes the attributes
     * @param italic true for italic, false for normal
     */
    public static void setFontStyle( @Nonnull MutableAttributeSet attributes, boolean italic ) {
        attributes.addAttribute( Attribute.FONT_STYLE, new AttributeValue( italic ? "italic" : "normal" ) );
    }

    /**
     * Sets the text decoration.
     * @param attributes the attributes
     * @param decoration the lines: 1 underline, 2 overline, 4 line-through; 0 for none
     */
    public static void setTextDecoration( @Nonnull MutableAttributeSet attributes, int decoration ) {
        StringBuilder value = new StringBuilder();
        if( ( decoration & 1 ) != 0 ) {
            value.append( "underline " );
        }
        if( ( decoration & 2 ) != 0 ) {
            value.append( "overline " );
        }
        if( ( decoration & 4 ) != 0 ) {
            value.append( "line-through " );
        }
        attributes.addAttribute( Attribute.TEXT_DECORATION, new AttributeValue( value.length() == 0 ? "none" : value.toString().trim() ) );
    }

    /**
     * Sets the text color.
     * @param attributes the attributes
     * @param color the color
     */
    public static void setTextColor( @Nonnull MutableAttributeSet attributes, @Nonnull Color color ) {
        attributes.addAttribute( Attribute.COLOR, new AttributeValue( String.format( "#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue() ) ) );
    }
}
