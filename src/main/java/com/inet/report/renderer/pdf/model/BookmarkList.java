package com.inet.report.renderer.pdf.model;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.structure.StructElement;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A list of bookmarks.
 *
 */
public class BookmarkList extends PdfStructure
{

    private final byte zeroByte = 0;

    private final ArrayList<BookmarkItem> outlines;

    @Nonnull
    private final DocumentCatalog catalog;

    /**
     * @param catalog document catalog
     */
    public BookmarkList( PdfContext context, @Nonnull DocumentCatalog catalog )
    {
        super( context, StorageType.INDIRECT_FOOT );
        this.catalog = catalog;
        this.outlines = new ArrayList<BookmarkItem>();
        catalog.setOutlineRoot( this );
    }

    /**
     * @param level level
     * @param title title
     * @param page page
     * @param top top
     */
    public void addBookmark( int level, String title, PdfPage page, int top )
    {
        // Level 0 is dropped without a trace; negative levels are dropped too, and only logged
        // when debug output is on.
        if( level == 0 )
        {
            return;
        }
        else if( level < 0 )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "PDF export: node " + level ); //$NON-NLS-1$
            return;
        }

        // A bookmark without a target page is never added.
        if( page == null )
        {
            return;
        }
        BookmarkItem bi = new BookmarkItem( getDocument(), level, page, top, title );
        if( level == 1 )
        {
            bi.setParent( this );
        }
        else
        {
            // A nested bookmark cannot be attached before any top-level one exists, so it is
            // dropped.
            if( isEmpty() )
                return;
            BookmarkItem lastElem = outlines.get( getItemCount() - 1 );
            int lastElemLevel = lastElem.getLevel();
            // Climbs from the newest item through its parents until it reaches one whose level is
            // below the new level, reading each parent's level. Example: newest item at level 3, new
            // level 2: two steps up, ending at the level 1 ancestor.
            while( level <= lastElemLevel )
            {
                lastElem = (BookmarkItem)lastElem.getParent();
                lastElemLevel = lastElem.getLevel();
            }
            bi.setParent( lastElem );
            if( lastElem != null )
                lastElem.addChild( bi );
        }
        // Items stay in the flat list in document order. getIdAtLevel, linkSiblings and
        // writeDestinations all rely on this order.
        addItem( bi );
    }

    /**
     * @param bi bookmark item
     */
    protected void addItem( BookmarkItem bi )
    {
        if( bi == null )
            return;
        outlines.add( bi );
    }

    /**
     * @return a list of bookmark items.
     */
    public ArrayList<BookmarkItem> getItems()
    {
        return outlines;
    }

    /**
     * @return item count
     */
    public int getItemCount()
    {
        return outlines.size();
    }

    /**
     * @return true if there are no bookmark items
     */
    public boolean isEmpty()
    {
        return getItemCount() == 0;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.ObjectType#writeDictBody(MemoryStream)
     */
    @Override
    protected void writeDictBody( MemoryStream os )
    {
        // An empty outline writes an empty dictionary body.
        if( isEmpty() )
            return;

        os.write( PdfTokens.outlinesType );
        // The number written here is the total item count over all levels, not only the top-level
        // ones.
        os.writeIntAsString( getItemCount() );
        os.write( PdfTokens.firstKey );
        // The first item is always level 1, because deeper items are refused while the list is
        // empty.
        os.write( outlines.get( 0 ).getReferenceBytes() );
        os.write( PdfTokens.lastKey );
        // Last must point to the last top-level item, not to the last item overall.
        os.write( getIdAtLevel( 1 ) );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.ObjectType#collectReferences(Set)
     */
    @Override
    public void collectReferences( Set<ObjectType> tracker )
    {
        super.collectReferences( tracker );
        collectObjects( tracker, outlines );
    }

    /**
     * @param level level
     * @return byte array with object id info
     */
    byte[] getIdAtLevel( int level )
    {
        // Precondition: the list is not empty. Example: the newest item is at level 3 and level 1
        // is asked for, so it climbs two parents.
        BookmarkItem last = outlines.get( getItemCount() - 1 );
        byte lastObjLevel = last.getLevel();
        while( lastObjLevel > level )
        {
            last = (BookmarkItem)last.getParent();
            lastObjLevel = last.getLevel();
        }

        return last.getReferenceBytes();
    }

    /**
     * Registers named destinations for the trailing bookmarks that have no name yet.
     *
     * @param structElement structure element
     */
    public void writeDestinations( @Nonnull StructElement structElement )
    {
        // Walks backwards and stops at the first item that already has a name, so each call only
        // names items added since the previous call. The index is the item's position in the whole
        // list, which keeps the names unique.
        for( int i = outlines.size() - 1; i >= 0; i-- )
        {
            BookmarkItem item = outlines.get( i );
            if( item.hasName() )
            {
                break;
            }
            item.writeNamedDestination( structElement, catalog, i );
        }
    }

}
