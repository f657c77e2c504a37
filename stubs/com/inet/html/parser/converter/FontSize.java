// Small working replacement for the HTML engine's FontSize: a CSS font size given in points, written in pixels of the
// system resolution.
package com.inet.html.parser.converter;

/**
 * A font size.
 */
public class FontSize extends AttributeValue {

    private final float points;

    /**
     * Creates a font size.
     * @param points the size in points
     */
    public FontSize( float points ) {
        super( points + "pt" );
        this.points = points;
    }

    /**
     * Returns the size.
     * @return the size in points
     */
    public float getPoints() {
        return points;
    }

    /**
     * Returns the size in pixels of the system resolution, e.g. "13.333333px" for 10 points at 96 dpi.
     */
    @Override
    public String toString() {
        return LengthUnit.toPixels( points, "pt" ) + "px";
    }
}
