package com.inet.report.encode;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.ReportBase;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.encode.html.HTMLDecoder;
import com.inet.report.i18n.ReportErrorCode;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Class for managing decoder for binary images (math formular, byte array) and interface
 * to access this decoders.
 */
@InternalApi
public class DecoderFactory
{

    /**
     * Filled on the first byte-array lookup and never refreshed, so factories registered later are
     * not seen by getDecoder. getSupportedSuffixes queries the plugin manager on every call
     * instead.
     */
    private static List<DecoderFactory> factories;

    /**
     * Interface for search magic sequence in document binaries
     * 
     */
    @InternalApi
    public static class MagicCondition
    {
        /**
         * positionFirst to positionLast is the range of start offsets tried for the sequence. The
         * one-argument constructor uses 0 and 0, so the sequence must then sit at the very start
         * of the data.
         */
        private int positionFirst;
        private int positionLast;
        private byte[] bytes;

        /**
         * Constructor
         * 
         * @param positionFirst first position (offset) where search
         * @param positionLast last position where search
         * @param bytes magic sequence
         */
        public MagicCondition( int positionFirst, int positionLast, byte[] bytes )
        {
            this.positionFirst = positionFirst;
            this.positionLast = positionLast;
            this.bytes = bytes;
        }

        /**
         * Constructor
         * 
         * @param string search sequence, like {@link #MagicCondition(int, int, String)}
         */
        public MagicCondition( String string )
        {
            // For example new MagicCondition( "BM" ) only matches data that begins with those two
            // characters.
            this( 0, 0, string );
        }

        /**
         * Constructor
         * 
         * @param positionFirst first position (offset) where search
         * @param positionLast last position where search
         * @param string magic sequence, which can include hex values, see
         *            {@link #parseMagic(String)}
         */
        public MagicCondition( int positionFirst, int positionLast, String string )
        {
            this( positionFirst, positionLast, parseMagic( string ) );
        }

