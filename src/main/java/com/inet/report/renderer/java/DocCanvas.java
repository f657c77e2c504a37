/*
 * Serializes drawing operations into an in-memory command buffer and adds the origin to every
 * drawn position. Each command is a tag written as a UTF-8 int, usually followed by a payload with
 * its byte length inserted in front after the payload is written. Fields track the current color,
 * paint, back color, border, font and line style, so a state command is written only when the
 * value changes. For text drawn with align 4, underline and strikethrough runs are gathered across
 * consecutive drawText calls and written as filled rectangles when a run ends. flushTo copies the
 * buffer to a stream, clears it and resets the tracked state.
 */
package com.inet.report.renderer.java;

import com.inet.font.layout.FontContext;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Collects drawing commands into a memory buffer, relative to an origin.
 */
public class DocCanvas {
    /**
     * Pending underline run; underlineStartY of -1 means no run is pending (flushUnderline checks
     * it), and underlineStartX of -1 makes updateUnderline open a new run.
     */
    private int underlineStartX, underlineStartY, underlineEndX, underlineEndY, underlineWidth, underlineOffset, underlineColor;
    /**
     * Pending strikethrough run, with the same -1 conventions as the underline fields.
     */
    private int strikeStartX, strikeStartY, strikeEndX, strikeEndY, strikeWidth, strikeOffset, strikeColor;
    /**
     * Shared by the underline and strikethrough runs: set when either run opens and read by both
     * flush methods to choose the rectangle geometry.
     */
    private int textAngle;
    private int textAlign;

    private MemoryStream buffer;
    private FontCacheWriter renderer;
    /**
     * Buffer position just after the tag written by beginRecord; because it is a single field,
     * beginRecord/endRecord pairs cannot be nested.
     */
    private int recordStart;
    /**
     * Added to x and y of every drawn item, never to widths, heights or lengths.
     */
    private Point origin;

    /**
     * Starts at 0, so a first setColor(0) with no paint active writes no command.
     */
    private int currentColor;
    private Paint currentPaint;
    private int currentBackColor;
    private Paint currentBackPaint;
    private int currentBorder;
    private int currentFont;
    private int currentLineStyle;

    /**
     * Creates a new canvas.
     *
     * @param r the writer that provides font and adornment indices
     * @param origin the offset added to all coordinates
     */
    public DocCanvas( FontCacheWriter r, Point origin )
    {
        super();
        // -1 marks every underline and strikethrough value as unset, so no run is pending at the
        // start.
        underlineStartX = -1;
        underlineStartY = -1;
        underlineEndX = -1;
        underlineEndY = -1;
        underlineWidth = -1;
        underlineOffset = -1;
        underlineColor = -1;
        strikeStartX = -1;
        strikeStartY = -1;
        strikeEndX = -1;
        strikeEndY = -1;
        strikeWidth = -1;
        strikeOffset = -1;
        strikeColor = -1;
        // With -1 here, a first setBackColor(-1) and setBorder(-1) write nothing, and the first
        // setFont with any other index writes a font command.
        currentBackColor = -1;
        currentBorder = -1;
        currentFont = -1;

        this.renderer = r;
        this.origin = origin;
        buffer = new MemoryStream();
    }

