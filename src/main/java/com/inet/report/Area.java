package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ReportSourceUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This Area model class represents a report area that contains sections.
 * <p>
 * It provides access to the sections within the area.
 */
@PublicApi
public class Area extends com.inet.report.Region {

    Section[] sections;

    private static final PropertyMap PROPERTY_MAP = new PropertyMap();

    /**
     * Package private constructor to avoid direct instantiation by user
     *
     * @param type The type of the new area, see {@link #getType()} for details.
     * @param rr the renderer passed on to the region
     */
    Area( int type, ReportRenderer rr )
    {
        super( type, rr );
    }

    /**
     * Area is a child of group so the parent will be returned
     *
     * @return parent
     */
    public Object getParent() {
        return getGroup();
    }

    /**
     * Returns the index of the area. The index startes is 0.
     *
     * @return area index
     */
    @Override
    public int indexOf() {
        if (engine != null) {
            int type = getType();
            // Types below 5 are the fixed areas and their type is their index. Group areas follow
            // from index 5 as a header, footer pair per group. For example, the first counted
            // group's header is 5, its footer 6 and the next header 7.
            if (type < 5) {
                return type;
            } else {
                int index = 5;
                // Group 0 is skipped, and group 1 as well when the engine has an additional group,
                // so those groups never get an index here.
                for (int i = engine.hasAdditionalGroup() ? 2 : 1; i < engine.getGroupArray().length; i++) {
                    if (engine.getGroupArray()[i].headerArea == this) {
                        return index;
                    }
                    index++;
                    if (engine.getGroupArray()[i].footerArea == this) {
                        return index;
                    }
                    index++;
                }
                throw new IllegalStateException("Area not found in parent engine.");
            }
        } else {
            throw new IllegalStateException("Parent engine of area not found.");
        }
    }

    /**
     * An <code>Area</code> has no background.
     *
     * @return <code>0xFFFFFFFF</code>
     */
    @Override
    public int getBackColor() {
        // This is a fixed value; the setters below ignore any new color.
        return 0xFFFFFFFF;
    }

    /**
     * An <code>Area</code> has no background.
     *
     * @return <code>null</code>
     */
    @Override
    public FormulaField getBackColorFormula() {
        return null;
    }

    /**
     * An <code>Area</code> has no background
     */
    @Override
    public void setBackColor( int value ) {
        // do nothing
    }

    /**
     * An <code>Area</code> has no background
     */
    @Override
    public void setBackColorFormula( FormulaField formulaField ) {
        // do nothing
    }

    @Override
    public String paramString() {
        StringBuilder s = new StringBuilder();
        s.append( "Area type:" ).append( getTypeAsString() ).append( '(' ).append( type ).append( ") sections=(" );
        if( sections != null ) {
            boolean firstsection = true;
            for( int i = 0; i < sections.length; i++ ) {
                if( firstsection )
                    firstsection = false;
                else
                    s.append( ", " );
                s.append( sections[i] );
            }
        } else
            s.append( "null" );
        s.append( ")" );
        s.append( "[index=" );
        // indexOf throws when the engine is missing or the area is not found, so this string needs
        // an attached area.
        s.append( indexOf() );
        s.append( "]" );
        return s.toString();
    }

    /**
     * Sets keep together for the group of this area. Does nothing if this is not a group area.
     *
     * @param keep If <code>true</code> the group is kept together on one page.
     */
    public void setKeepGroupTogether( boolean keep ) {
        Group group = getGroup();
        // True maps to -1 and false to 0. A non-group area ignores the call.
        int keepValue = keep ? -1 : 0;
        if( group != null ) {
            group.setKeepTogether( keepValue );
        }
    }

