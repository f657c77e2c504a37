package com.inet.report.renderer.postscript;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletPlacement;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.ProxyFontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.util.CCConstants;
import com.inet.shared.bidi.BidiString;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * Handles the actual drawing operations for text and bullets including underline,
 * strikethrough, and italic shear transformations when writing PostScript document bodies.
 */
class PostScriptPainter
{

    /**
     * Italic shear angle in radians (~15 degrees, computed as 15 * PI / 180).
     */
    private static final double ITALIC_SHEAR_RADIANS = 0.2617993877991494d;

    private AffineTransform shearMatrix = null;

    private int psLevel;

    private BoxMetrics layout;

    private PostscriptFontWriter fontResources;

    private PostScriptColor graphics;

    private FontLayout currentFontLayout = null;

    private final MemoryStream colorOps = new MemoryStream();

    private int currentColor = -1;

    private final MemoryStream textOps = new MemoryStream();

    private ArrayList bullets = null;

    private String bulletLabel = "";

    private String listLabel = "";

    private boolean firstChunk = false;

    private boolean isLast = false;

    private transient int underlineMinX = -1;

    private transient int underlineMinY = -1;

    private transient int underlineMaxX = -1;

    private transient int underlineMaxY = -1;

    private FontLayout underlineLayout = null;

    private transient int strikeMinX = -1;

    private transient int strikeMinY = -1;

    private transient int strikeMaxX = -1;

    private transient int strikeMaxY = -1;

    private FontLayout strikeLayout = null;

    private PostScriptDocumentWriter context;

    /**
     * Creates a painter bound to the given document writer for chunk-level rendering.
     *
     * @param context the document writer.
     */
    PostScriptPainter( PostScriptDocumentWriter context )
    {
        // A null writer leaves every collaborator null. Any drawing call made after that fails.
        if( context != null )
        {
            this.context = context;
            this.psLevel = context.getLevel();
            this.fontResources = context.getResourceWriter();
            this.graphics = context.getFontWriter();
            this.layout = (BoxMetrics)context.getLayout();
        }
    }

    /**
     * Draws a rendered text chunk into the generated PostScript stream.
     *
     * @param obj the text chunk.
     * @param x the chunk x position.
     * @param y the chunk y position.
     * @param fontMode the resolved font embedding mode.
     * @param rotation the chunk rotation.
     * @param hAlignment the chunk horizontal alignment.
     * @param stream the destination stream fragment.
     */
    void drawTextChunk( Chunk obj, int x, int y, int fontMode, int rotation, int hAlignment, MemoryStream stream )
    {
        TextChunk textChunk = (TextChunk)obj;
        setCurrentColor( textChunk.getColor() );
        short angle = (short)rotation;
        firstChunk = textChunk.isFirst();
        isLast = textChunk.getIsLast();
        fontResources.writeChunkFont( obj, fontMode, resetTextStream() );
        FontContext fc = textChunk.getFontContext();
        int style = fc.getCcStyle();
        // Proxy layouts are unwrapped to their base, so the ascent, descent and width metrics come
        // from the real font.
        currentFontLayout = fc.getFontLayout().unwrap();
        if( currentFontLayout instanceof ProxyFontLayout )
        {
            ProxyFontLayout proxy = (ProxyFontLayout)currentFontLayout;
            currentFontLayout = proxy.getBaseLayout();
        }
        // The text is put into visual order before it is written, because show draws glyphs
        // strictly from left to right.
        String value = BidiString.reorder( textChunk.getText() );
        String fontName = textChunk.getFontLayout().getName();
        if( psLevel >= 3 )
        {
            fontName = PostscriptFontWriter.toPsFontName( fontName );
        }
        // a centred or right aligned text is placed by its width in the PostScript font around the centre or at the end
        // of its width in the layout
        int end = fontMode == 3 ? textChunk.getWidth() : fontMode == 2 ? textChunk.getWidth() / 2 : 0;
        writeTextAtPoint( value, x + end, y, (byte)fontMode, angle, hAlignment, fontName, style, stream );
    }

    /**
     * Draws a single string at the supplied position.
     *
     * @param str the string.
     * @param x the x position.
     * @param y the y position.
     * @param clipped whether the string is already clipped.
     */
    protected void drawString( String str, float x, float y, boolean clipped )
    {
        float xPos = x;
        float yPos = y;
        if( !clipped )
        {
            // For unclipped strings, the margins, padding and border are added here. Clipped
            // callers pass page coordinates that already include them.
            xPos += (float)( context.getLeftMargin() + layout.getPaddingLeft() + layout.getBorderLeft() );
            yPos += (float)( context.getTopMargin() + layout.getPaddingTop() + layout.getBorderTop() );
        }
        Font font = fontResources.getFont();
        String name = font.getName();
        if( psLevel >= 3 )
        {
            String fontName = name + PostscriptFontWriter.styleSuffixes[font.getStyle()];
            // Level 3 fonts are registered under the styled name. Encoded subsets are registered
            // twice, and the name from the second call is the one used.
            if( fontResources.getFontFiles() != null && fontResources.getFontKeys().contains( fontName ) )
            {
                PostscriptFontWriter.mapFontFamily( fontName );
            }
            name = PostscriptFontWriter.mapFontFamily( fontName );
        }
        else
        {
            name = PostscriptFontWriter.mapFontFamily( name );
        }
        PostscriptFontWriter.writeFontDefinition( resetTextStream(), name, font.getSize() );
        setCurrentColor( graphics.getCurrentColor().getRGB() );
        writeTextDefault( str, xPos, yPos, (byte)1, (short)0, font.getName(), font.getStyle(),
            context.getFontStream(), clipped );
    }

