package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.format.FormatingProperties;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A pie or ring plot, or a plot of one pie for each series.
 */
@PublicApi
public class PiePlot extends AbstractPlot {

    /**
     * What the legend items of a pie show: the name of the section, with its value or its percentage.
     */
    public static final class LegendLayout implements Serializable {

        /** The name of the section. */
        public static final LegendLayout NAME = new LegendLayout( "LegendLayout.NAME", "{0}" );

        /** The name and the value of the section. */
        public static final LegendLayout NAME_VALUE = new LegendLayout( "LegendLayout.NAME_VALUE", "{0} {1}" );

        /** The name and the percentage of the section. */
        public static final LegendLayout NAME_PERCENT = new LegendLayout( "LegendLayout.NAME_PERCENT", "{0} {2}" );

        /**
         * Must be declared after the constants and list every layout, because forName searches
         * only this array.
         */
        private static final LegendLayout[] ALL = { NAME, NAME_VALUE, NAME_PERCENT };

        private final String name;

        private final String pattern;

        private LegendLayout( String name, String pattern ) {
            this.name = name;
            this.pattern = pattern;
        }

        /**
         * Returns the layout with the given name.
         *
         * @param name the name
         * @return the layout or null if unknown
         */
        @Nullable
        public static LegendLayout forName( String name ) {
            // Matches the name that toString writes to XML. An unknown or null name returns null,
            // because equals(null) is false.
            for( LegendLayout layout : ALL ) {
                if( layout.name.equals( name ) ) {
                    return layout;
                }
            }
            return null;
        }

