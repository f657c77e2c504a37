package com.inet.report.layout;

import com.inet.font.layout.FontLayout;
import com.inet.font.layout.TTFontLayout;

import java.util.HashMap;

/**
 * A font layout that measures characters with an unwrapped delegate font. In the modes 1 and 2 every character gets the
 * height of the delegate font as its width.
 */
public class FontNameMapper extends FontLayout {

    private final FontLayout delegate;

    private boolean trueType;

    private int mode;

    /**
     * Creates a new instance.
     *
     * @param delegate the font layout to measure with, it is unwrapped
     * @param mode the mode of this font, 1 and 2 use the font height as the width of each character
     */
    public FontNameMapper( FontLayout delegate, int mode )
    {
        // Name, style and size come from the layout as passed, before it is unwrapped; all
        // measuring below uses the unwrapped one.
        super( delegate.getName(), delegate.getStyle(), delegate.getSizeTwips() );

        this.delegate = delegate.unwrap();
        // The TrueType test is made on the unwrapped layout, so a wrapper around a TTFontLayout
        // still counts as TrueType.
        if( this.delegate instanceof TTFontLayout ) {
            trueType = true;
        }
        this.mode = mode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int ch )
    {
        if( mode == 2 || mode == 1 ) {
            // The returned width is dropped; the call only makes a TrueType delegate take the
            // character in.
            if( trueType ) {
                // delegate font is TrueType, we have to set the character to delegate font
                delegate.charWidth( ch );
            }
            // Every character is as wide as the font is high, e.g. ascent 800 plus descent 200
            // gives 1000.
            return delegate.getAscent() + delegate.getDescent();
        }
        return delegate.charWidth( ch );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidth( String str )
    {
        // No per-character delegate call here, so nothing is registered; stringWidthSpecial
        // registers first. E.g. "abc" at height 1000 gives 3000.
        if( mode == 2 || mode == 1 ) {
            // in this case we simulate that each character has internal the delegate font, so we use the delegate
            // font height
            return str.length() * (delegate.getAscent() + delegate.getDescent());
        }
        int w = 0;
        for( int i = 0; i < str.length(); i++ ) {
            char c = str.charAt( i );
            w += delegate.charWidth( c );
        }
        return w;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscent()
    {
        return delegate.getAscent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescent()
    {
        return delegate.getDescent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeading()
    {
        return delegate.getLeading();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidthSpecial( String str )
    {
        // Registration must come before measuring so the TrueType delegate knows every character
        // of the string.
        if( trueType ) {
            // characters have to be registered to the font
            ((TTFontLayout)delegate).registerCharactersAndCalculateWidth( str, false );
        }
        return stringWidth( str );
    }

    /**
     * Returns the delegate font
     *
     * @return the delegate font
     */
    public FontLayout getDelegate()
    {
        return delegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap<Character, FontLayout> getCharToFontLayoutMap()
    {
        return delegate.getCharToFontLayoutMap();
    }
}