    /**
     * Writes text at a position relative to the page margins, padding, borders and offsets.
     *
     * @param text the text.
     * @param x the x position.
     * @param y the y position.
     * @param textMode the text mode.
     * @param rotation the rotation.
     * @param hAlignment the horizontal alignment.
     * @param name the font name.
     * @param style the font style.
     * @param stream the target stream.
     */
    private void writeTextAtPoint( String text, int x, int y, byte textMode, short rotation, int hAlignment, String name,
                                   int style, MemoryStream stream )
    {
        // This adds the page margins, padding, border and the layout offset to chunk coordinates,
        // which are relative to the content box.
        int xPos = x + ( context.getLeftMargin() + layout.getPaddingLeft() + layout.getBorderLeft() + layout.getOffsetX() );
        int yPos = y + ( context.getTopMargin() + layout.getPaddingTop() + layout.getBorderTop() + layout.getOffsetY() );
        writeTextMode( text, xPos, yPos, textMode, hAlignment, rotation, name, style, stream, false );
    }

    /**
     * Writes text using the supplied mode.
     *
     * @param str the text.
     * @param x the x position.
     * @param y the y position.
     * @param text_mode the text mode.
     * @param rotation the rotation.
     * @param name the font name.
     * @param style the font style.
     * @param stream the target stream.
     * @param clipped whether margins are already applied.
     */
    private void writeTextDefault( String str, float x, float y, byte text_mode, short rotation, String name,
                                   int style, MemoryStream stream, boolean clipped )
    {
        writeTextMode( str, x, y, text_mode, 0, rotation, name, style, stream, clipped );
    }

    /**
     * Writes text using variable mode handling with alignment-specific layout positioning.
     *
     * @param str the text.
     * @param x the x position.
     * @param y the y position.
     * @param text_mode the text mode.
     * @param hAlignment the horizontal alignment, 0 for the default.
     * @param rotation the rotation.
     * @param name the font name.
     * @param style the font style.
     * @param stream the target stream.
     * @param clipped whether margins are already applied.
     */
    private void writeTextMode( String str, float x, float y, byte text_mode, int hAlignment, short rotation,
                                String name, int style, MemoryStream stream, boolean clipped )
    {
        // Only the low two bits pick the bold/italic suffix for the font name. Bits 4 (underline)
        // and 8 (strike) are passed on separately as style & 12.
        int styleVariant = style & 3;
        int alignment = hAlignment;
        // A zero alignment is treated as 4, which is the default, horizontal single-string path.
        if( alignment == 0 )
        {
            alignment = 4;
        }
        String fontName = name + PostscriptFontWriter.styleSuffixes[styleVariant];
        // This applies when the font has no encoded subset entry. The string is then written as a
        // PostScript literal, so characters above 255 cannot be shown.
        if( fontResources.getFontFiles() == null || fontResources.getFontFiles() != null && !fontResources.getFontKeys().contains( fontName ) )
        {
            StringBuilder sb = new StringBuilder();
            for( int i = 0; i < str.length(); i++ )
            {
                char c = str.charAt( i );
                // Character 8364 is replaced with 69 before the range check. Otherwise it would
                // exceed 255 and be turned into 0.
                if( c == 8364 )
                {
                    c = 69;
                }
                if( c == 8364 )
                {
                    c = 69;
                }
                if( c > 255 )
                {
                    c = 0;
                }
                // Parentheses and backslash must be escaped inside a PostScript ( ) string
                // literal, or the string would end early or be misread.
                if( alignment == 4 && ( c == ')' || c == '(' || c == '\\' ) )
                {
                    sb.append( "\\" );
                }
                sb.append( c );
            }
            str = sb.toString();
        }
        // Any alignment other than 4 goes to writeTextLayout, which places text itself. Because of
        // this early return, the remaining code only runs for alignment 4.
        if( alignment != 4 )
        {
            writeTextLayout( str, x, y, text_mode, alignment, rotation, fontName, style & 12, stream );
            return;
        }
        if( alignment != 4 || text_mode != 4 )
        {
            int fontIndex = -1;
            // When the text is not clipped, a "q " is written to save the graphics state, and the
            // trailing " show Q" restores it. For clipped text, the caller's "q" is what gets
            // balanced.
            if( !clipped )
            {
                stream.writeASCII( "q " );
            }
            // the font is selected first, so that the width of the string is measured in it
            textOps.writeTo( stream );
            if( psLevel < 3 )
            {
                stream.writeASCII( " (" + str + ") " );
            }
            else if( fontResources.getFontKeys() != null && fontResources.getFontKeys().contains( fontName ) )
            {
                fontIndex = fontResources.getFontKeys().indexOf( fontName );
                ArrayList codes = (ArrayList)fontResources.getUsedCharCodes().get( fontIndex );
                ArrayList widths = (ArrayList)fontResources.getUsedCharEncodings().get( fontIndex );
                String hex = "";
                char[] chars = str.toCharArray();
                for( int i = 0; i < chars.length; i++ )
                {
                    String mapping = PostscriptFontWriter.encodeCharIndex( chars[i], codes, widths );
                    if( mapping == null )
                    {
                        mapping = "0000";
                    }
                    hex = hex + mapping;
                }
                stream.writeASCII( " < " + hex + " > " );
            }
            else
            {
                stream.writeASCII( " (" + str + ") " );
            }
            switch( text_mode )
            {
                case 1:
                case 4:
                    PsStreamUtils.writeDoublePair( stream, x, y, " m " );
                    break;
                case 2:
                    // For mode 2, the width of the string duplicated by dup is halved and
                    // subtracted from x, which centres the text on x.
                    stream.writeASCII( "dup stringwidth pop 2 div " + x + " ex sub " + y + " m " );
                    break;
                case 3:
                    // For mode 3, the full string width is subtracted from x, which right-aligns
                    // the text at x.
                    stream.writeASCII( "dup stringwidth pop " + x + " ex sub " + y + " m " );
                    break;
                default:
                    PsStreamUtils.writeDoublePair( stream, x, y, " m " );
            }
            // The color operators are written after the move so they apply to this show.
            // They live in reusable buffers, so each block re-emits them.
            colorOps.writeTo( stream );
            // Flipping y undoes the page's downward axis so glyphs are not drawn upside down. The
            // rotation is applied after the flip.
            stream.writeASCII( " 1 -1 scale " );
            stream.writeIntAsString( rotation );
            stream.writeASCII( " rotate " );
            // The shear is applied only when the font's flag for this subset index is set. Fonts
            // without a real oblique face get a synthetic slant.
            if( psLevel >= 3 && fontIndex > -1 && fontResources.getFontEmulatedItalic() != null && fontResources.getFontEmulatedItalic().get( fontIndex ) != null
                && fontResources.getFontEmulatedItalic().get( fontIndex ) )
            { // oblique
                applyItalicShear( stream );
            }
            stream.writeASCII( " show Q\n" );
        }
        else
        {
            writeTextLayout( str, x, y, text_mode, alignment, rotation, fontName, style & 12, stream );
        }
    }

