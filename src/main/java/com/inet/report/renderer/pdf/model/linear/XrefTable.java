package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.shared.utils.MemoryStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The primary hint stream of a linearized PDF with the page offset hint table, the shared object hint table and, if
 * the document has an outline, the outline hint table. The offsets in the tables do not count the hint stream itself.
 */
public class XrefTable extends PdfObject
{
    /**
     * Empty until build runs, so an earlier buildContent gives no bytes.
     */
    private byte[] content = new byte[0];

    private int sharedTableOffset;

    /**
     * An empty list means no outline table and no /O entry.
     */
    private List<ObjectType> outline = new ArrayList<>();

    private int outlineTableOffset;

    /**
     * Creates the hint stream.
     *
     * @param context the document
     */
    public XrefTable( PdfContext context )
    {
        super( context, StorageType.INDIRECT );
    }

    /**
     * Sets the objects of the outline hint table.
     *
     * @param outline the outline root and its items, written one after the other in this order; empty without an
     *            outline
     */
    public void setOutline( @Nonnull List<ObjectType> outline )
    {
        this.outline = outline;
    }

    /**
     * Builds the hint tables.
     *
     * @param pages the parts of the pages
     * @param offsets the offsets of the written objects
     * @param sharedObjects the objects of the shared objects section
     */
    public void build( @Nonnull List<PageLayout> pages, @Nonnull LinearOffsets offsets, @Nonnull List<ObjectType> sharedObjects )
    {
        // Values are packed bit by bit. Each item array of a table ends on a byte boundary.
        BitWriter bits = new BitWriter();

        // page offset hint table
        int minObjects = Integer.MAX_VALUE;
        int maxObjects = 0;
        int minLength = Integer.MAX_VALUE;
        int maxLength = 0;
        for( PageLayout page : pages )
        {
            minObjects = Math.min( minObjects, page.getObjectCount() );
            maxObjects = Math.max( maxObjects, page.getObjectCount() );
            minLength = Math.min( minLength, page.getLength() );
            maxLength = Math.max( maxLength, page.getLength() );
        }
        // Without pages the minimums would stay at Integer.MAX_VALUE and be written into the
        // header.
        if( pages.isEmpty() )
        {
            minObjects = 0;
            minLength = 0;
        }
        // Each page stores only its difference to the minimum. For example, 3 to 10 objects give
        // differences up to 7, which needs 3 bits.
        int objectBits = bitsFor( maxObjects - minObjects );
        int lengthBits = bitsFor( maxLength - minLength );

        // the shared object groups: the objects of the first page in the order of writing, then the shared objects
        // section; one object a group
        List<ObjectType> groups = new ArrayList<>();
        // firstPageGroups counts the page object, its own objects and its shared objects. The
        // groups of the shared objects section follow them.
        if( !pages.isEmpty() )
        {
            groups.add( pages.get( 0 ).getPage() );
            groups.addAll( pages.get( 0 ).getPageObjects() );
            groups.addAll( pages.get( 0 ).getPrivateResources() );
        }
        int firstPageGroups = groups.size();
        groups.addAll( sharedObjects );
        int maxShared = 0;
        int maxId = 0;
        // Starts at page 1, because the first page holds its shared objects itself.
        for( int i = 1; i < pages.size(); i++ )
        {
            maxShared = Math.max( maxShared, pages.get( i ).getPrivateResources().size() );
            for( ObjectType object : pages.get( i ).getPrivateResources() )
            {
                // A shared object is identified by its index in groups.
                maxId = Math.max( maxId, groups.indexOf( object ) );
            }
        }
        int sharedCountBits = bitsFor( maxShared );
        int sharedIdBits = bitsFor( maxId );
        bits.write( minObjects, 32 );
        // An unwritten first page would have offset -1, which is written as 0.
        bits.write( pages.isEmpty() ? 0 : Math.max( 0, offsets.getObjectOffset( pages.get( 0 ).getPage() ) ), 32 );
        bits.write( objectBits, 16 );
        bits.write( minLength, 32 );
        bits.write( lengthBits, 16 );
        // offset and length of the content streams are not given
        bits.write( 0, 32 );
        bits.write( 0, 16 );
        bits.write( 0, 32 );
        bits.write( 0, 16 );
        bits.write( sharedCountBits, 16 );
        bits.write( sharedIdBits, 16 );
        bits.write( 0, 16 );
        bits.write( 1, 16 );
        for( PageLayout page : pages )
        {
            bits.write( page.getObjectCount() - minObjects, objectBits );
        }
        // Each item array starts on a byte boundary.
        bits.align();
        for( PageLayout page : pages )
        {
            bits.write( page.getLength() - minLength, lengthBits );
        }
        bits.align();
        // the shared objects that each page references, none for the first page, which holds its own
        for( int i = 0; i < pages.size(); i++ )
        {
            bits.write( i == 0 ? 0 : pages.get( i ).getPrivateResources().size(), sharedCountBits );
        }
        bits.align();
        for( int i = 1; i < pages.size(); i++ )
        {
            for( ObjectType object : pages.get( i ).getPrivateResources() )
            {
                bits.write( groups.indexOf( object ), sharedIdBits );
            }
        }
        bits.align();
        // Taken after align, so this is the exact byte offset of the shared object hint table,
        // written as /S.
        sharedTableOffset = bits.size();

        // shared object hint table
        int minGroup = Integer.MAX_VALUE;
        int maxGroup = 0;
        for( ObjectType object : groups )
        {
            minGroup = Math.min( minGroup, offsets.getObjectLength( object ) );
            maxGroup = Math.max( maxGroup, offsets.getObjectLength( object ) );
        }
        // Without groups the minimum would stay at Integer.MAX_VALUE.
        if( groups.isEmpty() )
        {
            minGroup = 0;
        }
        int groupBits = bitsFor( maxGroup - minGroup );
        // With an empty shared objects section, the object number and offset are written as 0.
        ObjectType first = sharedObjects.isEmpty() ? null : sharedObjects.get( 0 );
        bits.write( first != null ? first.getObjectNumber() : 0, 32 );
        bits.write( first != null ? Math.max( 0, offsets.getObjectOffset( first ) ) : 0, 32 );
        // The number of groups that belong to the first page, then the total number of groups.
        bits.write( firstPageGroups, 32 );
        bits.write( groups.size(), 32 );
        bits.write( 0, 16 );
        bits.write( minGroup, 32 );
        bits.write( groupBits, 16 );
        for( ObjectType object : groups )
        {
            bits.write( offsets.getObjectLength( object ) - minGroup, groupBits );
        }
        bits.align();
        for( int i = 0; i < groups.size(); i++ )
        {
            bits.write( 0, 1 ); // no MD5 signature
        }
        bits.align();

        // outline hint table, a generic hint table of the outline objects
        if( !outline.isEmpty() )
        {
            // Taken after the align above, so /O points at a byte boundary.
            outlineTableOffset = bits.size();
            int outlineLength = 0;
            for( ObjectType object : outline )
            {
                // The total length of all outline objects. An unwritten object adds 0.
                outlineLength += offsets.getObjectLength( object );
            }
            bits.write( outline.get( 0 ).getObjectNumber(), 32 );
            bits.write( Math.max( 0, offsets.getObjectOffset( outline.get( 0 ) ) ), 32 );
            bits.write( outline.size(), 32 );
            bits.write( outlineLength, 32 );
        }
        // toByteArray pads the last byte with zero bits.
        content = bits.toByteArray();
    }

