package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.DocumentCatalog;
import com.inet.report.renderer.pdf.model.DocumentInfo;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.ViewerPreferences;
import com.inet.report.renderer.pdf.sec.PdfEncryption;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cross reference section of a linearized PDF with its trailer. The first page section, written at the start of
 * the file, lists the objects of the first page and the document objects and refers to the main section with /Prev;
 * the main section at the end lists all other objects and points back to the first page section with startxref.
 * The objects of the main section are numbered from 1 on, so that its table is one subsection from object 0 on, in
 * which a reader finds the entry of an object at a fixed distance from the first entry (/T).
 * All numbers that change between the first writing and the rewriting with the final offsets have a fixed width, so
 * the length of a section does not change.
 */
public class LinearSection
{
    private final LinearOffsets offsets;

    /**
     * The main section, only set for the first page section.
     */
    private final LinearSection mainSection;

    private final List<ObjectType> objects = new ArrayList<>();

    private DocumentCatalog catalog;

    private DocumentInfo metadata;

    /**
     * When this is null, the trailer has no /ID.
     */
    private byte[] documentId;

    private int offset;

    /**
     * Only used by the main section, for its startxref value.
     */
    private int previousOffset;

    /**
     * The length of the section up to the line break before its first entry.
     */
    private int entriesStart;

    /**
     * Creates the main section.
     *
     * @param offsets the offsets of the written objects
     */
    public LinearSection( @Nonnull LinearOffsets offsets )
    {
        this.offsets = offsets;
        this.mainSection = null;
    }

    /**
     * Creates the first page section.
     *
     * @param mainSection the main section at the end of the file
     */
    public LinearSection( @Nonnull LinearSection mainSection )
    {
        this.offsets = mainSection.offsets;
        this.mainSection = mainSection;
    }

    /**
     * Adds an object to the section.
     *
     * @param object the object
     */
    public void addObject( @Nonnull ObjectType object )
    {
        // Adding the same object twice gives one entry, so the table lists no object number twice.
        if( !objects.contains( object ) )
        {
            objects.add( object );
        }
    }

    /**
     * Sets the catalog, written as /Root.
     *
     * @param catalog the catalog
     */
    public void setCatalog( @Nullable DocumentCatalog catalog )
    {
        this.catalog = catalog;
    }

    /**
     * Sets the document information, written as /Info.
     *
     * @param metadata the document information, can be null
     */
    public void setMetadata( @Nullable DocumentInfo metadata )
    {
        this.metadata = metadata;
    }

    /**
     * Sets the viewer preferences, which belong to the first page section because the viewer needs them first.
     *
     * @param viewerPreferences the viewer preferences, can be null
     */
    public void setViewerPreferences( @Nullable ViewerPreferences viewerPreferences )
    {
        if( viewerPreferences != null )
        {
            addObject( viewerPreferences );
        }
    }

    /**
     * Sets the identifier of the document, written as /ID.
     *
     * @param documentId the identifier, can be null
     */
    public void setTrailerData( byte @Nullable [] documentId )
    {
        this.documentId = documentId;
    }

    /**
     * @return the offset of the section in the file
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * @param offset the offset of the section in the file
     */
    public void setOffset( int offset )
    {
        this.offset = offset;
    }

    /**
     * Sets the offset of the first page section, written after startxref of the main section.
     *
     * @param previousOffset the offset
     */
    public void setPreviousOffset( int previousOffset )
    {
        this.previousOffset = previousOffset;
    }

    /**
     * @return the offset of the line break before the first entry of the cross reference table, the /T of the main
     *         section
     */
    public int getXrefOffset()
    {
        return offset + entriesStart;
    }