    /**
     * Draws the border and background of an adornment.
     *
     * @param x left
     * @param y top
     * @param w width
     * @param h height
     * @param d the adornment, nothing is drawn if null
     * @param outer true to enlarge the rectangle for the borders and the shadow
     * @param ignoreBackcolor true to never write a plain background fill
     */
    protected void drawAdornment( int x, int y, int w, int h, Adornment d, boolean outer, boolean ignoreBackcolor )
    {
        if( d == null )
        {
            return;
        }
        // Outer mode grows the rectangle by 35 on each side with a non-zero style, or by 15 on the
        // right or bottom for a shadow without a border there; e.g. x=100, w=200 with left and
        // right borders gives x=65, w=270.
        if( outer )
        {
            if( d.getLeftStyle() != 0 )
            {
                x -= 35;
                w += 35;
            }
            if( d.getTopStyle() != 0 )
            {
                y -= 35;
                h += 35;
            }
            int rightStyle = d.getRightStyle();
            int bottomStyle = d.getBottomStyle();
            boolean shadow = d.isShadow();
            if( rightStyle != 0 )
            {
                w += 35;
            }
            if( rightStyle == 0 && shadow )
            {
                w += 15;
            }
            if( bottomStyle != 0 )
            {
                h += 35;
            }
            if( bottomStyle == 0 && shadow )
            {
                h += 15;
            }
        }
        else
        {
            // Inner mode moves each edge with style 2 inward by twice the line width, then shrinks
            // by one line width and shifts by half of it; e.g. x=0, w=100, lineWidth=20 with left
            // style 2 gives x=40, w=max(0,100-40-20)=40, then x=50.
            int x2 = x + w;
            int y2 = y + h;
            final int lineWidth = d.getLineWidth();
            if( d.getLeftStyle() == 2 )
            {
                x += 2 * lineWidth;
            }
            if( d.getRightStyle() == 2 )
            {
                x2 -= 2 * lineWidth;
            }
            if( d.getTopStyle() == 2 )
            {
                y += 2 * lineWidth;
            }
            if( d.getBottomStyle() == 2 )
            {
                y2 -= 2 * lineWidth;
            }
            w = Math.max( 0, x2 - x - lineWidth );
            h = Math.max( 0, y2 - y - lineWidth );
            x += (lineWidth / 2);
            y += (lineWidth / 2);
        }

        // True only when all four side styles are 0, i.e. no side has a border.
        boolean fill = (d.getLeftStyle() | d.getRightStyle() | d.getTopStyle() | d.getBottomStyle()) == 0;
        // A plain fill is used only without borders, shadow or rounding and when back colors are
        // not ignored; an unset back color (-1) then leaves nothing to draw, so nothing is written
        // at all.
        if( !ignoreBackcolor && fill && !d.isShadow() && d.getRoundingWidth() == 0 && d.getRoundingHeight() == 0 )
        {
            if( d.getBackColor() == -1 )
            {
                return;
            }
            fill = true;
        }
        else
        {
            fill = false;
        }

        // The border color matters only for the full adornment command, so a plain fill leaves the
        // fore color untouched.
        if( !fill )
        {
            setColor( d.getBorderColor() );
        }
        if( !fill || d.getBackColor() != -1 )
        {
            setBackColor( d.getBackColor() );
            if( !fill )
            {
                // The border index comes from the writer and is sent as a state command before the
                // rectangle, which is drawn with the current border.
                setBorder( renderer.indexOfAdornment( d ) );
            }
            if( fill )
            {
                // 0x23 fills the rectangle with the back color; 0x22 draws it with the current
                // border, colors and back color.
                buffer.writeUTF8Int( 0x23 );
            }
            else
            {
                buffer.writeUTF8Int( 0x22 );
            }
            writeRect( x + origin.x, y + origin.y, w, h );
        }
    }

    private void setColor( int c )
    {
        // Also writes when a paint is active even if the color matches, because the paint replaced
        // the plain color; writing the color clears the paint.
        if( (this.currentColor != c) || (currentPaint != null) )
        {
            writeColorCommand( 0x11, c );
            this.currentColor = c;
            this.currentPaint = null;
        }
    }

    /**
     * A null paint falls back to the plain color; otherwise a record is written only when the
     * paint differs from the current one by equals, and only GradientPaint and TexturePaint
     * produce one.
     */
    void setPaint( int c, Paint p )
    {
        if( p == null )
        {
            setColor( c );
        }
        else if( !p.equals( currentPaint ) )
        {
            if( p instanceof GradientPaint )
            {
                writeGradientPaint( 0x14, (GradientPaint)p );
            }
            else if( p instanceof TexturePaint )
            {
                writeTexturePaint( 0x16, (TexturePaint)p );
            }
            // The color is stored with the paint, but a later setColor with the same value still
            // writes, since currentPaint is then non-null.
            this.currentColor = c;
            this.currentPaint = p;
        }
    }

    private void setBackColor( int c )
    {
        if( (this.currentBackColor != c) || (currentBackPaint != null) )
        {
            writeColorCommand( 0x12, c );
            this.currentBackColor = c;
            this.currentBackPaint = null;
        }
    }

