/*
 * Builds the compressed ToUnicode CMap stream for a CID subset. Every used slot of the SubFontTT
 * becomes a bfchar entry that maps its two-byte code to its Unicode value, or to the char sequence
 * from the TrueType font's cmap addition when one exists for that code. Entries collect in one
 * buffer and are flushed into the result by writeBfcharBlock in blocks of at most 100. The blocks
 * sit between a fixed Adobe-Identity-UCS header with a 0000-FFFF code space and the closing CMap
 * operators.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.shared.utils.MemoryStream;

import java.util.Map;

/**
 * Implements the ToUnicode Cmap to a PdfObject.
 */
public class ToUnicodeCMap extends PdfObject
{
    private SubFontTT subFont;

    /**
     * Create a ToUnicode Cmap to a PdfFont.
     * 
     * @param ctx {@link PdfContext}
     * @param subFontTT the sub font with the used characters
     */
    public ToUnicodeCMap( PdfContext ctx, SubFontTT subFontTT )
    {
        super( ctx, ObjectType.StorageType.INDIRECT_FOOT );
        this.subFont = subFontTT;
    }

    @Override
    protected byte[] buildContent()
    {
        StringBuffer sb = null;
        int[] charsUsed = subFont.getCharsUsed();
        Map<Character, char[]> cmapAddition = subFont.getTTFont().getCmapAddition();
        // Without a used-characters array there is nothing to map, so a warning is logged when
        // warnings are enabled and null is returned as the content.
        if( charsUsed == null )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "charsUsed=null" );
            }
            return null;
        }
        MemoryStream out2 = new MemoryStream();
        sb = new StringBuffer();
        sb.append( "/CIDInit /ProcSet findresource begin\n" );
        sb.append( "12 dict begin\n" );
        sb.append( "begincmap\n" );
        sb.append( "/CIDSystemInfo\n" );
        sb.append( "<< /Registry (Adobe)\n" );
        sb.append( "/Ordering (UCS)\n" );
        sb.append( "/Supplement 0\n" );
        sb.append( ">> def\n" );
        sb.append( "/CMapName /Adobe-Identity-UCS def\n" );
        sb.append( "/CMapType 2 def\n" );
        sb.append( "1 begincodespacerange\n" );
        sb.append( "<0000> <FFFF>\n" );
        sb.append( "endcodespacerange\n" );
        // The header is copied out here because sb is reused below as scratch space for multi-char
        // destinations.
        out2.write( FontUtils.getBytes( sb.toString() ) );
        int slotCount = 0;
        MemoryStream out = new MemoryStream();
        try
        {
            for( int i = 0; i < charsUsed.length; i++ )
            {
                // Index i is the source code and charsUsed[i] is its Unicode value; 0xffff marks
                // an unused slot.
                if( charsUsed[i] != 0xffff )
                {
                    String srcCodeStr = toHexString( i );
                    String dstCodeStr = toHexString( charsUsed[i] );
                    if( cmapAddition != null )
                    {
                        // The cmap addition is keyed by the slot itself, not by its Unicode value.
                        Character character = (char)i;
                        if( cmapAddition.containsKey( character ) )
                        {
                            char[] charArr = cmapAddition.get( character );
                            // The brackets are stripped from each char's hex and the digits are
                            // concatenated, so f and i give <00660069>.
                            sb.setLength( 0 );
                            sb.append( '<' );
                            for( char c : charArr )
                            {
                                String str = toHexString( c );
                                sb.append( str.substring( 1, str.length() - 1 ) );
                            }
                            sb.append( '>' );
                            dstCodeStr = sb.toString();
                        }
                    }
                    // a bfchar block holds at most 100 entries
                    if( slotCount == 100 )
                    {
                        // A full block is flushed before the current entry is added, so 101
                        // entries give one block of 100 and a final block of 1.
                        writeBfcharBlock( out2, out, slotCount );
                        out.setLength( 0 );
                        slotCount = 0;
                    }
                    out.write( FontUtils.getBytes( srcCodeStr ) );
                    out.write( ' ' );
                    out.write( FontUtils.getBytes( dstCodeStr ) );
                    out.write( '\n' );
                    slotCount++;
                }
            }
            // Flushes the last partial block; when no slot is used, no bfchar block is written at
            // all.
            if( slotCount > 0 )
            {
                writeBfcharBlock( out2, out, slotCount );
            }
        }
        finally
        {
            try
            {
                // Any failure on close is ignored, since every entry has already been copied into
                // out2.
                out.close();
            }
            catch( Throwable ignored )
            {
            }
        }
        out2.write( FontUtils.getBytes( "endcmap\nCMapName currentdict /CMap defineresource pop\nend end\n" ) );
        return out2.toByteArray();
    }

    private void writeBfcharBlock( MemoryStream out2, MemoryStream out, int slotCount )
    {
        // Each block is prefixed by its entry count, which has to match the number of entries
        // copied from out.
        out2.writeIntAsString( slotCount );
        out2.write( FontUtils.getBytes( " beginbfchar\n" ) );
        out.writeTo( out2 );
        out2.write( FontUtils.getBytes( "endbfchar\n" ) );
    }

    /**
     * Transforms a char number into a hex string.
     * 
     * @param c Codepoint
     * @return hex string in angle brackets, at least 4 digits like &lt;0000&gt;
     */
    private static String toHexString( int c )
    {
        // Negative values map to <0000>.
        if( c < 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "pdf hex number is negative" );
            }
            return "<0000>";
        }
        else if( c > 0xFFFF )
        {
            // Code points above 0xFFFF become their UTF-16 surrogate pair, each already four hex
            // digits, so 0x1F600 gives <d83dde00>.
            char[] t = Character.toChars( c );
            return "<" + Integer.toHexString( t[0] ) + Integer.toHexString( t[1] ) + ">";
        }
        else
        {
            String s = Integer.toHexString( c );
            // Left-pads to four lowercase hex digits: 0x41 gives 41, <0000 is cut to <00, and the
            // result is <0041>.
            s = "<0000".substring( 0, 5 - s.length() ) + s + '>';
            return s;
        }
    }

    @Override
    protected boolean isCompression()
    {
        return true;
    }
}