        /**
         * Check whether byte array contain magic sequence
         * 
         * @param buffer the byte array with document data
         * @param offset the location where to check
         * @param length number of bytes to check 
         * @return true if sequence found
         */
        public boolean match( byte buffer[], int offset, int length )
        {
            // Bounds the start offsets so the compared sequence never runs past length.
            int diff = Math.min( positionLast + 1, length - offset - bytes.length );
            for( int p = positionFirst; p < diff; p++ )
            {
                boolean found = true;
                for( int i = 0; i < bytes.length; i++ )
                {
                    // OR-ing both sides with 0x20 makes ASCII letters compare case-insensitively,
                    // so "<HTML" matches "<html". It also makes any two bytes that differ only in
                    // that bit equal, for example 0x00 and 0x20.
                    if( ( buffer[positionFirst + i + p + offset] | ( byte )0x20 ) != ( bytes[i] | ( byte )0x20 ) )
                    {
                        found = false;
                        break;
                    }
                }
                if( found )
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Type of information, which the decoder decode (image or document (HMTL))
     */
    @InternalApi
    public enum DataType
    {
        /** image data */
        IMAGE,
        /** document data (HTML, XML) */
        DOCUMENT
    };

    /**
     * null element in ArrayList, which indicate something like 'OR' in
     * {@link MagicCondition}.
     */
    public static final MagicCondition OR = null;

    /**
     * Each array is one group whose conditions must all match. The factory matches as soon as any
     * one group does.
     */
    private List<MagicCondition[]> conditionGroups;
    private Class<? extends AbstractDecoder> decoderClass;
    private String[] suffixes;
    private DataType type;

    /**
     * Constructor
     * 
     * @param klass Decoder class
     * @param type type of information, which decoder decodes (image, document).
     *            See {@link DataType}
     * @param suffix supported suffixes
     * @param magicConditions magic sequence and magic sequence {@link #OR}
     */
    public DecoderFactory( Class<? extends AbstractDecoder> klass, DataType type, String suffix,
            MagicCondition... magicConditions )
    {
        decoderClass = klass;
        this.type = type;
        conditionGroups = new ArrayList<MagicCondition[]>();
        // Splits the arguments at each OR. For example (A, B, OR, C) gives the groups [A, B] and
        // [C]. With no conditions there are no groups, and match always returns false.
        int i = 0;
        while( i < magicConditions.length )
        {
            int j = i + 1;
            while( j < magicConditions.length && magicConditions[j] != OR )
            {
                j++;
            }
            MagicCondition[] group = java.util.Arrays.copyOfRange( magicConditions, i, j );
            conditionGroups.add( group );
            i = j + 1;
        }
        // An empty suffix gives no suffixes, so this decoder never appears in suffix lists.
        if( suffix.isEmpty() )
        {
            suffixes = new String[0];
        }
        else
        {
            // Every suffix gets a leading dot, so "htm|html" becomes ".htm" and ".html".
            suffixes = suffix.split( "\\|" );
            for( int k = 0; k < suffixes.length; k++ )
            {
                suffixes[k] = "." + suffixes[k];
            }
        }
    }

    /**
     * Check whether byte array contain magic sequences, which asked for a special
     * {@link Decoder} implementation. If transferred byte array contain one
     * of the magic sequences from this factory, this could be decode by a compatible
     * {@link Decoder} implementation.
     * 
     * @param buffer the byte array with document data
     * @param offset the location where to check
     * @param length number of bytes to check 
     */
    public boolean match( byte[] buffer, int offset, int length )
    {
        // Groups are tried in constructor order, and the first group whose conditions all hold
        // ends the search.
        for( MagicCondition[] mc : conditionGroups )
        {
            boolean match = true;
            for( MagicCondition cond : mc )
            {
                if( !cond.match( buffer, offset, length ) )
                {
                    match = false;
                    break;
                }
            }
            if( match )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Create instance of decoder
     */
    public AbstractDecoder create()
        throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        // Needs an accessible no-argument constructor. Failures propagate to getDecoder, which
        // turns them into an ErrDecoder.
        return decoderClass.newInstance();
    }

    /**
     * Get suffix, which the decoder can decode 
     * @return array with suffixes (like 'html')
     */
    public String[] getSuffixes()
    {
        return suffixes;
    }

    /**
     * Get type of information, which the decoder can decode (image, document) 
     */
    public DataType getType()
    {
        return type;
    }

    /**
     * Get decoder for a special document type
     * @param blob document binary as byte[] or {@link Blob} object, or an error message as String
     * @return the decoder or null if blob is null or empty
     * @throws ReportException if the type of blob is not supported
     */
    public static Decoder getDecoder( Object blob ) throws ReportException
    {
        if( blob == null )
        {
            return null;
        }
        if( blob instanceof byte[] )
        {
            return getDecoder( ( byte[] )blob, 0, ( ( byte[] )blob ).length );
        }
        if( blob instanceof Blob )
        {
            try
            {
                // JDBC Blob positions start at 1. The length is cast to int, and the whole content
                // is read into memory.
                byte[] content = ( ( Blob )blob ).getBytes( 1, ( int )( ( Blob )blob ).length() );
                return getDecoder( content, 0, content.length );
            }
            catch( SQLException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e.getMessage() );
                }
                // A read failure yields an error decoder instead of an exception, so the report
                // can still render.
                return new ErrDecoder( e.getMessage() );
            }

        }
        // A String is taken as an error message to show in place of the image.
        if( blob instanceof String )
        {
            return new ErrDecoder( ( String )blob );
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.UnknownBlobType,
                                                            blob.getClass().getName() );
    }

    /**
     * Get data decoder for a transferred byte array. 
     * @param buffer byte array, which reference a document (like a picture)
     * @param offset offset within byte[] (index from where to read)
     * @param length length of document data within byte[]
     * @return the decoder for the buffer or null.
     */
    public static Decoder getDecoder( byte[] buffer, int offset, int length )
    {
        // Returns before the buffer is touched, so length 0 yields null even if the buffer is
        // null.
        if( length == 0 )
        {
            return null;
        }
        // The decoder gets its own array starting at 0, so later changes to the caller's array do
        // not affect it.
        byte[] content = new byte[length];
        System.arraycopy( buffer, offset, content, 0, length );
        // heuristics: detect known headers composite binary images from different
        // vendors:
        try
        {
            if( factories == null )
            {
                factories = ServerPluginManager.getInstance().get( DecoderFactory.class );
            }
            // The first matching factory wins, so registration order decides which signature is
            // tested first.
            for( DecoderFactory factory : factories )
            {
                if( factory.match( content, 0, length ) )
                {
                    AbstractDecoder decoder = factory.create();
                    decoder.setBuffer( content, 0, length );
                    return decoder;
                }
            }
            // A TreeSet sorts the suffixes and drops duplicates for the unknown-image message.
            TreeSet<String> suffixes = new TreeSet<>();
            for( DecoderFactory factory : factories )
            {
                for( String suffix : factory.getSuffixes() )
                {
                    suffixes.add( suffix );
                }
            }
            return new ErrDecoder( content, 0, length, ReportErrorCode.UnknownImage, suffixes );
        }
        catch( Exception e )
        {
            // Any failure, including one from create, yields an error decoder that still carries
            // the data.
            BaseUtils.printStackTrace( e );
            return new ErrDecoder( content, 0, length, e.toString() );
        }
    }

    /**
     * Get error image with error message, for the case if decoding fails
     * @param errorMsg error message
     * @param width width of the error image
     * @param height height of the error image
     */
    public static BufferedImage getErrorImage( String errorMsg, int width, int height )
    {
        // A null message becomes "null", so wrapText and indexOf always get a string.
        errorMsg = String.valueOf( errorMsg );
        BufferedImage erg = com.inet.report.util.ImageUtils.createTransparentImage( width, height );
        Graphics2D g = ( Graphics2D )erg.getGraphics();
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON );
        FontMetrics fm = g.getFontMetrics();
        // wrapText replaces spaces by newline, this is the reason why the errMsg is
        // modified here, in this case
        errorMsg = ReportBase.wrapText( errorMsg, fm, width );
        g.setColor( Color.lightGray );
        // A light gray frame with a diagonal cross marks the whole image area behind the text.
        g.drawRect( 0, 0, width - 1, height - 1 );
        g.drawLine( 0, 0, width, height );
        g.drawLine( width, 0, 0, height );
        // draw text
        g.setColor( Color.red );
        // The first baseline sits at the ascent, so the top of the first line touches y = 0. Each
        // newline moves down one font height.
        int bottom = fm.getAscent();
        int idx = 0;
        int nl = errorMsg.indexOf( '\n', idx );
        while( nl >= 0 )
        {
            g.drawString( errorMsg.substring( idx, nl ), 1, bottom );
            bottom += fm.getHeight();
            idx = nl + 1;
            nl = errorMsg.indexOf( '\n', idx );
        }
        // Draws the text after the last newline, or the whole text if there is none.
        g.drawString( errorMsg.substring( idx ), 1, bottom );
        return erg;
    }

