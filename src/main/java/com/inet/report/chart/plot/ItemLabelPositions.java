package com.inet.report.chart.plot;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;

import org.jfree.ui.TextAnchor;

/**
 * Contains static methods to retrieve the default <tt>ItemLabelPosition</tt> object for a certain chart type.
 */
public final class ItemLabelPositions
{
    /**
     * Returns the label position for bars.
     *
     * @param fRotated Indicates whether the plot is rotated.
     * @param labelPositionCode The label position code;
     * @param barStyleCode The number of the bar style.
     * @return The label position.
     */
    public static final ItemLabelPosition getPositiveItemLabelPosition( boolean fRotated, int labelPositionCode, int barStyleCode )
    {
        // Rotated plots take the positive variant and other plots the negative variant. The plain
        // bar helpers are used here; the stacked helpers are used by getNegativeItemLabelPosition.
        if( fRotated )
            return getPositiveBarLabelPosition( labelPositionCode, barStyleCode );
        else
            return getNegativeBarLabelPosition( labelPositionCode, barStyleCode );
    }

    /**
     * Returns the label position for bars.
     *
     * @param fRotated Indicated whether the plot is rotated.
     * @param labelPositionCode The label position code;
     * @param barStyleCode The number of the bar style.
     * @return The label position.
     */
    public static final ItemLabelPosition getNegativeItemLabelPosition( boolean fRotated, int labelPositionCode, int barStyleCode )
    {
        // Despite the method name, this branch picks from the stacked-bar helpers.
        if( fRotated )
            return getPositiveStackedLabelPosition( labelPositionCode, barStyleCode );
        else
            return getNegativeStackedLabelPosition( labelPositionCode, barStyleCode );
    }

    /**
     * Returns the label position for bars.
     *
     * @param fRotated Indicates whether the plot is rotated
     * @param labelPositionCode The label position code;
     * @param barStyleCode The number of the bar style.
     * @return The label position
     */
    public static final ItemLabelPosition getCenteredItemLabelPosition( boolean fRotated, int labelPositionCode, int barStyleCode )
    {
        // The centered variants pass fOutside=false, which selects the alternative anchor of each
        // index.
        if( fRotated )
            return getCenteredPositiveLabelPosition( labelPositionCode, barStyleCode );
        else
            return getCenteredNegativeLabelPosition( labelPositionCode, barStyleCode );
    }

    /**
     * Returns the label position for stacked bars.
     *
     * @param fRotated Indicates whether the plot is rotated.
     * @param labelPositionCode The label position code;
     * @param barStyleCode The number of the bar style.
     * @return The label position.
     */
    public static final ItemLabelPosition getStackedItemLabelPosition( boolean fRotated, int labelPositionCode, int barStyleCode )
    {
        // Rotated plots use the series helpers with the positive choice and other plots with the
        // negative choice.
        if( fRotated )
            return getPositiveSeriesLabelPosition( labelPositionCode, barStyleCode );
        else
            return getNegativeSeriesLabelPosition( labelPositionCode, barStyleCode );
    }

