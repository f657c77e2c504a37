// Small working replacement for the HTML engine's InetHtmlFactory: the view factory for HTML documents; the root
// gets an HtmlRootView, text and images get views with the fonts of the font factory and the painters of the painter
// factory, all other elements the Swing HTML views.
package com.inet.html;

import java.awt.Font;

import javax.annotation.Nullable;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import com.inet.font.FontPool;
import com.inet.html.views.HtmlImageView;
import com.inet.html.views.HtmlInlineView;
import com.inet.html.views.HtmlRootView;

/**
 * Creates the views of HTML documents.
 */
public class InetHtmlFactory extends HTMLEditorKit.HTMLFactory {

    private final PainterFactory painterFactory;

    private final InetHtmlFontFactory fontFactory;

    private boolean autoScaleImages;

    /**
     * The fonts of the font pool.
     */
    public static class DefaultFontFactory implements InetHtmlFontFactory {

        @Override
        public Font getFont( String name, int style, float size, @Nullable String text ) {
            Font font = FontPool.getFont( name, style, Math.max( 1, Math.round( size ) ) );
            return font.getSize2D() == size ? font : font.deriveFont( size );
        }
    }

    /**
     * Creates a factory.
     * @param painterFactory the painters of the views, or null to paint every view whenever it is painted
     * @param fontFactory the fonts of the text, or null for the fonts of the style sheet
     */
    public InetHtmlFactory( @Nullable PainterFactory painterFactory, @Nullable InetHtmlFontFactory fontFactory ) {
        this.painterFactory = painterFactory;
        this.fontFactory = fontFactory;
    }

    /**
     * Sets whether images wider than their line are scaled down.
     * @param autoScaleImages true to scale
     */
    public void setAutoScaleImages( boolean autoScaleImages ) {
        this.autoScaleImages = autoScaleImages;
    }

    private ViewPainter painter() {
        return painterFactory != null ? painterFactory.createInstance() : null;
    }

    @Override
    public View create( Element elem ) {
        Object kind = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( kind == HTML.Tag.HTML ) {
            return new HtmlRootView( elem );
        }
        if( kind == HTML.Tag.CONTENT ) {
            return new HtmlInlineView( elem, fontFactory, painter() );
        }
        if( kind == HTML.Tag.IMG ) {
            return new HtmlImageView( elem, painter(), autoScaleImages );
        }
        return super.create( elem );
    }
}
