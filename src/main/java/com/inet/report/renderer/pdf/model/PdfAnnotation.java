package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.interactive.Annotation;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract annotation structure for a PDF document. All important fields of an annotation object
 * and implementations need to overwrite various methods for completing the annotation.
 *
 */
public abstract class PdfAnnotation extends PdfStructure implements StreamWritable
{

    private double rectLeft;

    private double rectBottom;

    private double rectRight;

    private double rectTop;

    /**
     * Created lazily; null and empty lists are treated the same.
     */
    private List<Annotation> appearances;

    /**
     * The default /AS state; it is cleared when an appearance has no on value.
     */
    private String appearanceState = "Off";

    /** The annotation flags, written as /F entry. */
    private int flags = 4;

    /** Bounds of the annotation. */
    private Rectangle2D bounds;

    /**
     * @param document {@link PdfContext} to which the annotation belongs.
     * @param storage {@link StorageType#DIRECT} or {@link StorageType#INDIRECT}
     * @param left Left side of the rectangle.
     * @param bottom Bottom side of the rectangle.
     * @param right Right side of the rectangle.
     * @param top Top side of the rectangle.
     */
    protected PdfAnnotation( PdfContext document, StorageType storage, double left, double bottom, double right, double top )
    {
        super( document, storage );
        rectLeft = left;
        rectBottom = bottom;
        rectRight = right;
        rectTop = top;
    }

    /**
     * The default constructor has a default rectangle location of 0, 0, 0, 0.
     *
     * @param document Owning document.
     * @param storage Object storage type.
     */
    protected PdfAnnotation( PdfContext document, StorageType storage )
    {
        super( document, storage );
    }

    @Override
    protected void writeDictBody( MemoryStream stream1 )
    {
        // Coordinates are written with 3 decimal places in left, bottom, right, top order.
        stream1.writeASCII( "/Type/Annot/Rect[" );
        stream1.writeDoubleAsString( rectLeft, 3, true );
        stream1.write( ' ' );
        stream1.writeDoubleAsString( rectBottom, 3, true );
        stream1.write( ' ' );
        stream1.writeDoubleAsString( rectRight, 3, true );
        stream1.write( ' ' );
        stream1.writeDoubleAsString( rectTop, 3, true );
        stream1.writeASCII( "]\n" );

        if( appearances != null && appearances.size() != 0 )
        {
            stream1.writeASCII( "/AP<<" );

            for( Annotation annot : appearances )
            {
                annot.write2( stream1 );
                // Clearing this field is permanent, so later writes of this annotation also omit
                // /AS.
                if( annot.getOnValue() == null && appearanceState != null )
                {
                    appearanceState = null;
                }
            }
            stream1.write( '\n' );
            stream1.writeASCII( ">>" );
            if( appearanceState != null )
            {
                stream1.writeASCII( "/AS/" );
                stream1.writeASCII( appearanceState );
            }
        }

        // A flag value of 0 omits /F; the default 4 sets the Print flag of the PDF standard.
        if( flags != 0 )
        {
            stream1.writeASCII( "/F " );
            stream1.writeIntAsString( flags );
        }
    }

    /**
     * Returns the first appearance instance.
     *
     * @return {@link Annotation} or <code>null</code> if not set.
     */
    public Annotation getFirstAppearance()
    {
        // Returns null both when no list exists and when it is empty.
        return appearances == null || appearances.size() == 0 ? null : appearances.get( 0 );
    }

    /**
     * Returns the second appearance instance.
     *
     * @return {@link Annotation} or <code>null</code> if not set.
     */
    public Annotation getSecondAppearance()
    {
        return appearances != null && appearances.size() > 1 ? appearances.get( 1 ) : null;
    }

    /**
     * Add an appearance to the annotation.
     *
     * @param appearance not null
     */
    public void addAppearance( Annotation appearance )
    {
        if( appearances == null )
        {
            // The list is created on the first added appearance.
            appearances = new ArrayList<>();
        }
        appearances.add( appearance );
    }

    /**
     * Returns the bounds of the annotation.
     *
     * @return {@link Rectangle2D} or null.
     */
    public Rectangle2D getBounds()
    {
        return bounds;
    }

    /**
     * Update the bounds of the rectangle.
     *
     * @param rectangle defined bounds.
     */
    public void setBounds( Rectangle2D rectangle )
    {
        // Bounds are kept apart from the rect; this does not change the /Rect that is written.
        bounds = rectangle;
    }

    /**
     * Set the draw flags for the object.
     *
     * @param flags see PDF standard.
     */
    public void setFlags( int flags )
    {
        this.flags = flags;
    }

    /**
     * Write the annotation (without surrounding dict tags) to the memory stream.
     *
     * @param memoryStream {@link MemoryStream} to which the data is written. Not null.
     */
    public void writeAnnotation( MemoryStream memoryStream )
    {
        // Writes the entries without << >>, so the caller can embed them in its own dictionary.
        writeDictBody( memoryStream );
    }

    /**
     * Change the annotation rect.
     *
     * @param left double
     * @param bottom double
     * @param right double
     * @param top double
     */
    public void setRect( double left, double bottom, double right, double top )
    {
        // Replaces the /Rect values; bounds stay unchanged.
        this.rectLeft = left;
        this.rectBottom = bottom;
        this.rectRight = right;
        this.rectTop = top;
    }
}
