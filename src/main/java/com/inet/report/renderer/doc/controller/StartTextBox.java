package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Command for starting a textbox inside a fixed layout.
 */
public class StartTextBox extends SectionItem
{

    /**
     * Position and size can change through the setters, while wrap, adornment, rotation and glyph
     * orientation are final. The remaining fields have no setters here.
     */
    private final boolean wrap;

    @Nonnull
    private final Adornment adornment;

    private int verticalAlignment;

    private final int rotation;

    private final int glyphOrientation;

    private String url;

    private String linkTarget;

    private boolean canGrow;

    /**
     * Creates a new text box.
     *
     * @param x the x position of the text box
     * @param y the y position
     * @param width the width
     * @param height the height
     * @param wrap should the text box wrap?
     * @param adornment the adornment
     * @param verticalAlignment the vertical alignment of the text
     * @param rotation the rotation of the text
     * @param glyphOrientation the orientation of the glyphs
     * @param url if the area is a hyperlink then the target is entered here
     * @param linkTarget the target to overwrite the default target for links
     * @param canGrow Set an indicator that indicates whether the element can grow vertically
     */
    public StartTextBox( int x, int y, int width, int height, boolean wrap, @Nonnull Adornment adornment, int verticalAlignment, int rotation, int glyphOrientation,
                         String url, String linkTarget, boolean canGrow )
    {
        super( x, y, width, height );
        this.wrap = wrap;
        this.adornment = adornment;
        this.verticalAlignment = verticalAlignment;
        this.rotation = rotation;
        this.glyphOrientation = glyphOrientation;
        this.url = url;
        this.linkTarget = linkTarget;
        this.canGrow = canGrow;
    }

    /**
     * Creates a text box from a (probably partial) other one.
     *
     * @param other the other (partial) text box
     */
    public StartTextBox( StartTextBox other )
    {
        // Copies every field one to one. The adornment, url and link target references are shared
        // with the other box, and the setters can then adjust position and size without changing
        // the other box.
        this( other.getX(), other.getY(), other.getWidth(), other.getHeight(), other.wrap, other.adornment, other.verticalAlignment, other.rotation, other.glyphOrientation, other.url,
              other.linkTarget, other.canGrow );
    }

    /**
     * Reads the fields at call time, so setter calls made before write decide what reaches
     * startTextBox.
     */
    @Override
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.startTextBox( getX(), getY(), getWidth(), getHeight(), wrap, adornment, verticalAlignment, rotation, glyphOrientation, url, linkTarget, canGrow );
    }

    @Override
    public @Nonnull String toString()
    {
        return "StartTextbox[x:" + getX() + "|y:" + getY() + "|width:" + getWidth() + "|height:" + getHeight() + "]";
    }
}
