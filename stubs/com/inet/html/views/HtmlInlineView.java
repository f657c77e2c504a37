// Small working replacement for the HTML engine's text view: the text of a run of an HTML document, in the font that
// the font factory gives, painted under the control of a view painter.
package com.inet.html.views;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Shape;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.InlineView;

import com.inet.html.InetHtmlFontFactory;
import com.inet.html.ViewPainter;

/**
 * A run of text.
 */
public class HtmlInlineView extends InlineView {

    private final InetHtmlFontFactory fontFactory;

    private final ViewPainter painter;

    private Font font;

    /**
     * Creates the view.
     * @param elem the content element
     * @param fontFactory the fonts, or null for the fonts of the style sheet
     * @param painter the painter that decides about painting, or null to paint always
     */
    public HtmlInlineView( @Nonnull Element elem, @Nullable InetHtmlFontFactory fontFactory, @Nullable ViewPainter painter ) {
        super( elem );
        this.fontFactory = fontFactory;
        this.painter = painter;
    }

    /**
     * Returns the painter of this view.
     * @return the painter or null
     */
    @Nullable
    public ViewPainter getPainter() {
        return painter;
    }

    /**
     * Uses fractional widths for layout and painting when the render context of the root view asks for it.
     */
    @Override
    protected void checkPainter() {
        View parent = getParent();
        while( parent != null && !( parent instanceof HtmlRootView ) ) {
            parent = parent.getParent();
        }
        boolean fraction = parent != null && ( (HtmlRootView)parent ).getRenderContext().isFraction();
        if( fraction && !( getGlyphPainter() instanceof FractionalGlyphPainter ) ) {
            setGlyphPainter( new FractionalGlyphPainter() );
        } else {
            super.checkPainter();
        }
    }

    @Override
    protected void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
        font = null;
    }

    @Override
    public Font getFont() {
        Font base = super.getFont();
        if( fontFactory == null || base == null ) {
            return base;
        }
        if( font == null ) {
            String text = text();
            Font f = fontFactory.getFont( base.getFamily(), base.getStyle(), base.getSize2D(), fontFactory.requiresText() ? text : null );
            if( f == null ) {
                f = base;
            }
            if( !text.isEmpty() && f.canDisplayUpTo( text ) != -1 ) {
                Font replacement = fontFactory.searchFontFor( text, base.getStyle(), base.getSize2D() );
                if( replacement != null ) {
                    f = replacement;
                }
            }
            font = f;
        }
        return font;
    }

    private String text() {
        try {
            String text = getDocument().getText( getStartOffset(), getEndOffset() - getStartOffset() );
            return text.replace( "\n", "" ).trim();
        } catch( BadLocationException e ) {
            return "";
        }
    }

    @Override
    public void paint( Graphics g, Shape a ) {
        if( painter == null || painter.paint( g, a ) ) {
            super.paint( g, a );
        }
    }
}
