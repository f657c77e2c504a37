package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartPropertyFormulas;
import com.inet.report.ChartUtils;
import com.inet.report.DChartUtilities;
import com.inet.report.FormulaField;
import com.inet.report.SummaryField;
import com.inet.report.chart.ReportChartBuilder;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetFields;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FormatingProperties;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The settings of a single chart plot: its dataset, colors, outline, item shapes and item labels.
 * The subclasses add the settings of their kind of plot, e.g. the axes.
 */
@PublicApi
public abstract class AbstractPlot implements ChartPlot, Serializable {

    /**
     * The colors of the series when the plot sets no colors of its own.
     */
    public static final Color[] DEFAULT_COLOR_SEQUENCE = { new Color( 0x33, 0x66, 0xCC ), new Color( 0xDC, 0x39, 0x12 ),
                    new Color( 0xFF, 0x99, 0x00 ), new Color( 0x10, 0x96, 0x18 ), new Color( 0x99, 0x00, 0x99 ), new Color( 0x00, 0x99, 0xC6 ),
                    new Color( 0xDD, 0x44, 0x77 ), new Color( 0x66, 0xAA, 0x00 ), new Color( 0xB8, 0x2E, 0x2E ), new Color( 0x31, 0x63, 0x95 ),
                    new Color( 0x99, 0x44, 0x99 ), new Color( 0x22, 0xAA, 0x99 ) };

    /**
     * The direction of the color gradient of the items.
     */
    public enum GradientSetting {
        /** The gradient runs from left to right. */
        GradientHorizontal,
        /** The gradient runs from top to bottom. */
        GradientVertical
    }

    private static final String TOKEN_PLOT = "Plot";

    private BaseDataset dataset;

    private Color[] colorSequence;

    private FormulaField colorFormula;

    private FormulaField itemLabelFormatFormula;

    private int backColor = 0xFFFFFF;

    private float foregroundAlpha = 1.0f;

    private GradientSetting gradientSetting;

    private Font itemLabelFont = new Font( "SansSerif", Font.PLAIN, 8 );

    private int itemLabelColor = 0;

    private ChartFormat itemLabelFormat;

    private ItemShape itemShape = new ItemShape( ItemShape.DEFAULT, 1.0 );

    private int outlineColor = 0;

    private int outlineStyle = 1;

    /**
     * Twips are 1/20 point, so the default of 10 is half a point.
     */
    private int outlineWidth = 10;

    private boolean drawOutline = true;

    private boolean colorBySeries = true;

    private boolean sameColorsForSameGroups;

    private boolean showLabel;

    private boolean showValue;

    /**
     * Returns the style of the plot.
     *
     * @return the style
     */
    public abstract ChartStyle getStyle();

    @Override
    public BaseDataset getDataset() {
        return dataset;
    }

    /**
     * Sets the dataset. It must be one of the kinds the style allows.
     *
     * @param dataset the dataset
     */
    public void setDataset( @Nullable BaseDataset dataset ) {
        this.dataset = dataset;
    }

    /**
     * @return the colors of the series, null for the default colors
     */
    @Nullable
    public Color[] getColorSequence() {
        return colorSequence;
    }

    /**
     * @param colors the colors of the series, null for the default colors
     */
    public void setColorSequence( @Nullable Color[] colors ) {
        // The array is copied, so changing the caller's array later does not change the plot.
        this.colorSequence = colors == null ? null : colors.clone();
    }

    /**
     * @return the formula that gives the color of each item, or null
     */
    @Nullable
    public FormulaField getColorFormula() {
        return colorFormula;
    }

    /**
     * @param formula the formula that gives the color of each item, or null
     */
    public void setColorFormula( @Nullable FormulaField formula ) {
        if( colorFormula != null ) {
            // The formula being replaced has its references reset before it is dropped. Passing
            // null only clears it.
            colorFormula.resetReferences();
        }
        this.colorFormula = formula;
    }

    /**
     * @return the formula that formats the item labels, or null
     */
    @Nullable
    public FormulaField getItemLabelFormatFormula() {
        return itemLabelFormatFormula;
    }

