package com.inet.report.renderer.email;

import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Base64;

import javax.annotation.Nullable;

/**
 * An image element that is written as an HTML {@code <img>} tag.
 *
 */
public class FlexibleElement implements ContentElement
{
    private final BufferedImage image;
    private final byte[] imageData;
    private final Rectangle bounds;
    private final Rectangle originalBounds;
    private Adornment adornment;
    private final String link;
    private final String title;

    public FlexibleElement( BufferedImage image, byte[] imageData, Rectangle layoutBounds, Rectangle originalBounds, Adornment adornment,
                           @Nullable String link, @Nullable String title )
    {
        this.image = image;
        this.imageData = imageData;
        // The layout Rectangle is kept, not copied, so setPosition also moves it for any other
        // holder. The written pixel size comes from originalBounds instead.
        this.bounds = layoutBounds;
        this.originalBounds = originalBounds;
        this.adornment = adornment;
        this.link = link;
        this.title = title;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public int getX()
    {
        return bounds.x;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public int getY()
    {
        return bounds.y;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public int getWidth()
    {
        return bounds.width;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public int getHeight()
    {
        return bounds.height;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public Adornment getAdornment()
    {
        return adornment;
    }

    /**
     * For {@link FlexibleElement} this is always <code>null</code>.
     */
    @Override
    public String getURL()
    {
        return null;
    }

    /**
     * For {@link FlexibleElement}  this is always <code>null</code>.
     */
    @Override
    public String getTitle()
    {
        return null;
    }

    /**
     * Sets a specific position for this element.
     *
     * @param x The new X coordinate.
     * @param y The new Y coordinate.
     */
    @Override
    public void setPosition( int x, int y )
    {
        bounds.x = x;
        bounds.y = y;
    }

    /**
     * Sets a new background color.
     *
     * @param color New background color.
     */
    @Override
    public void setBackColor( int color )
    {
        // clone the adornment before changing it
        if ( adornment.getBackColor() != color )
        {
            // An unchanged color keeps the shared adornment. A copy is made only on a real change,
            // so other holders of the original keep their color.
            adornment = adornment.clone();
            adornment.setBackColor( color );
        }
    }
    
    /**
     * Writes the image as an HTML {@code <img>} tag. PNG, JPEG and GIF data is embedded directly,
     * otherwise the image is written as a data URL.
     */
    @Override
    public void writeTo( MemoryStream stream )
    {
        if ( link != null )
        {
            stream.writeASCII( "<a href=\"" );
            writeAttributeValue( stream, link );
            stream.writeASCII( "\" target=\"_blank\">" );
        }
        // The size comes from originalBounds, not the layout bounds. max-width lets the image
        // shrink to a narrower container.
        stream.writeASCII( "<img style=\"max-width: 100%;\" width=\"" );
        stream.writeIntAsString( HtmlUtils.twipsToPixels( originalBounds.width ) );
        stream.writeASCII( "\" height=\"" );
        stream.writeIntAsString( HtmlUtils.twipsToPixels( originalBounds.height ) );

        if ( title != null )
        {
            stream.writeASCII( "\" title=\"" );
            writeAttributeValue( stream, title );
        }

        stream.writeASCII( "\" src=\"" );
        // Raw bytes are embedded only for PNG, JPEG and GIF. Any other type clears bytes, so the
        // decoded image is encoded instead.
        byte[] bytes = imageData;
        if ( bytes != null )
        {
            String mimeType = MimeTypes.getMimeTypeFromData( bytes );
            switch( mimeType )
            {
                case "image/png":
                case "image/jpeg":
                case "image/gif":
                    stream.writeASCII( "data:" );
                    stream.writeASCII( mimeType );
                    stream.writeASCII( ";base64," );
                    stream.write( Base64.getEncoder().encode( bytes ) );
                    break;
                default:
                    bytes = null;
                    break;
            }
        }
        // If there are no usable bytes and no image, or if encoding fails, src stays empty. The
        // tag is still closed so the surrounding markup stays balanced.
        if ( bytes == null && image != null )
        {
            try
            {
                stream.write( IOFunctions.getDataURL( image ) );
            }
            catch ( IOException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        stream.writeASCII( "\">" );
        // Closes the anchor opened above under the same condition.
        if ( link != null )
        {
            stream.writeASCII( "</a>" );
        }
    }

    /**
     * Writes a value for a quoted HTML attribute with the markup characters replaced by entities.
     *
     * @param stream Target stream.
     * @param value  The attribute value.
     */
    private static void writeAttributeValue( MemoryStream stream, String value )
    {
        // Both quote kinds are escaped, so the value cannot end the attribute whichever quote
        // encloses it. Example: a"b becomes a&quot;b. All other characters, including non-ASCII,
        // are written as UTF-8.
        StringBuilder sb = new StringBuilder( value.length() );
        for ( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            switch( c )
            {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&#39;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                default:
                    sb.append( c );
                    break;
            }
        }
        stream.writeUTF8( sb.toString() );
    }

}