    /**
     * Writes text by calculating the layout itself.
     *
     * @param text the text.
     * @param x the x position.
     * @param y the y position.
     * @param text_mode the text mode.
     * @param hAlignment the horizontal alignment.
     * @param rotation the rotation.
     * @param name the font name.
     * @param style the font style.
     * @param stream the target stream.
     */
    private void writeTextLayout( String text, float x, float y, byte text_mode, int hAlignment, short rotation,
                                  String name, int style, MemoryStream stream )
    {
        short angle = rotation;
        char[] chars = text.toCharArray();
        int fontAscent = currentFontLayout.getAscent();
        int fontDescent = currentFontLayout.getDescent();
        int lineWidth = currentFontLayout.stringWidth( text );
        int textLineHeight = fontAscent + fontDescent;
        // strikeHeight equals the ascent. The per-rotation strike offsets use half of it to put
        // the line near mid-glyph.
        int strikeHeight = textLineHeight - fontDescent;
        // This is the extent of a vertical stack of characters, one line height per character
        // after the first. For 4 characters with ascent 8 and descent 2, it is 10*3=30, and the
        // full run is 30+10=40.
        int deltaHeight = textLineHeight * ( chars.length - 1 );
        int dxText = 0;
        int dyText = 0;
        int decoWidth = 0;
        int decoHeight = 0;
        int dxStrike = 0;
        int dyStrike = 0;
        int dxDeco = 0;
        int dyDeco = 0;
        colorOps.writeTo( stream );
        textOps.writeTo( stream );
        stream.write( 10 );
        // The switch sets the glyph angle, the decoration length and direction, and the strike
        // offset for each alignment and rotation. Any rotation that is not 0, 90 or 180 is treated
        // as 270.
        switch( hAlignment )
        {
            case 1:
                if( rotation == 180 )
                {
                    x -= textLineHeight;
                }
                if( rotation == 270 )
                {
                    // For alignment 1, glyphs are turned 90 degrees against the text rotation.
                    // Rotation 270 maps to 180 directly, not to 180 through the subtraction.
                    angle = 180;
                }
                else
                {
                    angle = (short)( rotation - 90 );
                }
                if( rotation == 0 )
                {
                    decoWidth = -( deltaHeight + textLineHeight );
                    dyStrike = -( strikeHeight / 2 );
                }
                else if( rotation == 90 )
                {
                    decoHeight = deltaHeight + textLineHeight;
                    dxStrike = -( strikeHeight / 2 );
                }
                else if( rotation == 180 )
                {
                    dxDeco = textLineHeight;
                    decoWidth = deltaHeight + textLineHeight;
                    dyStrike = strikeHeight / 2;
                }
                else
                {
                    decoHeight = -( deltaHeight + textLineHeight );
                    dxStrike = strikeHeight / 2;
                }
                break;
            case 2:
                if( rotation == 0 )
                {
                    x -= fontDescent;
                }
                if( rotation == 180 )
                {
                    x -= textLineHeight;
                }
                if( rotation == 270 )
                {
                    angle = 0;
                }
                else
                {
                    angle = (short)( rotation + 90 );
                }
                if( rotation == 0 )
                {
                    decoWidth = -( deltaHeight + textLineHeight );
                    dyStrike = -( strikeHeight / 2 + fontDescent / 2 );
                }
                else if( rotation == 90 )
                {
                    decoHeight = deltaHeight + textLineHeight;
                    dxStrike = -( strikeHeight / 2 + fontDescent / 2 );
                }
                else if( rotation == 180 )
                {
                    dxDeco = textLineHeight;
                    decoWidth = deltaHeight + textLineHeight;
                    dyStrike = strikeHeight / 2 + fontDescent / 2;
                }
                else
                {
                    decoHeight = -( deltaHeight + textLineHeight );
                    dxDeco = strikeHeight + fontDescent;
                    dxStrike = strikeHeight / 2 + fontDescent / 2 - dxDeco;
                }
                break;
            case 3:
                // For rotation 270, angle is 270 at this point, so adding 180 gives 450. The
                // rotate operator wraps that to 90.
                if( rotation == 270 )
                {
                    angle += 180;
                }
                else
                {
                    angle = (short)( rotation + 180 );
                }
                if( rotation == 0 )
                {
                    decoWidth = -( deltaHeight + textLineHeight );
                    dyDeco = -( fontAscent - fontDescent );
                    dyStrike = textLineHeight / 2 + fontDescent;
                }
                else if( rotation == 90 )
                {
                    decoHeight = deltaHeight + textLineHeight;
                    dxDeco = -( fontAscent - fontDescent );
                    dxStrike = textLineHeight / 2 + fontDescent;
                }
                else if( rotation == 180 )
                {
                    decoWidth = deltaHeight + textLineHeight + textLineHeight;
                    dyDeco = fontAscent - fontDescent;
                    dyStrike = -( textLineHeight / 2 + fontDescent );
                }
                else
                {
                    decoHeight = -( deltaHeight + textLineHeight );
                    dxDeco = fontAscent - fontDescent;
                    dxStrike = -( textLineHeight / 2 );
                }
                break;
            case 4:
                // Only the 270 rotation is moved down by half the descent. This lines the baseline
                // up with the other orientations in the default alignment.
                if( rotation == 270 )
                {
                    y += ( fontDescent / 2 );
                }
                if( rotation == 0 )
                {
                    decoWidth = lineWidth;
                    dyDeco = fontDescent / 2;
                    dyStrike = -( textLineHeight / 2 - fontDescent );
                }
                else if( rotation == 90 )
                {
                    decoHeight = lineWidth;
                    dxDeco = fontDescent / 2;
                    dyDeco = -lineWidth;
                    dxStrike = -( textLineHeight / 2 - fontDescent / 2 );
                }
                else if( rotation == 180 )
                {
                    decoWidth = lineWidth;
                    dxDeco = -lineWidth;
                    dyDeco = -( fontDescent / 2 );
                    dyStrike = textLineHeight / 2 - fontDescent;
                }
                else
                {
                    decoHeight = lineWidth;
                    dxDeco = -( fontDescent / 2 );
                    dxStrike = textLineHeight / 2 - fontDescent / 2;
                }
                break;
            default:
        }
        // Alignment 4 draws the whole string with one show. The other alignments draw one
        // character at a time, stepping the position per glyph.
        if( hAlignment == 4 )
        {
            int fontIndex = -1;
            stream.writeASCII( "q " );
            if( psLevel < 3 )
            {
                stream.writeASCII( " (" + text + ") " );
            }
            else if( fontResources.getFontKeys() != null && fontResources.getFontKeys().contains( name ) )
            {
                fontIndex = fontResources.getFontKeys().indexOf( name );
                ArrayList codes = (ArrayList)fontResources.getUsedCharCodes().get( fontIndex );
                ArrayList widths = (ArrayList)fontResources.getUsedCharEncodings().get( fontIndex );
                String hex = "";
                for( int i = 0; i < chars.length; i++ )
                {
                    String mapping = PostscriptFontWriter.encodeCharIndex( chars[i], codes, widths );
                    if( mapping == null )
                    {
                        mapping = "0000";
                    }
                    hex = hex + mapping;
                }
                stream.writeASCII( " < " + hex + " > " );
            }
            else
            {
                stream.writeASCII( " (" + text + ") " );
            }
            stream.writeASCII( ( x + dxText ) + " " + ( y + dyText ) + " m " );
            stream.writeASCII( " 1 -1 scale " );
            stream.writeIntAsString( angle );
            stream.writeASCII( " rotate " );
            if( psLevel >= 3 && fontIndex > -1 && fontResources.getFontEmulatedItalic() != null
                && fontResources.getFontEmulatedItalic().get( fontIndex ) != null && fontResources.getFontEmulatedItalic().get( fontIndex ) )
            { // oblique
                applyItalicShear( stream );
                // For synthetic italics under strike, vertical text moves the strike line by half
                // the descent to follow the sheared glyphs.
                if( ( style & 8 ) > 0 )
                {
                    if( rotation == 90 )
                    {
                        dxStrike += fontDescent / 2;
                    }
                    else if( rotation == 270 )
                    {
                        dxStrike -= fontDescent / 2;
                    }
                }
            }
            stream.writeASCII( " show Q\n" );
            // The decorations are drawn after the glyphs, at the offsets worked out above. For
            // alignment 4 they go through the run trackers, so lines join across chunks.
            updateUnderline( style, text_mode, x + dxDeco, y + dyDeco, decoWidth, decoHeight, stream );
            updateStrikethrough( style, text_mode, x + dxDeco + dxStrike, y + dyDeco + dyStrike, decoWidth, decoHeight,
                stream );
        }
        else
        {
            for( int i = 0; i < chars.length; i++ )
            {
                stream.writeASCII( "q " );
                if( fontResources.getFontKeys() != null && fontResources.getFontKeys().contains( name ) )
                {
                    int index = fontResources.getFontKeys().indexOf( name );
                    ArrayList codes = (ArrayList)fontResources.getUsedCharCodes().get( index );
                    ArrayList widths = (ArrayList)fontResources.getUsedCharEncodings().get( index );
                    String hex = PostscriptFontWriter.encodeCharIndex( chars[i], codes, widths );
                    if( hex == null )
                    {
                        hex = "0000";
                    }
                    stream.writeASCII( " < " + hex + " > " );
                }
                else
                {
                    // A single character is written here. Parentheses and backslash are escaped
                    // per character, since writeTextMode leaves them unescaped for this path.
                    char ch = chars[i];
                    String lit = ch == ')' || ch == '(' || ch == '\\' ? "\\" + ch : String.valueOf( ch );
                    stream.writeASCII( " (" + lit + ") " );
                }
                int dx = 0;
                int dy = 0;
                switch( hAlignment )
                {
                    case 1:
                        if( rotation == 0 )
                        {
                            dx = fontDescent;
                            dy -= ( currentFontLayout.charWidth( chars[i] ) / 2 + fontAscent / 2 );
                        }
                        else if( rotation == 90 )
                        {
                            dy -= fontDescent;
                            if( chars.length > 0 )
                            {
                                dx -= ( ( currentFontLayout.charWidth( chars[i] ) / 2 + fontAscent / 2 ) );
                            }
                        }
                        else if( rotation == 180 )
                        {
                            dx = textLineHeight - fontDescent;
                            if( chars.length > 0 )
                            {
                                dy = ( currentFontLayout.charWidth( chars[i] ) / 2 + fontAscent / 2 );
                            }
                        }
                        else
                        {
                            dy = fontDescent;
                            if( chars.length > 0 )
                            {
                                dx = ( currentFontLayout.charWidth( chars[i] ) / 2 + fontAscent / 2 );
                            }
                        }
                        break;
                    case 2:
                        if( rotation == 0 )
                        {
                            dx += textLineHeight;
                            if( chars.length > 0 )
                            {
                                dy = ( ( currentFontLayout.charWidth( chars[i] ) / 2 - textLineHeight / 2 ) );
                            }
                        }
                        else if( rotation == 90 )
                        {
                            dy -= textLineHeight - fontDescent;
                            if( chars.length > 0 )
                            {
                                dx = ( ( currentFontLayout.charWidth( chars[i] ) / 2 - textLineHeight / 2 ) );
                            }
                        }
                        else if( rotation == 180 )
                        {
                            dx = fontDescent;
                            if( chars.length > 0 )
                            {
                                dy -= ( ( currentFontLayout.charWidth( chars[i] ) / 2 - textLineHeight / 2 ) );
                            }
                        }
                        else
                        {
                            dy = textLineHeight - fontDescent;
                            if( chars.length > 0 )
                            {
                                dx -= ( ( currentFontLayout.charWidth( chars[i] ) / 2 - textLineHeight / 2 ) );
                            }
                        }
                        break;
                    case 3:
                        if( rotation == 0 )
                        {
                            dy -= textLineHeight / 2;
                            if( chars.length > 0 )
                            {
                                dx = currentFontLayout.charWidth( chars[i] );
                            }
                        }
                        else if( rotation == 90 )
                        {
                            dx -= textLineHeight / 2;
                            if( chars.length > 0 )
                            {
                                dy -= currentFontLayout.charWidth( chars[i] );
                            }
                        }
                        else if( rotation == 180 )
                        {
                            dy = textLineHeight / 2;
                            if( chars.length > 0 )
                            {
                                dx -= currentFontLayout.charWidth( chars[i] );
                            }
                        }
                        else
                        {
                            dx = textLineHeight / 2;
                            if( chars.length > 0 )
                            {
                                dy = currentFontLayout.charWidth( chars[i] );
                            }
                        }
                        break;
                    default:
                }
                stream.writeASCII( ( x + dx ) + " " + ( y + dy ) + " m " );
                stream.writeASCII( " 1 -1 scale " );
                stream.writeIntAsString( angle );
                stream.writeASCII( " rotate " + " show Q" );
                stream.write( 10 );
                // The pen moves after each glyph. Alignments 1 and 2 step one line height per
                // character (stacked text), and alignment 3 steps by the character's own width.
                switch( hAlignment )
                {
                    case 1:
                    case 2:
                        if( rotation == 0 )
                        {
                            x += textLineHeight;
                        }
                        else if( rotation == 90 )
                        {
                            y -= textLineHeight;
                        }
                        else if( rotation == 180 )
                        {
                            x -= textLineHeight;
                        }
                        else
                        {
                            y += textLineHeight;
                        }
                        break;
                    case 3:
                        if( rotation == 0 )
                        {
                            x += currentFontLayout.charWidth( chars[i] );
                        }
                        else if( rotation == 90 )
                        {
                            y -= currentFontLayout.charWidth( chars[i] );
                        }
                        else if( rotation == 180 )
                        {
                            x -= currentFontLayout.charWidth( chars[i] );
                        }
                        else
                        {
                            y += currentFontLayout.charWidth( chars[i] );
                        }
                        break;
                    default:
                }
            }
            // After per-character drawing, mode 4 joins the decorations into the running underline
            // and strike tracking. Other modes draw them right away.
            if( text_mode == 4 )
            {
                updateUnderline( style, text_mode, x + dxDeco, y + dyDeco, decoWidth, decoHeight, stream );
                updateStrikethrough( style, text_mode, x + dxDeco + dxStrike, y + dyDeco + dyStrike, decoWidth,
                    decoHeight, stream );
            }
            else if( ( style & 12 ) > 0 )
            {
                drawDecorationLine( style, x + dxDeco, y + dyDeco, dxStrike, dyStrike, decoWidth, decoHeight, stream );
            }
        }
    }

