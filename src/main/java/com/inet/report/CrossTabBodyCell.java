package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ReportSourceUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This class represents one cell in the body.
 */
@PublicApi
public class CrossTabBodyCell implements NodeParser, Serializable
{

    private final CrossTab crossTab;
    private CrossTabHeader row;
    private CrossTabHeader column;

    /**
     * Element i belongs to summary field i of the body. The body keeps this order through
     * createElement, remove and move.
     */
    private final ArrayList<FieldElement> elements = new ArrayList<>();
    private int x;
    private int y;
    private int width;
    private int height;

    @Deprecated
    private CrossTabBodyElement legacyHelper;

    CrossTabBodyCell( @Nonnull CrossTab crossTab, @Nullable CrossTabHeader row, @Nullable CrossTabHeader col )
    {
        super();
        this.crossTab = crossTab;
        this.row = row;
        this.column = col;
    }

    /**
     * Returns the legacy element view of this cell, created on first use.
     *
     * @return A CrossTabBodyElement for this cell
     */
    @Deprecated
    @Nonnull
    CrossTabBodyElement getLegacyHelper()
    {
        // Created on first use and reused afterwards.
        if( legacyHelper == null )
        {
            legacyHelper = new CrossTabBodyElement( this, crossTab.engine, crossTab.section, crossTab );
        }
        return legacyHelper;
    }

    /**
     * Returns the element that represents this cell in the element API.
     *
     * @return the element
     */
    @Deprecated
    @Nonnull
    CrossTabBodyElement getBodyElement()
    {
        return getLegacyHelper();
    }

    /**
     * Adds a field element at the end of the elements of this cell.
     *
     * @param element the element
     */
    void addFieldElement( @Nonnull FieldElement element )
    {
        elements.add( element );
    }

    /**
     * Keeps the elements with the given indexes, in the given order.
     *
     * @param fieldIndexes the indexes of the elements
     */
    void setFieldIndexes( int... fieldIndexes )
    {
        ArrayList<FieldElement> old = new ArrayList<>( elements );
        elements.clear();
        for( int index : fieldIndexes )
        {
            if( index >= 0 && index < old.size() )
            {
                elements.add( old.get( index ) );
            }
        }
    }

    /**
     * Returns the element of the cell at the specified index.
     *
     * @param index of the element to return
     * @return the element
     * @throws IndexOutOfBoundsException if the element at given index does not exist
     */
    @Nonnull
    public FieldElement getFieldElement( int index )
    {
        return elements.get( index );
    }

    /**
     * Returns the number of elements in this cell.
     *
     * @return the number of {@link Element elements}
     * @see #getFieldElement(int)
     */
    public int getFieldElementCount()
    {
        return elements.size();
    }

    /**
     * Returns the x position of this cell in the report.
     *
     * @return the x position in twips
     */
    public int getX()
    {
        return x;
    }

    /**
     * Returns the y position of this cell in the report.
     *
     * @return the y position in twips
     */
    public int getY()
    {
        return y;
    }

    /**
     * Returns the width of this cell in the report.
     *
     * @return the width in twips
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Returns the height of this cell in the report.
     *
     * @return the height in twips
     */
    public int getHeight()
    {
        return height;
    }

    void setX( int x )
    {
        this.x = x;
    }

    void setY( int y )
    {
        this.y = y;
    }

    void setWidth( int width )
    {
        this.width = width;
    }

    void setHeight( int height )
    {
        this.height = height;
    }

    void setBounds( int... values )
    {
        // Values are x, y, width and height in that order. Fewer than four values throw
        // ArrayIndexOutOfBoundsException.
        x = values[0];
        y = values[1];
        width = values[2];
        height = values[3];
    }

    void remove( int index )
    {
        elements.remove( index );
    }

    @Nonnull
    FieldElement createElement( @Nonnull SummaryField field )
    {
        FieldElement element = new FieldElement( crossTab.engine, crossTab.section );
        element.setField( field );
        element.inCrossTab = true;

        // The element is added before the defaults are applied. Bold, and then either a fixed
        // width for horizontal summaries or a fixed height otherwise, override those defaults.
        elements.add( element );
        element.applyCrossTabDefaults();
        element.setBold( true );
        if( crossTab.getOptions().getSummaryHorizontal() )
        {
            element.setWidth( 2036 );
        }
        else
        {
            element.setHeight( 230 );
        }
        // Changes on the element reach the cross tab through its change listener.
        element.addPropertyChangeListener( crossTab.getChangeListener() );

        return element;
    }

    void move( int from, int to )
    {
        // The index to counts after the removal, as in CrossTabBody.moveSummaryField.
        elements.add( to, elements.remove( from ));
    }

    /**
     * Adds an existing element to this cell.
     */
    @Deprecated
    void addElement( @Nonnull FieldElement element )
    {
        elements.add( element );
        if( crossTab == null )
        {
            return;
        }
        element.addPropertyChangeListener( crossTab.getChangeListener() );
    }

    /**
     * Returns the row of this cell.
     *
     * @return the row
     */
    @Nonnull
    public CrossTabHeader getRow()
    {
        return row;
    }

    void setRow( @Nonnull CrossTabHeader row )
    {
        this.row = row;
    }

