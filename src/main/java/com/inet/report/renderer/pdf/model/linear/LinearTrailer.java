package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.shared.utils.MemoryStream;

/**
 * The linearization parameter dictionary, the first object of a linearized PDF. All values have a fixed width, so
 * the dictionary keeps its length when it is written again with the final values.
 */
public class LinearTrailer extends ObjectType
{
    /**
     * All values stay 0 until set. The first writing can use these zeros and a later writing the
     * final values.
     */
    private int fileLength;

    private int xrefOffset;

    private int xrefLength;

    private int firstPageObjectNumber;

    private int firstPageEnd;

    private int pageCount;

    private int mainXrefOffset;

    /**
     * Creates the dictionary.
     *
     * @param context the document
     */
    public LinearTrailer( PdfContext context )
    {
        super( context, StorageType.INDIRECT );
    }

    /**
     * @param fileLength the length of the file, /L
     */
    public void setFileLength( int fileLength )
    {
        this.fileLength = fileLength;
    }

    /**
     * @param pageCount the number of pages, /N
     */
    public void setPageCount( int pageCount )
    {
        this.pageCount = pageCount;
    }

    /**
     * @param xrefOffset the offset of the primary hint stream, the first value of /H
     */
    public void setXrefOffset( int xrefOffset )
    {
        this.xrefOffset = xrefOffset;
    }

    /**
     * @param xrefLength the length of the primary hint stream, the second value of /H
     */
    public void setXrefLength( int xrefLength )
    {
        this.xrefLength = xrefLength;
    }

    /**
     * @param firstPageObjectNumber the number of the page object of the first page, /O
     */
    public void setFirstPageObjectNumber( int firstPageObjectNumber )
    {
        this.firstPageObjectNumber = firstPageObjectNumber;
    }

    /**
     * @param mainXrefOffset the offset of the main cross reference table, /T
     */
    public void setMainXrefOffset( int mainXrefOffset )
    {
        this.mainXrefOffset = mainXrefOffset;
    }

    /**
     * @param firstPageEnd the offset of the end of the first page, /E
     */
    public void setFirstPageEnd( int firstPageEnd )
    {
        this.firstPageEnd = firstPageEnd;
    }

    @Override
    protected void writeBody( MemoryStream output )
    {
        // Every number has 10 digits, so /L 0 and /L 1234567 take the same bytes. The rewritten
        // dictionary then fits over the first one without moving later offsets.
        output.writeASCII( "<< /Linearized 1 /L " + LinearSection.fixed( fileLength ) );
        // Offset and length of the hint stream, as set by setXrefOffset and setXrefLength.
        output.writeASCII( " /H [" + LinearSection.fixed( xrefOffset ) + " " + LinearSection.fixed( xrefLength ) + "]" );
        // /O holds an object number, not an offset, but it is padded to the same width.
        output.writeASCII( " /O " + LinearSection.fixed( firstPageObjectNumber ) );
        output.writeASCII( " /E " + LinearSection.fixed( firstPageEnd ) );
        output.writeASCII( " /N " + LinearSection.fixed( pageCount ) );
        output.writeASCII( " /T " + LinearSection.fixed( mainXrefOffset ) + " >>" );
    }
}
