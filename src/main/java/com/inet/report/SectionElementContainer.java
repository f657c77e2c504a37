/*
 * Builds report elements of each kind inside one section and keeps them in a list in the order
 * they were added. The add methods check coordinates with checkBounds, create the element for the
 * stored report and section, write its bounds with setBounds, register it through addElement and
 * then call updateHeight, which does nothing in this class. Picture data in any form (image, path,
 * file, int or byte array) becomes a Decoder. The Decoder is stored in the report's decoder map
 * under an "embedding <n>" key, and each Picture holds that number. remove drops such a key once
 * no picture left in this container uses it.
 */
package com.inet.report;

import com.inet.lib.util.IOFunctions;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;

/**
 * A utility generic container used generate generic section containers.
 *
 */
class SectionElementContainer implements SimpleElementContainer, Serializable
{
    /**
     * The section that every element created here is bound to; addElement copies it into each
     * element.
     */
    private Section section;

    /**
     * Renderer given to every new element; its decoder map and subreport list are updated when
     * pictures and subreports are added or removed.
     */
    private ReportRenderer report;

    /**
     * Component passed to updateHeight after each add; this class itself only stores it.
     */
    private ReportComponent component;

    /**
     * getElementList returns this live list, and setElements replaces it outright.
     */
    private List<Element> elements = new ArrayList<Element>();

    /**
     * Create a new SectionElementContainer.
     *
     * @param report the report of the section container
     * @param section the section container
     * @param component the fixed Section container
     */
    SectionElementContainer( ReportRenderer report, Section section, ReportComponent component )
    {
        this.section = section;
        this.report = report;
        this.component = component;
    }

    /**
     * Add the new Element.
     *
     * @param element the new element
     */
    void addElement( Element element )
    {
        elements.add( element );
        // Points the element at this container's section; remove sets it back to null.
        element.section = section;
    }

    /**
     * @return the elements
     */
    List<Element> getElementList()
    {
        // Returns the live list, so a caller's changes alter this container; getElementsV and
        // getElements return copies instead.
        return elements;
    }

    /**
     * Check the bounds of the element.
     *
     * @param x the x position
     * @param y the Y position
     * @param width the width
     * @param height the height
     * @throws IllegalArgumentException if a value is negative
     */
    void checkBounds( int x, int y, int width, int height ) throws IllegalArgumentException
    {
        // Checks run in the order x, y, width, height, so only the first negative value is
        // reported; zero passes every check.
        if( x < 0 )
        {
            throw ValueExceptions.negativeValue( "x", x, null );
        }
        if( y < 0 )
        {
            throw ValueExceptions.negativeValue( "y", y, null );
        }
        if( width < 0 )
        {
            throw ValueExceptions.negativeValue( "width", width, null );
        }
        if( height < 0 )
        {
            throw ValueExceptions.negativeValue( "height", height, null );
        }
    }

    /**
     * Set the bounds of the element.
     *
     * @param be element
     * @param x the X position
     * @param y the Y position
     * @param width the width
     * @param height the height
     */
    void setBounds( Element be, int x, int y, int width, int height )
    {
        // Writes the fields directly without validation; callers run checkBounds first.
        be.x = x;
        be.y = y;
        be.width = width;
        be.height = height;
    }

    /**
     * Called after an element was added.
     *
     * @param comp the component of this container
     * @param newHeight the lower edge of the added element
     */
    protected void updateHeight( ReportComponent comp, int newHeight )
    {
        // no action here, subclasses may override it
    }

    /**
     * @return the report
     */
    ReportRenderer getReport()
    {
        return report;
    }

