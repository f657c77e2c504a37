package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * This class represents a PDF Link annotation.
 */
public class LinkAnnotation extends PdfAnnotation
{
    private String url;

    private String altText;

    /**
     * Defaults to 0, not -1, so the StructParent entry is written unless it is set to -1.
     */
    private int structParent;

    /**
     * Instantiates a new link annotation.
     *
     * @param context the pdf context
     * @param url the url of the link
     * @param altText the alt text of the link (without html tags)
     * @param llx x of the lower left corner
     * @param lly y of the lower left corner
     * @param urx x of the upper right corner
     * @param ury y of the upper right corner
     */
    public LinkAnnotation( PdfContext context, String url, String altText, double llx, double lly, double urx,
                           double ury ) {
        super( context, ObjectType.StorageType.INDIRECT, llx, lly, urx, ury );
        this.url = url;
        this.altText = altText;
    }

    @Override
    protected void writeDictBody( MemoryStream os ) {
        super.writeDictBody( os );
        // Border width 0 keeps viewers from drawing a frame around the link area.
        os.writeASCII( "/Subtype /Link\n/BS<</Type/Border /W 0>>\n/A <<\n  /Type /Action\n  /S /URI\n  /URI " );
        // Encrypted with this object's id when encryption is on, which is why the object id is
        // passed.
        PdfStringWriter.writeString( url.getBytes(), os, getObjectNumber(), getDocument() );
        os.writeASCII( ">>\n" );

        // Alt text is written only for PDF/UA output.
        if( altText != null && getDocument().getConfig().getPdfUA() != null ) {
            os.writeASCII( "/Contents " );
            PdfStringWriter.writeTextString( altText, os );
        }

        if( structParent != -1 ) {
            os.writeASCII( "/StructParent " );
            os.writeIntAsString( structParent );
            os.write( '\n' );
        }
    }

    public void setStructParent( int structParent ) {
        this.structParent = structParent;
    }

    public String getUrl() {
        return url;
    }
}