    /**
     * Writes the cross reference table and the trailer.
     *
     * @param out the target
     * @param firstWriting true for the first writing, where offsets of objects that are written later are still
     *            unknown and written as 0
     */
    public void writeSection( @Nonnull MemoryStream out, boolean firstWriting )
    {
        // A copy is sorted, so the insertion order of objects stays unchanged.
        List<ObjectType> sorted = new ArrayList<>( objects );
        sorted.sort( Comparator.comparingInt( ObjectType::getObjectNumber ) );
        int sectionStart = out.getLength();
        out.writeASCII( "xref\n" );
        int i = 0;
        if( mainSection == null )
        {
            // the main section holds the free head entry of the whole table, its objects 1, 2, ... follow in the
            // same subsection
            while( i < sorted.size() && sorted.get( i ).getObjectNumber() == i + 1 )
            {
                i++;
            }
            out.writeASCII( "0 " + ( i + 1 ) );
            // Measured after the subsection header, so getXrefOffset points at the line break
            // before the free entry.
            entriesStart = out.getLength() - sectionStart;
            out.writeASCII( "\n0000000000 65535 f \n" );
            writeEntries( out, sorted, 0, i );
        }
        // The first page section starts here with i = 0. Any gap in the main section starts a new
        // subsection, for example "5 1" for object 5.
        while( i < sorted.size() )
        {
            // one subsection per run of consecutive object numbers
            int start = i;
            while( i + 1 < sorted.size() && sorted.get( i + 1 ).getObjectNumber() == sorted.get( i ).getObjectNumber() + 1 )
            {
                i++;
            }
            // i now stands one past the run, so i - start is the number of entries in it.
            i++;
            out.writeASCII( sorted.get( start ).getObjectNumber() + " " + ( i - start ) + "\n" );
            writeEntries( out, sorted, start, i );
        }
        out.writeASCII( "trailer\n<< /Size " );
        int maxNumber = 0;
        for( ObjectType object : sorted )
        {
            maxNumber = Math.max( maxNumber, object.getObjectNumber() );
        }
        // The first page trailer gives /Size for the whole file, so the highest number of both
        // sections counts.
        if( mainSection != null )
        {
            for( ObjectType object : mainSection.objects )
            {
                maxNumber = Math.max( maxNumber, object.getObjectNumber() );
            }
        }
        // /Size is the highest object number plus one, for the free entry 0.
        out.writeIntAsString( maxNumber + 1 );
        if( mainSection != null )
        {
            // the first page section refers to all document level entries and to the main section
            out.writeASCII( " /Prev " + fixed( mainSection.getOffset() ) );
            if( catalog != null )
            {
                out.writeASCII( " /Root " );
                out.write( catalog.getReferenceBytes() );
                PdfEncryption encryption = catalog.getDocument().getEncryption();
                // /Encrypt is only written together with /Root.
                if( encryption != null )
                {
                    out.writeASCII( " /Encrypt " );
                    encryption.writeEncryptionDictionary( out );
                }
            }
            if( metadata != null )
            {
                out.writeASCII( " /Info " );
                out.write( metadata.getReferenceBytes() );
            }
            if( documentId != null )
            {
                // Both parts of the identifier get the same bytes.
                out.writeASCII( " /ID [" );
                PdfStringWriter.writeHex( documentId, out );
                PdfStringWriter.writeHex( documentId, out );
                out.writeASCII( "]" );
            }
            out.writeASCII( " >>\nstartxref\n0\n%%EOF\n" );
        }
        else
        {
            // A fixed width lets the offset of the first page section change on rewriting without
            // moving anything.
            out.writeASCII( " >>\nstartxref\n" + fixed( previousOffset ) + "\n%%EOF\n" );
        }
    }

    /**
     * Writes the entries of the objects from start to before end.
     */
    private void writeEntries( @Nonnull MemoryStream out, @Nonnull List<ObjectType> sorted, int start, int end )
    {
        for( int j = start; j < end; j++ )
        {
            int objectOffset = offsets.getObjectOffset( sorted.get( j ) );
            // An object that has not been written yet appears as offset 0 in the first writing.
            out.writeASCII( fixed( objectOffset < 0 ? 0 : objectOffset ) + " 00000 n \n" );
        }
    }

    /**
     * Returns a number with 10 digits, as the cross reference table needs and so that rewriting keeps the length.
     */
    static String fixed( int value )
    {
        // Example: 1234 gives "0000001234".
        return String.format( "%010d", Integer.valueOf( value ) );
    }
}
