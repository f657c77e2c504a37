package com.inet.report.chart;

import com.inet.report.chart.plot.AbstractPlot;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The colors that the data of a chart fixes for its series or categories, e.g. from a color
 * formula or from the colors of the same groups in other charts, in the order the keys appear.
 */
public class ChartColorMap implements Serializable {

    /**
     * A LinkedHashMap keeps the order of getColors(); setting a key again replaces its color but
     * keeps its first position.
     */
    private final Map<Comparable<Object>, Color> colors = new LinkedHashMap<Comparable<Object>, Color>();

    private AbstractPlot.GradientSetting gradientSetting;

    /**
     * Sets the color of a key.
     *
     * @param key the series or category key
     * @param color the color
     */
    public void setColor( Comparable<Object> key, Color color ) {
        colors.put( key, color );
    }

    /**
     * Returns the color of a key.
     *
     * @param key the series or category key
     * @return the color or null if the key has none
     */
    @Nullable
    public Color getColor( Comparable<?> key ) {
        // Looked up by equals of the key, so any Comparable may be passed.
        return colors.get( key );
    }

    /**
     * Returns the colors in the order their keys were added.
     *
     * @return the colors
     */
    public List<Color> getColors() {
        // A copy; changing the list does not change the map.
        return new ArrayList<Color>( colors.values() );
    }

    /**
     * @param setting the gradient of the items, null for plain colors
     */
    public void setGradientSetting( @Nullable AbstractPlot.GradientSetting setting ) {
        this.gradientSetting = setting;
    }

    /**
     * @return the gradient of the items, null for plain colors
     */
    @Nullable
    public AbstractPlot.GradientSetting getGradientSetting() {
        return gradientSetting;
    }
}