    /**
     * Same scheme as setPaint using the back-paint tags 0x15 and 0x17; a LinearGradientPaint is
     * written in the same 0x15 layout as a GradientPaint.
     */
    void setBackPaint( int c, Paint p )
    {
        if( p == null )
        {
            setBackColor( c );
        }
        else if( !p.equals( currentBackPaint ) )
        {
            if( p instanceof GradientPaint )
            {
                writeGradientPaint( 0x15, (GradientPaint)p );
            }
            else if( p instanceof TexturePaint )
            {
                writeTexturePaint( 0x17, (TexturePaint)p );
            }
            else if( p instanceof LinearGradientPaint )
            {
                writeLinearGradientPaint( 0x15, (LinearGradientPaint)p );
            }
            this.currentBackColor = c;
            this.currentBackPaint = p;
        }
    }

    /**
     * Write Gradient Paint
     *
     * @param tag the tag
     * @param g the Gradient Paint
     */
    private void writeGradientPaint( int tag, GradientPaint g )
    {
        // Layout: first point as two floats, first color as ARGB int, second point and color, then
        // the cyclic flag as 1 or 0.
        beginRecord( tag );
        Point2D p = g.getPoint1();
        buffer.writeFloat( (float)p.getX() );
        buffer.writeFloat( (float)p.getY() );
        buffer.writeInt( g.getColor1().getRGB() );
        p = g.getPoint2();
        buffer.writeFloat( (float)p.getX() );
        buffer.writeFloat( (float)p.getY() );
        buffer.writeInt( g.getColor2().getRGB() );
        buffer.writeUTF8Int( (g.isCyclic() ? 1 : 0) );
        endRecord();
    }

    /**
     * Only the start and end points and the first two colors are written, with the cyclic flag
     * fixed at 0; LinearGradientPaint always holds at least two colors, so indices 0 and 1 exist.
     */
    private void writeLinearGradientPaint( int tag, LinearGradientPaint p )
    {
        beginRecord( tag );
        Point2D po = p.getStartPoint();
        buffer.writeFloat( (float)po.getX() );
        buffer.writeFloat( (float)po.getY() );
        buffer.writeInt( p.getColors()[0].getRGB() );
        po = p.getEndPoint();
        buffer.writeFloat( (float)po.getX() );
        buffer.writeFloat( (float)po.getY() );
        buffer.writeInt( p.getColors()[1].getRGB() );
        buffer.writeUTF8Int( 0 );
        endRecord();
    }

