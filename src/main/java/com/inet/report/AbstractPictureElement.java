package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.parser.XMLTag;

import java.awt.Image;
import java.io.PrintWriter;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The base of the elements that show a picture: a picture embedded in the report and a picture from a database
 * field. The picture is scaled into the bounds of the element, it can grow and shrink to the size of the image.
 */
@PublicApi
public abstract class AbstractPictureElement extends Element implements PictureProperties, BorderProperties, HyperlinkProperties {

    private static final long serialVersionUID = 1L;

    /** the image is stretched to the size of the element */
    public static final int SCALING_STRETCH = 0;

    /** the image is stretched to the element, keeping its proportions */
    public static final int SCALING_STRETCH_PROPORTIONAL = 6;

    /** the element shrinks to the size of the image */
    private boolean canShrink;

    /** formula of the can shrink property */
    private FormulaField canShrinkFormula;

    /** how the image is scaled into the element */
    private int scalingOption = SCALING_STRETCH;

    /** the scaling of the image in x direction */
    private double widthScalingFactor = 1;

    /** the scaling of the image in y direction */
    private double heightScalingFactor = 1;

    /**
     * The attributes of the picture properties in the report file.
     */
    enum PictureAttribute {
        /** a property that is not known */
        DefaultAttribute,
        /** can shrink */
        CanShrink,
        /** the scaling option */
        ScalingOption,
        /** the scaling in x direction */
        ScaleX,
        /** the scaling in y direction */
        ScaleY
    }

    /**
     * Creates a picture element.
     * @param type the element type
     * @param renderer the renderer of the report
     * @param section the section of the element
     */
    AbstractPictureElement( int type, RendererBase renderer, Section section ) {
        super( type, renderer, section );
    }

    /**
     * Creates the meta data of the picture, with its size and a thumbnail.
     * @return the meta data, an error picture if the picture can not be loaded
     */
    public abstract PictureMetaData createPictureMetaData();

    @Override
    public boolean isCanShrink() {
        return canShrink;
    }

    public void setCanShrink( boolean canShrink ) {
        this.canShrink = canShrink;
    }

    @Override
    public FormulaField getCanShrinkFormula() {
        // The current can shrink flag is passed along with the formula field as its default.
        return PropertyConstants.setPropertyDefault( canShrinkFormula, Boolean.valueOf( canShrink ) );
    }

    public void setCanShrinkFormula( FormulaField formula ) {
        // The token 1084 must match the one checked in setFormulaField, or a formula read from the
        // file would not land in this field.
        canShrinkFormula = initPropertyFormula( formula, 1084, "can shrink" );
    }

    @Override
    public int getScalingOption() {
        return scalingOption;
    }

    @Override
    public void setScalingOption( int scalingOption ) {
        // No range check is made; any int is stored.
        this.scalingOption = scalingOption;
    }

    public double getWidthScalingFactor() {
        return widthScalingFactor;
    }

    /**
     * Sets the scaling of the image in x direction.
     * @param factor the factor, 1 for the original size
     */
    public void setWidthScalingFactor( double factor ) {
        // Zero or negative factors are accepted. getScaledImage still yields at least one pixel.
        widthScalingFactor = factor;
    }

    public double getHeightScalingFactor() {
        return heightScalingFactor;
    }

    /**
     * Sets the scaling of the image in y direction.
     * @param factor the factor, 1 for the original size
     */
    public void setHeightScalingFactor( double factor ) {
        heightScalingFactor = factor;
    }

    /**
     * Returns the scaling of the image in x direction.
     * @return the factor
     */
    public double getScaleX() {
        return getWidthScalingFactor();
    }

    /**
     * Returns the scaling of the image in y direction.
     * @return the factor
     */
    public double getScaleY() {
        return getHeightScalingFactor();
    }

    @Override
    public double getWidthRenderingFactor() {
        return getWidthScalingFactor();
    }

    @Override
    public double getHeightRenderingFactor() {
        return getHeightScalingFactor();
    }

    /**
     * Creates the image of a decoder in the size of this element.
     * @param decoder the decoder of the picture
     * @return the image
     */
    Image getScaledImage( Decoder decoder ) {
        // Rounds the size, then clamps to 1 so the image is never empty. For example, width 300 at
        // factor 0.5 gives 150, and at factor 0.001 round(0.3) = 0 becomes 1.
        int w = Math.max( 1, (int)Math.round( decoder.getWidth() * widthScalingFactor ) );
        int h = Math.max( 1, (int)Math.round( decoder.getHeight() * heightScalingFactor ) );
        return decoder.getImage( w, h );
    }