    /**
     * @param formula the formula that formats the item labels, or null
     */
    public void setItemLabelFormatFormula( @Nullable FormulaField formula ) {
        if( itemLabelFormatFormula != null ) {
            // The formula being replaced has its references reset before it is dropped, the same
            // as for the color formula.
            itemLabelFormatFormula.resetReferences();
        }
        this.itemLabelFormatFormula = formula;
    }

    /**
     * @return the background color of the plot area as report color
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * @param color the background color of the plot area as report color
     */
    public void setBackColor( int color ) {
        this.backColor = color;
    }

    /**
     * @return the alpha of the items, 0 to 1
     */
    public float getForegroundAlpha() {
        return foregroundAlpha;
    }

    /**
     * @param alpha the alpha of the items, 0 to 1
     */
    public void setForegroundAlpha( float alpha ) {
        if( alpha < 0 || alpha > 1 ) {
            throw new IllegalArgumentException( "The alpha must be between 0 and 1." );
        }
        this.foregroundAlpha = alpha;
    }

    /**
     * @return the color gradient of the items, null for plain colors
     */
    @Nullable
    public GradientSetting getGradientSetting() {
        return gradientSetting;
    }

    /**
     * @param setting the color gradient of the items, null for plain colors
     */
    public void setGradientSetting( @Nullable GradientSetting setting ) {
        this.gradientSetting = setting;
    }

    /**
     * @return the font of the item labels
     */
    @Nonnull
    public Font getItemLabelFont() {
        return itemLabelFont;
    }

    /**
     * @param font the font of the item labels
     */
    public void setItemLabelFont( @Nonnull Font font ) {
        this.itemLabelFont = font;
    }

    /**
     * @return the color of the item labels as report color
     */
    public int getItemLabelColor() {
        return itemLabelColor;
    }

    /**
     * @param color the color of the item labels as report color
     */
    public void setItemLabelColor( int color ) {
        this.itemLabelColor = color;
    }

    /**
     * @return the format of the values in the item labels, null for the default
     */
    @Nullable
    public ChartFormat getItemLabelFormat() {
        return itemLabelFormat;
    }

    /**
     * @param format the format of the values in the item labels, null for the default
     */
    public void setItemLabelFormat( @Nullable ChartFormat format ) {
        this.itemLabelFormat = format;
    }

    /**
     * @return the shape of the data points and legend items
     */
    @Nonnull
    public ItemShape getItemShape() {
        return itemShape;
    }

    /**
     * @param shape the shape of the data points and legend items
     */
    public void setItemShape( @Nonnull ItemShape shape ) {
        this.itemShape = shape;
    }

    /**
     * @return the outline color of the items as report color
     */
    public int getOutlineColor() {
        return outlineColor;
    }

    /**
     * @param color the outline color of the items as report color
     */
    public void setOutlineColor( int color ) {
        this.outlineColor = color;
    }

    /**
     * @return the line style of the outlines
     */
    public int getOutlineStyle() {
        return outlineStyle;
    }

    /**
     * @param style the line style of the outlines
     */
    public void setOutlineStyle( int style ) {
        ChartUtils.checkLineStyle( style );
        this.outlineStyle = style;
    }

    /**
     * @return the width of the outlines in twips
     */
    public int getOutlineWidth() {
        return outlineWidth;
    }

    /**
     * @param width the width of the outlines in twips
     */
    public void setOutlineWidth( int width ) {
        this.outlineWidth = width;
    }

    /**
     * @return whether the items have outlines
     */
    public boolean isDrawOutline() {
        return drawOutline;
    }

    /**
     * @param draw whether the items have outlines
     */
    public void setDrawOutline( boolean draw ) {
        this.drawOutline = draw;
    }

    /**
     * @return whether the items are colored by series (true) or by category (false)
     */
    public boolean isColorBySeries() {
        return colorBySeries;
    }

    /**
     * @param bySeries whether the items are colored by series (true) or by category (false)
     */
    public void setColorBySeries( boolean bySeries ) {
        this.colorBySeries = bySeries;
    }

    /**
     * @return whether the same groups get the same colors in all charts of a group section
     */
    public boolean isSameColorsForSameGroups() {
        return sameColorsForSameGroups;
    }

