/*
 * Represents one entry of the PDF document outline, linked into a tree through its parent and its
 * list of children. When the dictionary is written, the entry first finds its nearest previous and
 * next siblings of the same level in its parent's list. It then writes the open-count, title,
 * parent, sibling and destination keys, and references to its first and last child. The
 * destination is the explicit page-and-top array until writeNamedDestination gives the entry a
 * name; after that it is a reference to the named destination registered in the catalog's name
 * tree.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.structure.StructElement;
import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A bookmark.
 *
 */
public class BookmarkItem extends PdfStructure
{
    /**
     * Outline depth: 1 marks a top-level entry whose parent is the BookmarkList, and higher values
     * mark entries whose parent is another BookmarkItem.
     */
    private byte level;

    /**
     * Vertical target written as the top of the XYZ destination; the constructor always overwrites
     * the -1 default.
     */
    private int top = -1;

    private String title;

    private ObjectType parent;

    private ArrayList<BookmarkItem> children;

    private ObjectType prev;

    private ObjectType next;

    /**
     * Recomputed from the children on each write; it stays 0 when there are none.
     */
    private int childCount;

    private PdfPage destPage;

    /**
     * Set only by writeNamedDestination; while it is null the explicit destination is written.
     */
    private String name;

    /**
     * Internal bookmark constructor.
     *
     * @param level level
     * @param destPage target page
     * @param top target Top
     * @param title title
     */
    BookmarkItem( PdfContext context, int level, PdfPage destPage, int top, String title )
    {
        super( context, StorageType.INDIRECT_FOOT );
        // The cast keeps only the low eight bits, so levels above 127 wrap around.
        this.level = (byte)level;
        this.title = title;
        this.destPage = destPage;
        this.top = top;
    }

    /**
     * Sets the node´s parent.
     *
     * @param parent parent bookmark
     */
    public void setParent( ObjectType parent )
    {
        this.parent = parent;
    }

    /**
     * @return parent bookmark
     */
    public ObjectType getParent()
    {
        return parent;
    }

    /**
     * Adds a child element to this node.
     *
     * @param bi bookmark
     */
    public void addChild( BookmarkItem bi )
    {
        if( children == null )
        {
            children = new ArrayList<BookmarkItem>();
        }
        children.add( bi );
    }

    /**
     * Returns the level.
     *
     * @return the level
     */
    public byte getLevel()
    {
        return this.level;
    }

    @Override
    protected void writeDictBody( MemoryStream os )
    {
        // An entry without a positive level or without a parent writes an empty dictionary.
        if( level < 1 || parent == null )
            return;
        // Level 1 siblings come from the BookmarkList, which holds entries of every level in
        // insertion order; the level filter in linkSiblings skips the deeper ones.
        if( level == 1 )
        {
            ArrayList<BookmarkItem> bookmarks = ((BookmarkList)parent).getItems();
            if( bookmarks == null || bookmarks.isEmpty() )
                return;
            linkSiblings( bookmarks );
        }
        else
        {
            if( parent == null )
                return;
            // Deeper entries take their siblings from the parent's child list, which holds only
            // its direct children.
            ArrayList<BookmarkItem> bookmarks = ((BookmarkItem)parent).children;
            if( bookmarks == null || bookmarks.isEmpty() )
                return;
            linkSiblings( bookmarks );
        }
        if( children != null )
        {
            childCount = children.size();
        }
        // A negative count follows the PDF outline convention for a closed entry, so three
        // children give /Count -3 and the viewer shows the entry collapsed.
        if( childCount > 0 )
        {
            os.write( PdfTokens.countKey );
            os.writeIntAsString( -childCount );
        }
        writeEntry( os );
    }

    /**
     * Picks the nearest entries before and after this one that have the same level. Example: in
     * the list A(1), B(2), C(1), A gets next C and C gets prev A, and B is skipped.
     */
    private void linkSiblings( ArrayList<BookmarkItem> bookmarks )
    {
        int thisIndex = bookmarks.indexOf( this );
        for( int i = thisIndex - 1; i >= 0; i-- ) // search for prev
        {
            if( bookmarks.get( i ).getLevel() == level )
            {
                prev = bookmarks.get( i );
                break;
            }
        }
        for( int i = thisIndex + 1; i < bookmarks.size(); i++ ) // search for next
        {
            if( bookmarks.get( i ).getLevel() == level )
            {
                next = bookmarks.get( i );
                break;
            }
        }
    }

