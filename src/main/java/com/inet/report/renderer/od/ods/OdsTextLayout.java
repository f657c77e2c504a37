package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The style of a table cell (family "table-cell"): data style, font, border, background, alignment, rotation and
 * wrapping of the text.
 */
class OdsTextLayout extends NamedStyle
{

    /**
     * The horizontal alignment of the cell text.
     */
    enum HorizontalAlignment
    {
        DEFAULT, LEFT, CENTER, RIGHT, JUSTIFY;
    }

    /**
     * The vertical alignment of the cell text.
     */
    enum VerticalAlignment
    {
        TOP, MIDDLE, BOTTOM;
    }

    /**
     * How a text that is longer than the cell is shown.
     */
    enum TextStyle
    {
        /** the text overflows into the neighbor cells */
        DEFAULT,
        /** the text is wrapped into more lines */
        WRAP,
        /** the text is shrunk to the cell size */
        SHRINK_TO_FIT;
    }

    private final OdsFormatter dataStyle;

    private OdsFontSettings fontSettings;

    private boolean hidden;

    /**
     * This is never null, because setBorder maps null to DEFAULT; writeContent and equals call it
     * without a check.
     */
    private OdsBorder border = OdsBorder.DEFAULT;

    /**
     * -1 means no rotation; only positive angles are written.
     */
    private int rotation = -1;

    /**
     * -1 means transparent: any value with the top byte 0xFF writes no background.
     */
    private int backgroundColor = -1;

    private TextStyle textStyle = TextStyle.DEFAULT;

    private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;

    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.DEFAULT;

    /**
     * Creates a cell style.
     *
     * @param context the render context
     * @param dataStyle the data style of the cell values, can be null
     */
    OdsTextLayout( OdsRenderContext context, OdsFormatter dataStyle )
    {
        super( context, "table-cell" );
        this.dataStyle = dataStyle;
    }

    void setFontSettings( OdsFontSettings fontSettings )
    {
        this.fontSettings = fontSettings;
    }

    /**
     * Hides the cell content when the sheet is protected.
     *
     * @param hidden true to hide the content
     */
    void setHidden( boolean hidden )
    {
        this.hidden = hidden;
    }

    void setBorder( OdsBorder border )
    {
        this.border = border == null ? OdsBorder.DEFAULT : border;
    }

    /**
     * Sets the rotation of the text.
     *
     * @param rotation the angle in degrees, -1 or 0 for none
     */
    void setRotation( int rotation )
    {
        this.rotation = rotation;
    }

    /**
     * Sets the background color.
     *
     * @param backgroundColor the color, -1 for transparent
     */
    void setBackgroundColor( int backgroundColor )
    {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Sets the text layout of the cell.
     *
     * @param textStyle how long texts are shown
     * @param verticalAlignment the vertical alignment
     * @param horizontalAlignment the horizontal alignment
     */
    void setStyle( TextStyle textStyle, VerticalAlignment verticalAlignment, HorizontalAlignment horizontalAlignment )
    {
        // Nulls are mapped to the defaults, so the switches in writeContent never get null; a
        // switch on a null enum throws NullPointerException.
        this.textStyle = textStyle == null ? TextStyle.DEFAULT : textStyle;
        this.verticalAlignment = verticalAlignment == null ? VerticalAlignment.TOP : verticalAlignment;
        this.horizontalAlignment = horizontalAlignment == null ? HorizontalAlignment.DEFAULT : horizontalAlignment;
    }

    @Override
    void applyIndex( int index )
    {
        setName( "ce" + index );
    }

    @Override
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        super.writeContent( writer );
        if( dataStyle != null )
        {
            writer.writeAttribute( "style:data-style-name", dataStyle.getName() );
        }

        writer.writeStartElement( "style:table-cell-properties" );
        border.writeAttributes( writer );
        // Values with the top byte 0xFF write no background. For example, -1 (0xFFFFFFFF) and
        // 0xFF00FF00 are skipped, while 0x00FF0000 is written.
        if( ( backgroundColor & 0xFF000000 ) != 0xFF000000 )
        {
            writer.writeAttribute( "fo:background-color", ColorBlend.formatColor( backgroundColor ) );
        }
        // TOP and the default both write "top", so a vertical alignment is always written.
        switch( verticalAlignment )
        {
            case MIDDLE:
                writer.writeAttribute( "style:vertical-align", "middle" );
                break;
            case BOTTOM:
                writer.writeAttribute( "style:vertical-align", "bottom" );
                break;
            default:
                writer.writeAttribute( "style:vertical-align", "top" );
                break;
        }
        // 0, -1 and other negative angles write nothing.
        if( rotation > 0 )
        {
            writer.writeAttribute( "style:rotation-angle", ColorBlend.formatInteger( rotation ) );
        }
        // DEFAULT writes no attribute, so a long text overflows into the neighbor cells.
        switch( textStyle )
        {
            case WRAP:
                writer.writeAttribute( "fo:wrap-option", "wrap" );
                break;
            case SHRINK_TO_FIT:
                writer.writeAttribute( "style:shrink-to-fit", "true" );
                break;
            default:
                break;
        }
        if( hidden )
        {
            writer.writeAttribute( "style:cell-protect", "hidden-and-protected" );
        }
        // With "fix" the fo:text-align written below is used instead of an alignment chosen by the
        // value type. This condition must stay the same as the one for the paragraph properties.
        if( horizontalAlignment != HorizontalAlignment.DEFAULT )
        {
            writer.writeAttribute( "style:text-align-source", "fix" );
        }
        writer.writeEndElement();

        // Without an explicit alignment no paragraph properties are written, and the alignment
        // follows the value type.
        if( horizontalAlignment != HorizontalAlignment.DEFAULT )
        {
            writer.writeStartElement( "style:paragraph-properties" );
            String align;
            switch( horizontalAlignment )
            {
                case CENTER:
                    align = "center";
                    break;
                case RIGHT:
                    // RIGHT maps to "end" and LEFT to "start", which are relative to the writing
                    // direction.
                    align = "end";
                    break;
                case JUSTIFY:
                    align = "justify";
                    break;
                default:
                    align = "start";
                    break;
            }
            writer.writeAttribute( "fo:text-align", align );
            writer.writeEndElement();
        }

        // Without font settings no text properties are written, and the font comes from the parent
        // style.
        if( fontSettings != null )
        {
            writer.writeStartElement( "style:text-properties" );
            fontSettings.writeAttributes( writer );
            writer.writeEndElement();
        }
    }

    @Override
    public int hashCode()
    {
        // This hashes the same fields that equals compares.
        return super.hashCode() * 31 + Objects.hash( dataStyle, fontSettings, Boolean.valueOf( hidden ), border, Integer.valueOf( rotation ),
                                                     Integer.valueOf( backgroundColor ), textStyle, verticalAlignment, horizontalAlignment );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !super.equals( obj ) )
        {
            return false;
        }
        OdsTextLayout other = (OdsTextLayout)obj;
        return Objects.equals( dataStyle, other.dataStyle ) && Objects.equals( fontSettings, other.fontSettings ) && hidden == other.hidden
            && border.equals( other.border ) && rotation == other.rotation && backgroundColor == other.backgroundColor
            && textStyle == other.textStyle && verticalAlignment == other.verticalAlignment
            && horizontalAlignment == other.horizontalAlignment;
    }
}
