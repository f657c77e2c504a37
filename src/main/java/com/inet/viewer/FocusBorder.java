package com.inet.viewer;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * A dotted border that marks the focused entry of a tree when it is not selected. The border leaves the
 * place of the icon at its left free.
 */
public class FocusBorder extends AbstractBorder {

    private static final long serialVersionUID = 1L;

    private final int         iconWidth;

    /**
     * Creates the border.
     *
     * @param iconWidth the width of the icon in front of the text
     */
    public FocusBorder( int iconWidth ) {
        this.iconWidth = iconWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
        // A copy is drawn on, so the stroke and color set here don't change the caller's Graphics.
        // It is disposed even if painting fails.
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            java.awt.Color color = UIManager.getColor( "Tree.selectionBorderColor" );
            // Some look and feels don't define this key, and then the text color of the component
            // is used.
            g2.setColor( color != null ? color : c.getForeground() );
            // The dash pattern is one pixel drawn and one left out.
            Stroke dotted = new BasicStroke( 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[] { 1, 1 }, 0 );
            g2.setStroke( dotted );
            int left = x + iconWidth;
            // drawRect covers width + 1 pixels, hence the -1. Math.max keeps the width from going
            // negative when the component is narrower than the icon.
            g2.drawRect( left, y, Math.max( 0, width - iconWidth - 1 ), height - 1 );
        } finally {
            g2.dispose();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets getBorderInsets( Component c, Insets insets ) {
        insets.set( 1, 1, 1, 1 );
        return insets;
    }
}
