/*
 * Builds a PDF extended graphics state dictionary from a blend composite and an optional soft
 * mask. The constructor copies the composite's alpha into both the stroke and the fill alpha.
 * Writing emits the type, both alphas, the blend mode name and the soft mask reference. equals and
 * hashCode use the alpha values, the optional flags and the blend.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.MemoryStream;

import java.util.Objects;

/**
 * Definition of an graphics state object.
 */
public class GraphicsStateDictionary extends ResourceDictionary
{
    private Boolean alphaIsShape = null;

    private Boolean overprintStroke = null;

    private Boolean overprintFill = null;

    private String renderingIntent = null;

    /**
     * Written as /CA. It starts as the blend alpha, and writeDictBody sets it to 1 when
     * transparency is disabled.
     */
    private double strokeAlpha;

    private double fillAlpha;

    private final SoftMaskDictionary softMask;

    private BlendComposite blend;

    /**
     * @param context writer context.
     * @param blend a blend
     * @param softMask soft mask
     */
    public GraphicsStateDictionary( PdfContext context, BlendComposite blend, SoftMaskDictionary softMask )
    {
        super( context, StorageType.INDIRECT );
        this.blend = blend;
        this.strokeAlpha = blend.getAlpha();
        this.fillAlpha = blend.getAlpha();
        this.softMask = softMask;
    }

    /**
     * @return blend
     */
    BlendComposite getBlend()
    {
        return blend;
    }

    @Override
    protected void writeDictBody( MemoryStream os )
    {
        // Disable transparency when configured
        if( getDocument().getConfig().isNoTransparency() && Math.abs( strokeAlpha - 1.0 ) > 0.0001 )
        {
            // set opaque alpha values
            strokeAlpha = 1.f;
            fillAlpha = 1.f;
        }

        // The transparency check above runs first, so with transparency disabled and an alpha of
        // 0.5, both /CA and /ca come out as 1.0. Because that check changes the fields, equals and
        // hashCode can give different results after the dictionary has been written.
        os.writeASCII( "  /Type /ExtGState\n" ); //$NON-NLS-1$
        // Java's double-to-string conversion prints the alpha, so 0.5 stays 0.5 and 1 becomes 1.0.
        os.writeASCII( "  /CA " + strokeAlpha + "\n" ); //$NON-NLS-1$
        os.writeASCII( "  /ca " + fillAlpha + "\n" ); //$NON-NLS-1$
        // A null flag leaves the /AIS key out of the dictionary.
        if( alphaIsShape != null )
            os.writeASCII( "  /AIS " + Boolean.toString( alphaIsShape.booleanValue() ) + "\n" ); //$NON-NLS-1$
        if( blend != null )
            os.writeASCII( "  /BM /" + blendModeName( blend.getMode() ) + "\n" ); //$NON-NLS-1$
        // Writes the soft mask as an indirect reference: the object number, then generation 0 and
        // R.
        if( softMask != null )
            os.writeASCII( "  /SMask " + softMask.getObjectNumber() + " 0 R\n" ); //$NON-NLS-1$
        os.writeASCII( "\n" );
    }

    /**
     * @param mode The blend mode
     * @return The blend mode name so it can be added with "/" to a PDF stream.
     */
    private String blendModeName( BlendComposite.BlendingMode mode ) throws IllegalStateException
    {
        // Maps each blend mode to its PDF name, for example SOFT_LIGHT to SoftLight; any mode that
        // is not listed falls back to Normal.
        switch( mode )
        {
            case NORMAL:
                return "Normal"; //$NON-NLS-1$
            case MULTIPLY:
                return "Multiply"; //$NON-NLS-1$
            case SCREEN:
                return "Screen"; //$NON-NLS-1$
            case DARKEN:
                return "Darken"; //$NON-NLS-1$
            case LIGHTEN:
                return "Lighten"; //$NON-NLS-1$
            case OVERLAY:
                return "Overlay"; //$NON-NLS-1$
            case SOFT_LIGHT:
                return "SoftLight"; //$NON-NLS-1$
            case HARD_LIGHT:
                return "HardLight"; //$NON-NLS-1$
            case COLOR_DODGE:
                return "ColorDodge"; //$NON-NLS-1$
            case COLOR_BURN:
                return "ColorBurn"; //$NON-NLS-1$
            case DIFFERENCE:
                return "Difference"; //$NON-NLS-1$
            case EXCLUSION:
                return "Exclusion"; //$NON-NLS-1$
            case HUE:
                return "Hue"; //$NON-NLS-1$
            case SATURATION:
                return "Saturation"; //$NON-NLS-1$
            case COLOR:
                return "Color"; //$NON-NLS-1$
            case LUMINOSITY:
                return "Luminosity"; //$NON-NLS-1$
            default:
                return "Normal"; //$NON-NLS-1$
        }
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
            return true;
        // The getClass comparison means an instance of a subclass never equals a
        // GraphicsStateDictionary.
        if( o == null || getClass() != o.getClass() )
            return false;
        GraphicsStateDictionary that = (GraphicsStateDictionary)o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        return Double.compare( that.strokeAlpha, strokeAlpha ) == 0 && //
            Double.compare( that.fillAlpha, fillAlpha ) == 0 && //
            Objects.equals( alphaIsShape, that.alphaIsShape ) && //
            Objects.equals( overprintStroke, that.overprintStroke ) && //
            Objects.equals( overprintFill, that.overprintFill ) && //
            Objects.equals( renderingIntent, that.renderingIntent ) && //
            Objects.equals( blend, that.blend );
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields that equals compares, so equal instances get equal hash codes.
        return Objects.hash( alphaIsShape, overprintStroke, overprintFill, renderingIntent, strokeAlpha, fillAlpha, blend );
    }

}
