/*
 * Writes a bare integer plus a separating space, used as a marked-content ID in a structure
 * element's /K entry.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.shared.utils.MemoryStream;

public class IntRef implements PdfWritable
{
    private int value;

    public IntRef( int value )
    {
        this.value = value;
    }

    @Override
    public void writeTo3( MemoryStream out )
    {
        out.writeIntAsString( value );
        out.write( ' ' );
    }

}