    /**
     * Write Texture Paint
     *
     * @param tag the tag
     * @param t the Texture
     */
    private void writeTexturePaint( int tag, TexturePaint t )
    {
        // The texture is JPEG-encoded before beginRecord, so an IOException leaves no partial
        // record in the buffer; images not already TYPE_INT_RGB are first drawn into an opaque RGB
        // copy, which drops any alpha.
        try
        {
            // This local shadows the buffer field, which is why the record below writes through
            // this.buffer.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            BufferedImage image = t.getImage();
            if( image.getType() != BufferedImage.TYPE_INT_RGB )
            {
                BufferedImage newImage = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB );
                newImage.createGraphics().drawImage( image, 0, 0, null );
                image = newImage;
            }
            ImageIO.write( image, "JPG", buffer );
            byte[] arr = buffer.toByteArray();
            beginRecord( tag );
            Rectangle2D r = t.getAnchorRect();
            // Anchor rectangle as four floats, then the JPEG byte count and the bytes.
            this.buffer.writeFloat( (float)r.getX() );
            this.buffer.writeFloat( (float)r.getY() );
            this.buffer.writeFloat( (float)r.getWidth() );
            this.buffer.writeFloat( (float)r.getHeight() );
            this.buffer.writeUTF8Int( arr.length );
            this.buffer.write( arr );
            endRecord();
        }
        catch( IOException e )
        {
            // On failure the error is only logged and the paint produces no record.
            BaseUtils.error( e );
        }
    }

    /**
     * Writes the tag and remembers where the payload starts; endRecord then inserts the payload
     * length there, e.g. a 9-byte payload becomes tag, 9, payload.
     */
    final void beginRecord( int tag )
    {
        buffer.writeUTF8Int( tag );
        recordStart = buffer.size();
    }

    final void endRecord()
    {
        buffer.insertUTF8Int( recordStart, buffer.size() - recordStart );
    }

    /**
     * Writes tag 0x10 with the font index only when the index changes.
     */
    void setFont( int c )
    {
        if( this.currentFont != c )
        {
            writeIntCommand( 0x10, c );
            this.currentFont = c;
        }
    }

    /**
     * Selects a border; -1 resets the state without writing a command.
     *
     * @param b the border index
     */
    void setBorder( int b )
    {
        // Storing -1 without writing means the next call with any real index writes a border
        // command again.
        if( this.currentBorder != b )
        {
            if( b != -1 )
            {
                writeIntCommand( 0x13, b );
            }
            this.currentBorder = b;
        }
    }

    /**
     * Fixed 4-byte payload; e.g. v=0xFF112233 is written as 0x00332211, and -1 as 0x00FFFFFF.
     */
    private final void writeColorCommand( int type, int v )
    {
        buffer.writeUTF8Int( type );
        buffer.writeUTF8Int( 4 );
        int inv = ~v;
        // inverted alpha, red and blue swapped
        buffer.writeInt( (inv & ~0xffffff) | ((v << 16) & 0xff0000) | (v & 0xff00) | ((v >> 16) & 0xff) );
    }

    /**
     * Writes only the length-prefixed four coordinates; the caller writes the tag beforehand.
     */
    final void writeRect( int x, int y, int w, int h )
    {
        int pos = buffer.size();
        buffer.writeUTF8Int( x );
        buffer.writeUTF8Int( y );
        buffer.writeUTF8Int( w );
        buffer.writeUTF8Int( h );
        buffer.insertUTF8Int( pos, buffer.size() - pos );
    }

    /**
     * Tag, then the byte length of the encoded value, then the value itself.
     */
    private final void writeIntCommand( int type, int v )
    {
        buffer.writeUTF8Int( type );
        int pos = buffer.size();
        buffer.writeUTF8Int( v );
        buffer.insertUTF8Int( pos, buffer.size() - pos );
    }

    /**
     * Writes the collected commands to the stream, clears the buffer and resets the drawing state.
     *
     * @param stream the target stream
     */
    public void flushTo( MemoryStream stream )
    {
        // State is reset so commands written after this flush send their font, colors and border
        // again; pending underline or strikethrough runs are not written here and stay in the
        // fields until flushed.
        buffer.writeTo( stream );
        buffer.setLength( 0 );
        currentColor = 0;
        currentPaint = null;
        currentBackColor = -1;
        currentBackPaint = null;
        currentBorder = -1;
        currentFont = -1;
    }

    /**
     * Draws a text. With align 4 underline and strikethrough are collected and drawn as filled rectangles.
     *
     * @param text the text
     * @param x left
     * @param y top
     * @param align the alignment
     * @param availablewidth the available width
     * @param lineType the line type
     * @param angle the rotation angle
     * @param color the text color
     * @param alignStyle the vertical alignment, 0 is treated as 4
     * @param attributteSet the font
     * @return the available width
     */
    int drawText( String text, int x, int y, int align, int availablewidth, int lineType, int angle, int color,
                  int alignStyle, FontContext attributteSet )
    {
        // Only align 4 text joins underline and strikethrough runs; a style that is not set ends
        // its pending run first.
        if( align == 4 )
        {
            boolean clearAttributes = false;
            if( attributteSet.isUnderline() )
            {
                clearAttributes = true;
                updateUnderline( x, y, angle, alignStyle, attributteSet, availablewidth );
            }
            else
            {
                flushUnderline();
            }
            if( attributteSet.isStrikethrough() )
            {
                clearAttributes = true;
                updateStrike( x, y, angle, alignStyle, attributteSet, availablewidth );
            }
            else
            {
                flushStrike();
            }
            if( clearAttributes )
            {
                // A copy with style bits 4 and 8 cleared replaces the context before the font
                // index lookup, so the lines come only from the filled rectangles.
                attributteSet = new FontContext( attributteSet.getFontLayout(), attributteSet.getColor(),
                                                 attributteSet.getCcStyle() & ~4 & ~8 );
            }
        }
        else
        {
            // Any other alignment ends both pending runs so they are written before this text.
            flushUnderline();
            flushStrike();
        }
        int fontPos = renderer.indexOfFontContext( attributteSet );
        if( alignStyle == 0 )
        {
            alignStyle = 4;
        }
        setFont( fontPos );
        setColor( color );
        buffer.writeUTF8Int( 0x1f );
        int pos = buffer.size();
        buffer.writeUTF8Int( x + origin.x );
        buffer.writeUTF8Int( y + origin.y );
        buffer.writeUTF8Int( align );
        // The vertical alignment is packed above the angle as (alignStyle % 4) * 0x200; e.g. angle
        // 90 with alignStyle 2 gives 1114, while alignStyle 4 adds nothing.
        buffer.writeUTF8Int( angle + ((alignStyle % 4) * 0x200) );
        buffer.writeUTF8Int( availablewidth );
        buffer.writeUTF8Int( lineType );
        // The text follows the numeric fields, and the length inserted at pos covers all of them.
        buffer.writeStringJava2( text );
        buffer.insertUTF8Int( pos, buffer.size() - pos );
        return availablewidth;
    }

    private void updateStrike( int x, int y, int angle, int alignStyle, FontContext attributteSet, int availablewidth )
    {
        // Offset above the baseline from the font size, e.g. 240 twips gives 67; any vertical
        // alignment other than 0 or 4 uses half the ascent instead.
        int offset = (int)((float)attributteSet.getFontLayout().getSizeTwips() / 3.564151F);
        if( alignStyle != 4 && alignStyle != 0 )
        {
            offset = attributteSet.getFontLayout().getAscent() / 2;
        }
        // E.g. 240 twips gives 11, which flushStrike raises to its minimum of 15.
        int width = (int)((float)attributteSet.getFontLayout().getSizeTwips() / 20.078432F);
        boolean flush;
        // A run continues only on the same line: vertical text (90/270) compares x, other angles
        // compare y.
        if( (angle == 90) || (angle == 270) )
        {
            flush = (strikeStartX != -1) && (x != strikeStartX);
            if( (angle == 270) && (alignStyle == 2) )
            {
                flush &= x + attributteSet.getFontLayout().getAscent() + attributteSet.getFontLayout().getLeading() != strikeStartX;
            }
        }
        else
        {
            flush = (strikeStartY != -1) && y != strikeStartY;
        }
        // A change of offset also ends the run, so each rectangle has one offset.
        if( flush || ((strikeStartX != -1) && (offset != strikeOffset)) )
        {
            flushStrike();
        }
        // A new run starts here; at 180 degrees the text runs leftward, so the start is the right
        // end x + availablewidth.
        if( strikeStartX == -1 )
        {
            if( angle == 180 )
            {
                strikeStartX = x + availablewidth;
            }
            else
            {
                strikeStartX = x;
            }
            strikeStartY = y;
            textAngle = angle;
            textAlign = alignStyle;
        }
        // Each call moves the end of the run; e.g. horizontal calls at x=0 w=500 then x=500 w=300
        // give start 0 and end 800.
        switch( angle )
        {
            case 90:
                strikeEndX = strikeStartX;
                strikeEndY = y - availablewidth;
                break;
            case 180:
                strikeEndX = x;
                strikeEndY = strikeStartY;
                break;
            case 270:
                strikeEndX = strikeStartX;
                strikeEndY = y + availablewidth;
                break;
            default:
                strikeEndX = x + availablewidth;
                strikeEndY = strikeStartY;
        }
        // The last call's offset, width and color apply to the whole run.
        strikeOffset = offset;
        strikeWidth = width;
        strikeColor = attributteSet.getColor();
    }

    private void updateUnderline( int x, int y, int angle, int alignStyle, FontContext attributteSet, int availablewidth )
    {
        boolean flush;
        // Vertical text compares x and other angles compare y to decide whether this call
        // continues the pending run.
        if( (angle == 90) || (angle == 270) )
        {
            flush = true;
        }
        else
        {
            flush = false;
        }
        if( flush )
        {
            flush = (underlineStartX != -1) && x != underlineStartX;
            if( (angle == 270) && (alignStyle == 2) )
            {
                // Accounts for the ascent-plus-leading shift applied to the start X below for
                // angle 270 with alignStyle 2.
                flush &= x + attributteSet.getFontLayout().getAscent() + attributteSet.getFontLayout().getLeading() != underlineStartX;
            }
        }
        else
        {
            flush = (underlineStartY != -1) && y != underlineStartY;
        }

        if( flush )
        {
            flushUnderline();
        }

        if( underlineStartX == -1 )
        {
            if( angle != 180 )
            {
                underlineStartX = x;
                if( (angle == 270) && (alignStyle == 2) )
                {
                    // For angle 270 with alignStyle 2 the start X is shifted by ascent plus
                    // leading.
                    underlineStartX += attributteSet.getFontLayout().getAscent() + attributteSet.getFontLayout().getLeading();
                }
            }
            else
            {
                underlineStartX = x + availablewidth;
            }
            underlineStartY = y;
            textAngle = angle;
            textAlign = alignStyle;
        }

        switch( angle )
        {
            case 90:
                underlineEndX = underlineStartX;
                underlineEndY = y - availablewidth;
                break;
            case 180:
                underlineEndX = x;
                underlineEndY = underlineStartY;
                break;
            case 270:
                underlineEndX = underlineStartX;
                underlineEndY = y + availablewidth;
                break;
            default:
                underlineEndX = x + availablewidth;
                underlineEndY = underlineStartY;
                break;
        }

        // E.g. 240 twips gives offset 14; unlike the strikethrough, the largest offset in the run
        // is kept instead of ending the run.
        int offset = (int)((float)attributteSet.getFontLayout().getSizeTwips() / 16.437788F);
        underlineOffset = Math.max( underlineOffset, offset );
        int width;
        // Bold text uses a thicker line: 240 twips gives 24 when bold and 19 otherwise; the
        // largest width in the run is kept.
        if( attributteSet.isBold() )
        {
            width = (int)((float)attributteSet.getFontLayout().getSizeTwips() / 9.65334F);
        }
        else
        {
            width = (int)((float)attributteSet.getFontLayout().getSizeTwips() / 12.525581F);
        }

        underlineWidth = Math.max( underlineWidth, width );
        underlineColor = attributteSet.getColor();
    }

    /**
     * Writes a pending underline as filled rectangle.
     */
    public void flushUnderline()
    {
        // Nothing is pending, so nothing is written.
        if( underlineStartY == -1 )
        {
            return;
        }
        // Width and offset are raised to at least 15, also covering the -1 of an unset value.
        if( underlineWidth < 15 )
        {
            underlineWidth = 15;
        }
        if( underlineOffset < 15 )
        {
            underlineOffset = 15;
        }

        int x1;
        int y1;
        int x2;
        int y2;
        // Places the rectangle beside the text line: right of it at 90, above at 180, left or
        // right at 270 depending on alignStyle 2, and below for other angles.
        switch( textAngle )
        {
            case 90:
                x1 = underlineStartX + underlineOffset;
                y1 = underlineStartY;
                x2 = underlineEndX + underlineOffset;
                y2 = underlineEndY;
                break;
            case 180:
                x1 = underlineStartX;
                y1 = underlineStartY - underlineOffset - underlineWidth;
                x2 = underlineEndX;
                y2 = underlineEndY - underlineOffset - underlineWidth;
                break;
            case 270:
                if( textAlign == 2 )
                {
                    x1 = underlineStartX + underlineOffset;
                    x2 = underlineEndX + underlineOffset;
                }
                else
                {
                    x1 = underlineStartX - underlineOffset - underlineWidth;
                    x2 = underlineEndX - underlineOffset - underlineWidth;
                }
                y1 = underlineStartY;
                y2 = underlineEndY;
                break;
            default:
                x1 = underlineStartX;
                y1 = underlineStartY + underlineOffset;
                x2 = underlineEndX;
                y2 = underlineEndY + underlineOffset;
        }
        setBackColor( underlineColor );
        // Angles 0 and 180 give a horizontal bar; a negative length is flipped, e.g. start 800 and
        // end 0 give x1=0 and len=800.
        if( textAngle % 180 == 0 )
        {
            int len = x2 - x1;
            if( len < 0 )
            {
                x1 += len;
                len = -len;
            }
            writeFillRect( x1 + origin.x, y1 + origin.y, len, underlineWidth );
        }
        else
        {
            int len = y2 - y1;
            if( len < 0 )
            {
                y1 += len;
                len = -len;
            }
            writeFillRect( x1 + origin.x, y1 + origin.y, underlineWidth, len );
        }
        // Clears the run so the next underlined text opens a new one.
        resetUnderline();
    }

    /**
     * Writes a pending strikethrough as filled rectangle.
     */
    public void flushStrike()
    {
        if( strikeStartY == -1 )
        {
            return;
        }
        if( strikeWidth < 15 )
        {
            strikeWidth = 15;
        }
        if( strikeOffset < 15 )
        {
            strikeOffset = 15;
        }
        // Here w and h hold the end point, not a size; the length is derived from them below.
        int x = 0, y = 0, w = 0, h = 0;

        switch( textAngle )
        {
            case 90:
                x = strikeStartX - strikeOffset;
                y = strikeStartY;
                w = strikeEndX - strikeOffset;
                h = strikeEndY;
                break;
            case 180:
                x = strikeStartX;
                y = strikeStartY + strikeOffset - strikeWidth;
                w = strikeEndX;
                h = strikeEndY + strikeOffset - strikeWidth;
                break;
            case 270:
                x = strikeStartX + strikeOffset - strikeWidth;
                y = strikeStartY;
                w = strikeEndX + strikeOffset - strikeWidth;
                h = strikeEndY;
                break;
            default:
                x = strikeStartX;
                y = strikeStartY - strikeOffset;
                w = strikeEndX;
                h = strikeEndY - strikeOffset;
        }
        // The filled rectangle uses the back color, so the stroke color must be set as back color
        // first.
        setBackColor( strikeColor );
        if( textAngle % 180 == 0 )
        {
            int len = w - x;
            if( len < 0 )
            {
                x += len;
                len = -len;
            }
            writeFillRect( x + origin.x, y + origin.y, len, strikeWidth );
        }
        else
        {
            int len = h - y;
            if( len < 0 )
            {
                y += len;
                len = -len;
            }
            writeFillRect( x + origin.x, y + origin.y, strikeWidth, len );
        }
        // Clears the run so the next struck text opens a new one.
        resetStrike();
    }

    private void resetUnderline()
    {
        // Resets the markers checked by updateUnderline and flushUnderline; the other underline
        // fields are overwritten when the next run opens.
        underlineOffset = -1;
        underlineWidth = -1;
        underlineEndX = -1;
        underlineStartY = -1;
        underlineStartX = -1;
    }

    private void resetStrike()
    {
        strikeOffset = -1;
        strikeWidth = -1;
        strikeStartY = -1;
        strikeStartX = -1;
        strikeEndX = -1;
    }

    private final void writeFillRect( int x, int y, int w, int h )
    {
        // Tag 0x30 followed by a length-prefixed rectangle, filled with the current back color.
        buffer.writeUTF8Int( 0x30 );
        writeRect( x, y, w, h );
    }

    /**
     * Writes a line style command if the style changes.
     *
     * @param style the line style
     */
    void setLineStyle( int style )
    {
        // Writes tag 0x66 only when the style differs from the tracked one.
        if( this.currentLineStyle != style )
        {
            writeIntCommand( 0x66, style );
            this.currentLineStyle = style;
        }
    }

    /**
     * Sets the current line style without writing a command.
     *
     * @param style the line style
     */
    void restoreLineStyle( int style )
    {
        // Updates only the tracked value, so a later setLineStyle with this style writes nothing.
        this.currentLineStyle = style;
    }

    /**
     * Returns the writer given at construction.
     *
     * @return the writer
     */
    public FontCacheWriter getRenderer()
    {
        return renderer;
    }

    /**
     * Draws a line with the fore color, style and width of the adornment.
     *
     * @param x1 start x
     * @param y1 start y
     * @param x2 end x
     * @param y2 end y
     * @param border the line attributes
     */
    public void drawLine( int x1, int y1, int x2, int y2, Adornment border )
    {
        // Horizontal and vertical lines are shifted by half the line width, e.g. y1=y2=100 with
        // width 20 becomes 110; diagonal lines are not shifted.
        int lineWidth = border.getLineWidth();
        if( x1 == x2 )
        {
            x1 = x2 = x1 + (lineWidth / 2);
        }
        else if( y1 == y2 )
        {
            y1 = y2 = y1 + (lineWidth / 2);
        }
        setColor( border.getForeColor() );
        buffer.writeUTF8Int( 0x2d );
        int pos = buffer.size();
        buffer.writeUTF8Int( x1 + origin.x );
        buffer.writeUTF8Int( y1 + origin.y );
        buffer.writeUTF8Int( x2 + origin.x );
        buffer.writeUTF8Int( y2 + origin.y );
        // The style is chosen by orientation, passing true for a horizontal line.
        buffer.writeUTF8Int( border.getLineStyle( y1 == y2 ) );
        buffer.writeUTF8Int( lineWidth );
        buffer.insertUTF8Int( pos, buffer.size() - pos );
    }

    /**
     * Draws an image; nothing is written if width or height is not positive.
     *
     * @param imgData Byte array containing the image data
     * @param x left
     * @param y top
     * @param width /
     * @param height /
     */
    final void drawImage3( byte[] imgData, int x, int y, int width, int height )
    {
        // An empty image area writes no record.
        if( (width <= 0) || (height <= 0) )
        {
            return;
        }
        beginRecord( 0x24 );
        buffer.writeUTF8Int( x + origin.x );
        buffer.writeUTF8Int( y + origin.y );
        buffer.writeUTF8Int( width );
        buffer.writeUTF8Int( height );
        // Five fixed zero fields precede the image data.
        buffer.writeUTF8Int( 0 );
        buffer.writeUTF8Int( 0 );
        buffer.writeUTF8Int( 0 );
        buffer.writeUTF8Int( 0 );
        buffer.writeUTF8Int( 0 );
        // Byte count, then the raw image bytes.
        buffer.writeUTF8Int( imgData.length );
        buffer.write( imgData );
        endRecord();
    }

    /**
     * Writes a rectangle with a string.
     *
     * @param x left
     * @param y top
     * @param w width
     * @param h height
     * @param clipData the string
     */
    public void drawString( int x, int y, int w, int h, String clipData )
    {
        // Tag 0x1e with a length-prefixed rectangle and string; no drawing state is changed.
        buffer.writeUTF8Int( 0x1e );
        int pos = buffer.size();
        buffer.writeUTF8Int( x + origin.x );
        buffer.writeUTF8Int( y + origin.y );
        buffer.writeUTF8Int( w );
        buffer.writeUTF8Int( h );
        buffer.writeStringJava2( clipData );
        buffer.insertUTF8Int( pos, buffer.size() - pos );
    }

    /**
     * Writes the pending underline and strikethrough of the text that was drawn.
     */
    public void finishTextLines()
    {
        // The pending underline is written before the pending strikethrough.
        flushUnderline();
        flushStrike();
    }

    public void endClip()
    {
        // Tag 28 followed by 0 where other commands hold their payload length.
        buffer.writeUTF8Int( 28 );
        buffer.writeUTF8Int( 0 );
    }

    public void reset()
    {
        // The border is only forgotten, while color 0 and back color -1 are written when they
        // differ; right after flushTo they match and nothing is written.
        setBorder( -1 );
        setColor( 0 );
        setBackColor( -1 );
        currentFont = -1;
        currentLineStyle = 0;
    }

    /**
     * @return true if no command was written
     */
    public boolean isEmpty()
    {
        // True after construction and after each flushTo.
        return buffer.size() == 0;
    }

    /**
     * @param x left
     * @param y top
     * @param width width
     * @param height height
     * @param type the applet type
     * @param paramString the parameters
     * @param url the url
     */
    public void drawApplet( int x, int y, int width, int height, byte type, String paramString, String url )
    {
        // type 1 with java init parameters is written as type 0
        if( type == 1 && paramString.startsWith( "?init=java" ) )
        {
            type = 0;
        }
        // Tag 0x1d, then position, size, type, parameter string and url, with the length inserted
        // after the tag.
        buffer.writeUTF8Int( 0x1d );
        int pos = buffer.size();
        buffer.writeUTF8Int( x + origin.x );
        buffer.writeUTF8Int( y + origin.y );
        buffer.writeUTF8Int( width );
        buffer.writeUTF8Int( height );
        buffer.writeUTF8Int( type );
        buffer.writeStringJava2( paramString );
        buffer.writeStringJava2( url );
        buffer.insertUTF8Int( pos, buffer.size() - pos );
    }

    /**
     * Writes made through the returned buffer bypass the state tracking of this canvas.
     */
    public MemoryStream getBuffer() {
        return buffer;
    }
}
