package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Contains the cross reference table of an pdf-document.
 */

public class XrefTable
{
    /**
     * List to cache ContentOject entries until all content objects has been
     * written to the XrefTable. After appropriate offsets has been set, the
     * entrys will be written to the xrefTable.
     */
    private List<ContentEntry> contentObjects;

    private PdfContext document;

    /**
     * Holds one cached content object; the offset is assigned in writeObjectOffsets.
     */
    private class ContentEntry
    {
        private int sortKey, length, offset;
    }

    /**
     * Holds the written entrys between header and content objects
     */
    private MemoryStream xrefBody = new MemoryStream();

    /**
     * various useage: a) offset for the first content object during setup, b)
     * later used in writeObjectOffsets as actual offset pointer
     */
    private int nextOffset = PdfTokens.header17.length + PdfTokens.binaryComment.length;

    /**
     * To be able to finish the xref with write content objects.
     */
    public XrefTable( PdfContext document )
    {
        this.contentObjects = new ArrayList<>( 20 );
        this.document = document;
    }

    /**
     * Adds the absolute object offset for the next object before writing out.
     */
    public void addObjectOffset( int objSize )
    {
        // Each offset is the sum of all sizes added before it, so calls must follow write order.
        // Example: with a header of H bytes and a first object of 120 bytes, the second entry is
        // H+120.
        xrefBody.write( FontUtils.getBytes( PdfTokens.decimalFormat.get().format( nextOffset ) ) );
        xrefBody.write( PdfTokens.usedEntry );
        nextOffset += objSize;
    }

    /**
     * Caches a content object until the xref table writes out.
     */
    public void addContentObject( int length, int sortKey )
    {
        // The list is null once writeObjectOffsets has run, so late additions fail.
        if( contentObjects == null )
        {
            throw new IllegalStateException( "The Content-objects have alreday been written!" );
        }
        ContentEntry ent = new ContentEntry();
        ent.length = length;
        ent.sortKey = sortKey;
        contentObjects.add( ent );
    }

    /**
     * Write out the xref table to a PDFStream. The table can only be written once.
     */
    public void writeXrefTable( MemoryStream out )
    {
        out.write( PdfTokens.xrefHeader );
        // The entry count includes entry 0, matching the trailer /Size.
        out.writeIntAsString( document.getObjectRegistry().getObjectCounter().get() + 1 );
        out.write( PdfTokens.freeEntry );
        xrefBody.writeTo( out );
        // The body is released, so the table can be written only once and offsets cannot be added
        // afterwards.
        xrefBody = null;
    }

    /**
     * Set the offsets of the cached content objects and write entrys to the xref
     * table. This method has to been invoked after all content objects have been
     * cached at the vector.
     */
    public void writeObjectOffsets()
    {
        if( contentObjects == null )
        {
            throw new IllegalStateException( "The Content-objects have alreday been written!" );
        }
        Iterator<ContentEntry> iter = contentObjects.iterator();
        for( ; iter.hasNext(); )
        {
            ContentEntry ent = iter.next();
            // Content objects are placed after all objects added with addObjectOffset, in the
            // order they were cached.
            ent.offset = nextOffset;
            nextOffset += ent.length;
        }
        // Sorting by sortKey puts the entries in object order while keeping the offsets assigned
        // in write order.
        Collections.sort( contentObjects, new Comparator<ContentEntry>()
        {
            @Override
            public int compare( ContentEntry a1, ContentEntry a2 )
            {
                return a1.sortKey - a2.sortKey;
            }
        } );
        iter = contentObjects.iterator();
        for( ; iter.hasNext(); )
        {
            ContentEntry ent = iter.next();
            xrefBody.write( FontUtils.getBytes( PdfTokens.decimalFormat.get().format( ent.offset ) ) );
            xrefBody.write( PdfTokens.usedEntry );
        }
        contentObjects = null;
    }

    /**
     * @return the sum of all object sizes, including the header
     */
    public int getObjectCount()
    {
        // This is a byte offset, not a number of objects: the header plus all sizes added so far.
        return nextOffset;
    }

}
