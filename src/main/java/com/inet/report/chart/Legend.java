package com.inet.report.chart;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;

import java.awt.Font;
import java.io.Serializable;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The legend of a chart: its place, font, colors and outline.
 */
@PublicApi
public class Legend implements Serializable {

    /**
     * These defaults hold for a new legend. They also stay for any attribute absent on reading,
     * because readProperties only sets what is present.
     */
    private LegendPlacement legendPlacement = LegendPlacement.RIGHT;

    private Font legendFont = new Font( "SansSerif", Font.PLAIN, 10 );

    private int legendColor = 0;

    private int backColor = 0xFFFFFF;

    private boolean drawOutline = true;

    private int outlineColor = 0x808080;

    private int outlineStyle = 1;

    /**
     * 10 twips is half a point, since a twip is a twentieth of a point.
     */
    private int outlineWidth = 10;

    /**
     * @return the place of the legend
     */
    @Nonnull
    public LegendPlacement getLegendPlacement() {
        return legendPlacement;
    }

    /**
     * @param placement the place of the legend, {@link LegendPlacement#NONE} for no legend
     */
    public void setLegendPlacement( @Nonnull LegendPlacement placement ) {
        this.legendPlacement = placement;
    }

    /**
     * @return the font of the items
     */
    @Nonnull
    public Font getLegendFont() {
        return legendFont;
    }

    /**
     * @param font the font of the items
     */
    public void setLegendFont( @Nonnull Font font ) {
        this.legendFont = font;
    }

    /**
     * @return the text color of the items as report color
     */
    public int getLegendColor() {
        return legendColor;
    }

    /**
     * @param color the text color of the items as report color
     */
    public void setLegendColor( int color ) {
        this.legendColor = color;
    }

    /**
     * @return the background color as report color
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * @param color the background color as report color
     */
    public void setBackColor( int color ) {
        this.backColor = color;
    }

    /**
     * @return whether the legend has an outline
     */
    public boolean isDrawOutline() {
        return drawOutline;
    }

    /**
     * @param draw whether the legend has an outline
     */
    public void setDrawOutline( boolean draw ) {
        this.drawOutline = draw;
    }

    /**
     * @return the outline color as report color
     */
    public int getOutlineColor() {
        return outlineColor;
    }

    /**
     * @param color the outline color as report color
     */
    public void setOutlineColor( int color ) {
        this.outlineColor = color;
    }

    /**
     * @return the line style of the outline
     */
    public int getOutlineStyle() {
        return outlineStyle;
    }

    /**
     * @param style the line style of the outline
     */
    public void setOutlineStyle( int style ) {
        this.outlineStyle = style;
    }

    /**
     * @return the width of the outline in twips
     */
    public int getOutlineWidth() {
        return outlineWidth;
    }

    /**
     * @param width the width of the outline in twips
     */
    public void setOutlineWidth( int width ) {
        this.outlineWidth = width;
    }

    /**
     * Appends the properties of the legend as a Legend element.
     *
     * @param sb the builder
     * @param indent the indentation level
     */
    public void saveProperties( @Nonnull StringBuilder sb, int indent ) {
        // The attribute names here must match those readProperties looks up. Renaming one on
        // either side loses that value when a saved file is loaded.
        sb.append( BaseUtils.getIndent( indent ) ).append( "<Legend " );
        ChartXmlUtils.appendAttribute( sb, "placement", legendPlacement.toString() );
        ChartXmlUtils.appendAttribute( sb, "color", String.valueOf( legendColor ) );
        ChartXmlUtils.appendAttribute( sb, "backColor", String.valueOf( backColor ) );
        ChartXmlUtils.appendAttribute( sb, "outline", String.valueOf( drawOutline ) );
        ChartXmlUtils.appendAttribute( sb, "outlineColor", String.valueOf( outlineColor ) );
        ChartXmlUtils.appendAttribute( sb, "outlineStyle", String.valueOf( outlineStyle ) );
        ChartXmlUtils.appendAttribute( sb, "outlineWidth", String.valueOf( outlineWidth ) );
        sb.append( ">\n" );
        // writeFont writes nothing for a null font. The Legend then has no Font child, and reading
        // keeps the current font.
        ChartXmlUtils.writeFont( sb, indent + 1, "Font", legendFont );
        sb.append( BaseUtils.getIndent( indent ) ).append( "</Legend>\n" );
    }

    /**
     * Reads the properties of the legend from its element.
     *
     * @param element the Legend element
     */
    public void readProperties( @Nonnull Element element ) {
        // An unknown or missing placement yields null from forName and leaves the current
        // placement unchanged.
        LegendPlacement placement = LegendPlacement.forName( element.getAttribute( "placement" ) );
        if( placement != null ) {
            setLegendPlacement( placement );
        }
        // A missing attribute keeps the current value. A non-numeric one throws
        // NumberFormatException, which leaves the attributes read so far already applied.
        String attr = element.getAttribute( "color" );
        if( attr.length() > 0 ) {
            setLegendColor( Integer.parseInt( attr ) );
        }
        attr = element.getAttribute( "backColor" );
        if( attr.length() > 0 ) {
            setBackColor( Integer.parseInt( attr ) );
        }
        attr = element.getAttribute( "outline" );
        if( attr.length() > 0 ) {
            // parseBoolean gives true only for "true" in any letter case. Any other non-empty text
            // turns the outline off.
            setDrawOutline( Boolean.parseBoolean( attr ) );
        }
        attr = element.getAttribute( "outlineColor" );
        if( attr.length() > 0 ) {
            setOutlineColor( Integer.parseInt( attr ) );
        }
        attr = element.getAttribute( "outlineStyle" );
        if( attr.length() > 0 ) {
            setOutlineStyle( Integer.parseInt( attr ) );
        }
        attr = element.getAttribute( "outlineWidth" );
        if( attr.length() > 0 ) {
            setOutlineWidth( Integer.parseInt( attr ) );
        }
        // Child nodes include whitespace text, so elements are filtered by type and name.
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element && "Font".equals( nodes.item( i ).getNodeName() ) ) {
                // The current font is passed as the default, so attributes missing from the Font
                // element keep the current font's values. If there are several Font elements, the
                // last one wins.
                setLegendFont( ChartXmlUtils.readFont( (Element)nodes.item( i ), legendFont ) );
            }
        }
    }
}