    /**
     * Gets the group for which this area is declared.
     *
     * @return The group for which this area is declared or <code>null</code> if this is not a group area.
     */
    Group getGroup() {
        // The engine must be set, otherwise this throws a NullPointerException. Areas that are
        // neither a group header nor a group footer yield null.
        for( int i = 0; i < engine.getGroupArray().length; i++ ) {
            Group current = engine.getGroupArray()[i];
            if( current.headerArea == this || current.footerArea == this ) {
                return current;
            }
        }
        return null;
    }

    int getSectionIndex( Section section ) throws ReportException {
        for( int i = 0; i < sections.length; i++ ) {
            if( sections[i] == section )
                return i;
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.sectionNotFound, new Object[0] );
    }

    /**
     * Gets the section at the specified position. The sections are numbered from top to bottom starting with 0.
     *
     * @param index The position of the section.
     * @throws IndexOutOfBoundsException If given index is out of range; index < 0 || index >= section count
     */
    public Section getSection( int index ) throws IndexOutOfBoundsException {
        int sectionsLength = ( sections == null ? 0 : sections.length );
        if( index < 0 || index >= sectionsLength )
            throw new IndexOutOfBoundsException( "Section index: " + index + ", Secion count: " + sectionsLength );
        return sections[index];
    }

    /**
     * Get the count of ascendant sections.
     *
     * @return Count of sections
     */
    public int getSectionCount() {
        if( this.sections != null ) {
            return sections.length;
        }
        return 0;
    }

    /**
     * Creates a section and appends it below all existing sections of this area. The new section is empty.
     * The width of the section is initialized to the paper width minus the left and right margins and the height
     * is initialized to 375 twips.
     */
    public Section addSection() {
        Section section = new Section( type, engine );
        // The section fills the printable width. For example, a paper width of 12000 with margins
        // of 1000 and 1500 gives 9500.
        section.width = engine.getReportProperties().getPaperWidth() - engine.getReportProperties().getMarginRight()
                - engine.getReportProperties().getMarginLeft();
        section.height = 375;

        if( this.sections == null || this.sections.length == 0 ) {
            this.sections = new Section[1];
            this.sections[0] = section;
        } else {
            int length = sections.length;
            Section[] newSections = new Section[length + 1];
            int i = 0;
            for( ; i < length; i++ ) {
                newSections[i] = this.sections[i];
            }
            newSections[i] = section;
            this.sections = newSections;
        }

        try {
            // The new section is last, so its index is the old section count.
            section.setIndex( getSectionIndex( section ) );
        } catch( ReportException re ) {
            // Should never happen, but if this happens we have to continue now.
            BaseUtils.error( re );
        }
        // The engine is notified after the array is replaced, so it sees the new section.
        this.engine.sectionsChanged();
        return section;
    }