    /**
     * Returns the label position for bars in a rotated plot.
     *
     * @param labelPositionCode the label position code.
     * @param barStyleCode the bar style code.
     * @return the label position.
     */
    private static final ItemLabelPosition getPositiveBarLabelPosition( int labelPositionCode, int barStyleCode )
    {
        // The bar style codes come from getBarStyleCode, which returns 0 to 5. Every known code
        // shares one bar position here.
        switch( barStyleCode )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return createBarLabelPosition( labelPositionCode, false, true );
            default:
                return createDefaultLabelPosition( labelPositionCode, true );
        }
    }

    /**
     * Returns the label position for bars in a plot that is not rotated.
     *
     * @param labelPositionCode the label position code.
     * @param barStyleCode the bar style code
     * @return the label position.
     */
    private static final ItemLabelPosition getNegativeBarLabelPosition( int labelPositionCode, int barStyleCode )
    {
        // Codes 0 and 3, the plain 2D and 3D bars, are handled by the default branch, together
        // with unknown codes.
        switch( barStyleCode )
        {
            case 1:
            case 2:
            case 4:
            case 5:
                return createLabelPositionForIndex( labelPositionCode, false, true );
            default:
                return createDefaultLabelPosition( labelPositionCode, true );
        }
    }

    /**
     * Returns the label position for stacked bar charts in a rotated plot.
     *
     * @param labelPositionCode the label position code.
     * @param barStyleCode the bar style code
     * @return the label position
     */
    private static final ItemLabelPosition getPositiveStackedLabelPosition( int labelPositionCode, int barStyleCode )
    {
        // Plain bars (0 and 3) always centre their label, because fHorizontal=true forces index 2
        // in createBarLabelPosition.
        switch( barStyleCode )
        {
            case 0:
            case 3:
                return createBarLabelPosition( labelPositionCode, true, true );
            case 1:
            case 2:
            case 4:
            case 5:
                return createLabelPositionForSeries( labelPositionCode, true );
            default:
                return createDefaultLabelPosition( labelPositionCode, true );
        }
    }

    /**
     * Returns the label position for stacked bar charts in a plot that is not rotated.
     *
     * @param labelPositionCode the label position code.
     * @param barStyleCode the bar style code
     * @return the label position
     */
    private static final ItemLabelPosition getNegativeStackedLabelPosition( int labelPositionCode, int barStyleCode )
    {
        // Plain bars get rotated text here, while stacked and percent bars take the index-based
        // choice with rotation.
        switch( barStyleCode )
        {
            case 0:
            case 3:
                return createRotatedLabelPosition( labelPositionCode, true );
            case 1:
            case 2:
            case 4:
            case 5:
                return createLabelPositionForIndex( labelPositionCode, true, true );
            default:
                return createDefaultLabelPosition( labelPositionCode, true );
        }
    }

    /**
     * Returns the label position for bars in a rotated plot.
     *
     * @param labelPositionCode the label position code.
     * @param barStyleCode the bar style code
     * @return the label position.
     */
    private static final ItemLabelPosition getCenteredPositiveLabelPosition( int labelPositionCode, int barStyleCode )
    {
        // The same shape as getPositiveBarLabelPosition, but with the alternative anchors selected
        // by false.
        switch( barStyleCode )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return createBarLabelPosition( labelPositionCode, false, false );
            default:
                return createDefaultLabelPosition( labelPositionCode, false );
        }
    }

    /**
     * Returns the label position for bars in a plot that is not rotated.
     *
     * @param labelPositionCode the label position code.
     * @param barStyleCode the bar style code
     * @return the label position.
     */
    private static final ItemLabelPosition getCenteredNegativeLabelPosition( int labelPositionCode, int barStyleCode )
    {
        // Codes 0 and 3 fall to the default branch, as in getNegativeBarLabelPosition.
        switch( barStyleCode )
        {
            case 1:
            case 2:
            case 4:
            case 5:
                return createLabelPositionForIndex( labelPositionCode, false, false );
            default:
                return createDefaultLabelPosition( labelPositionCode, false );
        }
    }

    /**
     * Returns the label position for stacked bars in a rotated plot.
     *
     * @param labelPositionCode the label position code.
     * @param barStyleCode the bar style code
     * @return the label position
     */
    private static final ItemLabelPosition getPositiveSeriesLabelPosition( int labelPositionCode, int barStyleCode )
    {
        // The same split as getPositiveStackedLabelPosition, but with the alternative anchors.
        switch( barStyleCode )
        {
            case 0:
            case 3:
                return createBarLabelPosition( labelPositionCode, true, false );
            case 1:
            case 2:
            case 4:
            case 5:
                return createLabelPositionForSeries( labelPositionCode, false );
            default:
                return createDefaultLabelPosition( labelPositionCode, false );
        }
    }

    /**
     * Returns the label position for stacked bars in a plot that is not rotated.
     *
     * @param labelPositionCode the label position code.
     * @param barStyleCode the bar style code
     * @return the label position
     */
    private static final ItemLabelPosition getNegativeSeriesLabelPosition( int labelPositionCode, int barStyleCode )
    {
        // The same split as getNegativeStackedLabelPosition, but with the alternative anchors.
        switch( barStyleCode )
        {
            case 0:
            case 3:
                return createRotatedLabelPosition( labelPositionCode, false );
            case 1:
            case 2:
            case 4:
            case 5:
                return createLabelPositionForIndex( labelPositionCode, true, false );
            default:
                return createDefaultLabelPosition( labelPositionCode, false );
        }
    }

    /**
     * Returns the default <tt>ItemLabelPosition</tt> object for all chart types.
     *
     * @param labelPositionIndex Index of the label position (0..3).
     * @return The <tt>ItemLabelPosition</tt> object.
     */
    public static final ItemLabelPosition getDefaultLabelPosition( int labelPositionIndex )
    {
        // The public default always uses the first (horizontal) anchor variant of each index.
        return createDefaultLabelPosition( labelPositionIndex, true );
    }

    /**
     * Returns the default <tt>ItemLabelPosition</tt> object for all chart types.
     *
     * @param labelPositionIndex Index of the label position (0..3).
     * @param fHorizontal Indicates whether the bar chart or stacked chart is displayed horizontally or vertically.
     * @return The <tt>ItemLabelPosition</tt> object, or <code>null</code> for an unknown index.
     */
    private static final ItemLabelPosition createDefaultLabelPosition( int labelPositionIndex, boolean fHorizontal )
    {
        ItemLabelPosition position = null;

        // Index meanings are 0 above, 1 just outside with the text facing the bar, 2 centre and 3
        // inside. Any other index leaves the position null.
        switch( labelPositionIndex )
        {
            case 0:
                if( fHorizontal )
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
                break;
            case 1:
                if( fHorizontal )
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_CENTER );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_CENTER );
                break;
            case 2:
                // The centre position does not depend on the orientation flag.
                position = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER );
                break;
            case 3:
                if( fHorizontal )
                    position = new ItemLabelPosition( ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER );
                break;
        }

        return position;
    }

    /**
     * Returns a label position whose text is rotated by -90 degrees, except for index 0.
     *
     * @param labelPositionIndex Index of the label position (0..3).
     * @param fHorizontal Indicates whether the bar chart or stacked chart is displayed horizontally or vertically.
     * @return The <tt>ItemLabelPosition</tt> object, or <code>null</code> for an unknown index.
     */
    private static final ItemLabelPosition createRotatedLabelPosition( int labelPositionIndex, boolean fHorizontal )
    {
        ItemLabelPosition rotatedPosition = null;

        // Index 0 keeps upright text. Indices 1 to 3 rotate the text by -90 degrees, a quarter
        // turn clockwise on screen. Unknown indices return null.
        switch( labelPositionIndex )
        {
            case 0:
                if( fHorizontal )
                    rotatedPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
                else
                    rotatedPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
                break;
            case 1:
                // Unlike cases 0 and 3, this case ignores fHorizontal.
                rotatedPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -Math.PI / 2 );
                break;
            case 2: // center
                rotatedPosition = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -Math.PI / 2 );
                break;
            case 3:
                if( fHorizontal )
                    rotatedPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT, -Math.PI / 2 );
                else
                    rotatedPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT, -Math.PI / 2 );
                break;

        }

        return rotatedPosition;
    }

    /**
     * Creates bar label position.
     *
     * @param labelPositionIndex Index of the label position (0..3).
     * @param fHorizontal If set, the center position is used regardless of the index.
     * @param fOutside Selects between the two alternative anchors of an index.
     * @return Bar label position.
     */
    private static final ItemLabelPosition createBarLabelPosition( int labelPositionIndex, boolean fHorizontal, boolean fOutside )
    {
        ItemLabelPosition position = null;
        // Overriding the index here makes every stacked or horizontal caller land on the centre
        // case, whatever the requested index.
        if( fHorizontal )
            labelPositionIndex = 2; // use center

        // In cases 0, 1 and 3 the anchors mirror each other: OUTSIDE3 pairs with OUTSIDE9 and
        // INSIDE9 with INSIDE3. Unknown indices return null.
        switch( labelPositionIndex )
        {
            case 0:
                if( fOutside )
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_RIGHT );
                break;
            case 1:
                if( fOutside )
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_RIGHT );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_LEFT );
                break;
            case 2:
                position = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER );
                break;
            case 3:
                if( fOutside )
                    position = new ItemLabelPosition( ItemLabelAnchor.INSIDE9, TextAnchor.CENTER_LEFT );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.INSIDE3, TextAnchor.CENTER_RIGHT );
                break;
            default:
                break;
        }

        return position;
    }

    /**
     * Returns the default <tt>ItemLabelPosition</tt> object for bar charts.
     *
     * @param labelPositionIndex Index of the label position (0..3).
     * @param fHorizontal Indicates whether the rotated label positions are used for indices other than 0.
     * @param fOutside Selects between the two alternative anchors of an index.
     * @return The <tt>ItemLabelPosition</tt> object.
     */
    private static final ItemLabelPosition createLabelPositionForIndex( int labelPositionIndex, boolean fHorizontal, boolean fOutside )
    {
        ItemLabelPosition position = null;
        // Index 0 is handled directly, so the rotation never applies to it.
        if( labelPositionIndex == 0 )
        {
            if( fOutside )
                position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
            else
                position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
        }
        else
        {
            // The fOutside flag is passed on as the orientation flag of the helper, so it still
            // picks between the two anchor variants.
            if( fHorizontal )
                position = createRotatedLabelPosition( labelPositionIndex, fOutside );
            else
                position = createDefaultLabelPosition( labelPositionIndex, fOutside );
        }
        return position;
    }

    /**
     * Returns the default <tt>ItemLabelPosition</tt> object for stacked charts.
     *
     * @param labelPositionIndex Index of the label position (0..3).
     * @param fHorizontal Indicates whether the bar chart is displayed horizontally or vertically.
     * @return The <tt>ItemLabelPosition</tt> object.
     */
    private static final ItemLabelPosition createLabelPositionForSeries( int labelPositionIndex, boolean fHorizontal )
    {
        ItemLabelPosition position = null;

        // Indices 0 and 1 are forced to centre through createBarLabelPosition. Indices 2 and 3
        // both become the rotated centre. Any other index gives null.
        switch( labelPositionIndex )
        {
            case 0:
            case 1:
                // Because the second argument is true, the result is always the centre position,
                // and fHorizontal has no effect on it.
                position = createBarLabelPosition( labelPositionIndex, true, fHorizontal );
                break;
            case 2:
            case 3:
                // A literal 2 is passed on purpose, so index 3 (inside) is shown centred and
                // rotated as well.
                position = createRotatedLabelPosition( 2, fHorizontal );
                break;
            default:
                break;
        }

        return position;
    }

    /**
     * Maps the bar style values 11, 12 and 13 to the indices 1, 2 and 3; every other value is mapped to 0.
     *
     * @param barStyle The bar style value.
     * @return The corresponding bar style index.
     */
    public static final int toBarStyleIndex( int barStyle )
    {
        // For example, 12 maps to 2, while 10, 14 or a negative value map to 0.
        switch( barStyle )
        {
            case 11:
                return 1;
            case 12:
                return 2;
            case 13:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Returns the bar style code of an given bar style.
     *
     * @param barStyle The chart style whose number will be determined.
     * @return The number of the bar style.
     */
    public static final int getBarStyleCode( ChartStyle barStyle )
    {
        // The tests run in order, so a style that matches more than one branch takes the first
        // matching code. The resulting codes are 0 for 2D, 1 for 2D stacked, 2 for 2D percent, 3
        // for 3D, 4 for 3D stacked and 5 for 3D percent. Unknown styles return 0. A null barStyle
        // throws NullPointerException on equals.
        if( barStyle.equals( BarStyle.BAR2D_STACKED ) || barStyle.equals( ContinuousBarStyle.BAR_STACKED_DATE )
            || barStyle.equals( ContinuousBarStyle.BAR_STACKED_NUMBER ) )
            return 1;
        else if( barStyle.equals( BarStyle.BAR2D ) || barStyle instanceof StockStyle || barStyle instanceof ContinuousBarStyle )
            return 0;
        else if( barStyle.equals( BarStyle.BAR3D ) )
            return 3;
        else if( barStyle.equals( BarStyle.BAR3D_STACKED ) )
            return 4;
        else if( barStyle.equals( BarStyle.BAR2D_PERCENT ) )
            return 2;
        else if( barStyle.equals( BarStyle.BAR3D_PERCENT ) )
            return 5;
        else
            return 0;
    }

    /**
     * Returns the label position for series whose position is specified.
     *
     * @param fRotated Indicates whether the plot is rotated.
     * @param posIndex The label position index.
     * @param fCentered Selects between the two alternative anchors of an index.
     * @return The label position.
     */
    public static final ItemLabelPosition getSeriesLabelPosition( boolean fRotated, int posIndex, boolean fCentered )
    {
        // The result can be null when posIndex is outside 0 to 3.
        if( fRotated )
            return getOutsideLabelPosition( posIndex, fCentered );
        else
            return getStandardLabelPosition( posIndex, fCentered );
    }

    /**
     * Returns the label position for series in a rotated plot.
     *
     * @param posIndex the label position index.
     * @param fCentered Selects between the two alternative anchors of an index.
     * @return the label position.
     */
    public static final ItemLabelPosition getOutsideLabelPosition( int posIndex, boolean fCentered )
    {
        // fHorizontal=false keeps the requested index instead of forcing the centre.
        return createBarLabelPosition( posIndex, false, fCentered );
    }

    /**
     * Returns the label position for series in a plot that is not rotated.
     *
     * @param posIndex the label position index.
     * @param fCentered Selects between the two alternative anchors of an index.
     * @return the label position.
     */
    public static final ItemLabelPosition getStandardLabelPosition( int posIndex, boolean fCentered )
    {
        ItemLabelPosition position = null;
        // Case 0 is written out here with the same anchors that createDefaultLabelPosition
        // produces for index 0. An unknown index returns null.
        switch( posIndex )
        {
            case 0:
                if( fCentered )
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
                break;
            case 1:
            case 2:
            case 3:
                position = createDefaultLabelPosition( posIndex, fCentered );
                break;
            default:
        }

        return position;
    }

    /**
     * Returns the rotated label with the given index and alignment.
     *
     * @param fRotated Indicates whether the plot is rotated.
     * @param posIndex the label position index.
     * @param fCentered Selects between the two alternative anchors of an index.
     * @return the label position.
     */
    public static final ItemLabelPosition getRotatedLabelPosition( boolean fRotated, int posIndex, boolean fCentered )
    {
        if( fRotated )
            return getVerticalLabelPosition( posIndex, fCentered );
        else
            return getHorizontalLabelPosition( posIndex, fCentered );
    }

    /**
     * Returns the vertical label with the given index and alignment.
     *
     * @param posIndex Index of the label position.
     * @param fAlternate fAlternate rotation.
     * @return Vertical label position.
     */
    public static final ItemLabelPosition getVerticalLabelPosition( int posIndex, boolean fAlternate )
    {
        ItemLabelPosition position = null;
        // All cases rotate the text by -90 degrees and use the side anchors OUTSIDE3, OUTSIDE9,
        // INSIDE9 or INSIDE3 of a rotated plot. An unknown index returns null.
        switch( posIndex )
        {
            case 0:
                if( fAlternate )
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -Math.PI / 2 );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER, -Math.PI / 2 );
                break;
            case 1:
                if( fAlternate )
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER, -Math.PI / 2 );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -Math.PI / 2 );
                break;
            case 2: // center
                position = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -Math.PI / 2 );
                break;
            // This is the last case, so it needs no break.
            case 3: // inside
                if( fAlternate )
                    position = new ItemLabelPosition( ItemLabelAnchor.INSIDE9, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -Math.PI / 2 );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.INSIDE3, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER, -Math.PI / 2 );
        }

        return position;
    }

    /**
     * Returns the horizontal label with the given index and alignment.
     *
     * @param posIndex the label position index
     * @param fAlternate alternate rotation.
     * @return the label position.
     */
    public static final ItemLabelPosition getHorizontalLabelPosition( int posIndex, boolean fAlternate )
    {
        ItemLabelPosition position = null;
        // All cases rotate the text by -90 degrees and use the top or bottom anchors. Case 3 uses
        // the same outside anchors as case 1 with the choices swapped. An unknown index returns
        // null.
        switch( posIndex )
        {
            case 0:
                if( fAlternate )
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.CENTER_LEFT, TextAnchor.CENTER_LEFT, -Math.PI / 2 );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT, -Math.PI / 2 );
                break;
            case 1:
                if( fAlternate )
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT, -Math.PI / 2 );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT, -Math.PI / 2 );
                break;
            case 2: // center
                position = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -Math.PI / 2 );
                break;
            case 3:
                if( fAlternate )
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT, -Math.PI / 2 );
                else
                    position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT, -Math.PI / 2 );
                break;
            default:
        }

        return position;
    }
}
