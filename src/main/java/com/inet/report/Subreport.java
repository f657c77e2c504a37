package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * An element that shows another report, the subreport, inside a section. The subreport can be linked to the main
 * report: a field of the main report is passed to a prompt of the subreport. An on demand subreport is shown as a
 * link that opens the subreport.
 */
@PublicApi
public class Subreport extends AbstractFontElement implements BorderProperties, HyperlinkProperties, TextProperties {

    private static final long serialVersionUID = 1L;

    /** the report id of the renderer of the subreport */
    int subreportId;

    /** the links between the main report and the subreport */
    SubreportLink[] links = new SubreportLink[0];

    /** true, after the links were added to the record selection of the subreport */
    boolean linksApplied;

    /** the subreport is shown as a link and opened on demand */
    boolean onDemand;

    /** the subreport is suppressed if it has no records */
    boolean suppressIfBlank;

    /** the formula of the label of an on demand subreport */
    FormulaField labelFormula;

    /** the label of the tab of an on demand subreport */
    private String onDemandTabLabel;

    /** the renderer of the subreport, found with the report id */
    transient ReportRenderer<?> renderer;

    /** the page of the subreport that is printed next, -1 before the subreport is rendered */
    transient int currentPage = -1;

    private int glyphOrientation;

    private FormulaField glyphOrientationFormula;

    private int textRotation;

    private FormulaField textRotationFormula;

    /**
     * The attributes of the subreport properties in the report file.
     */
    enum SubreportAttribute {
        /** a property that is not known */
        DefaultAttribute,
        /** on demand */
        OnDemand,
        /** suppress if blank */
        SuppressIfBlank,
        /** the label of the tab of an on demand subreport */
        OnDemandTabLabel
    }

    /**
     * Creates a subreport element.
     * @param renderer the renderer of the main report
     * @param section the section of the element
     */
    Subreport( RendererBase renderer, Section section ) {
        super( SUBREPORT, renderer, section );
    }

    /**
     * Registers the tags of the subreport in the report file.
     * @param tagCodes the map of tag names
     */
    static void registerTagCodes( StringIntMap tagCodes ) {
        // Codes are given in declaration order of SubreportAttribute, starting at 9200:
        // DefaultAttribute gets 9200, OnDemand 9201, SuppressIfBlank 9202, OnDemandTabLabel 9203.
        // Reordering or inserting a constant shifts every later code.
        tagCodes.put( "SubreportProperties", 509 );
        int code = 9200;
        for( SubreportAttribute attribute : SubreportAttribute.values() ) {
            tagCodes.put( attribute.name(), code++ );
        }
    }

    /**
     * Returns the engine of the subreport.
     * @return the engine of the subreport, the engine of the main report if the subreport is not found
     */
    @Override
    public Engine getEngine() {
        // Falls back to the engine of the main report when the subreport renderer is not found.
        ReportRenderer<?> sub = getSubRenderer();
        return sub != null ? sub.getEngine() : report.getEngine();
    }

    /**
     * Returns the renderer of the subreport.
     * @return the renderer or null if the main report has no subreport with the id of this element
     */
    @Nullable
    ReportRenderer<?> getSubRenderer() {
        // The lookup runs only while no renderer is cached. A miss leaves it null and is retried
        // on the next call. A hit is kept even if subreportId changes later.
        if( renderer == null && report.subReports != null ) {
            for( ReportRenderer<?> sub : report.subReports ) {
                if( sub.reportId == subreportId ) {
                    renderer = sub;
                    break;
                }
            }
        }
        return renderer;
    }

    /**
     * Returns whether the subreport is opened on demand.
     * @return true for an on demand subreport
     */
    public boolean isOnDemand() {
        return onDemand;
    }

    /**
     * Sets whether the subreport is opened on demand.
     * @param onDemand true for an on demand subreport
     */
    public void setOnDemand( boolean onDemand ) {
        this.onDemand = onDemand;
    }

    /**
     * Returns whether the subreport is suppressed if it has no records.
     * @return the suppress if blank property
     */
    public boolean isSuppressIfBlank() {
        return suppressIfBlank;
    }

    /**
     * Sets whether the subreport is suppressed if it has no records.
     * @param suppressIfBlank the suppress if blank property
     */
    public void setSuppressIfBlank( boolean suppressIfBlank ) {
        this.suppressIfBlank = suppressIfBlank;
    }

    /**
     * Returns the label of the tab of an on demand subreport.
     * @return the label or null
     */
    public String getOnDemandTabLabel() {
        return onDemandTabLabel;
    }

    /**
     * Sets the label of the tab of an on demand subreport.
     * @param label the label
     */
    public void setOnDemandTabLabel( String label ) {
        onDemandTabLabel = label;
    }