        /**
         * Sets the legend labels of a pie plot.
         *
         * @param plot the pie plot of the chart library
         * @param settings the plot settings, for the value format
         * @param locale the locale of the numbers
         */
        public void apply( @Nonnull org.jfree.chart.plot.PiePlot plot, @Nonnull PiePlot settings, @Nonnull Locale locale ) {
            // In the pattern, {0} is the section name, {1} the value and {2} the percentage. The
            // value format comes from the plot settings, and the percentage format from the
            // locale.
            plot.setLegendLabelGenerator( new StandardPieSectionLabelGenerator( pattern, settings.getValueFormat( locale ),
                                                                                NumberFormat.getPercentInstance( locale ) ) );
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals( Object obj ) {
            // Equality depends only on the name, which toString returns. This class has no
            // readResolve, so a deserialized layout is equal to the constant but is a different
            // object.
            return obj instanceof LegendLayout && name.equals( obj.toString() );
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    /**
     * The type is ChartStyle because two style families are allowed. setStyle restricts the value
     * to those two.
     */
    private ChartStyle style;

    /**
     * The default moves expanded sections out by 20% of the radius.
     */
    private double expandPercent = 0.2;

    /**
     * An empty array means no section is expanded. The getter and setter both copy the array, so
     * callers cannot change this field.
     */
    private int[] sectionIndexes = new int[0];

    private int itemLabelBackColor = -1;

    private double itemLabelGap = 0.05;

    private boolean drawItemLabelOutline = true;

    private int itemLabelOutlineColor = 0x808080;

    private int itemLabelOutlineStyle = 1;

    /**
     * The default of 10 twips is half a point.
     */
    private int itemLabelOutlineWidth = 10;

    private double rotationAngle = 90;

    /**
     * The default is 30% of the radius. The setter keeps the value between 0 and 100.
     */
    private double sectionDepth = 30;

    private boolean ignoreZeroValues;

    private LegendLayout legendLayout = LegendLayout.NAME;

    /**
     * Creates a plot of a pie style or the multiple pie style.
     *
     * @param style the style
     */
    public PiePlot( @Nonnull ChartStyle style ) {
        // The constructor goes through setStyle, so a null style or a style of another family
        // throws IllegalArgumentException.
        setStyle( style );
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * @param style a {@link PieStyle} or {@link MultiplePieStyle}
     */
    public void setStyle( @Nonnull ChartStyle style ) {
        // A null style fails both instanceof checks, so it is rejected as well.
        if( !( style instanceof PieStyle ) && !( style instanceof MultiplePieStyle ) ) {
            throw new IllegalArgumentException( "A pie plot supports only pie styles." );
        }
        this.style = style;
    }

    /**
     * Returns the format of the values: the item label format if it is a number format.
     *
     * @param locale the locale
     * @return the format
     */
    @Nonnull
    NumberFormat getValueFormat( @Nonnull Locale locale ) {
        // This sets the time zone and locale on the object returned by getItemLabelFormat, then
        // returns that object. It relies on each call returning the same object.
        if( getItemLabelFormat() instanceof NumberFormat ) {
            getItemLabelFormat().setFormatingProperties( new FormatingProperties( TimeZone.getDefault(), locale, -1 ) );
            return (NumberFormat)getItemLabelFormat();
        }
        // Used when the item label format is not a NumberFormat, including when it is null.
        return NumberFormat.getNumberInstance( locale );
    }

    /**
     * Creates the label generator of the sections for the label settings.
     *
     * @param locale the locale of the numbers
     * @return the generator, null if no labels are shown
     */
    @Nullable
    public PieSectionLabelGenerator createLabelGenerator( @Nonnull Locale locale ) {
        // Returns null when neither the name nor the value is shown.
        if( !isShowLabel() && !isShowValue() ) {
            return null;
        }
        StringBuilder pattern = new StringBuilder();
        if( isShowLabel() ) {
            pattern.append( "{0}" );
        }
        if( isShowValue() ) {
            // For example, name and value with a percent format give "{0} {2}", and only a plain
            // value gives "{1}". A space is added only between two parts.
            pattern.append( pattern.length() > 0 ? " " : "" ).append( ChartUtils.isPercentFormat( getItemLabelFormat() ) ? "{2}" : "{1}" );
        }
        return new StandardPieSectionLabelGenerator( pattern.toString(), getValueFormat( locale ), NumberFormat.getPercentInstance( locale ) );
    }

    /**
     * @return how far the expanded sections are moved out, as fraction of the radius
     */
    public double getExpandPercent() {
        return expandPercent;
    }

    /**
     * @param percent how far the expanded sections are moved out, as fraction of the radius
     */
    public void setExpandPercent( double percent ) {
        this.expandPercent = percent;
    }

    /**
     * @return the indexes of the expanded sections
     */
    @Nonnull
    public int[] getSectionIndexes() {
        return sectionIndexes.clone();
    }

    /**
     * @param indexes the indexes of the expanded sections
     */
    public void setSectionIndexes( @Nonnull int[] indexes ) {
        this.sectionIndexes = indexes.clone();
    }

    /**
     * @return the background color of the item labels as report color, -1 for none
     */
    public int getItemLabelBackColor() {
        return itemLabelBackColor;
    }

    /**
     * @param color the background color of the item labels as report color, -1 for none
     */
    public void setItemLabelBackColor( int color ) {
        this.itemLabelBackColor = color;
    }

    /**
     * @return the gap between the labels and the pie as fraction of the plot width
     */
    public double getItemLabelGap() {
        return itemLabelGap;
    }

    /**
     * @param gap the gap between the labels and the pie as fraction of the plot width
     */
    public void setItemLabelGap( double gap ) {
        this.itemLabelGap = gap;
    }

    /**
     * @return whether the item labels have an outline and a link line to their section
     */
    public boolean isDrawItemLabelOutline() {
        return drawItemLabelOutline;
    }

    /**
     * @param draw whether the item labels have an outline and a link line to their section
     */
    public void setDrawItemLabelOutline( boolean draw ) {
        this.drawItemLabelOutline = draw;
    }

    /**
     * @return the outline color of the item labels as report color
     */
    public int getItemLabelOutlineColor() {
        return itemLabelOutlineColor;
    }

    /**
     * @param color the outline color of the item labels as report color
     */
    public void setItemLabelOutlineColor( int color ) {
        this.itemLabelOutlineColor = color;
    }

    /**
     * @return the line style of the item label outlines
     */
    public int getItemLabelOutlineStyle() {
        return itemLabelOutlineStyle;
    }

    /**
     * @param style the line style of the item label outlines
     */
    public void setItemLabelOutlineStyle( int style ) {
        // The check runs before the assignment, so if it throws, the old style stays.
        ChartUtils.checkLineStyle( style );
        this.itemLabelOutlineStyle = style;
    }

    /**
     * @return the width of the item label outlines in twips
     */
    public int getItemLabelOutlineWidth() {
        return itemLabelOutlineWidth;
    }

    /**
     * @param width the width of the item label outlines in twips
     */
    public void setItemLabelOutlineWidth( int width ) {
        this.itemLabelOutlineWidth = width;
    }

    /**
     * @return the angle in degrees where the first section starts
     */
    public double getRotationAngle() {
        return rotationAngle;
    }

    /**
     * @param angle the angle in degrees where the first section starts
     */
    public void setRotationAngle( double angle ) {
        this.rotationAngle = angle;
    }

    /**
     * @return the depth of a ring in percent of the radius
     */
    public double getSectionDepth() {
        return sectionDepth;
    }

    /**
     * @param depth the depth of a ring in percent of the radius, 0 to 100
     */
    public void setSectionDepth( double depth ) {
        // Both bounds, 0 and 100, are allowed. A rejected value leaves the field unchanged.
        if( depth < 0 || depth > 100 ) {
            throw new IllegalArgumentException( "The section depth must be between 0 and 100." );
        }
        this.sectionDepth = depth;
    }

    /**
     * @return whether sections with the value 0 or no value are left out
     */
    public boolean isIgnoreZeroValues() {
        return ignoreZeroValues;
    }

    /**
     * @param ignore whether sections with the value 0 or no value are left out
     */
    public void setIgnoreZeroValues( boolean ignore ) {
        this.ignoreZeroValues = ignore;
    }

    /**
     * @return what the legend items show
     */
    @Nonnull
    public LegendLayout getLegendLayout() {
        return legendLayout;
    }

    /**
     * @param layout what the legend items show
     */
    public void setLegendLayout( @Nonnull LegendLayout layout ) {
        this.legendLayout = layout;
    }

    @Override
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        ChartXmlUtils.appendValueElement( sb, indent, "ExpandPercent", String.valueOf( expandPercent ) );
        // For example, indexes {1, 3} are written as "1,3", and an empty array as an empty string.
        // readProperties maps both back.
        StringBuilder indexes = new StringBuilder();
        for( int index : sectionIndexes ) {
            indexes.append( indexes.length() > 0 ? "," : "" ).append( index );
        }
        ChartXmlUtils.appendValueElement( sb, indent, "ExpandedSections", indexes.toString() );
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelBackColor", String.valueOf( itemLabelBackColor ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelGap", String.valueOf( itemLabelGap ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelOutline", String.valueOf( drawItemLabelOutline ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelOutlineColor", String.valueOf( itemLabelOutlineColor ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelOutlineStyle", String.valueOf( itemLabelOutlineStyle ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelOutlineWidth", String.valueOf( itemLabelOutlineWidth ) );
        ChartXmlUtils.appendValueElement( sb, indent, "RotationAngle", String.valueOf( rotationAngle ) );
        ChartXmlUtils.appendValueElement( sb, indent, "SectionDepth", String.valueOf( sectionDepth ) );
        ChartXmlUtils.appendValueElement( sb, indent, "IgnoreZeroValues", String.valueOf( ignoreZeroValues ) );
        ChartXmlUtils.appendValueElement( sb, indent, "LegendLayout", legendLayout.toString() );
        return sb;
    }

    @Override
    public void readProperties( Element element, Chart2 chart ) {
        // The base properties are read first. Only direct child elements are visited, and names
        // not listed here are skipped by the default case.
        super.readProperties( element, chart );
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( !( nodes.item( i ) instanceof Element ) ) {
                continue;
            }
            Element child = (Element)nodes.item( i );
            String value = ChartXmlUtils.value( child );
            switch( child.getNodeName() ) {
                case "ExpandPercent":
                    // A malformed number throws NumberFormatException, and the remaining children
                    // are not read.
                    setExpandPercent( Double.parseDouble( value ) );
                    break;
                case "ExpandedSections":
                    // An empty string needs its own branch: "".split(",") yields one empty part,
                    // and Integer.parseInt would throw on it.
                    if( value.length() == 0 ) {
                        setSectionIndexes( new int[0] );
                    } else {
                        String[] parts = value.split( "," );
                        int[] indexes = new int[parts.length];
                        for( int k = 0; k < parts.length; k++ ) {
                            // Trimming accepts spaces after commas, as in "1, 3".
                            indexes[k] = Integer.parseInt( parts[k].trim() );
                        }
                        setSectionIndexes( indexes );
                    }
                    break;
                case "ItemLabelBackColor":
                    setItemLabelBackColor( Integer.parseInt( value ) );
                    break;
                case "ItemLabelGap":
                    setItemLabelGap( Double.parseDouble( value ) );
                    break;
                case "ItemLabelOutline":
                    // Any value other than "true" (ignoring case) gives false.
                    setDrawItemLabelOutline( Boolean.parseBoolean( value ) );
                    break;
                case "ItemLabelOutlineColor":
                    setItemLabelOutlineColor( Integer.parseInt( value ) );
                    break;
                case "ItemLabelOutlineStyle":
                    setItemLabelOutlineStyle( Integer.parseInt( value ) );
                    break;
                case "ItemLabelOutlineWidth":
                    setItemLabelOutlineWidth( Integer.parseInt( value ) );
                    break;
                case "RotationAngle":
                    setRotationAngle( Double.parseDouble( value ) );
                    break;
                case "SectionDepth":
                    // Goes through the setter, so a value outside 0 to 100 throws.
                    setSectionDepth( Double.parseDouble( value ) );
                    break;
                case "IgnoreZeroValues":
                    setIgnoreZeroValues( Boolean.parseBoolean( value ) );
                    break;
                case "LegendLayout":
                    LegendLayout layout = LegendLayout.forName( value );
                    // An unknown layout name keeps the current layout.
                    if( layout != null ) {
                        setLegendLayout( layout );
                    }
                    break;
                default:
            }
        }
    }
}
