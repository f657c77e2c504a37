package com.inet.report.chart;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartPropertyFormulas;
import com.inet.report.FormulaField;

import java.awt.Font;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A title of a chart or of a chart axis: a text, or a formula giving the text, or the automatic
 * title made from the data of the chart, with its font and color.
 */
@PublicApi
public class ChartTitle implements Serializable {

    /**
     * Title and automatic title are never null; their setters store "" for null.
     */
    private String title = "";

    private FormulaField titleFormula;

    private String autoTitle = "";

    private boolean showAutoTitle = true;

    private Font font;

    /**
     * The color in the report color form; 0 until set.
     */
    private int color = 0;

    /**
     * Creates a title with the given font.
     *
     * @param font the font
     */
    public ChartTitle( @Nonnull Font font ) {
        this.font = font;
    }

    /**
     * Returns the text of the title.
     *
     * @return the text, never null
     */
    @Nonnull
    public String getTitle() {
        return title;
    }

    /**
     * Sets the text of the title. It is shown if no automatic title is shown and no formula is set.
     *
     * @param title the text
     */
    public void setTitle( @Nullable String title ) {
        this.title = title == null ? "" : title;
    }

    /**
     * Returns the formula that gives the text of the title.
     *
     * @return the formula or null
     */
    @Nullable
    public FormulaField getTitleFormula() {
        return titleFormula;
    }

    /**
     * Sets the formula that gives the text of the title.
     *
     * @param formula the formula or null
     */
    public void setTitleFormula( @Nullable FormulaField formula ) {
        // The old formula gets resetReferences() before it is dropped, even when the same formula
        // is set again.
        if( titleFormula != null ) {
            titleFormula.resetReferences();
        }
        titleFormula = formula;
    }

    /**
     * Returns the automatic title, made from the data of the chart.
     *
     * @return the automatic title, never null
     */
    @Nonnull
    public String getAutoTitle() {
        return autoTitle;
    }

    /**
     * Sets the automatic title. The chart sets it from its data.
     *
     * @param autoTitle the automatic title
     */
    public void setAutoTitle( @Nullable String autoTitle ) {
        this.autoTitle = autoTitle == null ? "" : autoTitle;
    }

    /**
     * Returns whether the automatic title is shown in place of the text.
     *
     * @return true if the automatic title is shown
     */
    public boolean isShowAutoTitle() {
        return showAutoTitle;
    }

    /**
     * Sets whether the automatic title is shown in place of the text.
     *
     * @param show true to show the automatic title
     */
    public void setShowAutoTitle( boolean show ) {
        this.showAutoTitle = show;
    }

    /**
     * Returns the font.
     *
     * @return the font
     */
    @Nonnull
    public Font getFont() {
        return font;
    }

    /**
     * Sets the font.
     *
     * @param font the font
     */
    public void setFont( @Nonnull Font font ) {
        this.font = font;
    }

    /**
     * Returns the color.
     *
     * @return the color as report color
     */
    public int getColor() {
        return color;
    }

    /**
     * Sets the color.
     *
     * @param color the color as report color
     */
    public void setColor( int color ) {
        this.color = color;
    }

    /**
     * Appends the properties of the title as an element of the given name.
     *
     * @param sb the builder
     * @param indent the indentation level
     * @param name the element name
     */
    public void saveProperties( @Nonnull StringBuilder sb, int indent, @Nonnull String name ) {
        // Writes <name text=".." auto=".." color=".."> with a Font child and, only if set, the
        // title formula.
        sb.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( name ).append( ' ' );
        ChartXmlUtils.appendAttribute( sb, "text", title );
        ChartXmlUtils.appendAttribute( sb, "auto", String.valueOf( showAutoTitle ) );
        ChartXmlUtils.appendAttribute( sb, "color", String.valueOf( color ) );
        sb.append( ">\n" );
        ChartXmlUtils.writeFont( sb, indent + 1, "Font", font );
        if( titleFormula != null ) {
            ChartPropertyFormulas.appendPropertyFormula( sb, indent + 1, titleFormula, "chartTitle" );
        }
        sb.append( BaseUtils.getIndent( indent ) ).append( "</" ).append( name ).append( ">\n" );
    }

    /**
     * Reads the properties of the title from its element.
     *
     * @param element the element
     * @param chart the chart
     */
    public void readProperties( @Nonnull Element element, Chart2 chart ) {
        // "text" is checked with hasAttribute because an empty text is a valid value; for "auto"
        // and "color" an empty attribute counts as missing and keeps the current value.
        if( element.hasAttribute( "text" ) ) {
            setTitle( element.getAttribute( "text" ) );
        }
        String attr = element.getAttribute( "auto" );
        if( attr.length() > 0 ) {
            // Any value but "true", in any case, gives false.
            setShowAutoTitle( Boolean.parseBoolean( attr ) );
        }
        attr = element.getAttribute( "color" );
        if( attr.length() > 0 ) {
            // A color that is no integer throws NumberFormatException.
            setColor( Integer.parseInt( attr ) );
        }
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            // Only direct Font children are read; with several, the last one wins, and each is
            // read on top of the current font.
            if( nodes.item( i ) instanceof Element && "Font".equals( nodes.item( i ).getNodeName() ) ) {
                setFont( ChartXmlUtils.readFont( (Element)nodes.item( i ), font ) );
            }
        }
        FormulaField ff = ChartPropertyFormulas.readPropertyFormula( nodes, chart, "chartTitle" );
        if( ff != null ) {
            // An existing formula stays when the element has none; references of the chart are
            // updated only when one is set.
            setTitleFormula( ff );
            chart.updateReferences();
        }
    }
}