    /**
     * @param os output stream
     */
    private void writeEntry( MemoryStream os )
    {
        if( parent != null )
        {
            os.write( PdfTokens.titleKey );
            // Encodes the title as UTF-16BE and puts the byte order mark FE FF in front, which is
            // the form PDF uses for Unicode text strings.
            byte[] titleData = title.getBytes( StandardCharsets.UTF_16BE );
            MemoryStream temp = new MemoryStream();
            temp.write( 0xFE );
            temp.write( 0xFF );
            for( int i = 0; i < titleData.length; i++ )
            {
                temp.write( titleData[i] );
            }
            StreamWriter.writeString( temp.toByteArray(), os, getObjectNumber(), getDocument() );
            os.write( PdfTokens.parentKey );
            os.write( parent.getReferenceBytes() );
            if( prev != null )
            {
                os.write( PdfTokens.prevKey );
                os.write( prev.getReferenceBytes() );
            }
            if( next != null )
            {
                os.write( PdfTokens.nextKey );
                os.write( next.getReferenceBytes() );
            }
            // A name set by writeNamedDestination takes precedence over the explicit destination.
            if( name != null )
            {
                os.writeASCII( " /Dest (" );
                os.writeASCII( name );
                os.writeASCII( ")\n" );
            }
            else
            {
                os.write( PdfTokens.destKey );
                destPage.write( os );
                // Writes the explicit destination: the page reference, then XYZ with left 0 and
                // the stored top.
                os.write( FontUtils.getBytes( " /XYZ 0 " ) );
                os.writeIntAsString( top );
                os.write( PdfTokens.destEnd );
            }
        }
        // First and Last point to the first and last children in insertion order.
        if( children != null && children.size() > 0 )
        {
            BookmarkItem first = children.get( 0 );
            BookmarkItem last = children.get( children.size() - 1 );
            if( first != null && first.getReferenceBytes() != null )
            {
                os.write( PdfTokens.firstKey );
                os.write( first.getReferenceBytes() );
            }
            else
            {
                BaseUtils.info( "PDF Export first elem = " + first + " obj ID=" + new String( first.getReferenceBytes() ) ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if( last != null && last.getReferenceBytes() != null )
            {
                os.write( PdfTokens.lastKey );
                os.write( last.getReferenceBytes() );
            }
            else
            {
                BaseUtils.info( "PDF Export last elem = " + last + " obj ID=" + new String( last.getReferenceBytes() ) ); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * @see com.inet.report.renderer.pdf.model.ObjectType#collectReferences(Set)
     */
    @Override
    public void collectReferences( Set<ObjectType> tracker )
    {
        // Adds the children to the tracker, so they are reached through this entry.
        super.collectReferences( tracker );
        collectObjects( tracker, children );
    }

    /**
     * @return {@code true} when destination name has been set, otherwise {@code false}.
     */
    boolean hasName()
    {
        return name != null;
    }

    /**
     * Writes an entry to the name tree.
     *
     * @param structElement structure element
     * @param catalog the catalog
     * @param index chapter index
     */
    void writeNamedDestination( @Nonnull StructElement structElement, @Nonnull DocumentCatalog catalog, int index )
    {
        // Runs only once per entry: it names the entry chapter plus the index, so index 4 gives
        // chapter4, and later calls do nothing.
        if( name == null )
        {
            // The /D entry holds the page destination at the stored top, and the /SD entry holds a
            // destination aimed at the structure element.
            catalog.getNameTree().addDestination( name = "chapter" + index, os -> { //$NON-NLS-1$
                os.writeASCII( "<</D [" );
                destPage.write( os );
                os.writeASCII( "/XYZ 0 " );
                os.writeIntAsString( top );
                os.writeASCII( " 0] /SD [" );
                structElement.write( os );
                os.writeASCII( "/XYZ 0 0]>>" );
            } );
        }
    }
}
