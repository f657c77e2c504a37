/*
 * Holds the isolated and knockout flags of a PDF transparency group and writes them as a /Group
 * dictionary that uses the DeviceRGB colour space. The no-argument constructor turns both flags
 * off.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

public class TransparencyGroup2
{
    private boolean isolated;
    private boolean knockout;

    public TransparencyGroup2()
    {
        this( false, false );
    }

    public TransparencyGroup2( boolean isolated, boolean knockout )
    {
        this.isolated = isolated;
        this.knockout = knockout;
    }

    public boolean isIsolated()
    {
        return isolated;
    }

    public boolean isKnockout()
    {
        return knockout;
    }

    public void writeGroup( MemoryStream stream )
    {
        stream.writeASCII( "/Group <<\n" ); //$NON-NLS-1$
        stream.writeASCII( "/Type /Group\n" ); //$NON-NLS-1$
        stream.writeASCII( "/S /Transparency\n" ); //$NON-NLS-1$
        // Java renders a boolean as true or false, which are exactly the PDF boolean keywords.
        stream.writeASCII( "/I " + isIsolated() + "\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        stream.writeASCII( "/K " + isKnockout() + "\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        stream.writeASCII( "/CS /DeviceRGB\n" ); //$NON-NLS-1$
        stream.writeASCII( ">>\n" ); //$NON-NLS-1$
    }
}
