package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * A stitching function over the domain [-bound, bound] made of 2 * bound copies of one inner function, every second copy running backwards.
 */
public class CyclicFunction extends ColorStop
{
    private ColorStop innerFunction;

    private int bound;

    /**
     * bound must be at least 1, otherwise no inner functions are written.
     */
    public CyclicFunction( PdfContext context, ColorStop inner, int bound )
    {
        super( context, 3, -bound, bound );
        this.bound = bound;
        this.innerFunction = inner;
    }

    @Override
    protected void writeDictBody( MemoryStream stream )
    {
        super.writeDictBody( stream );
        stream.writeASCII( "/Bounds [" ); //$NON-NLS-1$

        int count = bound * 2;
        // This writes 2*bound-1 inner boundaries. For bound 2 that is Bounds [-1 0 1] with four
        // copies.
        for( int i = -bound + 1; i < bound; i++ )
        {
            stream.writeIntAsString( i );
            stream.write( ' ' );
        }
        stream.writeASCII( "]\n" ); //$NON-NLS-1$

        stream.writeASCII( "/Functions [" ); //$NON-NLS-1$
        for( int i = 0; i < count; i++ )
        {
            innerFunction.writeTo( stream );
            stream.write( ' ' );
        }
        stream.writeASCII( "]\n" ); //$NON-NLS-1$

        stream.writeASCII( "/Encode [ " ); //$NON-NLS-1$
        // Each pass writes two encode pairs, one per copy, so the pairs match count. Bound 2 gives
        // 1 0 0 1 1 0 0 1.
        for( int i = 0; i < bound; i++ )
        {
            stream.writeASCII( "1 0 0 1 " ); //$NON-NLS-1$ one reversed and one unchanged copy
        }
        stream.writeASCII( "]\n" ); //$NON-NLS-1$
    }
}
