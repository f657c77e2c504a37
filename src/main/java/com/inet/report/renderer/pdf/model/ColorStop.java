/*
 * Base for PDF function dictionaries. It stores a function type and a one-dimensional domain and
 * writes the shared /FunctionType and /Domain entries. Subclasses call super.writeDictBody first
 * and then append their own keys after these entries.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

public abstract class ColorStop extends PdfStructure
{
    private int functionType;

    private float domainMin;

    private float domainMax;

    protected ColorStop( PdfContext context, int type, float min, float max )
    {
        super( context, ObjectType.StorageType.INDIRECT );
        this.functionType = type;
        this.domainMin = min;
        this.domainMax = max;
    }

    @Override
    protected void writeDictBody( MemoryStream stream )
    {
        stream.writeASCII( "/FunctionType " ); //$NON-NLS-1$
        stream.writeIntAsString( functionType );
        stream.writeASCII( " /Domain [" ); //$NON-NLS-1$
        stream.writeFloatAsString( domainMin );
        stream.write( ' ' );
        stream.writeFloatAsString( domainMax );
        stream.writeASCII( "]\n" ); //$NON-NLS-1$
    }
}
