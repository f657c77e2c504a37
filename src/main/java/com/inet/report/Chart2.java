package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.Legend;
import com.inet.report.chart.ReportChartBuilder;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jfree.data.general.Dataset;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * A chart element of a report. It draws the summaries of report fields with a plot of a chart
 * style, with a header title, subtitle, footnote and legend.
 */
@PublicApi
public class Chart2 extends Element implements BorderProperties, HyperlinkProperties {

    /** The orientation with vertical bars and categories along the width. */
    public static final String PLOT_ORIENTATION_VERTICAL = "PlotOrientation.VERTICAL";

    /** The orientation with horizontal bars and categories along the height. */
    public static final String PLOT_ORIENTATION_HORIZONTAL = "PlotOrientation.HORIZONTAL";

    private static final String TOKEN_PROPERTIES = "Chart2Properties";

    private ChartPlot plot;

    private ChartTitle headerTitle = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ) );

    private ChartTitle subtitle = new ChartTitle( new Font( "SansSerif", Font.PLAIN, 10 ) );

    private ChartTitle footnote = new ChartTitle( new Font( "SansSerif", Font.PLAIN, 8 ) );

    private Legend legend = new Legend();

    private String plotOrientation = PLOT_ORIENTATION_VERTICAL;

    private transient HashMap<Comparable<?>, Color> sameGroupColors;

    private transient int colorIndex;

    /**
     * Creates a chart with a 2D bar plot without data; used when a report is read.
     *
     * @param ren the renderer of the report
     * @param sec the section of the chart
     */
    Chart2( ReportRenderer<?> ren, Section sec ) {
        super( 42, ren, sec );
        subtitle.setShowAutoTitle( false );
        footnote.setShowAutoTitle( false );
        plot = BarStyle.BAR2D.getDefaultPlot();
    }

    /**
     * @return the plot: a single plot or combined plots
     */
    public ChartPlot getPlot() {
        return plot;
    }

    /**
     * Sets the plot.
     *
     * @param plot the plot
     */
    public void setPlot( @Nonnull ChartPlot plot ) {
        if( plot == null ) {
            throw new IllegalArgumentException( "Parameter 'plot' is null." );
        }
        resetReferences();
        this.plot = plot;
        setReferences();
    }

    /**
     * @return the title above the chart
     */
    @Nonnull
    public ChartTitle getHeaderTitle() {
        return headerTitle;
    }

    /**
     * @return the subtitle below the title
     */
    @Nonnull
    public ChartTitle getSubtitle() {
        return subtitle;
    }

    /**
     * @return the footnote below the chart
     */
    @Nonnull
    public ChartTitle getFootnote() {
        return footnote;
    }

    /**
     * @return the legend
     */
    @Nonnull
    public Legend getLegend() {
        return legend;
    }

    /**
     * @return the orientation, {@link #PLOT_ORIENTATION_VERTICAL} or {@link #PLOT_ORIENTATION_HORIZONTAL}
     */
    @Nonnull
    public String getPlotOrientation() {
        return plotOrientation;
    }

    /**
     * @param orientation {@link #PLOT_ORIENTATION_VERTICAL} or {@link #PLOT_ORIENTATION_HORIZONTAL}
     */
    public void setPlotOrientation( @Nonnull String orientation ) {
        if( !PLOT_ORIENTATION_VERTICAL.equals( orientation ) && !PLOT_ORIENTATION_HORIZONTAL.equals( orientation ) ) {
            throw new IllegalArgumentException( "Unknown plot orientation: " + orientation );
        }
        this.plotOrientation = orientation;
    }

    /**
     * Returns the colors of the group values that all instances of this chart share, so equal
     * groups get equal colors in every group section; null if the plot does not ask for it.
     *
     * @return the colors by group value, or null
     */
    @Nullable
    public HashMap<Comparable<?>, Color> getSameGroupColors() {
        boolean same = false;
        if( plot instanceof AbstractPlot ) {
            same = ( (AbstractPlot)plot ).isSameColorsForSameGroups();
        } else if( plot instanceof CombinedPlot ) {
            for( int i = 0; i < ( (CombinedPlot)plot ).size(); i++ ) {
                same |= ( (CombinedPlot)plot ).getPlot( i ).isSameColorsForSameGroups();
            }
        }
        if( !same ) {
            return null;
        }
        if( sameGroupColors == null ) {
            sameGroupColors = new HashMap<Comparable<?>, Color>();
        }
        return sameGroupColors;
    }

    /**
     * Returns the index of the next color for a new group value, counted over all instances of this chart.
     *
     * @return the index
     */
    public int nextColorIndex() {
        return colorIndex++;
    }

    /**
     * Draws the chart with given data, e.g. sample data in a designer.
     *
     * @param g2 the graphics
     * @param datasets one dataset for each plot
     * @param bounds the area of the chart
     */
    public void paint( Graphics2D g2, Dataset[] datasets, Rectangle2D bounds ) {
        ReportChartBuilder builder = new ReportChartBuilder( this );
        builder.setData( Boolean.TRUE, datasets );
        try {
            builder.draw( g2, bounds );
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Draws the chart with the data of the report, in pixels (a twip is 1/15 pixel), with the automatic titles of its
     * fields.
     *
     * @param g2 the graphics
     * @throws ReportException if the chart data can not be built
     */
    public void paintChart( Graphics2D g2 ) throws ReportException {
        plot.refreshAutoTitles( this );
        ReportChartBuilder builder = new ReportChartBuilder( this );
        builder.setData( null, null );
        builder.draw( g2, new Rectangle2D.Double( 0, 0, getWidth() / 15.0, getHeight() / 15.0 ) );
    }

    /**
     * Registers the formulas, fields and groups of the chart again, after they changed.
     */
    public void updateReferences() {
        resetReferences();
        setReferences();
    }

    /**
     * Returns the formulas, fields and groups the plot refers to.
     */
    private List<?> getChartReferences() {
        List<Object> list = new ArrayList<Object>();
        if( plot != null ) {
            list.addAll( plot.getReferencedObject() );
        }
        for( ChartTitle title : new ChartTitle[] { headerTitle, subtitle, footnote } ) {
            if( title.getTitleFormula() != null ) {
                list.add( title.getTitleFormula() );
            }
        }
        return list;
    }

    @Override
    public void setReferences() {
        super.setReferences();
        for( Object o : getChartReferences() ) {
            if( o instanceof FormulaField ) {
                ( (FormulaField)o ).setReferences();
            } else if( o instanceof ReferencedObject ) {
                ( (ReferencedObject)o ).addReferenceHolder( this );
                if( o instanceof SummaryField ) {
                    ( (SummaryField)o ).setReferences();
                }
            }
        }
    }

    @Override
    public void resetReferences() {
        super.resetReferences();
        for( Object o : getChartReferences() ) {
            if( o instanceof FormulaField ) {
                ( (FormulaField)o ).resetReferences();
            } else if( o instanceof ReferencedObject ) {
                ( (ReferencedObject)o ).removeReferenceHolder( this );
            }
        }
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return new ArrayList<ReportComponent>();
    }

    @Override
    void writeContent( PrintWriter writer, int indent ) {
        String tab = BaseUtils.getIndent( indent );
        int tabs = indent + 1;
        writer.print( tab + "<Element" + ReportXmlWriter.attribute( "type", getTypeAsString() ) + getPositionAndSizeXml() + ">\n" );
        writeCommonProperties( writer, tabs, defaultProperties );
        writeBorderProperties( writer, tabs, defaultProperties );
        writeHyperlinkProperties( writer, tabs );
        writeChartProperties( writer, tabs );
        writer.print( tab + "</Element>\n" );
    }

    /**
     * Writes the chart settings as Chart2Properties element.
     */
    private void writeChartProperties( PrintWriter writer, int indent ) {
        String tab = BaseUtils.getIndent( indent );
        StringBuilder attributes = new StringBuilder();
        ChartXmlUtils.appendAttribute( attributes, "orientation", plotOrientation );
        ChartXmlUtils.writeTag( writer, tab, TOKEN_PROPERTIES, attributes, false );
        StringBuilder sb = new StringBuilder();
        headerTitle.saveProperties( sb, indent + 1, "HeaderTitle" );
        subtitle.saveProperties( sb, indent + 1, "Subtitle" );
        footnote.saveProperties( sb, indent + 1, "Footnote" );
        legend.saveProperties( sb, indent + 1 );
        writer.print( sb );
        StringWriter plotXml = new StringWriter();
        PrintWriter pw = new PrintWriter( plotXml );
        plot.saveProperties( pw, indent + 1 );
        pw.flush();
        writer.print( plotXml );
        ChartXmlUtils.writeTag( writer, tab, TOKEN_PROPERTIES, null, true );
    }

    /**
     * Reads the chart settings from the Chart2Properties element.
     *
     * @param element the element
     */
    void readChartProperties( @Nonnull org.w3c.dom.Element element ) {
        String orientation = element.getAttribute( "orientation" );
        if( orientation.length() > 0 ) {
            setPlotOrientation( orientation );
        }
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( !( nodes.item( i ) instanceof org.w3c.dom.Element ) ) {
                continue;
            }
            org.w3c.dom.Element child = (org.w3c.dom.Element)nodes.item( i );
            try {
                switch( child.getNodeName() ) {
                    case "HeaderTitle":
                        headerTitle.readProperties( child, this );
                        break;
                    case "Subtitle":
                        subtitle.readProperties( child, this );
                        break;
                    case "Footnote":
                        footnote.readProperties( child, this );
                        break;
                    case "Legend":
                        legend.readProperties( child );
                        break;
                    case "Plot": {
                        AbstractPlot single = ChartXmlUtils.getChartStyle( child.getAttribute( "style" ) ).getDefaultPlot();
                        if( single == null ) {
                            throw new IllegalArgumentException( "Reading plot failed." );
                        }
                        single.readProperties( child, this );
                        plot = single;
                        break;
                    }
                    case CombinedPlot.TOKEN_COMBINED_PLOT: {
                        CombinedPlot combined = new CombinedPlot();
                        combined.readProperties( child, this );
                        plot = combined;
                        break;
                    }
                    default:
                }
            } catch( IllegalArgumentException e ) {
                BaseUtils.error( "Parsing Chart2 failed!" );
                BaseUtils.error( e );
            }
        }
        updateReferences();
    }

    @Override
    public NodeParser parseElement( XMLTag tag, String qName, Attributes atts, Map<String, Object> options ) throws FatalParserException {
        if( TOKEN_PROPERTIES.equals( qName ) ) {
            return new NodeParser() {

                @Override
                public NodeParser parseElement( XMLTag childTag, String name, Attributes attributes, Map<String, Object> map ) {
                    return null;
                }

                @Override
                public void parseText( String text, Map<String, Object> map ) {
                    // the properties are read as DOM
                }

                @Override
                public void parseEndElement( XMLTag childTag, String name, Map<String, Object> map ) {
                    // the properties are read as DOM
                }

                @Override
                public boolean isDOMParser() {
                    return true;
                }

                @Override
                public void parseDOM( Node ele, Map<String, Object> map ) {
                    readChartProperties( (org.w3c.dom.Element)ele );
                }
            };
        }
        return super.parseElement( tag, qName, atts, options );
    }
}
