package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The style of a chart plot, e.g. a stacked 3D bar chart. A style knows the plot that draws it
 * and the kinds of dataset it can show. Styles are constants identified by their name, e.g.
 * "BarStyle.BAR2D".
 */
@PublicApi
public abstract class ChartStyle implements Serializable {

    /**
     * The registry is keyed by name, so a later constant with an existing name replaces the
     * earlier one here.
     */
    private static final Map<String, ChartStyle> STYLES = new LinkedHashMap<String, ChartStyle>();

    private static final Class<?>[] STYLE_CLASSES = { BarStyle.class, LineStyle.class, AreaStyle.class, PieStyle.class, MultiplePieStyle.class,
                    GanttStyle.class, StockStyle.class, XYStyle.class, PolarStyle.class, Chart3DStyle.class, ContinuousBarStyle.class,
                    ContinuousLineStyle.class, ContinuousAreaStyle.class };

    private final String name;

    /**
     * Creates a style constant.
     *
     * @param name the name of the style
     */
    protected ChartStyle( String name ) {
        this.name = name;
        // Constants of different subclasses register while their classes are initialized, possibly
        // on different threads, so access to the map is synchronized.
        synchronized( STYLES ) {
            STYLES.put( name, this );
        }
    }

    /**
     * Returns the style with the given name.
     *
     * @param name the name, e.g. "BarStyle.BAR2D"
     * @return the style or null if unknown
     */
    @Nullable
    public static ChartStyle forName( String name ) {
        // A subclass registers its constants only once it is initialized. Without this loop, a
        // name from a class not yet used would be reported as unknown.
        for( Class<?> c : STYLE_CLASSES ) {
            try {
                // initializing the class registers its constants
                Class.forName( c.getName(), true, c.getClassLoader() );
            } catch( ClassNotFoundException e ) {
                throw new IllegalStateException( e );
            }
        }
        synchronized( STYLES ) {
            return STYLES.get( name );
        }
    }

    /**
     * Returns a new plot of this style with its default settings.
     *
     * @return the plot
     */
    public abstract AbstractPlot getDefaultPlot();

    /**
     * Returns new, empty datasets of every kind this style can show.
     *
     * @param chart the chart the datasets belong to
     * @return the datasets
     */
    public abstract List getAllowedDatasets( Chart2 chart );

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals( Object object ) {
        // Styles are equal by name alone, which is what lets readResolve find the matching
        // constant. hashCode uses the name too, to stay consistent with equals.
        return object instanceof ChartStyle && name.equals( object.toString() );
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
