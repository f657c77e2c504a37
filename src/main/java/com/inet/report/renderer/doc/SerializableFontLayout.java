package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontLayout;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * A font layout that the document writers hand out, so that the layout can be kept with the pages of a report. It
 * measures with the font layout that it wraps.
 */
@InternalApi
public class SerializableFontLayout extends FontLayout implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: a deserialized copy has no wrapped layout, so measuring only works on the
     * instance that did the wrapping.
     */
    @Nonnull
    private final transient FontLayout layout;

    /**
     * Wraps a font layout.
     * @param layout the layout
     */
    protected SerializableFontLayout( @Nonnull FontLayout layout ) {
        super( layout.getName(), layout.getStyle(), layout.getSizeTwips() );
        this.layout = layout;
        // Copies the entries once at wrap time; later changes to the wrapped map are not seen
        // here.
        getCharToFontLayoutMap().putAll( layout.getCharToFontLayoutMap() );
    }

    /**
     * Returns the serializable layout of the given font layout.
     * @param layout the layout, may be null
     * @return the layout itself if it is serializable, else a wrapper; null if the layout is null
     */
    public static SerializableFontLayout get( FontLayout layout ) {
        // A layout that is already serializable is returned as it is, so layouts are never wrapped
        // twice; null stays null.
        if( layout == null || layout instanceof SerializableFontLayout ) {
            return (SerializableFontLayout)layout;
        }
        return new SerializableFontLayout( layout );
    }

    @Override
    public int charWidth( int c ) {
        return layout.charWidth( c );
    }

    @Override
    public int getAscent() {
        return layout.getAscent();
    }

    @Override
    public int getDescent() {
        return layout.getDescent();
    }

    @Override
    public int getLeading() {
        return layout.getLeading();
    }

    @Override
    public int stringWidth( String str ) {
        return layout.stringWidth( str );
    }

    @Override
    public boolean canDisplay( char c ) {
        return layout.canDisplay( c );
    }

    @Override
    public FontLayout unwrap() {
        // Delegates, so callers reach the innermost layout and not this wrapper.
        return layout.unwrap();
    }
}