    /**
     * Get suffix, which can be decoded by the currently available decoders
     */
    public static List<String> getSupportedSuffixes( DataType type )
    {
        ArrayList<String> result = new ArrayList<>();
        List<DecoderFactory> formatExtensionFactories = ServerPluginManager.getInstance()
                .get( DecoderFactory.class );
        for( DecoderFactory meta : formatExtensionFactories )
        {
            if( meta.getType() == type )
            {
                for( String suffix : meta.getSuffixes() )
                {
                    result.add( suffix );
                }
            }
        }
        // Sorted, but duplicates across factories are kept.
        Collections.sort( result );
        return result;
    }

    /**
     * A '%' followed by two hex digits becomes one byte, for example "%15%1C" gives 0x15, 0x1C.
     * Any other char is written as its low 8 bits. Invalid hex throws NumberFormatException while
     * the condition is built.
     */
    private static byte[] parseMagic( String magic )
    {
        int len = magic.length();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for( int i = 0; i < len; i++ )
        {
            char ch = magic.charAt( i );
            // A '%' with fewer than two chars after it is written literally.
            if( ch == '%' && i + 2 < len )
            {
                int v = Integer.parseInt( magic.substring( i + 1, i + 3 ), 16 );
                bos.write( v );
                i += 2;
            }
            else
            {
                bos.write( ch );
            }
        }
        return bos.toByteArray();
    }

