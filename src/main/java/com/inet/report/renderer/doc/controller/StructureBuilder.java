/*
 * Looks through a report's rendered blocks for one header section and one body section whose
 * elements line up as columns, and tags them as Table and TR with TH and TD elements. build picks
 * the header and body nodes from the blocks and one section from each. collectElements gathers
 * each section's elements, chaining them with overlapsVertically. build then pairs the two lists
 * by index with overlapsHorizontally.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FormulaEvaluator;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.RenderItem;
import com.inet.report.renderer.base.RenderNode;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.doc.StructureWriter;
import com.inet.report.renderer.pdf.model.structure.StructType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tags are set only at the end of build, after every check has passed, so a layout that is
 * rejected is left untouched.
 */
class StructureBuilder
{

    /**
     * The render items whose header states are scanned for header and body areas; set once in the
     * constructor.
     */
    @Nonnull
    private RenderItem[] blocks;

    /**
     * Only read to reject multi-column formatted reports.
     */
    private ReportProperties properties;

    public StructureBuilder( @Nonnull RenderItem[] blocks, @Nonnull ReportProperties properties )
    {
        this.blocks = blocks;
        this.properties = properties;
    }

    /**
     * Try to detect a table made of a header section and a single body section and tag the sections and
     * their elements with table structure elements.
     */
    public void build()
    {
        // Multi-column formatting is rejected up front, before any block is looked at.
        if( properties.isFormatWithMultipleColumns() )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "PDF/UA - multi columns can't detect as table" );
            return;
        }
        RenderNode bodyNode = null;
        RenderNode headerNode = null;
        // When several blocks carry a matching area type, the later block wins, so each node holds
        // the last match.
        for( RenderItem block : blocks )
        {
            RenderNode hs = block.getHeaderState();
            Area area = hs.getArea();
            FormulaField supressFormula = area.getSuppressFormula();
            // A block counts unless it has no suppress formula and evalBooleanProperty reports it
            // suppressed; with a formula present the property is not evaluated at all.
            if( supressFormula != null || !FormulaEvaluator.evalBooleanProperty( supressFormula, area.isSuppress(), null ) )
            {
                // ignore suppressed section
                switch( hs.getArea().getType() )
                {
                    // Area types 1 and 5 both feed headerNode and type 2 feeds bodyNode; any other
                    // type is passed over.
                    case 1:
                    case 5:
                        headerNode = hs;
                        break;
                    case 2:
                        bodyNode = hs;
                        break;
                    default:
                        // not interested in other sections
                }
            }
        }
        if( bodyNode == null || headerNode == null )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "PDF/UA - header section not found for table tags" );
            return;
        }
        // Defaults to the last section, which stays the header when no section passes the
        // suppression test in the loop.
        SectionRenderer header = headerNode.getSection( headerNode.getSectionCount() - 1 );
        // Walks backwards and takes the first section passing the same suppression test; a section
        // already carrying a struct type aborts the build, but only sections visited before the
        // break are checked.
        for( int i = headerNode.getSectionCount() - 1; i >= 0; i-- )
        {
            SectionRenderer result = headerNode.getSection( i );
            if( result.getStructType() != null )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "PDF/UA - StructElem already set" );
                return;
            }
            Section resultArea = result.getSection();
            FormulaField formulaField = resultArea.getSuppressFormula();
            if( formulaField != null || !FormulaEvaluator.evalBooleanProperty( formulaField, resultArea.isSuppress(), null ) )
            {
                // ignore suppressed section
                header = result;
                break;
            }
        }
        // Header elements are collected with supportRSVFieldType true, which flips which element
        // marks are accepted; null means a check failed.
        List<ElementRenderer<Element>> hElements = collectElements( header, true );
        if( hElements == null )
        {
            // element collection failed
            return;
        }

        SectionRenderer body = null;
        // This loop does not stop at the first counted section: a second one clears body and
        // stops, so body is set only when exactly one section counts, e.g. A counted and B
        // suppressed gives A, both counted gives null.
        for( int i = bodyNode.getSectionCount() - 1; i >= 0; i-- )
        {
            SectionRenderer result = bodyNode.getSection( i );
            if( result.getStructType() != null )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "PDF/UA - StructElem already set" );
                return;
            }
            Section resultArea = result.getSection();
            FormulaField formulaField = resultArea.getSuppressFormula();
            if( formulaField != null || !FormulaEvaluator.evalBooleanProperty( formulaField, resultArea.isSuppress(), null ) )
            {
                // ignore suppressed section
                if( body != null )
                {
                    // several body sections are not supported
                    body = null;
                    break;
                }
                body = result;
            }
        }
        if( body == null )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "PDF/UA - only one details section is possible." );
            return;
        }
        List<ElementRenderer<Element>> bElements = collectElements( body, false );
        if( bElements == null )
        {
            // element collection failed
            return;
        }
        // Elements are paired by index as columns, so counts must match and be nonzero; 3 and 3
        // pass, 3 and 4 do not.
        if( hElements.size() == 0 || hElements.size() != bElements.size() )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "PDF/UA - possible table header/body has different element count: " + hElements.size() + "/" + bElements.size() );
            return;
        }
        // Each pair must share some x range, e.g. header 0..100 with body 50..120 passes, with
        // body 100..150 fails because touching edges do not count.
        for( int i = 0; i < hElements.size(); i++ )
        {
            if( !overlapsHorizontally( hElements.get( i ), bElements.get( i ) ) )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "PDF/UA - possible table header/body does not overlap horzontal for column " + i );
                return;
            }
        }
        header.setStructType( HtmlTag.Table );
        body.setStructType( HtmlTag.TR );
        // One column-scoped tag with spans of 1 is shared by all header elements.
        StructureTag th = new StructureTag( StructType.TH, StructureWriter.Scope.Column, 1, 1 );
        for( ElementRenderer<?> e : hElements )
        {
            e.setStructure( th );
        }
        for( ElementRenderer<?> e : bElements )
        {
            e.setStructure( HtmlTag.TD );
        }
    }

    /**
     * Collects the section's elements in index order, or returns null when any is rejected. Types
     * 37 and 38 are skipped and never become the comparison neighbour; every other element must
     * pass the type mark check, start no more than 30 units left of the previous end, not end left
     * of it, and overlap the previous kept element vertically.
     */
    @SuppressWarnings( "unchecked" )
    private <T extends Element> @Nullable List<ElementRenderer<T>> collectElements( SectionRenderer section, boolean supportRSVFieldType )
    {
        List<ElementRenderer<T>> elements = new ArrayList<>();
        int lastEnd = 0;
        ElementRenderer<?> last = null;
        for( int i = 0; i < section.getElementCount(); i++ )
        {
            ElementRenderer<?> element = section.getElementRenderer( i );
            Element rptElement = element.getElement();
            int type = rptElement.getType();
            // Stays null for unlisted element types, which rejects them below.
            Boolean canAccept = null;
            switch( type )
            {
                // Type 36 elements are marked from their field only for a header; a body leaves
                // the mark null here, and it becomes TRUE.
                case 36:
                    if( supportRSVFieldType )
                    {
                        Field field = rptElement.getField();
                        if( field != null )
                        {
                            switch( field.getType() )
                            {
                                // A type 13 field is marked by whether its evaluate time is 0; if
                                // getEvaluateTime throws, the mark stays null and becomes TRUE
                                // below.
                                case 13:
                                    try
                                    {
                                        FormulaField formula = (FormulaField)field;
                                        canAccept = Boolean.valueOf( formula.getEvaluateTime() == 0 );
                                        break;
                                    }
                                    catch( ReportException ex )
                                    {
                                        // ignore this, this can happen if the formula has invalid content (unknown function)
                                    }
                                    break;
                                case 16:
                                    canAccept = Boolean.FALSE;
                                    break;
                                default:
                                // ignore
                            }
                        }
                    }
                    if( canAccept == null )
                    {
                        canAccept = Boolean.TRUE;
                    }
                    break;
                case 35:
                    canAccept = Boolean.FALSE;
                    break;
                case 37:
                case 38:
                    continue; // can be ignored
                default:
                    canAccept = null;
                    break;
            }
            // A header keeps only elements marked FALSE and a body only those marked TRUE; null is
            // rejected in both, so a type 35 element is valid only in a header.
            if( canAccept == null || canAccept.booleanValue() == supportRSVFieldType )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "PDF/UA - possible table header/body section contains not acceped element type: " + type );
                return null;
            }
            int x = rptElement.getX();
            // Allows up to 30 units of overlap with the previous end: with lastEnd 200, x 170
            // passes and x 169 is rejected.
            if( x < lastEnd - 30 )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "PDF/UA - element for column " + i + " overlap previous column." );
                return null;
            }
            int end = x + rptElement.getWidth();
            // An element ending before the previous one ends, e.g. 50..150 after 100..200, means
            // the elements are not ordered left to right.
            if( end < lastEnd )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "PDF/UA - element for column " + i + " is left from column " + ( i - 1 ) + ". Possible wrong element order." );
                return null;
            }
            // Consecutive kept elements must overlap vertically so the columns share one band.
            if( last != null && !overlapsVertically( last, element ) )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "PDF/UA - element for column " + i + " does not overlap horzontal the previous element." );
                return null;
            }
            lastEnd = end;
            elements.add( (ElementRenderer<T>)element );
            last = element;
        }
        return elements;
    }

    /**
     * True when the two x ranges intersect; both comparisons are strict, so ranges that only touch
     * do not count.
     */
    private static boolean overlapsHorizontally( ElementRenderer<?> sv, ElementRenderer<?> dv )
    {
        Element se = sv.getElement();
        int sx = se.getX();
        int sEnd = sx + se.getWidth();
        Element de = dv.getElement();
        int dx = de.getX();
        int dEnd = dx + de.getWidth();
        return sx < dEnd && dx < sEnd;
    }

    /**
     * Same strict intersection test as overlapsHorizontally, applied to the y ranges from getY and
     * getHeight.
     */
    private static boolean overlapsVertically( ElementRenderer<?> sv, ElementRenderer<?> dv )
    {
        Element se = sv.getElement();
        int sy = se.getY();
        int sEnd = sy + se.getHeight();
        Element de = dv.getElement();
        int dy = de.getY();
        int dEnd = dy + de.getHeight();
        return sy < dEnd && dy < sEnd;
    }

}