    /**
     * Returns the number of bits that hold a value.
     */
    private static int bitsFor( int value )
    {
        // Examples: 0 needs 0 bits, 1 needs 1, 7 needs 3, 255 needs 8 and 256 needs 9. With 0
        // bits, every item equals the minimum and nothing is written per item.
        return value <= 0 ? 0 : 32 - Integer.numberOfLeadingZeros( value );
    }

    @Override
    protected byte[] buildContent()
    {
        return content;
    }

    @Override
    protected void writeDictEntries( MemoryStream stream )
    {
        stream.writeASCII( "/S " );
        stream.writeIntAsString( sharedTableOffset );
        stream.write( ' ' );
        // /O is only written when an outline hint table was built.
        if( !outline.isEmpty() )
        {
            stream.writeASCII( "/O " );
            stream.writeIntAsString( outlineTableOffset );
            stream.write( ' ' );
        }
    }

    @Override
    protected boolean isCompression()
    {
        return false;
    }

    /**
     * Writes values with a given number of bits, the most significant bit first.
     */
    private static class BitWriter
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * Holds the bits of the byte being filled; count says how many there are, from 0 to 7.
         */
        private int current;

        private int count;

        /**
         * Writes the lowest bits of a value.
         */
        void write( long value, int bitCount )
        {
            // Only the lowest bitCount bits of the value are written; higher bits are dropped.
            for( int i = bitCount - 1; i >= 0; i-- )
            {
                current = ( current << 1 ) | (int)( ( value >> i ) & 1 );
                count++;
                // A full byte goes to the stream and the buffer starts over.
                if( count == 8 )
                {
                    out.write( current );
                    current = 0;
                    count = 0;
                }
            }
        }

        /**
         * Fills the current byte with zero bits.
         */
        void align()
        {
            if( count > 0 )
            {
                // Pads with 8 - count zero bits. For example, 3 pending bits get 5 zeros.
                write( 0, 8 - count );
            }
        }

        /**
         * @return the number of complete bytes
         */
        int size()
        {
            // A partly filled byte is not counted.
            return out.size();
        }

        byte[] toByteArray()
        {
            align();
            return out.toByteArray();
        }
    }
}
