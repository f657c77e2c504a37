package com.inet.report.chart;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.chart.axis.AbstractMarker;
import com.inet.report.chart.axis.IntervalMarker;
import com.inet.report.chart.axis.LineMarker;
import com.inet.report.chart.format.Abbreviation;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.DateTimeFormat;
import com.inet.report.chart.format.FixedNumberFormat;
import com.inet.report.chart.plot.ChartStyle;

import java.awt.Font;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers to write and read the chart properties of a report file.
 */
public class ChartXmlUtils {

    /**
     * The element name of a marker; its "type" attribute names the kind of marker.
     */
    static final String TOKEN_MARKER = "Marker";

    /**
     * Only static helpers live here, so the class cannot be instantiated.
     */
    private ChartXmlUtils() {
    }

    /**
     * Escapes a text for an XML attribute value.
     *
     * @param text the text
     * @return the escaped text
     */
    @Nonnull
    static String escape( @Nullable String text ) {
        // A null text is written as an empty value. getAttribute also returns an empty string for
        // a missing attribute, so null, empty and absent all read back the same.
        if( text == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            // Each character is handled once, so the '&' inside an escape that was just written is
            // not escaped again. The apostrophe passes through because the appenders always quote
            // values with double quotes.
            switch( c ) {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                // Line breaks and tabs become character references because an XML parser
                // normalizes literal ones in attribute values to spaces. The references survive
                // reading unchanged.
                case '\n':
                    sb.append( "&#10;" );
                    break;
                case '\r':
                    sb.append( "&#13;" );
                    break;
                case '\t':
                    sb.append( "&#9;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Appends a single value element, e.g. <code>&lt;StepWidth value="5.0"/&gt;</code>, as a line of its own.
     *
     * @param sb the builder
     * @param indent the indentation level
     * @param name the element name
     * @param value the value
     */
    public static void appendValueElement( @Nonnull StringBuilder sb, int indent, @Nonnull String name, @Nullable String value ) {
        // Each value element ends with a newline, so it always sits on a line of its own.
        sb.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( name ).append( " value=\"" ).append( escape( value ) ).append( "\"/>\n" );
    }

    /**
     * Appends an attribute, e.g. <code>angle="45.0" </code>.
     *
     * @param sb the builder
     * @param name the attribute name
     * @param value the value
     */
    public static void appendAttribute( @Nonnull StringBuilder sb, @Nonnull String name, @Nullable String value ) {
        // Every attribute ends with a space so calls can be chained. For example, "angle" then "x"
        // gives angle="45.0" x="1" with a trailing space, which writeTag trims.
        sb.append( name ).append( "=\"" ).append( escape( value ) ).append( "\" " );
    }

    /**
     * Writes an opening tag with its attributes or a closing tag as a line.
     *
     * @param pw the writer
     * @param indent the indentation
     * @param name the element name
     * @param attributes the attributes as built by {@link #appendAttribute(StringBuilder, String, String)}, may be null
     * @param close true for the closing tag
     */
    public static void writeTag( @Nonnull PrintWriter pw, @Nonnull String indent, @Nonnull String name, @Nullable StringBuilder attributes, boolean close ) {
        pw.print( indent );
        // A closing tag ignores the attributes.
        if( close ) {
            pw.print( "</" );
            pw.print( name );
            pw.print( ">\n" );
            return;
        }
        pw.print( '<' );
        pw.print( name );
        // With null or empty attributes the bare tag <name> is written. trim drops the trailing
        // space that appendAttribute leaves.
        if( attributes != null && attributes.length() > 0 ) {
            pw.print( ' ' );
            pw.print( attributes.toString().trim() );
        }
        pw.print( ">\n" );
    }

    /**
     * Reads the markers of an axis from its Markers element.
     *
     * @param element the Markers element
     * @param chart the chart
     * @return the markers in file order
     */
    @Nonnull
    public static ArrayList<AbstractMarker> readMarkers( @Nonnull Element element, Chart2 chart ) {
        ArrayList<AbstractMarker> markers = new ArrayList<AbstractMarker>();
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            // Child nodes include the whitespace text between elements, so only elements are
            // looked at.
            if( nodes.item( i ) instanceof Element ) {
                Element child = (Element)nodes.item( i );
                if( TOKEN_MARKER.equals( child.getNodeName() ) ) {
                    // Any type other than "IntervalMarker", including a missing type attribute,
                    // gives a LineMarker.
                    AbstractMarker marker = "IntervalMarker".equals( child.getAttribute( "type" ) ) ? new IntervalMarker() : new LineMarker();
                    marker.readProperties( child, chart );
                    markers.add( marker );
                }
            }
        }
        return markers;
    }

    /**
     * Returns the chart style with the given name, e.g. "BarStyle.BAR2D".
     *
     * @param name the name of the style
     * @return the style
     * @throws IllegalArgumentException if no style has this name
     */
    @Nonnull
    public static ChartStyle getChartStyle( @Nonnull String name ) {
        // forName yields null for an unknown name, which is turned into an exception so callers
        // never receive null.
        ChartStyle style = ChartStyle.forName( name );
        if( style == null ) {
            throw new IllegalArgumentException( "Unknown chart style: " + name );
        }
        return style;
    }

    /**
     * Appends a font element as a line of its own.
     *
     * @param sb the builder
     * @param indent the indentation level
     * @param name the element name
     * @param font the font, nothing is written for null
     */
    public static void writeFont( @Nonnull StringBuilder sb, int indent, @Nonnull String name, @Nullable Font font ) {
        if( font == null ) {
            return;
        }
        // style is the AWT style bit mask, so PLAIN is 0, BOLD 1, ITALIC 2 and bold italic 3.
        sb.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( name ).append( ' ' );
        appendAttribute( sb, "name", font.getName() );
        appendAttribute( sb, "style", String.valueOf( font.getStyle() ) );
        // The float size is written so that fractional sizes survive. A size-10 font is written as
        // "10.0".
        appendAttribute( sb, "size", String.valueOf( font.getSize2D() ) );
        sb.append( "/>\n" );
    }

    /**
     * Reads a font element written by {@link #writeFont(StringBuilder, int, String, Font)}.
     *
     * @param element the element
     * @param defaultFont the font returned for missing attributes
     * @return the font
     */
    public static Font readFont( @Nonnull Element element, @Nonnull Font defaultFont ) {
        String name = element.getAttribute( "name" );
        String style = element.getAttribute( "style" );
        String size = element.getAttribute( "size" );
        // The Font constructor only takes an int size, so the font is built at size 1 and resized
        // with the float size. A written "10.5" stays 10.5 instead of becoming 10. A non-numeric
        // style or size throws NumberFormatException.
        Font font = new Font( name.length() > 0 ? name : defaultFont.getName(), style.length() > 0 ? Integer.parseInt( style ) : defaultFont.getStyle(), 1 );
        // A missing size takes the default font's float size, so nothing is rounded.
        return font.deriveFont( size.length() > 0 ? Float.parseFloat( size ) : defaultFont.getSize2D() );
    }

    /**
     * Appends a format element as a line of its own: a number format with its kind, decimal places
     * and abbreviation, or a date format with its pattern.
     *
     * @param sb the builder
     * @param indent the indentation level
     * @param name the element name
     * @param format the format, nothing is written for null
     */
    public static void writeFormat( @Nonnull StringBuilder sb, int indent, @Nonnull String name, @Nullable ChartFormat format ) {
        // Only these two format kinds are written. A null or any other ChartFormat writes nothing,
        // and the caller's element is then absent.
        if( format instanceof FixedNumberFormat ) {
            FixedNumberFormat nf = (FixedNumberFormat)format;
            sb.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( name ).append( ' ' );
            appendAttribute( sb, "kind", String.valueOf( nf.getType() ) );
            appendAttribute( sb, "decimals", String.valueOf( nf.getNumberOfDecimalPlaces() ) );
            // The abbreviation is stored by its toString. readFormat matches that text against the
            // thousands, millions and billions abbreviations.
            appendAttribute( sb, "abbreviation", nf.getAbbreviation().toString() );
            sb.append( "/>\n" );
        } else if( format instanceof DateTimeFormat ) {
            sb.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( name ).append( ' ' );
            appendAttribute( sb, "pattern", ( (DateTimeFormat)format ).toPattern() );
            sb.append( "/>\n" );
        }
    }

    /**
     * Reads a format element written by {@link #writeFormat(StringBuilder, int, String, ChartFormat)}.
     *
     * @param element the element
     * @return the format
     */
    @Nonnull
    public static ChartFormat readFormat( @Nonnull Element element ) {
        String pattern = element.getAttribute( "pattern" );
        // A non-empty pattern wins. The element is then read as a date format whatever kind or
        // decimals it also carries.
        if( pattern.length() > 0 ) {
            return new DateTimeFormat( pattern );
        }
        String kind = element.getAttribute( "kind" );
        String decimals = element.getAttribute( "decimals" );
        // A missing kind falls back to TYPE_NUMBER and missing decimals to 0. Non-numeric text
        // throws NumberFormatException.
        FixedNumberFormat nf = new FixedNumberFormat( kind.length() > 0 ? Integer.parseInt( kind ) : FixedNumberFormat.TYPE_NUMBER,
                                                      decimals.length() > 0 ? Integer.parseInt( decimals ) : 0 );
        String abbreviation = element.getAttribute( "abbreviation" );
        // Any text other than these three leaves the abbreviation as the FixedNumberFormat
        // constructor set it.
        for( Abbreviation a : new Abbreviation[] { Abbreviation.ABBREVIATION_THOUSANDS, Abbreviation.ABBREVIATION_MILLIONS,
                        Abbreviation.ABBREVIATION_BILLIONS } ) {
            if( a.toString().equals( abbreviation ) ) {
                nf.setAbbreviation( a );
            }
        }
        return nf;
    }

    /**
     * Returns the value attribute of an element.
     *
     * @param element the element
     * @return the value, empty if not set
     */
    @Nonnull
    public static String value( @Nonnull Element element ) {
        // Under DOM, a missing attribute gives an empty string, not null, so callers test the
        // length.
        return element.getAttribute( "value" );
    }
}
