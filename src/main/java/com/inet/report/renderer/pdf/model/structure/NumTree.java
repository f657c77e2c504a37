package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.PdfStructure;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * The parent tree. Each key maps either to a page's array of MCID owners or to a single element
 * referenced by an annotation.
 */
public class NumTree extends PdfStructure
{
    private List<StructWritable> kids = new ArrayList<>();

    // the current array maybe null
    private ArrayObject currentArray;

    public NumTree( PdfContext document )
    {
        super( document, StorageType.INDIRECT_FOOT );
    }

    @Override
    protected void writeDictBody( MemoryStream out )
    {
        // Keys are written as list indexes 0, 1, 2, so each kid must stay at the position whose
        // number it got on creation. Kids must never be removed or reordered.
        out.writeASCII( "/Nums[" );
        // line break after every 4 entries
        int c = 0;
        for( int i = 0; i < kids.size(); i++ )
        {
            // Four key/value pairs per line, e.g. keys 0 to 3 on the first line and key 4 on the
            // next.
            if( c == 4 )
            {
                c = 0;
                out.write( '\n' );
            }
            out.write( ' ' );
            out.writeIntAsString( i );
            out.write( ' ' );
            kids.get( i ).writeTo2( out );

            c++;
        }
        out.write( ']' );
    }

    /**
     * Return the current array on page. If the current array is null we create a new.
     *
     * @param page the current page.
     * @return array
     */
    public ArrayObject getOrAddArray( PdfPage page )
    {
        // Only the first call per page creates the array and sets the page's StructParents to its
        // key. Later calls return the same array until resetArray.
        if( currentArray == null )
        {
            currentArray = new ArrayObject( getDocument(), page, kids.size() );
            kids.add( currentArray );
            page.setStructParents( currentArray.getObjectNumber2() );
        }
        return currentArray;
    }

    /**
     * Add an {@link StructElement} to this {@link NumTree}.
     *
     * @param current element to add, not <code>null</code>.
     * @return the new {@link ObjectRef}
     */
    public ObjectRef addEntry( StructElement current )
    {
        ObjectRef mcidRef = new ObjectRef( current, kids.size() );
        kids.add( mcidRef );
        return mcidRef;
    }

    /**
     * reset the array. It is empty now, so we can be new added if needed.
     */
    public void resetArray()
    {
        currentArray = null;
    }
}