    /**
     * Tracks the active list label while list contents are drawn.
     *
     * @param lc the active list chunk.
     */
    void updateListLabel( ListChunk lc )
    {
        if( lc == null )
        {
            return;
        }
        // An ending list tag pops one nesting level from the label. For "1.2." the label becomes
        // "1.", and a label with one dot becomes empty.
        if( !lc.isBeginningTag() )
        {
            int lastDot = -1;
            int i = listLabel.length() - 1;
            for( ; i >= 0; i-- )
            {
                if( listLabel.charAt( i ) == '.' )
                {
                    if( lastDot > -1 )
                    {
                        listLabel = listLabel.substring( 0, i + 1 );
                        lastDot = -1;
                        break;
                    }
                    lastDot = i;
                }
            }
            if( i <= 0 )
            {
                listLabel = "";
            }
        }
        else
        {
            // A starting list tag takes the last numeric bullet label as the current list label.
            listLabel = this.bulletLabel;
        }
    }

    /**
     * Draws a bullet chunk immediately for text bullets or queues it for later symbol drawing.
     *
     * @param bc the bullet chunk.
     * @param x the available x position.
     * @param y the available y position.
     * @param fontMode the resolved font embedding mode.
     */
    void drawBullet( BulletChunk bc, int x, int y, int fontMode )
    {
        MemoryStream stream = context.getCurrentStream();
        if( stream == null )
        {
            stream = context.getDocumentStream();
        }
        switch( bc.getBulletType() )
        {
            // Bullet types 5 to 9 are numeric labels drawn as text. All other types are queued and
            // drawn as shapes by flushBullets.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                FontContext fc = bc.getFontContext();
                String defaultFontFamily = "SansSerif";
                int style = 0;
                String label = ListChunk.convertNumber( bc.getValue(), bc.getBulletType() ) + '.';
                this.bulletLabel = label;
                label += ' ';
                if( fc != null )
                {
                    defaultFontFamily = fc.getFontLayout().getName();
                    if( psLevel >= 3 )
                    {
                        defaultFontFamily = PostscriptFontWriter.toPsFontName( defaultFontFamily );
                    }
                    style = fc.getCcStyle();
                    fontResources.writeChunkFont( bc, fontMode, resetTextStream() );
                    setCurrentColor( fc.getColor() );
                }
                else
                {
                    setCurrentColor( 0 );
                }
                // The label is drawn 100 units to the left of the content x, so it sits in the
                // indent in front of the item.
                writeTextAtPoint( label, x - 100, y, (byte)fontMode, (short)0, 0, defaultFontFamily, style, stream );
                break;
            default:
                queueBullet( bc, x, y, bc.getBulletType() );
                break;
        }
    }

