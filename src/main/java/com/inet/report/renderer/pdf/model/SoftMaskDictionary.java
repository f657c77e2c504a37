package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * A PDF SoftMaskDictionary.
 *
 */
public class SoftMaskDictionary extends PdfStructure
{

    /**
     * an optional transparency group
     */
    private final TransparencyGroup transparencyGroup;

    /**
     * Constructor.
     *
     * @param context the context instance containing common data structures.
     * @param transparencyGroup an optional transparency group {@link TransparencyGroup}
     */
    public SoftMaskDictionary( PdfContext context, TransparencyGroup transparencyGroup ) {
        super( context, ObjectType.StorageType.INDIRECT );
        this.transparencyGroup = transparencyGroup;
    }

    @Override
    protected void writeDictBody( MemoryStream writer ) {
        // A white backdrop means areas outside the group have full luminosity, so they are not
        // masked.
        writer.writeASCII( "  /BC [ 1 1 1 ]\n" );
        writer.writeASCII( "  /Type /Mask\n" );
        writer.writeASCII( "  /S /Luminosity\n" );
        if( transparencyGroup != null ) {
            // This needs the group to have an object id, meaning it is written as an indirect
            // object elsewhere.
            writer.writeASCII( " /G " + transparencyGroup.getObjectNumber() + " 0 R" );
        }
        writer.writeASCII( "\n" );
    }

}