    /**
     * @param same whether the same groups get the same colors in all charts of a group section
     */
    public void setSameColorsForSameGroups( boolean same ) {
        this.sameColorsForSameGroups = same;
    }

    /**
     * @return whether the item labels show the names of the items
     */
    public boolean isShowLabel() {
        return showLabel;
    }

    /**
     * @param show whether the item labels show the names of the items
     */
    public void setShowLabel( boolean show ) {
        this.showLabel = show;
    }

    /**
     * @return whether the item labels show the values
     */
    public boolean isShowValue() {
        return showValue;
    }

    /**
     * @param show whether the item labels show the values
     */
    public void setShowValue( boolean show ) {
        this.showValue = show;
    }

    /**
     * Creates the item label generator of category plots for the label settings.
     *
     * @param properties the locale and time zone of the report
     * @return the generator, null if no labels are shown
     */
    @Nullable
    public CategoryItemLabelGenerator createCategoryItemLabelGenerator( @Nonnull FormatingProperties properties ) {
        // Only the locale of the properties is used here.
        return ChartUtils.createItemLabelGenerator( this, properties.getLocale() );
    }

    /**
     * Returns the name of the first data field and the names of the groups, for automatic titles.
     *
     * @return the names: index 0 the data field, 1 the category group, 2 the series group; empty if not present
     */
    @Nonnull
    protected String[] getAutoTitleNames() {
        // Entries are never null but empty when absent, because refreshAutoTitles checks their
        // length.
        String[] names = { "", "", "" };
        if( dataset == null ) {
            return names;
        }
        SummaryField[] sums = DatasetFields.getSummaryFields( dataset );
        if( sums.length > 0 && sums[0] != null ) {
            names[0] = sums[0].getName();
        }
        com.inet.report.Group[] groups = DatasetFields.getGroups( dataset );
        // Only the first two groups count. Group 0 becomes names[1] (category) and group 1 becomes
        // names[2] (series). Further groups are ignored.
        for( int i = 0; i < groups.length && i < 2; i++ ) {
            if( groups[i] != null && groups[i].getField() != null ) {
                names[i + 1] = DChartUtilities.getFieldName( groups[i].getField() );
            }
        }
        return names;
    }