    /**
     * Queues a symbol-based bullet for later drawing.
     *
     * @param b the bullet chunk.
     * @param x the available x position.
     * @param y the available y position.
     * @param type the bullet type code.
     */
    private void queueBullet( BulletChunk b, int x, int y, int type )
    {
        if( this.bullets == null )
        {
            this.bullets = new ArrayList();
        }
        this.bullets.add( new BulletPlacement( b, x, y, type ) );
    }

    /**
     * Returns queued bullet placements.
     *
     * @return the bullet placements or {@code null}.
     */
    ArrayList getBullets()
    {
        return this.bullets;
    }

    /**
     * Draws and clears all queued symbol bullets.
     */
    void flushBullets()
    {
        // The queued bullets are drawn in BULLET_COLOR. The queue is then dropped, and the
        // previous color is restored so later text is unaffected.
        if( bullets != null )
        {
            int i;
            int size = bullets.size();
            int w = 75;
            int h = 75;
            int x;
            int y;
            Color oldColor = graphics.getCurrentColor();
            graphics.setColor( CCConstants.BULLET_COLOR );
            for( i = 0; i < size; i++ )
            {
                BulletPlacement b = (BulletPlacement)bullets.get( i );
                x = b.getX();
                // The 15-unit lift and the 75-unit size position the bullet shape relative to the
                // text line. Circles are enlarged by 15 to make up for the stroke.
                y = b.getY() - 15;
                BulletChunk bullet = b.getChunk();
                switch( b.getWidth() )
                {
                    case 1:
                        drawSquareBullet( x, y - bullet.getHeightOffset(), w, h );
                        break;
                    case 2:
                        drawCircleBullet( x, y - bullet.getHeightOffset(), w + 15, h + 15 );
                        break;
                    default:
                        fillCircleBullet( x, y - bullet.getHeightOffset(), w + 15, h + 15 );
                        break;
                }
            }
            bullets.clear();
            bullets = null;
            graphics.setColor( oldColor );
        }
    }

