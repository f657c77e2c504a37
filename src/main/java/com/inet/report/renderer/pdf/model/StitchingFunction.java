package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * This class stitches together different Function-dictionaries
 */
public class StitchingFunction extends ColorStop
{
    /**
     * The functions to stitch together
     */
    private ColorStop[] functions;
    /**
     * Boundaries of the individual functions. All functions together always use the range 0-1
     */
    private float[] bounds;

    public StitchingFunction( PdfContext context, ColorStop[] functions, float[] bounds )
    {
        super( context, 3, 0, 1 );
        // k functions need exactly k-1 bounds. For example, three functions with bounds 0.3 and
        // 0.7 split 0..1 into three parts.
        if( functions.length - 1 != bounds.length )
        {
            throw new IllegalArgumentException();
        }
        this.functions = functions;
        this.bounds = bounds;
    }

    @Override
    protected void writeDictBody( MemoryStream stream )
    {
        super.writeDictBody( stream );
        stream.writeASCII( "/Bounds [" ); //$NON-NLS-1$
        // Bounds are written in the given order. They must ascend inside 0..1 for the function to
        // be valid.
        for( float bound : bounds )
        {
            stream.writeFloatAsString( bound );
            stream.write( ' ' );
        }
        stream.writeASCII( "]\n" ); //$NON-NLS-1$

        stream.writeASCII( "/Functions [" ); //$NON-NLS-1$
        for( ColorStop function : functions )
        {
            function.writeTo( stream );
            stream.write( ' ' );
        }
        stream.writeASCII( "]\n" ); //$NON-NLS-1$

        stream.writeASCII( "/Encode [ " ); //$NON-NLS-1$
        // One 0 1 pair per function maps each part onto the full domain of its function.
        for( int i = 0; i < functions.length; i++ )
        {
            stream.writeASCII( "0 1 " ); //$NON-NLS-1$Exact copy of a function, parameters are not converted.
        }
        stream.writeASCII( "]\n" ); //$NON-NLS-1$
    }
}