    /**
     * Returns the column of this cell.
     *
     * @return the column
     */
    @Nonnull
    public CrossTabHeader getColumn()
    {
        return column;
    }

    void setColumn( @Nonnull CrossTabHeader column )
    {
        this.column = column;
    }

    //------------------------------------------------------------------------
    //-----------------------    implementing parser   -----------------------
    //------------------------------------------------------------------------

    @Override
    public boolean isDOMParser()
    {
        // The cell is parsed through parseElement and the other callbacks. parseDOM does nothing.
        return false;
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> root ) throws FatalParserException
    {
    }

    @Override
    public NodeParser parseElement( XMLTag parent, String localName, Attributes atts, Map<String, Object> root )
        throws FatalParserException
    {
        if( parent != null )
        {
            switch( parent )
            {
                // Children of these property blocks are skipped by the cell.
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return null;
                case CrossTabCellProperties:
                    parseCellProperty( localName, atts );
                    return null;
            }
        }
        XMLTag current = XMLTag.getValueOf( localName );
        switch( current )
        {
            case Element:
                // The n-th Element tag of the cell gets the n-th summary field of the body, so the
                // summaries must exist before cell elements are parsed. Otherwise getSummaryField
                // throws IndexOutOfBoundsException.
                FieldElement element = createElement( crossTab.getBody().getSummaryField( elements.size() ) );
                // Clears the bold default that createElement set.
                element.setBold( false );
                ReportSourceUtils.applyPositions( element, atts );
                // Returned so the element parses its own nested tags.
                return element;
        }
        return null;
    }

    @Override
    public void parseEndElement( XMLTag parent, String localName, Map<String, Object> root ) throws FatalParserException
    {
    }

    @Override
    public void parseText( String text, Map<String, Object> root )
    {
    }

    // the properties of the CrossTabCellProperties block
    enum CellProperty {
        DefaultAttribute, MarginX, MarginY;
    }

    /**
     * Parses a property of the CrossTabCellProperties block. The properties are written for every cell, so only the
     * first cell applies them to the options of the cross tab.
     */
    private void parseCellProperty( String localName, @Nonnull Attributes atts )
    {
        // Identity check against the first cell. The same properties written into later cells are
        // ignored.
        if( crossTab.getBody().getCell( 0 ) == this )
        {
            String value = atts.getValue( "value" );
            // A property without a value attribute is ignored.
            if( value == null )
            {
                return;
            }

            CellProperty property;
            try
            {
                property = CellProperty.valueOf( localName );
            }
            catch( IllegalArgumentException e )
            {
                // Unknown property names fall back to DefaultAttribute, which the switch below
                // ignores.
                property = CellProperty.DefaultAttribute;
            }
            switch( property )
            {
                case MarginX:
                    // A non-numeric value throws NumberFormatException.
                    crossTab.getOptions().setCellMarginsX( Integer.parseInt( value ) );
                    break;
                case MarginY:
                    crossTab.getOptions().setCellMarginsY( Integer.parseInt( value ) );
                    break;
            }
        }
    }

    private void writeCellProperties( PrintWriter writer, int indent )
    {
        String indentStr = BaseUtils.getIndent( indent );
        indent++;
        StringBuilder sb = new StringBuilder();
        ReportXmlWriter.appendValueElement( sb, indent, CellProperty.MarginX.name(),
            ReportXmlWriter.intToString( crossTab.getOptions().getCellMarginsX() ) );
        ReportXmlWriter.appendValueElement( sb, indent, CellProperty.MarginY.name(),
            ReportXmlWriter.intToString( crossTab.getOptions().getCellMarginsY() ) );
        if( sb.length() > 0 ) // if no property is available, do not print the whole block
        {
            writer.print( indentStr + "<CrossTabCellProperties>\n" );
            writer.print( sb.toString() );
            writer.print( indentStr + "</CrossTabCellProperties>\n" );
        }
    }

    /**
     * Writes a cell which is containing a SummaryField.
     *
     * @param writer the writer
     * @param indent the indent of this element in the report code
     */
    void writeElement( PrintWriter writer, int indent )
    {
        String indentStr = BaseUtils.getIndent( indent );
        indent++;

        writer.print( indentStr + "<Element" + ReportXmlWriter.attribute( "type", "CrosstabCell" )
            + ReportXmlWriter.attribute( "count", ReportXmlWriter.intToString( elements.size() ) )
            + ReportXmlWriter.attribute( "x_position", ReportXmlWriter.intToString( getX() ) )
            + ReportXmlWriter.attribute( "y_position", ReportXmlWriter.intToString( getY() ) )
            + ReportXmlWriter.attribute( "width", ReportXmlWriter.intToString( getWidth() ) )
            + ReportXmlWriter.attribute( "height", ReportXmlWriter.intToString( getHeight() ) ) + ">\n" );
        // The margin block is written into every cell, although only the first cell reads it back.
        writeCellProperties( writer, indent );
        // Elements are written in summary field order, which parseElement relies on to pair each
        // Element tag with its summary.
        for( int i = 0; i < elements.size(); i++ )
        {
            elements.get( i ).writeContent( writer, indent );
        }
        writer.print( indentStr + "</Element>\n" );
    }
}