    /**
     * Returns the count of links.
     * @return the count
     */
    public int getSubreportLinkCount() {
        return links.length;
    }

    /**
     * Returns a link.
     * @param index the index
     * @return the link
     */
    public SubreportLink getSubreportLink( int index ) {
        // An index out of range throws ArrayIndexOutOfBoundsException.
        return links[index];
    }

    /**
     * Adds a link.
     * @param link the link
     */
    void addSubreportLink( SubreportLink link ) {
        // The array is replaced by a copy one longer, and the new link goes last.
        SubreportLink[] newLinks = new SubreportLink[links.length + 1];
        System.arraycopy( links, 0, newLinks, 0, links.length );
        newLinks[links.length] = link;
        links = newLinks;
    }

    /**
     * Removes a link.
     * @param index the index of the link
     */
    public void removeSubreportLink( int index ) {
        if( index < 0 || index >= links.length ) {
            throw new IndexOutOfBoundsException( "Link index: " + index + ", link count: " + links.length );
        }
        // With 3 links and index 1, one link is copied before the gap and one after, and the
        // result has 2 links.
        SubreportLink[] newLinks = new SubreportLink[links.length - 1];
        System.arraycopy( links, 0, newLinks, 0, index );
        System.arraycopy( links, index + 1, newLinks, index, links.length - index - 1 );
        links = newLinks;
    }

    /**
     * Evaluates the font color of the label.
     * @param renderer the renderer
     * @return the color
     */
    int getFontColor( ReportRenderer<?> renderer ) {
        return fontColorValue( renderer );
    }

    /**
     * Evaluates the underline of the label.
     * @param renderer the renderer
     * @return true if underlined
     */
    boolean isUnderline( ReportRenderer<?> renderer ) {
        return underlineFlag( renderer );
    }

    /**
     * Evaluates the strikeout of the label.
     * @param renderer the renderer
     * @return true if struck out
     */
    boolean isStrikeout( ReportRenderer<?> renderer ) {
        return strikeoutFlag( renderer );
    }

    // ---- text properties ----

    @Override
    public void setGlyphOrientation( int glyphOrientation ) throws IllegalArgumentException {
        TextPropertiesHelper.checkGlyphOrientation( glyphOrientation );
        this.glyphOrientation = glyphOrientation;
    }

    @Override
    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    @Override
    public void setTextRotation( int textRotation ) {
        TextPropertiesHelper.checkTextRotation( textRotation );
        this.textRotation = textRotation;
    }

    @Override
    public int getTextRotation() {
        return textRotation;
    }

    @Override
    public FormulaField getTextRotationFormula() {
        return PropertyConstants.setPropertyDefault( textRotationFormula, Integer.valueOf( textRotation ) );
    }

    @Override
    public void setTextRotationFormula( FormulaField formula ) {
        // The token must match the case in setFormulaField, or a formula read from the file lands
        // in the wrong property.
        textRotationFormula = initPropertyFormula( formula, 1009, "text rotation" );
    }

    @Override
    public FormulaField getGlyphOrientationFormula() {
        return PropertyConstants.setPropertyDefault( glyphOrientationFormula, Integer.valueOf( glyphOrientation ) );
    }

    @Override
    public void setGlyphOrientationFormula( FormulaField formula ) {
        // The token must match the case in setFormulaField.
        glyphOrientationFormula = initPropertyFormula( formula, 1110, "glyph orientation" );
    }