    @Override
    void setFormulaField( FormulaField formula ) {
        // A formula with the can shrink token is kept here. All other tokens go to Element.
        if( formula.propertyToken == 1084 ) {
            canShrinkFormula = formula;
        } else {
            super.setFormulaField( formula );
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> list = super.getPropertyFormulas();
        // Adds to the list built by the super class, using the getter rather than the field.
        list.add( getCanShrinkFormula() );
        return list;
    }

    /**
     * Applies a picture property that was read from the report file.
     * @param name the name of the property
     * @param value the value
     */
    void applyPictureProperty( String name, String value ) {
        PictureAttribute attribute;
        try {
            // Unknown names are not dropped but applied as common element properties.
            attribute = PictureAttribute.valueOf( name );
        } catch( IllegalArgumentException e ) {
            attribute = PictureAttribute.DefaultAttribute;
        }
        switch( attribute ) {
            case CanShrink:
                // parseBoolean gives false for anything but "true", ignoring case.
                canShrink = Boolean.parseBoolean( value );
                break;
            case ScalingOption:
                scalingOption = Integer.parseInt( value );
                break;
            case ScaleX:
                // parseDouble throws NumberFormatException for a malformed number.
                widthScalingFactor = Double.parseDouble( value );
                break;
            case ScaleY:
                heightScalingFactor = Double.parseDouble( value );
                break;
            default:
                applyCommonProperty( PropertyConstants.toToken( name ), value );
        }
    }

    /**
     * Writes the element; subclasses write their tag with {@link #writeElement(PrintWriter, int)}.
     * {@inheritDoc}
     */
    @Override
    void writeContent( PrintWriter writer, int indent ) {
        writeElement( writer, indent );
    }

    /**
     * Writes the element with its properties.
     * @param writer the output
     * @param indent the indent level
     */
    void writeElement( PrintWriter writer, int indent ) {
        String tab = BaseUtils.getIndent( indent );
        writer.print( tab + "<" + XMLTag.Element.name() + ReportXmlWriter.attribute( "type", getTypeAsString() ) + getPositionAndSizeXml() + ">\n" );
        // The property groups are written in this order: common, border, picture, hyperlink.
        writeCommonProperties( writer, indent + 1, Element.defaultProperties );
        writeBorderProperties( writer, indent + 1, Element.defaultProperties );
        writePictureProperties( writer, indent + 1 );
        writeHyperlinkProperties( writer, indent + 1 );
        writer.print( tab + "</" + XMLTag.Element.name() + ">\n" );
    }

    /**
     * Writes the picture properties.
     * @param writer the output
     * @param indent the indent level
     */
    void writePictureProperties( PrintWriter writer, int indent ) {
        String tab = BaseUtils.getIndent( indent );
        int level = indent + 1;
        StringBuilder b = new StringBuilder();
        if( canShrink ) {
            ReportXmlWriter.appendValueElement( b, level, PictureAttribute.CanShrink.name(), ReportXmlWriter.booleanToString( true ) );
        }
        // Only values that differ from the field initializers are written. Reading falls back to
        // those initializers, so the defaults here and there must stay in sync.
        if( scalingOption != SCALING_STRETCH ) {
            ReportXmlWriter.appendValueElement( b, level, PictureAttribute.ScalingOption.name(), ReportXmlWriter.intToString( scalingOption ) );
        }
        // An exact comparison works because the default is stored as exactly 1.
        if( widthScalingFactor != 1 ) {
            ReportXmlWriter.appendValueElement( b, level, PictureAttribute.ScaleX.name(), ReportXmlWriter.doubleToString( widthScalingFactor ) );
        }
        if( heightScalingFactor != 1 ) {
            ReportXmlWriter.appendValueElement( b, level, PictureAttribute.ScaleY.name(), ReportXmlWriter.doubleToString( heightScalingFactor ) );
        }
        if( canShrinkFormula != null ) {
            canShrinkFormula.appendPropertyXml( b, level, "can shrink" );
        }
        // The whole PictureProperties group is left out when every value has its default.
        if( b.length() > 0 ) {
            writer.print( tab + "<" + XMLTag.PictureProperties.name() + ">\n" );
            writer.print( b );
            writer.print( tab + "</" + XMLTag.PictureProperties.name() + ">\n" );
        }
    }

    /**
     * A picture has no sub components.
     * @return null
     */
    @Override
    @Nullable
    public List<? extends ReportComponent> getSubComponents() {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }
}