    /**
     * Returns the names of all data fields of the dataset, for automatic titles.
     *
     * @return the names in dataset order
     */
    @Nonnull
    protected List<String> getDataFieldNames() {
        List<String> names = new ArrayList<String>();
        if( dataset != null ) {
            for( SummaryField sum : DatasetFields.getSummaryFields( dataset ) ) {
                // Null entries are skipped, so the list can be shorter than the dataset's summary
                // fields.
                if( sum != null ) {
                    names.add( sum.getName() );
                }
            }
        }
        return names;
    }

    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        String[] names = getAutoTitleNames();
        StringBuilder title = new StringBuilder( names[0] );
        for( int i = 1; i < names.length; i++ ) {
            if( names[i].length() > 0 ) {
                // Non-empty names are joined with " / ", and the separator is left out before the
                // first name. Data "Sales", category "Region" and no series give "Sales / Region".
                // No data name, "Region" and "Year" give "Region / Year".
                title.append( title.length() > 0 ? " / " : "" ).append( names[i] );
            }
        }
        ReportChartBuilder.setAutoTitle( chart.getHeaderTitle(), title.toString() );
    }

    /**
     * Returns all the properties to save for this plot.
     *
     * @param indent indentation level
     * @return the built string of all properties
     */
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = new StringBuilder();
        // A null sequence writes no element, so reading it back leaves the sequence null and the
        // default colors apply.
        if( colorSequence != null ) {
            StringBuilder colors = new StringBuilder();
            for( Color c : colorSequence ) {
                // Each color is written as its signed ARGB int, and reading passes hasAlpha true,
                // so transparency survives the round trip. The opaque first default color 0x3366CC
                // is written as 0xFF3366CC, which is -13408564.
                colors.append( colors.length() > 0 ? "," : "" ).append( c.getRGB() );
            }
            ChartXmlUtils.appendValueElement( sb, indent, "ColorSequence", colors.toString() );
        }
        ChartXmlUtils.appendValueElement( sb, indent, "BackColor", String.valueOf( backColor ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ForegroundAlpha", String.valueOf( foregroundAlpha ) );
        if( gradientSetting != null ) {
            // The constant name is written and read back with valueOf. Renaming a constant makes
            // saved reports fail to load with an IllegalArgumentException.
            ChartXmlUtils.appendValueElement( sb, indent, "Gradient", gradientSetting.name() );
        }
        ChartXmlUtils.writeFont( sb, indent, "ItemLabelFont", itemLabelFont );
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelColor", String.valueOf( itemLabelColor ) );
        ChartXmlUtils.writeFormat( sb, indent, "ItemLabelFormat", itemLabelFormat );
        sb.append( BaseUtils.getIndent( indent ) ).append( "<ItemShape " );
        // The shape is saved as two attributes rather than a value element. Case "ItemShape" reads
        // those same attributes.
        ChartXmlUtils.appendAttribute( sb, "type", String.valueOf( itemShape.getShapeType() ) );
        ChartXmlUtils.appendAttribute( sb, "size", String.valueOf( itemShape.getShapeSize() ) );
        sb.append( "/>\n" );
        ChartXmlUtils.appendValueElement( sb, indent, "OutlineColor", String.valueOf( outlineColor ) );
        ChartXmlUtils.appendValueElement( sb, indent, "OutlineStyle", String.valueOf( outlineStyle ) );
        ChartXmlUtils.appendValueElement( sb, indent, "OutlineWidth", String.valueOf( outlineWidth ) );
        ChartXmlUtils.appendValueElement( sb, indent, "DrawOutline", String.valueOf( drawOutline ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ColorBySeries", String.valueOf( colorBySeries ) );
        ChartXmlUtils.appendValueElement( sb, indent, "SameColorsForSameGroups", String.valueOf( sameColorsForSameGroups ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ShowLabel", String.valueOf( showLabel ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ShowValue", String.valueOf( showValue ) );
        if( colorFormula != null ) {
            // These property names must match the ones passed to readPropertyFormula when reading.
            ChartPropertyFormulas.appendPropertyFormula( sb, indent, colorFormula, "chartColor" );
        }
        if( itemLabelFormatFormula != null ) {
            ChartPropertyFormulas.appendPropertyFormula( sb, indent, itemLabelFormatFormula, "chartItemLabelFormat" );
        }
        return sb;
    }

    /**
     * Writes the axes of the plot. Plots with axes override this.
     *
     * @param pw the writer
     * @param indent indentation level
     */
    protected void saveAxes( PrintWriter pw, int indent ) {
        // a plot without axes writes nothing here
    }

    /**
     * Takes an axis read from the report file. Plots with axes override this.
     *
     * @param name the element name of the axis, e.g. "CategoryAxis"
     * @param element the element of the axis
     * @param chart the chart
     */
    protected void readAxis( String name, Element element, Chart2 chart ) {
        // Only warns, so a report with an unexpected axis element still loads.
        BaseUtils.warning( "Chart plot " + getStyle() + " has no axis " + name );
    }

    @Override
    public void saveProperties( PrintWriter pw, int indent ) {
        String spaces = BaseUtils.getIndent( indent );
        StringBuilder attributes = new StringBuilder();
        ChartXmlUtils.appendAttribute( attributes, "style", getStyle().toString() );
        // The plot element holds the properties first, then the axes, then the dataset, and the
        // same tag name closes it.
        ChartXmlUtils.writeTag( pw, spaces, TOKEN_PLOT, attributes, false );
        pw.print( buildProperties( indent + 1 ) );
        saveAxes( pw, indent + 1 );
        if( dataset != null ) {
            dataset.saveProperties( pw, indent + 1 );
        }
        ChartXmlUtils.writeTag( pw, spaces, TOKEN_PLOT, null, true );
    }

    @Override
    public void readProperties( Element element, Chart2 chart ) {
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( !( nodes.item( i ) instanceof Element ) ) {
                continue;
            }
            Element child = (Element)nodes.item( i );
            String value = ChartXmlUtils.value( child );
            String name = child.getNodeName();
            // The switch dispatches by element name, so the order of the elements does not matter.
            // Unknown names are skipped. A value that fails to parse throws and stops the reading.
            switch( name ) {
                case "ColorSequence":
                    String[] parts = value.split( "," );
                    Color[] colors = new Color[parts.length];
                    for( int k = 0; k < parts.length; k++ ) {
                        // Integer.parseInt accepts the negative values that getRGB writes for
                        // colors with alpha 128 or more. The second argument keeps the alpha from
                        // the high byte.
                        colors[k] = new Color( Integer.parseInt( parts[k].trim() ), true );
                    }
                    setColorSequence( colors );
                    break;
                case "BackColor":
                    setBackColor( Integer.parseInt( value ) );
                    break;
                case "ForegroundAlpha":
                    // An alpha outside 0 to 1 in the file throws here, as in the setter.
                    setForegroundAlpha( Float.parseFloat( value ) );
                    break;
                case "Gradient":
                    setGradientSetting( GradientSetting.valueOf( value ) );
                    break;
                case "ItemLabelFont":
                    // The current font is passed as the fallback for the parts the element does
                    // not give.
                    setItemLabelFont( ChartXmlUtils.readFont( child, itemLabelFont ) );
                    break;
                case "ItemLabelColor":
                    setItemLabelColor( Integer.parseInt( value ) );
                    break;
                case "ItemLabelFormat":
                    setItemLabelFormat( ChartXmlUtils.readFormat( child ) );
                    break;
                case "ItemShape":
                    setItemShape( new ItemShape( Integer.parseInt( child.getAttribute( "type" ) ), Double.parseDouble( child.getAttribute( "size" ) ) ) );
                    break;
                case "OutlineColor":
                    setOutlineColor( Integer.parseInt( value ) );
                    break;
                case "OutlineStyle":
                    setOutlineStyle( Integer.parseInt( value ) );
                    break;
                case "OutlineWidth":
                    setOutlineWidth( Integer.parseInt( value ) );
                    break;
                case "DrawOutline":
                    setDrawOutline( Boolean.parseBoolean( value ) );
                    break;
                case "ColorBySeries":
                    setColorBySeries( Boolean.parseBoolean( value ) );
                    break;
                case "SameColorsForSameGroups":
                    setSameColorsForSameGroups( Boolean.parseBoolean( value ) );
                    break;
                case "ShowLabel":
                    setShowLabel( Boolean.parseBoolean( value ) );
                    break;
                case "ShowValue":
                    setShowValue( Boolean.parseBoolean( value ) );
                    break;
                case "Dataset":
                    setDataset( BaseDataset.read( child, chart ) );
                    break;
                case "CategoryAxis":
                case "DataAxis":
                case "SeriesAxis":
                    // The base class only warns about axis elements, and plots with axes override
                    // readAxis to take them.
                    readAxis( name, child, chart );
                    break;
                default:
            }
        }
        // The formulas are looked up in the whole child list after the loop, not inside the
        // switch, so their position among the other elements does not matter.
        FormulaField ff = ChartPropertyFormulas.readPropertyFormula( nodes, chart, "chartColor" );
        if( ff != null ) {
            setColorFormula( ff );
            // Runs only when a formula was found, so the chart takes up the new formula's
            // references right after it is set.
            chart.updateReferences();
        }
        ff = ChartPropertyFormulas.readPropertyFormula( nodes, chart, "chartItemLabelFormat" );
        if( ff != null ) {
            setItemLabelFormatFormula( ff );
            chart.updateReferences();
        }
    }

    @Override
    public List getReferencedObject() {
        // The formulas come first, then the objects the dataset references.
        List<Object> list = new ArrayList<Object>();
        if( colorFormula != null ) {
            list.add( colorFormula );
        }
        if( itemLabelFormatFormula != null ) {
            list.add( itemLabelFormatFormula );
        }
        if( dataset != null ) {
            list.addAll( dataset.getReferencedObjects() );
        }
        return list;
    }
}
