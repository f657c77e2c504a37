package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.Area.AreaTag;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.base.SectionRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * A section is a horizontal band of an area that holds the elements. Positions of the elements are relative to the
 * section and in twips.
 */
@PublicApi
public class Section extends Region implements SimpleElementContainer {

    /**
     * A fixed value keeps serialized sections readable while the fields stay compatible; the saved
     * positions are transient and are not serialized.
     */
    private static final long serialVersionUID = 1L;

    /** the area type of this section, the same value as {@link #type} */
    final int sectionType;

    /** the elements of this section */
    private final SectionElementContainer container;

    /** the index of this section inside its area */
    private int index;

    /** the running number of the section in the report file */
    private int sectionNumber;

    /** the left margin of the page, where the section starts */
    int marginLeft;

    /** suppress the section if it has no visible content */
    boolean suppressIfBlank;

    /** formula of the suppress if blank property */
    FormulaField suppressIfBlankFormula;

    /** the following sections are printed over this section */
    boolean underlayFollow;

    /** formula of the underlay following sections property */
    FormulaField underlayFollowFormula;

    /** the y positions of the elements before rendering, to restore them after a partly rendered section */
    private transient int[] savedY;

    /** the end y positions of the lines and boxes before rendering */
    private transient int[] savedY2;

    /**
     * Creates a section.
     * @param type the area type of the section
     * @param renderer the renderer of the report
     */
    Section( int type, RendererBase renderer ) {
        super( type, renderer );
        sectionType = type;
        // The container is built from report, so it is created only after the super constructor
        // has run.
        container = new SectionElementContainer( report, this, this );
    }

    /**
     * Returns the area of this section.
     * @return the area or null if the section is not in an area
     */
    public Area getParent() {
        // Only the header and footer areas of the groups are searched, so a section of any other
        // area gets null.
        for( Group group : engine.getGroups() ) {
            if( contains( group.headerArea ) ) {
                return group.headerArea;
            }
            if( contains( group.footerArea ) ) {
                return group.footerArea;
            }
        }
        return null;
    }

