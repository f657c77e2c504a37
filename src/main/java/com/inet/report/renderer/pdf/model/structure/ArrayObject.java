/*
 * Holds one page's marked-content owners for the parent tree. StructureBuilder takes array.size()
 * as the next MCID and then appends the owning element, so position i holds the element of MCID i.
 * NumTree writes the array by reference under the key objectNumber2, which is also set as the
 * page's StructParents.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

public class ArrayObject extends ObjectType implements StructWritable
{
    private List<StructElement> items = new ArrayList<>();
    private int objectNumber2;

    public ArrayObject( PdfContext document, PdfPage page2, int objectNumber2 )
    {
        super( document, ObjectType.StorageType.INDIRECT );
        this.objectNumber2 = objectNumber2;
    }

    @Override
    protected void writeBody( MemoryStream out )
    {
        out.write( '[' );
        for( ObjectType ref : items )
        {
            // Each item is written as a reference, so the array lists element references in MCID
            // order.
            out.write( ref.getReferenceBytes() );
        }
        out.write( ']' );
    }

    /**
     * @return the number of items
     */
    public int size()
    {
        return items.size();
    }

    void addItem( StructElement current )
    {
        items.add( current );
    }

    /**
     * @return objectNumber
     */
    public int getObjectNumber2()
    {
        return objectNumber2;
    }

    @Override
    public void writeTo2( MemoryStream out )
    {
        out.write( getReferenceBytes() );
    }

}
