package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * A field by which the rows of a report are sorted. Its name is the reference name of the sorted field.
 */
@PublicApi
public class SortField extends Field implements ReferenceHolder
{
    /** Ascending sort. */
    public static final int         ASCENDING_ORDER  = 0;

    /** Descending sort. */
    public static final int         DESCENDING_ORDER = 1;

    private int                     sort;

    private FormulaField            sortDirectionFormula;

    private final ReferenceObjectList referencedObjects = new ReferenceObjectList( this );

    /**
     * Creates a sort field.
     *
     * @param renderer the report
     */
    SortField( ReportRenderer<?> renderer )
    {
        this.renderer = renderer;
        type = Field.SORT_FIELD;
    }

    /**
     * Sets the name, the reference name of the sorted field, and links the field.
     *
     * @param newName the reference name
     * @throws ReportException if the name is empty
     */
    @Override
    public void setName( String newName ) throws ReportException
    {
        // An empty name is rejected before any reference or the name is changed.
        if( newName == null || newName.length() == 0 ) {
            throw ReportExceptionFactory.createReportException( com.inet.report.i18n.ReportErrorCode.EmptyFieldNameForbidden );
        }
        // The old references are dropped before the name changes, so the previously sorted field
        // no longer lists this sort field as a holder.
        resetReferences();
        name = newName;
        // The lookup uses the name without braces. When no field matches, the linked field and
        // value type stay as they were.
        Field target = renderer.findField( false, stripBraces( newName ) );
        if( target != null ) {
            setField( target );
            valueType = target.getValueType();
        }
        // This runs after the field is linked, so the holder registers with the field that is
        // linked now.
        setReferences();
    }

    /**
     * Takes the reference name of the sorted field again, after the field was renamed.
     */
    void updateName()
    {
        // Without a linked field the name is kept as is.
        if( getField() != null ) {
            name = getField().getRefName();
        }
    }

    /**
     * Returns the sort direction.
     *
     * @return {@link #ASCENDING_ORDER} or {@link #DESCENDING_ORDER}
     */
    public int getSort()
    {
        return sort;
    }

    /**
     * Sets the sort direction.
     *
     * @param sort {@link #ASCENDING_ORDER} or {@link #DESCENDING_ORDER}
     */
    public void setSort( int sort )
    {
        this.sort = sort;
    }

    /**
     * Returns the formula that decides the sort direction at run time.
     *
     * @return the formula or null
     */
    public FormulaField getSortDirectionFormula()
    {
        return sortDirectionFormula;
    }

    /**
     * Sets the formula that decides the sort direction at run time.
     *
     * @param formula the formula or null
     * @throws ReportException if the formula is not a property formula
     */
    public void setSortDirectionFormula( @Nullable FormulaField formula ) throws ReportException
    {
        if( formula != null ) {
            // The type is set before the field is assigned, so an exception there leaves the
            // previous formula in place.
            formula.setFormulaType( 3 );
        }
        sortDirectionFormula = formula;
    }

    /**
     * Evaluates the sort direction formula.
     *
     * @return the sort direction
     * @throws ReportException if the formula fails
     */
    int evaluateSortDirection() throws ReportException
    {
        Object result = renderer.evaluateField( sortDirectionFormula, null );
        // Any result that is not a Number, null included, falls back to the static sort value. A
        // fractional result is truncated, so 1.7 gives 1.
        return result instanceof Number ? ( (Number)result ).intValue() : sort;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Field[] getSubFields( int level )
    {
        // Returns an array of the given length that holds only nulls.
        return new SortField[level];
    }

    /**
     * Returns the value of the sorted field in the current row.
     *
     * @return the value
     * @throws ReportException if the value can not be read
     */
    @Override
    Object getValue() throws ReportException
    {
        // Gives null while no field is linked.
        return getField() == null ? null : renderer.getDataHandler().getFieldValueByField( false, getField() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBody( PrintWriter pw, int indent )
    {
        StringBuilder sb = new StringBuilder();
        // The direction is always written. The field reference is written only when a field is
        // linked, and the formula follows in its own buffer.
        ReportXmlWriter.appendValueElement( sb, indent, "SortDirection", ReportXmlWriter.intToString( sort ) );
        if( getField() != null ) {
            ReportXmlWriter.appendFieldReference( sb, indent, getField(), "id" );
        }
        pw.print( sb );
        if( sortDirectionFormula != null ) {
            StringBuilder formula = new StringBuilder();
            sortDirectionFormula.writePropertyFormula( formula, indent, "SortDirection" );
            pw.print( formula );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag ref, String key, Attributes attrs, Map<String, Object> data ) throws FatalParserException
    {
        try {
            if( "Reference".equals( key ) ) {
                parseReference( attrs );
            } else if( "SortDirection".equals( key ) && attrs.getValue( "value" ) != null ) {
                // A non-numeric value throws NumberFormatException. It is caught below and leaves
                // sort unchanged. A SortDirection tag without a value goes to parseAttribute.
                sort = Integer.parseInt( attrs.getValue( "value" ) );
            } else {
                parseAttribute( key, attrs );
            }
        } catch( ReportException | NumberFormatException e ) {
            BaseUtils.printStackTrace( e );
        }
        // A sort field has no child parsers, so every tag is handled here.
        return null;
    }

    @Override
    public void setReferences()
    {
        if( getField() != null ) {
            getField().addReferenceHolder( this );
            addReferencedObject( getField() );
        }
    }

    @Override
    public void resetReferences()
    {
        for( ReferencedObject ro : getReferencedObjects() ) {
            ro.removeReferenceHolder( this );
            removeReferencedObject( ro );
        }
    }

    @Override
    public void addReferencedObject( ReferencedObject reference )
    {
        referencedObjects.addReferencedObject( reference );
    }

    @Override
    public void removeReferencedObject( ReferencedObject reference )
    {
        referencedObjects.removeReferencedObject( reference );
    }

    @Override
    public ReferencedObject[] getReferencedObjects()
    {
        return referencedObjects.getReferencedObjects();
    }

    @Override
    public int getReferencedObjectCount()
    {
        return referencedObjects.getReferencedObjectCount();
    }

    @Override
    public int getRealReferencedObjectCount()
    {
        return referencedObjects.getRealReferencedObjectCount();
    }
}
