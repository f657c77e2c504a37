// Small working replacement for the HTML engine's fractional text painting: measures the text of a view with
// fractional widths from the string bounds of its font and draws each run with fractional metrics.
package com.inet.html.views;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;

/**
 * A glyph painter with fractional metrics.
 */
class FractionalGlyphPainter extends GlyphView.GlyphPainter {

    private static final FontRenderContext FRC = new FontRenderContext( null, true, true );

    /**
     * Returns the width of a part of the text of a view.
     */
    private static float width( GlyphView v, int p0, int p1 ) {
        if( p1 <= p0 ) {
            return 0;
        }
        Segment text = v.getText( p0, p1 );
        char[] chars = new char[text.count];
        for( int i = 0; i < text.count; i++ ) {
            char c = text.array[text.offset + i];
            chars[i] = c == '\t' ? ' ' : c;
        }
        return (float)v.getFont().getStringBounds( chars, 0, chars.length, FRC ).getWidth();
    }

    private static FontMetrics metrics( GlyphView v ) {
        java.awt.Container c = v.getContainer();
        return c != null ? c.getFontMetrics( v.getFont() ) : null;
    }

    private static LineMetrics lineMetrics( GlyphView v ) {
        return v.getFont().getLineMetrics( "Xg", FRC );
    }

    @Override
    public float getSpan( GlyphView v, int p0, int p1, TabExpander e, float x ) {
        return width( v, p0, p1 );
    }

    @Override
    public float getHeight( GlyphView v ) {
        FontMetrics fm = metrics( v );
        return fm != null ? fm.getHeight() : lineMetrics( v ).getHeight();
    }

    @Override
    public float getAscent( GlyphView v ) {
        FontMetrics fm = metrics( v );
        return fm != null ? fm.getAscent() : lineMetrics( v ).getAscent();
    }

    @Override
    public float getDescent( GlyphView v ) {
        FontMetrics fm = metrics( v );
        return fm != null ? fm.getDescent() : lineMetrics( v ).getDescent();
    }

    @Override
    public void paint( GlyphView v, Graphics g, Shape a, int p0, int p1 ) {
        Rectangle alloc = a.getBounds();
        float x = alloc.x + width( v, v.getStartOffset(), p0 );
        float y = alloc.y + getAscent( v );
        Segment text = v.getText( p0, p1 );
        String s = new String( text.array, text.offset, text.count ).replace( '\t', ' ' );
        Font font = v.getFont();
        g.setFont( font );
        if( g instanceof Graphics2D ) {
            ( (Graphics2D)g ).setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        }
        // each run starts on a whole pixel, as the text commands of the views are written; the widths inside the
        // run stay fractional
        g.drawString( s, Math.round( x ), Math.round( y ) );
    }

    @Override
    public Shape modelToView( GlyphView v, int pos, Position.Bias bias, Shape a ) throws BadLocationException {
        int p0 = v.getStartOffset();
        int p1 = v.getEndOffset();
        if( pos < p0 || pos > p1 ) {
            throw new BadLocationException( "Position not in the view", pos );
        }
        Rectangle alloc = a.getBounds();
        int x = alloc.x + Math.round( width( v, p0, pos ) );
        return new Rectangle( x, alloc.y, 0, alloc.height );
    }

    @Override
    public int viewToModel( GlyphView v, float x, float y, Shape a, Position.Bias[] biasReturn ) {
        Rectangle alloc = a.getBounds();
        int p0 = v.getStartOffset();
        int p1 = v.getEndOffset();
        biasReturn[0] = Position.Bias.Forward;
        for( int p = p0; p < p1; p++ ) {
            float left = alloc.x + width( v, p0, p );
            float right = alloc.x + width( v, p0, p + 1 );
            if( x < ( left + right ) / 2 ) {
                return p;
            }
        }
        biasReturn[0] = Position.Bias.Backward;
        return p1;
    }

    @Override
    public int getBoundedPosition( GlyphView v, int p0, float x, float len ) {
        int p1 = v.getEndOffset();
        int p = p0;
        while( p < p1 && width( v, p0, p + 1 ) <= len ) {
            p++;
        }
        return p;
    }
}