    /**
     * Removes the section with the specified index from this area. Lines ending at the removed section are removed
     * as well.
     *
     * @param index Index of the section to delete
     * @return The deleted section
     * @throws IndexOutOfBoundsException If position is not a valid index, i.e. index &lt; 0 || index &gt; number of
     *             Sections
     * @throws ReportException If the section removed is the last section of this area
     */
    public Section removeSection( int index ) throws ReportException, IndexOutOfBoundsException {
        Section section = null;
        if( sections == null ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.emptySectionSet, new Object[0] );
        } else if( this.sections.length == 1 ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.lastSectionNotRemoveable, new Object[0] );
        } else {
            section = getSection( index );
        }
        // getSection above has already rejected bad indices, so the array is not shrunk for an
        // invalid index.
        Section[] newSections = new Section[sections.length - 1];
        for( int i = 0; i < index; i++ )
            newSections[i] = sections[i];
        for( int i = index; i < newSections.length; i++ )
            newSections[i] = sections[i + 1];
        this.sections = newSections;

        // The section is released after it leaves the array but before lines ending at it are
        // removed. References are reset only after the engine is told of the change.
        section.release();

        // remove all Lines ending at this Section
        for( int i = 0; i < this.engine.getGroupArray().length; i++ ) {
            Area area = this.engine.getGroupArray()[i].headerArea;
            if( area != null )
                area.removeLineElementsEndingAt( section );
            area = this.engine.getGroupArray()[i].footerArea;
            if( area != null )
                area.removeLineElementsEndingAt( section );
        }
        this.engine.sectionsChanged();
        section.resetReferences();
        return section;
    }

    private void removeLineElementsEndingAt( Section s ) {
        for( int j = 0; j < this.sections.length; j++ ) {
            Section section = this.sections[j];
            if( section.getElementList() != null ) {
                for( int i = 0; i < section.getElementList().size(); i++ ) {
                    Object o = section.getElementList().get( i );
                    if( o instanceof AbstractLineElement ) {
                        AbstractLineElement abstractLine = (AbstractLineElement)o;
                        if( s == abstractLine.getEndSection() ) {
                            section.remove( abstractLine );
                            // remove shifts the remaining elements left, so the index steps back
                            // to avoid skipping the next one.
                            i -= 1;
                        }
                    }
                }
            }
        }
    }

    private void retargetLineEnds( Section added, Section removed ) {
        for( int j = 0; j < this.sections.length; j++ ) {
            if( this.sections[j].getElementList() != null ) {
                for( int i = 0; i < this.sections[j].getElementList().size(); i++ ) {
                    Object o = this.sections[j].getElementList().get( i );
                    if( o instanceof AbstractLineElement ) {
                        AbstractLineElement abstractLine = (AbstractLineElement)o;
                        if( removed == abstractLine.getEndSection() ) {
                            abstractLine.setEndSection( null );
                            // added.height is still the super section's height before the merge.
                            // Lines ending in the removed section move down by that amount. For
                            // example, with a super height of 300 a y2 of 100 becomes 400.
                            abstractLine.setY2( abstractLine.getY2() + added.height );
                            abstractLine.setEndSection( added );
                        }
                    }
                }
            }
        }
    }

    /**
     * This means copying all Elements from the section which is to delete to it's
     * super Section (the previous one). Then the selected Section is deleted.
     *
     * @param index - Index of the super Section; the Section below it copies its Elements and then is deleted
     */
    public void mergeSectionBelow( int index ) {
        if( sections == null ) {
            throw new IllegalArgumentException( "empty section set" );
        }
        if( index >= 0 && index < sections.length - 1 ) {
            Section superSection = sections[index];
            Section subSection = sections[index + 1];

            final Element[] elements = subSection.getElements();
            for( int i = 0; i < elements.length; i++ ) {
                // This uses superSection's height before line 361 grows it, so the moved elements
                // land directly below the old content.
                elements[i].y += superSection.getHeight();

                if( elements[i] instanceof AbstractLineElement )
                    ( (AbstractLineElement)elements[i] ).setY2(
                            ( (AbstractLineElement)elements[i] ).getY2() + superSection.getHeight() );

                superSection.appendElement( elements[i] );
            }

            // retarget lines
            Element[] currentElements = superSection.getElements();
            for( int i = 0; i < currentElements.length; i++ ) {
                // check for ends
                if( currentElements[i] instanceof AbstractLineElement ) {
                    AbstractLineElement line = (AbstractLineElement)currentElements[i];

                    // A line that starts above and ends in the merged section now lies wholly in
                    // superSection. It loses its end section and takes the extra height instead.
                    if( line.getEndSection() == subSection ) {
                        line.setEndSection( null );
                        line.setHeight( line.getHeight() + superSection.getHeight() );
                    }
                }
            }
            for( int i = 0; i < this.engine.getGroupArray().length; i++ ) {
                Area ar = this.engine.getGroupArray()[i].headerArea;
                if( ar != null ) {
                    ar.retargetLineEnds( superSection, subSection );
                }
                ar = this.engine.getGroupArray()[i].footerArea;
                if( ar != null ) {
                    ar.retargetLineEnds( superSection, subSection );
                }
            }
            // This runs after all offsets are computed, because retargetLineEnds reads
            // superSection.height as the offset for lines in other sections.
            superSection.height += subSection.getHeight();
            try {
                // This must come after the retargeting above. removeSection deletes every line
                // still ending at the removed section, so lines not yet moved to superSection
                // would be lost. A ReportException here is only printed, leaving the merged
                // elements in place.
                removeSection( index + 1 );
            } catch( ReportException e ) {
                BaseUtils.printStackTrace( e );
            }
        } else {
            throw new IllegalArgumentException( "Invalid argument. " + index + " is the last section in set." );
        }
    }

    /**
     * Move the source section to the destination position
     */
    public void moveSection( int srcIdx, int destIdx ) {
        if( this.sections == null || this.sections.length == 0 )
            throw new IndexOutOfBoundsException( "Empty section set." );
        if( srcIdx > this.sections.length )
            throw new IndexOutOfBoundsException( "indizes greater then section count: " + srcIdx );
        if( destIdx > this.sections.length )
            throw new IndexOutOfBoundsException( "indizes greater then section count: " + destIdx );

        final Section[] newSections = new Section[this.sections.length];

        // The section is moved and everything between shifts by one. For example, moving 1 to 3 in
        // A,B,C,D,E gives A,C,D,B,E. Equal indices leave the order unchanged.
        if( srcIdx < destIdx ) {
            for( int i = 0; i < srcIdx; i++ )
                newSections[i] = this.sections[i];
            newSections[destIdx] = this.sections[srcIdx];
            for( int i = srcIdx + 1; i < destIdx + 1; i++ )
                newSections[i - 1] = this.sections[i];
            for( int i = destIdx + 1; i < this.sections.length; i++ )
                newSections[i] = this.sections[i];
            this.sections = newSections;
        } else if( srcIdx > destIdx ) {
            for( int i = 0; i < destIdx; i++ )
                newSections[i] = this.sections[i];
            newSections[destIdx] = this.sections[srcIdx];
            for( int i = destIdx; i < srcIdx; i++ )
                newSections[i + 1] = this.sections[i];
            for( int i = srcIdx + 1; i < this.sections.length; i++ )
                newSections[i] = this.sections[i];
            this.sections = newSections;
        }
    }

    /**
     * initializes all the sections included in the model.
     */
    @Override
    void initSections() {
        super.initSections();

        if( this.sections != null ) {
            for( Section section : this.sections ) {
                section.initialize();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void changeAllAliases( String oldName, String newName, Datasource context ) throws ReportException {
        super.changeAllAliases( oldName, newName, context );
        if( this.sections != null && this.sections.length > 0 ) {
            for( int i = 0; i < this.sections.length; i++ ) {
                sections[i].changeAllAliases( oldName, newName, context );
            }
        }
    }

    /**
     * Releases all sections of this area.
     */
    void releaseSections() throws ReportException {
        if( this.sections != null && this.sections.length > 0 ) {
            for( int i = 0; i < this.sections.length; i++ ) {
                this.sections[i].release();
            }
        }
    }

    @Override
    public void setReferences() {
        super.setReferences();
        if( sections != null ) {
            for( int i = 0; i < sections.length; i++ ) {
                sections[i].setReferences();
            }
        }
    }

    @Override
    public void resetReferences() {
        super.resetReferences();
        for( int i = 0; i < getSectionCount(); i++ ) {
            getSection( i ).resetReferences();
        }
    }

    @Override
    public NodeParser parseElement( XMLTag parentTag, String nodeLocalName, Attributes atts,
            Map<String, Object> parameter ) throws FatalParserException {
        Section section = null;
        AreaTag areaTag;
        try {
            areaTag = AreaTag.valueOf( nodeLocalName );
        } catch( IllegalArgumentException ex ) {
            // Tag names that match no AreaTag constant fall through to parseAttribute under
            // DefaultAttribute.
            areaTag = AreaTag.DefaultAttribute;
        }
        switch( areaTag ) {
            case Section :
                try {
                    // A running section counter per engine is kept in the shared parser map. It is
                    // 0 for the first Section tag of an area and goes up by one for each later
                    // tag.
                    Integer tempId = (Integer)parameter.get( "currentSectionId" + engine.instanceId );
                    int sectionID;
                    if( tempId == null )
                        sectionID = 0;
                    else
                        sectionID = tempId + 1;
                    parameter.put( "currentSectionId" + engine.instanceId, sectionID );

                    // Existing sections are reused by position, for example one created before
                    // parsing. New sections are appended only when the area has fewer.
                    if( getSectionCount() > sectionID ) {
                        section = getSection( sectionID );
                    } else {
                        section = addSection();
                    }
                    final XMLTag nodeTag = XMLTag.getValueOf( nodeLocalName );
                    if( nodeTag != null ) {
                        ReportSourceUtils.applySectionSize( section, nodeTag, atts );
                        section.setIndex( sectionID );
                    }
                } catch( Exception e ) {
                    // the section found so far is returned
                }
                break;
            case AreaProperties :
                break;
            case PropertyFormula :
                return super.parseElement( parentTag, nodeLocalName, atts, parameter );
            default :
                parseAttribute( areaTag, atts );
                break;
        }
        return section;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag lastNode, String nodeLocalName, Map<String, Object> parameter ) throws FatalParserException {
        if( XMLTag.getValueOf( nodeLocalName ) == XMLTag.Area ) {
            // The counter is dropped at the end of an Area, so the next area's sections start
            // again at 0.
            parameter.remove( "currentSectionId" + engine.instanceId );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String value, Map<String, Object> parameter )
    {
        // do nothing
    }

    /**
     * The constant names must match the XML local names exactly, because parseElement resolves
     * them with valueOf.
     */
    protected enum AreaTag {
        DefaultAttribute,
        AreaProperties,
        Section,
        PropertyFormula,
        SectionProperties,
        Element,
        DrillDown,
        Suppress,
        KeepTogether,
        PrintAtBottomOfPage,
        NewPageBefore,
        NewPageAfter,
        ResetPageNumberAfter,
        SuppressEmptySection,
        UnderlayFollowingSection,
        HoldMinimalPagefooterFree,
        BackgroundColor,
        StructElem,
    }

    /**
     * Writes the properties of this area, if there are any.
     */
    void writeAreaProperties( PrintWriter writer, int level )
    {
        String indent = BaseUtils.getIndent( level );
        level++;
        StringBuilder sb = new StringBuilder();
        appendProperties( sb, level );
        // The wrapper tag is written only when at least one property was appended.
        if(sb.length() > 0){
            writer.print( indent + "<AreaProperties>\n" );
            writer.print( sb.toString() );
            writer.print( indent + "</AreaProperties>\n" );
        }
    }

    void writeArea( PrintWriter writer, int level )
    {
        String indent = BaseUtils.getIndent( level );
        writer.print( indent + "<Area" + ReportXmlWriter.attribute( "type", getTypeAsString() ) + ">\n" );
        writeAreaProperties( writer, level + 1 );
        // sections must not be null here; a null array throws a NullPointerException.
        for( int i = 0; i < sections.length; ++i ) {
            sections[i].writeSection( writer, level + 1 );
        }
        writer.print( indent + "</Area>\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Section> getSubComponents() {
        // The list is backed by the array, so set writes through and add or remove throw. A null
        // array throws a NullPointerException here.
        return Arrays.asList( sections ); // fixed size view
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> pFormulas = super.getPropertyFormulas();
        // super is used because this class's getBackColorFormula always returns null. An area has
        // no background, so the formula is left out.
        FormulaField bcf = super.getBackColorFormula();
        if( bcf != null ) {
            pFormulas.remove( bcf );
        }
        return pFormulas;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void finishSections() throws ReportException {
        super.finishSections();

        // finish the section
        for( Section section : this.sections ) {
            section.finish();
        }
    }
}