    /**
     * @return the component
     */
    ReportComponent getComponent()
    {
        return component;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Box addBox( int xpos, int ypos, int width, int height )
    {
        checkBounds( ypos, ypos, width, height );
        Box box = new Box( report, section );
        setBounds( box, xpos, ypos, width, height );
        // The box also stores its right and bottom edges, so for x 100 and width 50 the second x
        // is 150.
        box.setX2( xpos + width );
        box.setY2( ypos + height );

        addElement( box );
        updateHeight( component, ypos );
        return box;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabasePicture addDatabasePicture( Field field, int xpos, int ypos, int width, int height )
    {
        checkBounds( xpos, ypos, width, height );
        DatabasePicture ele = new DatabasePicture( report, section );
        setBounds( ele, xpos, ypos, width, height );
        ele.setField( field );

        addElement( ele );
        updateHeight( component, ypos + height );
        if( field != null )
        {
            // A refresh notice is sent only when a field is bound; a picture without a field is
            // still added.
            Fields.notifyFieldRefresh( report, ele.getField(), 2 );
        }
        return ele;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull FieldElement addFieldElement( Field field, int xpos, int ypos, int width, int height )
            throws ReportException
    {
        // A null field is refused before any bounds check, with NullPointerException rather than
        // the IllegalArgumentException that checkBounds throws.
        if( field == null )
        {
            throw new NullPointerException( "field is null" );
        }

        checkBounds( xpos, ypos, width, height );
        // A field whose value type is 14 is refused with the NoBinaryFieldElement error before any
        // element is created, so nothing is added on failure.
        if( field.getValueType() == 14 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoBinaryFieldElement, new Object[0] );
        }

        FieldElement fe = new FieldElement( report, section );
        setBounds( fe, xpos, ypos, width, height );
        fe.setField( field );

        addElement( fe );
        updateHeight( component, ypos + height );
        // Defaults are initialized only after the element is in the list and has its section, and
        // the date-time order is set after them.
        fe.initDefaults();
        fe.setDateTimeOrder( 4 );
        Fields.notifyFieldRefresh( report, field, 2 );
        return fe;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Line addHorizontalLine( int xpos, int ypos, int length )
    {
        checkBounds( xpos, ypos, length, 0 );

        Line line = new Line( report, section );
        setBounds( line, xpos, ypos, length, 0 );
        // The end point is the start shifted by the length along x: xpos 100 with length 500 gives
        // x2 600, while y2 equals ypos and the height is 0.
        line.setX2( xpos + length );
        line.setY2( ypos );
        line.leftLineStyle = 0;
        line.topLineStyle = 1;

        addElement( line );
        updateHeight( component, ypos );
        return line;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Line addVerticalLine( int xpos, int ypos, int length )
    {
        checkBounds( xpos, ypos, 0, length );

        Line line = new Line( report, section );
        setBounds( line, xpos, ypos, 0, length );
        // Mirror of the horizontal case: x2 stays at xpos and y2 is ypos plus the length, with
        // width 0.
        line.setX2( xpos );
        line.setY2( ypos + length );
        line.leftLineStyle = 1;
        line.topLineStyle = 0;

        addElement( line );
        updateHeight( component, ypos );
        return line;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull JavaBean addJavaBean( String className, int xpos, int ypos, int width, int height )
            throws ReportException
    {
        checkBounds( xpos, ypos, width, height );

        JavaBean jb = new JavaBean( report, section );
        jb.setBeanClassName( className );
        setBounds( jb, xpos, ypos, width, height );

        addElement( jb );
        updateHeight( component, ypos + height );
        return jb;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Picture addPicture( int xpos, int ypos, int width, int height, BufferedImage image )
            throws ReportException
    {
        try( ByteArrayOutputStream buf = new ByteArrayOutputStream() )
        {
            // Encodes the image as PNG in memory and passes the bytes to the byte-array overload,
            // so this picture too goes through a Decoder.
            ImageIO.write( image, "PNG", buf );
            return addPicture( xpos, ypos, width, height, buf.toByteArray() );
        }
        catch( Exception e )
        {
            // Any exception, including a ReportException thrown by the inner call, is wrapped with
            // it as the cause.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    @Override
    public Picture addPicture( int xpos, int ypos, int width, int height, String file ) throws ReportException
    {
        // The path is turned into a File as given; the File overload does the reading.
        return addPicture( xpos, ypos, width, height, new File( file ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Picture addPicture( int xpos, int ypos, int width, int height, byte[] data )
            throws ReportException
    {
        // The decoder is chosen from the data itself; data must not be null, since its length is
        // read here.
        Decoder decoder = DecoderFactory.getDecoder( data, 0, data.length );
        return addPictureFromDecoder( xpos, ypos, width, height, decoder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Picture addPicture( int xpos, int ypos, int objwidth, int objheight, File file )
            throws ReportException
    {
        byte[] data;
        try
        {
            data = IOFunctions.readBytes( file );
        }
        catch( IOException ex )
        {
            // A read failure becomes a ReportException with the RptNotFound code and the file as
            // its message argument.
            throw ReportExceptionFactory.createReportExceptionWithCause( ex, ReportErrorCode.RptNotFound, file );
        }
        return addPicture( xpos, ypos, objwidth, objheight, data );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Picture addPicture( int xpos, int ypos, int objwidth, int objheight, int[] data )
            throws ReportException
    {
        // Each int is split into four bytes, most significant first, so 0x01020304 becomes 1, 2,
        // 3, 4 and the result is four times as long.
        byte[] data2 = new byte[data.length * 4];
        for( int i = 0; i < data.length; i++ )
        {
            int off = i * 4;
            data2[off] = (byte)( data[i] >> 24 & 255 );
            data2[off + 1] = (byte)( data[i] >> 16 & 255 );
            data2[off + 2] = (byte)( data[i] >> 8 & 255 );
            data2[off + 3] = (byte)( data[i] & 255 );
        }
        return addPicture( xpos, ypos, objwidth, objheight, data2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Text addText( int xpos, int ypos, int width, int height ) throws IllegalArgumentException
    {
        checkBounds( xpos, ypos, width, height );

        Text text = new Text( report, section );
        text.paragraphs = new Paragraph[0];
        setBounds( text, xpos, ypos, width, height );

        addElement( text );
        updateHeight( component, ypos + height );
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vector<Element> getElementsV()
    {
        // Copies into a new Vector sized to the list, so changes to the result do not touch this
        // container.
        Vector<Element> result = new Vector<Element>( elements.size() );
        for( Element elem : elements )
        {
            result.add( elem );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element[] getElements()
    {
        return elements.toArray( new Element[elements.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getReportElement( int idx )
    {
        // The index goes straight to List.get, so an index outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        return elements.get( idx );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReportElementsCount()
    {
        return elements.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( Element elem )
    {
        if( elem == null )
        {
            throw new IllegalArgumentException( "Parameter 'elem' is null" );
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( Msg.getMsg( "removing", elem.paramString() ) );
        }
        // The element must be in this container; otherwise IllegalArgumentException is thrown
        // before the report or the element is changed.
        if( !elements.remove( elem ) )
        {
            throw new IllegalArgumentException( "Element not found" );
        }
        // For an element of type 46, handled as a Picture, the decoder entry is shared by number.
        // It is dropped only when no element still in this list has the same embedding number;
        // pictures in other containers are not checked.
        if( elem.type == 46 )
        {
            Picture pic = (Picture)elem;
            int id = pic.embeddingNumber;
            // search other picture usage the same
            boolean found = false;
            for( int i = 0; i < elements.size(); i++ )
            {
                Element e2 = elements.get( i );
                if( e2.type == 46 )
                {
                    Picture pic2 = (Picture)e2;
                    if( pic2.embeddingNumber == id )
                    {
                        found = true;
                        break;
                    }
                }
            }
            if( !found )
            {
                String key = "embedding " + id;
                report.getDecoders().remove( key );
            }
        }
        else if( elem.type == 39 )
        {
            // For type 39 only the first entry in the report's subreport list with the same id is
            // removed.
            int subId  = ( (Subreport)elem ).subreportId;
            for(int i =0; i < report.subReports.size(); i++)
            {
                if(report.subReports.get( i ).reportId == subId)
                {
                    report.subReports.remove( i );
                    break;
                }
            }
            
        }
        // Detaches the element only after the list and report updates are done, then sends a
        // refresh notice without a field.
        elem.section = null;
        elem.resetReferences();
        elem.removeFromListeners();
        Fields.notifyFieldRefresh( this.report, null, 3 );
    }

    /**
     * Set the list of elements.
     *
     * @param list the list of elements
     */
    void setElements( List<Element> list )
    {
        // Takes the list as given; unlike addElement this does not set each element's section.
        elements = list;
    }

    /**
     * Add picture from Decoder
     *
     * @param xpos x-position
     * @param ypos y-position
     * @param width widht
     * @param height height
     * @param decoder Decoder
     * @return the new embedded picture
     * @throws ReportException if a error occussed
     */
    private @Nonnull Picture addPictureFromDecoder( int xpos, int ypos, int width, int height, @Nullable Decoder decoder )
            throws ReportException
    {
        // Only the position is checked, because a negative width or height is allowed here and
        // means the size comes from the image.
        checkBounds( xpos, ypos, 0, 0 );

        // An ErrDecoder carries the failure of decoding; its exception is thrown as is, so no
        // picture and no map entry is created.
        if( decoder instanceof ErrDecoder )
        {
            throw ( (ErrDecoder)decoder ).getReportException();
        }

        // check for the size of the image according the resolution if a size is not set
        double resX = 1;
        double resY = 1;

        int embnr = -1; // no embedded picture number
        if( decoder != null ) // null means no image displayed
        {
            resX = decoder.getResolutionScaleX();
            resY = decoder.getResolutionScaleY();
            // If either size is negative, both are taken from the image times its resolution
            // scale: a 200 by 100 image with scales of 1.5 gives 300 by 150, truncated by the int
            // cast.
            if( width < 0 || height < 0 )
            {
                width = (int)( decoder.getWidth() * resX );
                height = (int)( decoder.getHeight() * resY );
            }
            // test if we have allready a decoder with the same data
            Map<String, Decoder> decoders = report.getDecoders();
            // A reusable entry is searched for only when the map has from 1 to 99 entries, and
            // each comparison reads the buffer of the stored decoder.
            if( !decoders.isEmpty() && decoders.size() < 100 )
            {
                // only compare the data if we have less then 100 decoders, otherwise we try to create the buffer all time
                byte[] buffer = decoder.getBuffer();
                for( Map.Entry<String, Decoder> entry : decoders.entrySet() )
                {
                    String key = entry.getKey();
                    Decoder entryDecoder = entry.getValue();
                    // On equal buffers the number is parsed from the key; a key not in the
                    // "embedding <n>" form throws, and the search moves on to the next entry.
                    if( entryDecoder != null && Arrays.equals( buffer, entryDecoder.getBuffer() ) )
                    {
                        try
                        {
                            embnr = Integer.parseInt( key.substring( "embedding ".length() ) );
                            break;
                        }
                        catch( RuntimeException e )
                        {
                            // ignore
                            // RuntimeException means the key is not in the usual "embedding <number>" format
                        }
                    }
                }
            }
        }
        // With no match, or with a null decoder, a fresh number is used and the decoder, even
        // null, is stored, so the picture always has a key.
        if( embnr == -1 )
        {
            embnr = nextEmbeddingId( report );
            String key = "embedding " + embnr;
            report.getDecoders().put( key, decoder ); // maybe decoder null
        }

        Picture pic = new Picture( report, section );
        setBounds( pic, xpos, ypos, width, height );
        // The picture keeps only the number; the image data stays in the report's decoder map
        // under "embedding " plus this number.
        pic.embeddingNumber = embnr;

        addElement( pic );
        updateHeight( component, ypos + height );
        return pic;
    }

    /**
     * Get the next embedding valid id.
     *
     * @param renderer The renderer
     * @return the next embeddingId.
     */
    static final int nextEmbeddingId( ReportRenderer renderer )
    {
        // Scans each key with the "embedding " prefix and returns the largest number plus one:
        // keys "embedding 1" and "embedding 4" give 5, and an empty map gives 1. Every key with
        // that prefix must end in an integer, otherwise parseInt throws NumberFormatException.
        int embnr = 0;
        for( String key : renderer.getDecoders().keySet() )
        {
            if( key.startsWith( "embedding " ) )
            {
                int nr = Integer.parseInt( key.substring( "embedding ".length() ) );
                if( nr > embnr )
                {
                    embnr = nr;
                }
            }
        }
        return embnr + 1;
    }
}
