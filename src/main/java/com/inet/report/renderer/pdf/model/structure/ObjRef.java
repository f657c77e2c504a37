/*
 * Writes an inline OBJR dictionary that ties a structure element to an annotation, such as a link
 * or form field, on a given page.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.shared.utils.MemoryStream;

public class ObjRef implements PdfWritable
{
    private PdfPage page;

    private byte[] objectBytes;

    /**
     * @param objectBytes the additional content
     * @param page current page
     *
     */
    protected ObjRef( byte[] objectBytes, PdfPage page )
    {
        this.objectBytes = objectBytes;
        this.page = page;
    }

    @Override
    public void writeTo3( MemoryStream out )
    {
        out.writeASCII( "<</Type/OBJR/Pg " );
        out.write( page.getReferenceBytes() );
        out.writeASCII( "/Obj " );
        // The bytes are written unchanged, so they must already form a valid PDF object reference.
        out.write( objectBytes );
        out.writeASCII( ">>" );

    }
}