    /**
     * Draws a stroked circle-like bullet.
     *
     * @param x the x position.
     * @param y the y position.
     * @param width the width.
     * @param height the height.
     */
    private void drawCircleBullet( int x, int y, int width, int height )
    {
        drawArc( x, y, width, height, 0, 360 );
    }

    /**
     * Fills a circle-like bullet.
     *
     * @param x the x position.
     * @param y the y position.
     * @param width the width.
     * @param height the height.
     */
    private void fillCircleBullet( int x, int y, int width, int height )
    {
        fillArc( x, y, width, height, 0, 360 );
    }

    /**
     * Draws a stroked arc around the specified bounding area.
     *
     * @param x the bounding x position.
     * @param y the bounding y position.
     * @param width the bounding width.
     * @param height the bounding height.
     * @param startAngle the start angle in degrees.
     * @param arcAngle the arc sweep in degrees.
     */
    private void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        int xPos = x;
        int yPos = y;
        xPos += context.getLeftMargin() + layout.getPaddingLeft() + layout.getBorderLeft() + layout.getOffsetX();
        yPos += context.getTopMargin() + layout.getPaddingTop() + layout.getBorderTop() + layout.getOffsetY();
        double ry = height / 2d;
        double rx = width / 2d;
        double x0 = xPos + rx;
        double y0 = yPos + ry;
        MemoryStream stream = context.getCurrentStream();
        stream = context.getFontStream();
        // A 15-unit stroke width is set here because the ellipse outline is stroked.
        PsStreamUtils.writeLineWidth( 15d, stream );
        // For full circles, a small radius gets an extra stroke that starts at 90 degrees, and a
        // medium radius gets one that starts at 45. The general stroke below is always written as
        // well.
        if( arcAngle == 360 )
        {
            if( rx <= 45d )
            {
                stream.writeASCII( "n " + x0 + " " + y0 + " " + rx + " " + ry + " 90.0 " + ( 360d - arcAngle ) + " ellipse S\n" );
            }
            else if( rx <= 130d )
            {
                stream.writeASCII( "n " + x0 + " " + y0 + " " + rx + " " + ry + " 45.0 " + ( 360d - arcAngle ) + " ellipse S\n" );
            }
        }
        stream.writeASCII( "n " + x0 + " " + y0 + " " + rx + " " + ry + " " + ( 360d - arcAngle ) + " "
            + ( 360d - startAngle ) + " ellipse S\n" );
    }

    /**
     * Fills an arc around the specified bounding area.
     *
     * @param x the bounding x position.
     * @param y the bounding y position.
     * @param width the bounding width.
     * @param height the bounding height.
     * @param startAngle the start angle in degrees.
     * @param arcAngle the arc sweep in degrees.
     */
    private void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        int xPos = x;
        int yPos = y;
        xPos += context.getLeftMargin() + layout.getPaddingLeft() + layout.getBorderLeft() + layout.getOffsetX();
        yPos += context.getTopMargin() + layout.getPaddingTop() + layout.getBorderTop() + layout.getOffsetY();
        double ry = height / 2d;
        double rx = width / 2d;
        MemoryStream stream = context.getFontStream();
        stream.writeASCII( "n " + ( xPos + rx ) + " " + ( yPos + ry ) + " " + rx + " " + ry + " " + ( 360d - arcAngle )
            + " " + ( 360d - startAngle ) + " ellipse f\n" );
    }

    /**
     * Draws and fills a square bullet.
     *
     * @param xPos the x position.
     * @param yPos the y position.
     * @param width the bullet width.
     * @param height the bullet height.
     */
    private void drawSquareBullet( int xPos, int yPos, int width, int height )
    {
        int ccStyle = 0;
        ccStyle = ColorUtils.toCcColor( CCConstants.BULLET_COLOR );
        xPos += ( context.getLeftMargin() + layout.getPaddingLeft() + layout.getBorderLeft() + layout.getOffsetX() );
        yPos += ( context.getTopMargin() + layout.getPaddingTop() + layout.getBorderTop() + layout.getOffsetY() );
        // The square is shrunk by 15 on each axis to match the visual size of the stroked circle
        // bullets.
        width -= 15;
        height -= 15;
        PsPath path = PsShapes.createSquare( xPos, yPos, width, height );
        PsShapes.fillPath( context.getFontStream(), path, 1, ccStyle );
    }

    /**
     * Updates the current PostScript color state.
     *
     * @param color the RGB color value.
     */
    private void setCurrentColor( int color )
    {
        // The color operators are rebuilt only when the RGB value changes. The buffer is
        // re-emitted before each show, so an unchanged color costs no extra work.
        if( color != currentColor )
        {
            currentColor = color;
            colorOps.reset();
            PostScriptColor.writeRgbColor( colorOps, color );
        }
    }

    /**
     * Resets and returns the shared text stream used to compose one text block.
     *
     * @return the emptied text stream.
     */
    private MemoryStream resetTextStream()
    {
        // textOps is shared. Any caller of this method throws away the font setup from the
        // previous chunk.
        textOps.reset();
        return textOps;
    }

    /**
     * Applies a shear transformation to simulate oblique italic text.
     *
     * @param stream the stream to write the transformation matrix into.
     */
    private void applyItalicShear( MemoryStream stream )
    {
        shearMatrix = AffineTransform.getShearInstance( ITALIC_SHEAR_RADIANS, 0 );
        // getMatrix overwrites all six entries with the shear matrix. For a shear of about 0.26
        // radians in x, this writes the matrix [1 0 0.2618 1 0 0].
        double[] matrixArray = new double[]{ 1, 0, 1, 0, 0, 0 };
        shearMatrix.getMatrix( matrixArray );
        PsStreamUtils.writeMatrix( stream, matrixArray );
    }

    /**
     * Tracks underline state across consecutive text chunks.
     *
     * @param style Text Style
     * @param text_mode mode used to draw text
     * @param x horizontal offset to origin point
     * @param y vertical offset to origin point
     * @param w width of the line
     * @param h height of the line
     * @param stream stream to write the line to
     */
    private void updateUnderline( int style, byte text_mode, float x, float y, int w, int h, MemoryStream stream )
    {
        if( text_mode != 4 )
        {
            return;
        }
        boolean paint = false;
        // A size change only splits the run when a previous layout was recorded and a run is open.
        // The -1 coordinates mean that no run is pending.
        if( ( style & 4 ) > 0 && underlineLayout != null
            && underlineLayout.getSizeTwips() != currentFontLayout.getSizeTwips() && underlineMinX != -1
            && underlineMinY != -1 )
        {
            paint = true;
        }
        if( ( style & 4 ) == 0 && underlineMinX != -1 && underlineMinY != -1 )
        { // end of underline
            paint = true;
        }
        if( paint )
        {
            // This flushes the pending underline before the current chunk is merged. It fires when
            // underlining stops, or when the font size changes between chunks, so one line never
            // spans two sizes.
            drawDecorationLine( 4, Math.min( (float)underlineMinX,
                (float)underlineMaxX ), Math.min( (float)underlineMinY, (float)underlineMaxY ), 0, 0, Math.abs( underlineMaxX
                - underlineMinX ), Math.abs( underlineMaxY - underlineMinY ), stream );
            underlineLayout = null;
            underlineMinX = -1;
            underlineMinY = -1;
            paint = false;
        }
        // A new underline run starts on the first chunk of a block or when no run is open. The
        // bounds below are then widened by each later chunk until a paint flushes them.
        if( firstChunk || underlineMinX == -1 && underlineMinY == -1 )
        { // begin of a new underline
            if( ( style & 4 ) == 0 )
            { // no underline set, return
                return;
            }
            underlineMinX = (int)x;
            underlineMaxX = (int)x + w;
            underlineMinY = (int)y;
            underlineMaxY = (int)y + h;
        }
        // The run is widened to include this chunk's segment. With x=100 and w=50 after a run of
        // 0..80, the bounds become MinX 0 and MaxX 150. A negative w or h still yields ordered
        // bounds, because both x and x+w are compared.
        underlineMinX = (int)Math.min( underlineMinX, Math.min( underlineMaxX, x ) );
        underlineMaxX = (int)Math.max( underlineMaxX, Math.max( x + w, x ) );
        underlineMinY = (int)Math.min( underlineMinY, Math.min( underlineMaxY, y ) );
        underlineMaxY = (int)Math.max( underlineMaxY, Math.max( y + h, y ) );
        underlineLayout = currentFontLayout;
        // The last chunk of a text block closes any open underline, so a run never carries into
        // the next block.
        if( isLast && underlineMinX != -1 && underlineMinY != -1 )
        {
            paint = true;
        }
        if( paint )
        {
            drawDecorationLine( 4, Math.min( (float)underlineMinX,
                (float)underlineMaxX ), Math.min( (float)underlineMinY, (float)underlineMaxY ), 0, 0, Math.abs( underlineMaxX
                - underlineMinX ), Math.abs( underlineMaxY - underlineMinY ), stream );
            underlineMinX = -1;
            underlineMinY = -1;
            underlineLayout = null;
        }
    }

    /**
     * Tracks strikethrough state across consecutive text chunks.
     *
     * @param style Text Style
     * @param text_mode mode used to draw text
     * @param x horizontal offset to origin point
     * @param y vertical offset to origin point
     * @param w width of the line
     * @param h height of the line
     * @param stream stream to write the line to
     */
    private void updateStrikethrough( int style, byte text_mode, float x, float y, int w, int h, MemoryStream stream )
    {
        if( text_mode != 4 )
        {
            return;
        }
        boolean paint = false;
        // A font-size change between chunks closes the current strikethrough segment before the
        // new chunk extends it.
        if( ( style & 8 ) > 0 && strikeLayout != null
            && strikeLayout.getSizeTwips() != currentFontLayout.getSizeTwips() && strikeMinX != -1 && strikeMinY != -1 )
        {
            paint = true;
        }
        if( ( style & 8 ) == 0 && strikeMinX != -1 && strikeMinY != -1 )
        { // end of strike through
            paint = true;
        }
        if( paint )
        {
            drawDecorationLine( 8, Math.min( (float)strikeMinX,
                (float)strikeMaxX ), Math.min( (float)strikeMinY, (float)strikeMaxY ), 0, 0, Math.abs( strikeMaxX
                - strikeMinX ), Math.abs( strikeMaxY - strikeMinY ), stream );
            strikeLayout = null;
            strikeMinX = -1;
            strikeMinY = -1;
            paint = false;
        }
        // This works the same way as the underline run, using style bit 8 and its own bounds.
        // Underline and strikethrough therefore open and close independently.
        if( firstChunk || strikeMinX == -1 && strikeMinY == -1 )
        {
            if( ( style & 8 ) == 0 )
            { // no strike through set, return
                return;
            }
            strikeMinX = (int)x;
            strikeMaxX = (int)x + w;
            strikeMinY = (int)y;
            strikeMaxY = (int)y + h;
        }
        // The strike bounds grow to cover this chunk. Math.abs on the flushed width and height
        // keeps the drawn line correct whichever corner was recorded first.
        strikeMinX = (int)Math.min( strikeMinX, Math.min( strikeMaxX, x ) );
        strikeMaxX = (int)Math.max( strikeMaxX, Math.max( x + w, x ) );
        strikeMinY = (int)Math.min( strikeMinY, Math.min( strikeMaxY, y ) );
        strikeMaxY = (int)Math.max( strikeMaxY, Math.max( y + h, y ) );
        strikeLayout = currentFontLayout;
        // The last chunk in a block always flushes the pending strike line.
        if( isLast && strikeMinX != -1 && strikeMinY != -1 )
        {
            paint = true;
        }
        if( paint )
        {
            drawDecorationLine( 8, Math.min( (float)strikeMinX,
                (float)strikeMaxX ), Math.min( (float)strikeMinY, (float)strikeMaxY ), 0, 0, Math.abs( strikeMaxX
                - strikeMinX ), Math.abs( strikeMaxY - strikeMinY ), stream );
            strikeMinX = -1;
            strikeMinY = -1;
            strikeLayout = null;
        }
    }

    /**
     * Writes an underline (style bit 4) and/or strikethrough (style bit 8) line.
     */
    private void drawDecorationLine( int style, float x, float y, int dx, int dy, int w, int h, MemoryStream stream )
    {
        // The style bits are independent, so one call can draw both lines. The strike line is
        // shifted by dx and dy from the underline origin.
        if( ( style & 4 ) > 0 )
        {
            // The dash pattern is reset and the line width is set to 15 before every stroke.
            // Without this, state left over from an earlier operator would change the decoration
            // line.
            stream.writeASCII( " [ ] 0 d 15 w newpath " + x + " " + y + " moveto " + w + " " + h + " rlineto stroke\n" );
        }
        if( ( style & 8 ) > 0 )
        {
            stream.writeASCII( " [ ] 0 d 15 w newpath " + ( x + dx ) + " " + ( y + dy ) + " moveto " + w + " " + h
                + " rlineto stroke\n" );
        }
    }

}
