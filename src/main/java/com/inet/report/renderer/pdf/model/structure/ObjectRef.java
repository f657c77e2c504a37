/*
 * A parent-tree entry for one structure element, such as a link or form element, rather than a
 * per-page array.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.shared.utils.MemoryStream;

public class ObjectRef implements StructWritable
{
    private StructElement target;
    /**
     * This is the key NumTree writes for the entry; callers pass it to the annotation's
     * setStructParent.
     */
    private int objectNumber;

    ObjectRef( StructElement element, int objectNumber2 )
    {
        this.objectNumber = objectNumber2;
        this.target = element;
    }

    @Override
    public void writeTo2( MemoryStream out )
    {
        out.write( target.getReferenceBytes() );
    }

    /**
     * @return the objectNumber
     */
    public int getObjectNumber()
    {
        return objectNumber;
    }
}