    @Override
    void setFormulaField( FormulaField formula ) {
        // Formulas read from the file are sorted by property token. Tokens not handled here go to
        // the superclass.
        switch( formula.propertyToken ) {
            case 1009:
                textRotationFormula = formula;
                break;
            case 1110:
                glyphOrientationFormula = formula;
                break;
            case 1085:
                labelFormula = formula;
                break;
            default:
                super.setFormulaField( formula );
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> list = super.getPropertyFormulas();
        list.add( getTextRotationFormula() );
        list.add( getGlyphOrientationFormula() );
        // labelFormula is listed as stored, so this entry can be null.
        list.add( labelFormula );
        return list;
    }

    /**
     * A subreport element has no sub components in the main report.
     * @return null
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // Callers get null, not an empty list.
        return null;
    }

    @Override
    void writeContent( PrintWriter writer, int indent ) {
        String tab = BaseUtils.getIndent( indent );
        int level = indent + 1;
        // subreport_id is written so readSubreportId can find the subreport again on load.
        writer.print( tab + "<" + XMLTag.Element.name() + ReportXmlWriter.attribute( "type", getTypeAsString() )
                      + ReportXmlWriter.attribute( "subreport_id", ReportXmlWriter.intToString( subreportId ) ) + getPositionAndSizeXml() + ">\n" );
        writeCommonProperties( writer, level, Element.defaultProperties );
        writeBorderProperties( writer, level, Element.defaultProperties );
        writeHyperlinkProperties( writer, level );
        writeXml( writer, level );
        TextPropertiesHelper.writeProperties( this, writer, level );
        StringBuilder b = new StringBuilder();
        // Only values that differ from the defaults are written, and the wrapper tag is written
        // only when at least one is present.
        if( onDemand ) {
            ReportXmlWriter.appendValueElement( b, level + 1, SubreportAttribute.OnDemand.name(), ReportXmlWriter.booleanToString( true ) );
        }
        if( suppressIfBlank ) {
            ReportXmlWriter.appendValueElement( b, level + 1, SubreportAttribute.SuppressIfBlank.name(), ReportXmlWriter.booleanToString( true ) );
        }
        if( onDemandTabLabel != null ) {
            ReportXmlWriter.appendValueElement( b, level + 1, SubreportAttribute.OnDemandTabLabel.name(), onDemandTabLabel );
        }
        if( labelFormula != null ) {
            labelFormula.appendPropertyXml( b, level + 1, "on demand label" );
        }
        if( b.length() > 0 ) {
            writer.print( BaseUtils.getIndent( level ) + "<SubreportProperties>\n" );
            writer.print( b );
            writer.print( BaseUtils.getIndent( level ) + "</SubreportProperties>\n" );
        }
        // Links follow the properties, each written by itself, in list order.
        for( SubreportLink link : links ) {
            link.write( writer, level );
        }
        writer.print( tab + "</" + XMLTag.Element.name() + ">\n" );
    }

    /**
     * Reads the id of the subreport from the attributes of the element, and the subreport that the report file holds
     * under it.
     * @param atts the attributes of the Element tag
     * @param parserMap the objects of the parser, with the reader of the report file
     * @throws FatalParserException if the subreport can not be read
     */
    void readSubreportId( Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        String value = atts.getValue( "subreport_id" );
        if( value != null ) {
            // A non-numeric id throws NumberFormatException, which is not wrapped.
            subreportId = Integer.parseInt( value );
            // The subreport is loaded only when the parser map carries an RFReader. Otherwise only
            // the id is set.
            Object reader = parserMap == null ? null : parserMap.get( "KEY_RF_READER" );
            if( reader instanceof RFReader ) {
                try {
                    report.getEngine().loadSubreport( subreportId, (RFReader)reader );
                } catch( ReportException e ) {
                    // The ReportException is kept as the cause.
                    FatalParserException fpe = new FatalParserException( XMLTag.Element.name(), atts, e.getMessage(), 0 );
                    fpe.initCause( e );
                    throw fpe;
                }
            }
        }
    }

    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        XMLTag tagValue = XMLTag.getValueOf( tag );
        // The new link is appended and returned, so it parses its own child tags.
        if( tagValue == XMLTag.SubreportLink ) {
            SubreportLink link = new SubreportLink( this );
            addSubreportLink( link );
            return link;
        }
        if( isSubreportProperty( tag ) ) {
            // The tag was checked against SubreportAttribute above, so valueOf can not fail. A tag
            // without a value changes nothing.
            String value = atts.getValue( "value" );
            if( value != null ) {
                switch( SubreportAttribute.valueOf( tag ) ) {
                    case OnDemand:
                        onDemand = Boolean.parseBoolean( value );
                        break;
                    case SuppressIfBlank:
                        suppressIfBlank = Boolean.parseBoolean( value );
                        break;
                    case OnDemandTabLabel:
                        onDemandTabLabel = value;
                        break;
                    default:
                }
            }
            return null;
        }
        // Text property tags go to the helper, except property formulas, which the superclass
        // stores through setFormulaField.
        if( group == XMLTag.TextProperties && tagValue != XMLTag.PropertyFormula ) {
            return TextPropertiesHelper.parseAttribute( this, tag, atts );
        }
        return super.parseElement( group, tag, atts, parserMap );
    }

    /**
     * Checks whether a tag is a property of the subreport.
     * @param tag the name of the tag
     * @return true for a subreport property
     */
    private static boolean isSubreportProperty( String tag ) {
        for( SubreportAttribute attribute : SubreportAttribute.values() ) {
            // DefaultAttribute is skipped, so a tag with that name is passed on to the other
            // parsers.
            if( attribute != SubreportAttribute.DefaultAttribute && attribute.name().equals( tag ) ) {
                return true;
            }
        }
        return false;
    }
}