    /**
     * Initialize the default DocumentEncodingFactory plugins. This method must be called
     * before this plugins are used!
     * 
     * @param spm {@link ServerPluginManager}, in which the plugins are registered via
     *            {@link ServerPluginManager#register(Class, Object)}
     */
    public static void registerDefaultDecoders( ServerPluginManager spm )
    {
        // register BMPDecoder
        spm.register( DecoderFactory.class, new com.inet.report.encode.DecoderFactory( BMPDecoder.class,
                                  DataType.IMAGE,
                                  "bmp",
                                  new MagicCondition( "BM" ) ) );
        // The order of these registrations is the order getDecoder tries the signatures. OLE and
        // raw data register an empty suffix and so are not listed as supported suffixes. The HTML
        // factory accepts several leading sequences, each only together with "<html" found at a
        // start offset between 0 and 1024.
        spm.register( DecoderFactory.class, new GifJpegDecoderFactory() );
        // register OLEDecoder
        spm.register( DecoderFactory.class, new com.inet.report.encode.DecoderFactory( OLEDecoder.class,
                                  DataType.IMAGE,
                                  "",
                                  new MagicCondition( "%15%1C" ) ) );
        // register WMFDecoder
        spm.register( DecoderFactory.class, new com.inet.report.encode.DecoderFactory( WMFDecoder.class,
                                  DataType.IMAGE,
                                  "wmf",
                                  new MagicCondition( "%D7%CD" ) ) );
        // register RawDecoder
        spm.register( DecoderFactory.class, new com.inet.report.encode.DecoderFactory( RawDecoder.class,
                                  DataType.IMAGE,
                                  "",
                                  new MagicCondition( "ra" ) ) );

        // register HTMLDecoder
        spm.register( DecoderFactory.class, new com.inet.report.encode.DecoderFactory( HTMLDecoder.class,
                                  DataType.DOCUMENT,
                                  "htm|html",
                                  new MagicCondition( "<" ),
                                  new MagicCondition( 0, 1024, "<html" ),
                                  OR,
                                  new MagicCondition( "%0d<" ),
                                  new MagicCondition( 0, 1024, "<html" ),
                                  OR,
                                  new MagicCondition( "%0d%0a<" ),
                                  new MagicCondition( 0, 1024, "<html" ),
                                  OR,
                                  new MagicCondition( "%ef%bb%bf" ),
                                  new MagicCondition( 0, 1024, "<html" ),
                                  OR,
                                  new MagicCondition( "%fe%ff" ),
                                  new MagicCondition( 0,
                                                      1024,
                                                      new byte[]
                                                                     {
                                                                         0,
                                                                         60,
                                                                         0,
                                                                         104,
                                                                         0,
                                                                         116,
                                                                         0,
                                                                         109,
                                                                         0,
                                                                         108 } ),
                                  OR,
                                  new MagicCondition( "%ff%fe" ),
                                  new MagicCondition( 0,
                                                      1024,
                                                      new byte[]
                                                                     {
                                                                         60,
                                                                         0,
                                                                         104,
                                                                         0,
                                                                         116,
                                                                         0,
                                                                         109,
                                                                         0,
                                                                         108,
                                                                         0 } ) ) );
    }

}
