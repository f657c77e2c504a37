/*
 * Models a PDF form XObject that is written in place of a page body. writeBody emits a /Form
 * dictionary with an optional transparency /Group, a /BBox, an identity /Matrix and resources,
 * then the content stream. The first constructor wraps a content stream chained to the caller's
 * stream and spans a fixed large box. The second draws a form-field appearance for a named state,
 * using a Painter that must be set through setPainter before drawAppearance. Children are
 * registered as XObject resources under their state string.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PdfALevel;
import com.inet.report.renderer.pdf.PdfRenderer;
import com.inet.report.renderer.pdf.interactive.FieldType;
import com.inet.report.renderer.pdf.interactive.StreamContentWriter;
import com.inet.report.renderer.pdf.interactive.painters.Painter;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class TransparencyGroup extends PdfPage
{
    private int widthTwips;
    private int heightTwips;
    /**
     * Default box extent: the first constructor spans from -32000 to 64000 on both axes.
     */
    private final int MAX_COORD = 32000;
    private ResourceDictionary resources;

    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private TransparencyGroup2 group = null;
    private TransparencyGroup parent;
    private String state;
    private Adornment adornment;

    private List<TransparencyGroup> children = new ArrayList<TransparencyGroup>();

    private Painter painter;

    private FontContext fontContext;

    public TransparencyGroup( PdfContext context, PageTree parent, StrokeEnums parentContents, TransparencyGroup2 groupDict )
    {
        super( context, parent );
        minX = -MAX_COORD;
        minY = -MAX_COORD;
        maxX = MAX_COORD * 2;
        maxY = MAX_COORD * 2;
        group = groupDict;
        // The new content stream is stored DIRECT with the caller's contents as its parent, and
        // writeBody writes its bytes as this object's own stream.
        StrokeEnums streamData = new StrokeEnums( context, ObjectType.StorageType.DIRECT );
        streamData.setParent( parentContents );
        setContents( streamData );
    }

    public TransparencyGroup( PdfContext context, String state, double maxX, double maxY, Adornment adornment, FontContext fontContext )
    {
        super( context, null );
        this.maxX = maxX;
        this.maxY = maxY;
        this.state = state;
        this.adornment = adornment;
        this.fontContext = fontContext;

        // Twips are 1/20 point, so a maxX of 12.5 gives a widthTwips of 250, and the cast drops
        // any remaining fraction.
        widthTwips = (int)( maxX * 20 );
        heightTwips = (int)( maxY * 20 );
    }

    @Override
    protected void writeBody( MemoryStream stream )
    {
        stream.writeASCII( "<</Type/XObject/Subtype/Form/FormType 1\n" ); //$NON-NLS-1$
        // PDF/A-1 does not allow transparency groups, so the /Group entry is left out for A_1B
        // even when one was supplied.
        if( group != null && getDocument().getConfig().getPdfA() != PdfALevel.A_1B ) // the group is not written for PDF/A-1b
        {
            group.writeGroup( stream );
        }
        stream.writeASCII( "/BBox[" ); //$NON-NLS-1$
        stream.writeDoubleAsString( minX, 2, true );
        stream.write( ' ' );
        stream.writeDoubleAsString( minY, 2, true );
        stream.write( ' ' );
        stream.writeDoubleAsString( maxX, 2, true );
        stream.write( ' ' );
        stream.writeDoubleAsString( maxY, 2, true );
        stream.write( ' ' );
        stream.write( ']' );
        // The matrix and the stream body go together; without contents, the object ends as a plain
        // dictionary at dictEnd.
        if( getContents() != null )
        {
            //Write Matrix
            stream.writeASCII( "/Matrix[" ); //$NON-NLS-1$
            stream.writeIntAsString( 1 );
            stream.write( ' ' );
            stream.writeIntAsString( 0 );
            stream.write( ' ' );
            stream.writeIntAsString( 0 );
            stream.write( ' ' );
            stream.writeIntAsString( 1 );
            stream.write( ' ' );
            stream.writeIntAsString( 0 );
            stream.write( ' ' );
            stream.writeIntAsString( 0 );
            stream.write( ' ' );
            stream.write( ']' );
        }
        // The getResources override below creates the dictionary on demand, so this test passes
        // and every form carries /Resources with a /Font entry.
        if( getResources() != null )
        {
            stream.write( PdfTokens.resourcesKey );
            getResources().writeBody( stream );
        }
        if( getContents() != null )
        {
            // Passes the collected content bytes, the compression setting, the document encryption
            // and this object's number to StreamContentWriter, which writes the stream part.
            StreamContentWriter.writeStream( stream, getContents().getStream().toByteArray(), getDocument().getConfig().isCompression(), getDocument().getEncryption(), getObjectNumber() );
        }
        else
        {
            stream.write( PdfTokens.dictEnd );
        }
    }

    @Override
    public void addXObject( PdfImage image )
    {
        this.getXObjects().putResource( image.getKey(), image );
    }

    public void addGraphicEntry( SoftMaskImage softMask )
    {
        this.getXObjects().putResource( softMask.getKey(), softMask );
    }

    public void addChild( TransparencyGroup childData )
    {
        // The child's state string becomes its XObject resource key, so children need distinct
        // states to be told apart in the resources.
        getXObjects().putResource( childData.getState(), childData );
        children.add( childData );
    }

    public TransparencyGroup getParent()
    {
        return parent;
    }

    public void setParent( TransparencyGroup parent )
    {
        this.parent = parent;
    }

    public String getState()
    {
        return state;
    }

    public int getHeight2()
    {
        return heightTwips;
    }

    public void drawAppearance( PdfRenderer dest, FieldType fieldType )
    {
        // The painted area starts at the origin and uses the twip size from the second
        // constructor. Objects made by the first constructor have both sizes at zero.
        Rectangle bounds = new Rectangle( 0, 0, widthTwips, heightTwips );
        // Only the states On and Off change the check mark; any other state leaves the painter as
        // it was. The painter must already be set, or this throws NullPointerException.
        if( "On".equals( state ) ) //$NON-NLS-1$
        {
            painter.setChecked( true );
        }
        else if( "Off".equals( state ) ) //$NON-NLS-1$
        {
            painter.setChecked( false );
        }
        painter.paint( dest, bounds, adornment, fieldType, fontContext );
        dest.finish();
    }

    public void setPainter( Painter painter )
    {
        this.painter = painter;
    }

    @Override
    public ResourceDictionary getResources()
    {
        // Resources are created once and reused afterwards; the Font entry starts as a new empty
        // dictionary from the object registry.
        if( resources == null )
        {
            resources = new ResourceDictionary( getDocument(), ObjectType.StorageType.DIRECT );
            resources.putResource( "Font", getDocument().getObjectRegistry().newDictionary( true ) ); //$NON-NLS-1$
        }
        return resources;
    }

    public List<TransparencyGroup> getChildren()
    {
        return children;
    }
}
