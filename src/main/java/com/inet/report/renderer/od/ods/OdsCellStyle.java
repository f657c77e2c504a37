package com.inet.report.renderer.od.ods;

/**
 * The layout requests of the layout for the cells of an area: the horizontal and vertical alignment of the text and
 * its rotation. The band converts them into the cell styles of the grid.
 */
final class OdsCellStyle
{

    /**
     * The horizontal alignment of a text.
     */
    enum Alignment
    {
        DEFAULT, LEFT, CENTERED, RIGHT, JUSTIFIED;
    }

    /**
     * The vertical alignment of a text.
     */
    enum VerticalAlignment
    {
        TOP, MIDDLE, BOTTOM;
    }

    /**
     * The rotation of a text, counter clockwise.
     */
    enum Rotation
    {
        /**
         * Angles are counter clockwise in steps of 90. DEFAULT means no rotation, 0 degrees.
         */
        DEFAULT( 0 ), TEXT_ROTATION_90_DEGREE( 90 ), TEXT_ROTATION_180_DEGREE( 180 ), TEXT_ROTATION_270_DEGREE( 270 );

        private final int degrees;

        private Rotation( int degrees )
        {
            this.degrees = degrees;
        }

        /**
         * Returns the angle of the rotation.
         *
         * @return the angle in degrees
         */
        int getDegrees()
        {
            return degrees;
        }
    }

    /**
     * The constructor is private, so this holder of enums cannot be instantiated.
     */
    private OdsCellStyle()
    {
        // only the enums are used
    }
}