    /**
     * Checks whether the area holds this section.
     * @param area the area, can be null
     * @return true if this section is a section of the area
     */
    private boolean contains( @Nullable Area area ) {
        if( area == null || area.sections == null ) {
            return false;
        }
        for( Section section : area.sections ) {
            // Compared by identity, so only this very instance counts, not an equal one.
            if( section == this ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether this section holds the element.
     * @param element the element
     * @return true if the element is in this section
     */
    public boolean contains( Element element ) {
        return container.getElementList().contains( element );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int indexOf() {
        return index;
    }

    /**
     * Sets the index of this section inside its area.
     * @param index the index
     */
    void setIndex( int index ) {
        this.index = index;
    }

    /**
     * Sets the running number of this section in the report file.
     * @param sectionNumber the number
     */
    void setSectionNumber( int sectionNumber ) {
        this.sectionNumber = sectionNumber;
    }

    /**
     * Returns the running number of this section in the report file, that lines use to name their end section.
     * @return the number
     */
    int getSectionId() {
        return sectionNumber;
    }

    /**
     * Returns the name that tells the sections of an area apart: "a" for the first section, "b" for the second,
     * after "z" follow "aa", "ab" and so on.
     * @param number the index of the section in its area
     * @return the name
     */
    public String getSectionNameByNumber( int number ) {
        StringBuilder sb = new StringBuilder();
        int n = number;
        do {
            // This is bijective base 26 with the lowest letter last: 0 gives "a", 25 "z", 26 "aa",
            // 27 "ab", 701 "zz" and 702 "aaa".
            sb.insert( 0, (char)( 'a' + n % 26 ) );
            // The minus one makes each longer name start again at "a"; without it 26 would give
            // "ba" instead of "aa". The number is expected to be 0 or more.
            n = n / 26 - 1;
        } while( n >= 0 );
        return sb.toString();
    }

    /**
     * Returns the list of the elements, in their z-order.
     * @return the list, changes change the section
     */
    List<Element> getElementList() {
        // This is the container's own list, so any change to it goes straight into the section.
        return container.getElementList();
    }

    /**
     * Adds an element after all other elements.
     * @param element the element
     */
    void appendElement( Element element ) {
        // The back reference is set before the element is added, so the element always points to
        // the section that holds it.
        element.section = this;
        container.addElement( element );
    }

    /**
     * Moves an element to another z-index.
     * @param element the element
     * @param newIndex the new index
     * @throws ReportException if the element is not in this section or the index is out of range
     */
    void setElementIndex( Element element, int newIndex ) throws ReportException {
        List<Element> list = container.getElementList();
        // The range is checked while the element is still in the list, so size - 1 is the last
        // index both before and after the move. A bad index leaves the list as it was.
        if( newIndex < 0 || newIndex >= list.size() ) {
            throw ValueExceptions.createIllegalValueException( "index", newIndex, null );
        }
        // This removes the first equal entry. If there is none, the list is unchanged and the
        // error is thrown.
        if( !list.remove( element ) ) {
            throw ReportExceptionFactory.createReportException( com.inet.report.i18n.ReportErrorCode.elementNotFound );
        }
        list.add( newIndex, element );
    }

    /**
     * Removes all elements.
     */
    void clearElements() {
        for( Element element : getElements() ) {
            remove( element );
        }
    }

    /**
     * Removes the elements that a data export does not show: lines, boxes, pictures and other graphic elements.
     * @return the number of elements that are left
     */
    public int cleanForDataExport() {
        List<Element> list = container.getElementList();
        // The loop walks backwards so that removing entry i does not shift the entries still to be
        // visited.
        for( int i = list.size() - 1; i >= 0; i-- ) {
            switch( list.get( i ).getType() ) {
                case Element.LINE:
                case Element.BOX:
                case Element.PICTURE:
                case Element.DATABASE_PICTURE:
                case Element.JAVABEAN:
                case Element.SIGNATURE:
                case Element.FORMFIELD:
                    // The int overload removes by position. The element is taken out of the list
                    // directly, not through remove(Element).
                    list.remove( i );
                    break;
                // All other types, such as text, fields, subreports and crosstabs, stay and count
                // in the result.
                default:
            }
        }
        return list.size();
    }

    /**
     * Releases the elements of this section, when the section is removed.
     */
    void release() {
        for( Element element : getElements() ) {
            element.resetReferences();
        }
    }

    /**
     * Finishes the section after the report was read.
     * @throws ReportException if a property formula fails
     */
    void finish() throws ReportException {
        // The property formulas of the section are evaluated before those of its elements.
        evalFormulasAfterReading();
        for( Element element : getElements() ) {
            element.evalFormulasAfterReading();
        }
    }

    /**
     * Stores the positions of the elements before the section is rendered.
     */
    @Override
    void prepare() {
        super.prepare();
        List<Element> list = container.getElementList();
        // The saved values are matched to the elements by list index, so rollback fits only while
        // the list holds the same elements in the same order.
        savedY = new int[list.size()];
        savedY2 = new int[list.size()];
        for( int i = 0; i < savedY.length; i++ ) {
            Element element = list.get( i );
            savedY[i] = element.y;
            if( element instanceof AbstractLineElement ) {
                // Only an AbstractLineElement has an end position; for other elements the entry
                // stays 0 and is never read.
                savedY2[i] = ( (AbstractLineElement)element ).getY2();
            }
            element.dirty = false;
        }
    }

    /**
     * Restores the positions of the elements after a part of the section was rendered, so that the section can be
     * rendered again from its start.
     * @param renderer the renderer
     * @param sectionRenderer the state of the rendered section
     */
    <T extends ReportRenderer<?>> void rollback( ReportRenderer<T> renderer, SectionRenderer sectionRenderer ) {
        List<Element> list = container.getElementList();
        // Nothing is restored if prepare has not run, or if the number of elements changed since,
        // as the saved entries would not line up with the elements.
        if( savedY == null || savedY.length != list.size() ) {
            return;
        }
        for( int i = 0; i < savedY.length; i++ ) {
            Element element = list.get( i );
            element.y = savedY[i];
            if( element instanceof AbstractLineElement ) {
                ( (AbstractLineElement)element ).setY2( savedY2[i] );
            }
            element.dirty = false;
            // The style state is cleared along with the dirty flag for every element, so the next
            // rendering starts without the state of the partial pass.
            element.styleState = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void initSections() {
        super.initSections();
        for( Element element : getElements() ) {
            // This sets the back reference again for every element, as appendElement does for new
            // ones.
            element.section = this;
        }
    }

    /**
     * Returns whether this section is suppressed if it has no visible content.
     * @return the suppress if blank property
     */
    public boolean getSuppressIfBlank() {
        return suppressIfBlank;
    }

    /**
     * Sets whether this section is suppressed if it has no visible content.
     * @param suppressIfBlank the suppress if blank property
     */
    public void setSuppressIfBlank( boolean suppressIfBlank ) {
        this.suppressIfBlank = suppressIfBlank;
    }

    /**
     * Returns the formula of the suppress if blank property.
     * @return the formula or null
     */
    public FormulaField getSuppressIfBlankFormula() {
        return PropertyConstants.setPropertyDefault( suppressIfBlankFormula, Boolean.valueOf( suppressIfBlank ) );
    }

    /**
     * Sets the formula of the suppress if blank property.
     * @param formula the formula or null
     */
    public void setSuppressIfBlankFormula( @Nullable FormulaField formula ) {
        // 1082 must match the case in setFormulaField that puts a read formula back into this
        // field.
        suppressIfBlankFormula = initPropertyFormula( formula, 1082, "suppress blank section" );
    }

    /**
     * Returns whether the following sections are printed over this section.
     * @return the underlay following sections property
     */
    public boolean getUnderlayFollow() {
        return underlayFollow;
    }

    /**
     * Sets whether the following sections are printed over this section.
     * @param underlayFollow the underlay following sections property
     */
    public void setUnderlayFollow( boolean underlayFollow ) {
        this.underlayFollow = underlayFollow;
    }

    /**
     * Returns the formula of the underlay following sections property.
     * @return the formula or null
     */
    public FormulaField getUnderlayFollowFormula() {
        return PropertyConstants.setPropertyDefault( underlayFollowFormula, Boolean.valueOf( underlayFollow ) );
    }

    /**
     * Sets the formula of the underlay following sections property.
     * @param formula the formula or null
     */
    public void setUnderlayFollowFormula( @Nullable FormulaField formula ) {
        // Likewise, 1083 must match the case in setFormulaField.
        underlayFollowFormula = initPropertyFormula( formula, 1083, "underlay following section" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setFormulaField( FormulaField formula ) {
        // Tokens that this section does not own are passed on to Region.
        switch( formula.propertyToken ) {
            case 1082:
                suppressIfBlankFormula = formula;
                break;
            case 1083:
                underlayFollowFormula = formula;
                break;
            default:
                super.setFormulaField( formula );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> list = super.getPropertyFormulas();
        // The formulas of Region come first, then these two in this fixed order.
        list.add( getSuppressIfBlankFormula() );
        list.add( getUnderlayFollowFormula() );
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void parseAttribute( AreaTag tag, Attributes atts ) {
        // A missing value is null, and parseBoolean turns it into false; only "true" in any case
        // gives true.
        String value = atts.getValue( "value" );
        switch( tag ) {
            case SuppressEmptySection:
                suppressIfBlank = Boolean.parseBoolean( value );
                break;
            case UnderlayFollowingSection:
                underlayFollow = Boolean.parseBoolean( value );
                break;
            default:
                super.parseAttribute( tag, atts );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void appendProperties( StringBuilder b, int indent ) {
        super.appendProperties( b, indent );
        // These are written with the same tags that parseAttribute reads, so a saved section reads
        // back the same values.
        appendBoolean( b, indent, AreaTag.SuppressEmptySection, suppressIfBlank );
        appendBoolean( b, indent, AreaTag.UnderlayFollowingSection, underlayFollow );
    }

    /**
     * Writes this section with its properties and elements as XML.
     * @param writer the output
     * @param level the indent level
     */
    void writeSection( PrintWriter writer, int level ) {
        String indent = BaseUtils.getIndent( level );
        // The number attribute is sectionNumber, the id that lines use to name their end section.
        writer.print( indent + "<Section" + ReportXmlWriter.attribute( "number", ReportXmlWriter.intToString( sectionNumber ) )
                      + ReportXmlWriter.attribute( "width", ReportXmlWriter.intToString( width ) )
                      + ReportXmlWriter.attribute( "height", ReportXmlWriter.intToString( height ) ) + ">\n" );
        StringBuilder b = new StringBuilder();
        // Properties go to a buffer first so that the SectionProperties tag is written only if
        // there is at least one. They sit one level deeper than the wrapper.
        appendProperties( b, level + 2 );
        if( b.length() > 0 ) {
            String propIndent = BaseUtils.getIndent( level + 1 );
            writer.print( propIndent + "<SectionProperties>\n" );
            writer.print( b );
            writer.print( propIndent + "</SectionProperties>\n" );
        }
        for( Element element : getElements() ) {
            element.writeContent( writer, level + 1 );
        }
        writer.print( indent + "</Section>\n" );
    }

    /**
     * Reads the properties and elements of this section.
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag parentTag, String qName, Attributes atts, Map<String, Object> options ) throws FatalParserException {
        AreaTag tag;
        try {
            // An unknown tag name falls back to DefaultAttribute and is skipped instead of
            // stopping the parsing.
            tag = AreaTag.valueOf( qName );
        } catch( IllegalArgumentException e ) {
            tag = AreaTag.DefaultAttribute;
        }
        switch( tag ) {
            case SectionProperties:
                // Returning this makes the tags inside SectionProperties come back to this method,
                // where they end up in parseAttribute.
                return this;
            case PropertyFormula:
                return super.parseElement( parentTag, qName, atts, options );
            case Element:
                return createElement( atts, options );
            case DefaultAttribute:
                return null;
            default:
                // Any other known tag is a single section property.
                parseAttribute( tag, atts );
                return null;
        }
    }

    /**
     * Creates the element of an Element tag of the report file and adds it to this section.
     * @param atts the attributes of the tag with the type of the element
     * @param options the objects of the parser
     * @return the new element, null if the type is not known
     */
    @Nullable
    private Element createElement( Attributes atts, Map<String, Object> options ) throws FatalParserException {
        Element.ElementType elemType = Element.ElementType.defaultElementType;
        String typeName = atts.getValue( "type" );
        // Without a type attribute, or with an unknown one after the warning, the default element
        // type is used.
        if( typeName != null ) {
            try {
                elemType = Element.ElementType.valueOf( typeName );
            } catch( IllegalArgumentException e ) {
                BaseUtils.warning( "Unknown element type: " + typeName );
            }
        }
        Element element;
        switch( elemType ) {
            case Line:
                element = new Line( report, this );
                break;
            case Box:
                element = new Box( report, this );
                break;
            case Text:
                Text text = new Text( report, this );
                // The text starts with an empty paragraph array rather than null.
                text.paragraphs = new Paragraph[0];
                element = text;
                break;
            case FieldElement:
                FieldElement fieldElement = new FieldElement( report, this );
                fieldElement.initForParsing();
                element = fieldElement;
                break;
            case Picture:
                Picture picture = new Picture( report, this );
                picture.readEmbedding( atts, options );
                element = picture;
                break;
            case BlobField:
                element = new DatabasePicture( report, this );
                break;
            case Subreport:
                Subreport subreport = new Subreport( report, this );
                subreport.readSubreportId( atts, options );
                element = subreport;
                break;
            case Crosstab:
                element = new CrossTab( report, this );
                break;
            case JavaBean:
                JavaBean javaBean = new JavaBean( report, this );
                javaBean.readBean( atts );
                element = javaBean;
                break;
            case SignatureForm:
                element = new SignatureForm( report, this );
                break;
            case FormFieldElement:
                FormFieldElement formField = new FormFieldElement( report, this );
                formField.readAttributes( atts );
                element = formField;
                break;
            case InteractiveSorting:
                element = new InteractiveSorting( report, this );
                break;
            case Diagram:
                element = new Chart2( report, this );
                break;
            // A type without a case gives no element, and nothing is added to the section.
            default:
                return null;
        }
        // The positions come from the tag attributes and are set before the element joins the
        // section.
        com.inet.report.util.ReportSourceUtils.applyPositions( element, atts );
        appendElement( element );
        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Element> getSubComponents() {
        // This is a copy, so changes to the returned list do not change the section.
        return new ArrayList<>( container.getElementList() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException {
        // The formulas of Region are changed first, then those of every element.
        super.changeAllAliases( oldAlias, newAlias, dc );
        for( Element element : getElements() ) {
            element.changeAllAliases( oldAlias, newAlias, dc );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences() {
        super.setReferences();
        for( Element element : getElements() ) {
            element.setReferences();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        for( Element element : getElements() ) {
            element.resetReferences();
        }
    }

    // ---- the elements ----

    @Override
    public @Nonnull Box addBox( int x, int y, int width, int height ) {
        return container.addBox( x, y, width, height );
    }

    @Override
    public DatabasePicture addDatabasePicture( Field field, int x, int y, int width, int height ) {
        return container.addDatabasePicture( field, x, y, width, height );
    }

    @Override
    public @Nonnull FieldElement addFieldElement( Field field, int x, int y, int width, int height ) throws ReportException {
        return container.addFieldElement( field, x, y, width, height );
    }

    @Override
    public @Nonnull Line addHorizontalLine( int x, int y, int width ) {
        return container.addHorizontalLine( x, y, width );
    }

    @Override
    public @Nonnull Line addVerticalLine( int x, int y, int height ) {
        return container.addVerticalLine( x, y, height );
    }

    @Override
    public @Nonnull JavaBean addJavaBean( String className, int x, int y, int width, int height ) throws ReportException {
        return container.addJavaBean( className, x, y, width, height );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, BufferedImage image ) throws ReportException {
        return container.addPicture( x, y, width, height, image );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, String path ) throws ReportException {
        return container.addPicture( x, y, width, height, path );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, byte[] data ) throws ReportException {
        return container.addPicture( x, y, width, height, data );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, File file ) throws ReportException {
        return container.addPicture( x, y, width, height, file );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, int[] data ) throws ReportException {
        return container.addPicture( x, y, width, height, data );
    }

    @Override
    public @Nonnull Text addText( int x, int y, int width, int height ) {
        return container.addText( x, y, width, height );
    }

    @Override
    public Vector<Element> getElementsV() {
        return container.getElementsV();
    }

    @Override
    public Element[] getElements() {
        return container.getElements();
    }

    @Override
    public Element getReportElement( int index ) {
        return container.getReportElement( index );
    }

    @Override
    public int getReportElementsCount() {
        return container.getReportElementsCount();
    }

    @Override
    public void remove( Element element ) {
        container.remove( element );
    }
}
