/*
 * Keeps pages, the group tree and an optional error entry in memory in one array of byte arrays,
 * with fonts in a second array. Slot 0 holds the group tree, so page n lives at index n and
 * pageSlots is the page count plus one. addPage grows the page array by doubling through
 * ensureCapacity and setCapacity, and clear may shrink it again. Externalization writes and reads
 * pageSlots followed by each slot, group tree first; fonts are not part of that form.
 */
package com.inet.report.output;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Class for storage of pages, group tree and an errors.
 */
@InternalApi
public class MemoryOutput extends AbstractDocumentOutput implements DocumentOutput, Externalizable
{

    /**
     * Index 0 is the group tree and indexes 1 to pageSlots - 1 are pages; later entries are
     * unused.
     */
    private byte[][] pages = new byte[10][];

    private int pageSlots = 1; // number of pages + 1 for group tree

    /**
     * Created lazily by the first addFontData call; fontCount entries are in use.
     */
    private byte[][] fonts;

    private int fontCount;

    @Override
    public byte[] getPageData( int number )
    {
        // Valid page numbers run from 1 to getPageCount(); 0 is rejected because that slot holds
        // the group tree.
        if( number >= pageSlots || number <= 0 )
        {
            throw new ArrayIndexOutOfBoundsException( "PageData: " + number + " >= " + pageSlots );
        }
        return pages[number];
    }

    @Override
    public byte[] getGroupTree()
    {
        return pages[0];
    }

    private void setCapacity( int capacity )
    {
        // Cuts pageSlots down on a shrink so the copy below never runs past the end of the smaller
        // array.
        if( capacity < pageSlots )
        {
            pageSlots = capacity;
        }
        if( capacity != pages.length )
        {
            byte[][] oldPages = pages;
            pages = new byte[capacity][];
            System.arraycopy( oldPages, 0, pages, 0, pageSlots );
        }
    }

    /**
     * Check if storage can be extended and eventually extend it
     */
    private void ensureCapacity( int capacity )
    {
        int oldCapacity = pages.length;
        if( capacity > oldCapacity )
        {
            // Doubles until the request fits, e.g. length 10 and request 11 gives 20.
            int newCapacity = (oldCapacity == 0) ? 1 : oldCapacity;
            do
            {
                newCapacity *= 2;
            }
            while( newCapacity < capacity );
            capacity = newCapacity;
        }
        else if( oldCapacity > 100000 && oldCapacity > 2 * capacity )
        {
            // shrink a large storage that is mostly unused
            capacity = capacity * 2;
        }
        else
        {
            return;
        }
        // Reached only when growing, or when shrinking an array above 100000 entries that is less
        // than half in use.
        setCapacity( capacity );
    }

    @Override
    public void addPage( byte[] data )
    {
        if( data == null )
        {
            throw new NullPointerException( "page is null in addPage" );
        }
        // When pageSlots is 10 in a 10-entry array, ensureCapacity(11) grows it to 20 before the
        // store.
        if( pageSlots >= pages.length )
        {
            ensureCapacity( pageSlots + 1 );
        }
        pages[pageSlots] = data;
        pageSlots++;
        BaseUtils.debug( "addPage:" + pageSlots );
    }

    @Override
    public int getPageCount()
    {
        // Minus one for the group tree slot.
        return pageSlots - 1;
    }

    @Override
    public void clear()
    {
        // Nulls every slot, the group tree included, before a possible shrink, so no page data is
        // copied into a smaller array.
        Arrays.fill( pages, null );
        ensureCapacity( 1 );
        pageSlots = 1;
    }

    @Override
    public void writeExternal( ObjectOutput output ) throws IOException
    {
        // Writes the group tree slot and every page slot, in index order.
        output.writeInt( pageSlots );
        for( int i = 0; i < pageSlots; i++ )
        {
            output.writeObject( pages[i] );
        }
    }

    @Override
    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
    {
        pageSlots = input.readInt();
        // Reuses the current array when it is already big enough for the incoming slots.
        if( pages.length < pageSlots )
        {
            pages = new byte[pageSlots][];
        }
        for( int i = 0; i < pageSlots; i++ )
        {
            pages[i] = (byte[])input.readObject();
        }
    }

    @Override
    public void setPageData( byte[] data, int index )
    {
        if( index >= pageSlots || index <= 0 )
        {
            throw new ArrayIndexOutOfBoundsException( "setPageData: " + index + " >= " + pageSlots );
        }
        if( data == null )
        {
            throw new NullPointerException( "page is null in setPageData" );
        }
        pages[index] = data;
    }

    @Override
    public void setGroupTree( byte[] data )
    {
        if( data == null )
        {
            throw new NullPointerException( "cache data is null" );
        }
        pages[0] = data;
    }

    @Override
    public void setErrorData( byte[] data )
    {
        // The error data takes slot 1 and pageSlots is set to 2, so getPageCount() becomes 1 and
        // any later pages are no longer counted.
        pages[1] = data;
        pageSlots = 2;
    }

    @Override
    public void addFontData( byte[] data )
    {
        if( data == null )
        {
            throw new NullPointerException( "font is null in addFontData" );
        }
        if( fonts == null )
        {
            // Starts with room for 10 fonts on the first call.
            fonts = new byte[10][];
        }
        if( fonts.length >= fontCount )
        {
            byte[][] oldFonts = fonts;
            fonts = new byte[fontCount + 10][];
            System.arraycopy( oldFonts, 0, fonts, 0, fontCount );
        }
        fonts[fontCount] = data;
        fontCount++;
    }

    @Override
    public void setFontData( byte[] data, int index )
    {
        // Only indexes of fonts already added, 0 to fontCount - 1, can be replaced.
        if( index >= fontCount || index < 0 )
        {
            throw new ArrayIndexOutOfBoundsException( "setFontData: " + index + " >= " + fontCount );
        }
        if( data == null )
        {
            throw new NullPointerException( "font is null in setFontData" );
        }
        fonts[index] = data;
    }

    @Override
    public byte[] getFontData( int index )
    {
        if( index >= fontCount || index < 0 )
        {
            throw new ArrayIndexOutOfBoundsException( "FontData: " + index + " >= " + fontCount );
        }
        return fonts[index];
    }

    @Override
    public int getFontCount()
    {
        return fontCount;
    }

}
