/*
 * Writes the PDF /FontDescriptor dictionary for a font. The constructor decides where the metrics
 * come from: either a HasFontInfo that already supplies them, or a JavaTrueTypeFont whose layout
 * is measured and scaled to 1/1000 em. computeMetrics runs at the start of each writeDictBody, so
 * the values reflect the source at write time. The font file and CID set are attached through
 * setters and written inside the dictionary after the metrics, each only when it is non-null.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.HasFontInfo;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.ResourceDictionary;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Stream Font descriptor
 * 
 */
public class FontDescriptor extends ResourceDictionary
{

    private int ascent;

    private int descent;

    private int capHeight;

    private int flags;

    private int bboxMinX;

    private int bboxMinY;

    private int bboxMaxX;

    private int bboxMaxY;

    private byte[] fontNameBytes;

    private double italicAngle;

    private int stemV;

    /**
     * Each constructor sets only one of fontSource and fontInfo. computeMetrics tests fontInfo to
     * choose its branch, and writeDictBody tests fontSource to decide whether to add /FontFamily.
     */
    private JavaTrueTypeFont fontSource;

    private HasFontInfo fontInfo;

    private ObjectType fontFile;

    private CidSetStream cidSet;

    /**
     * Create a new instance of this class with parameters
     * 
     * @param context the PdfContext
     * @param fontNameBytes the font name bytes
     * @param fontInfo FontInfo
     */
    public FontDescriptor( PdfContext context, @Nonnull byte[] fontNameBytes, @Nonnull HasFontInfo fontInfo )
    {
        super( context, ObjectType.StorageType.INDIRECT_FOOT );
        this.fontNameBytes = fontNameBytes;
        this.fontInfo = fontInfo;
    }

    /**
     * Create a new instance of this class with parameters
     * 
     * @param context the PdfContext
     * @param fontNameBytes the font name bytes
     * @param fontSrc JavaTrueTypeFont
     */
    public FontDescriptor( PdfContext context, @Nonnull byte[] fontNameBytes, @Nonnull JavaTrueTypeFont fontSrc )
    {
        super( context, ObjectType.StorageType.INDIRECT_FOOT );
        this.fontNameBytes = fontNameBytes;
        this.fontSource = fontSrc;
    }

    /**
     * Set the FontFileStream
     * 
     * @param fontFile The PdfContentObject of the font file
     */
    public void setFontFile( ObjectType fontFile )
    {
        this.fontFile = fontFile;
    }

    /**
     * Set the CidSetStream
     * 
     * @param cidSet The PdfContentObject of the cid set
     */
    public void setCidSet( CidSetStream cidSet )
    {
        this.cidSet = cidSet;
    }

    /**
     * The font file and the cid set are written by the descriptor itself, so they are collected here.
     */
    @Override
    public void collectReferences( Set<ObjectType> tracker )
    {
        super.collectReferences( tracker );
        collectObjects( tracker, fontFile );
        collectObjects( tracker, cidSet );
    }

    private void computeMetrics()
    {
        if( fontInfo != null )
        {
            ascent = fontInfo.getAscent();
            descent = fontInfo.getDescent();
            capHeight = fontInfo.getCapHeight();
            flags = fontInfo.getFlags();
            bboxMinX = fontInfo.getBBoxXMin();
            bboxMinY = fontInfo.getBBoxYMin();
            bboxMaxX = fontInfo.getBBoxXMax();
            bboxMaxY = fontInfo.getBBoxYMax();
            stemV = fontInfo.getStemV();
        }
        else
        {
            // The layout is built from the font's own name and size, and only its metrics are used
            // below.
            FontLayout layout = fontSource.layoutText( fontSource.getFontName(), fontSource.getSize() );

            // save the following metrics in 1/1000 em
            int em = layout.getSizeTwips();

            // ascent and descent
            ascent = layout.getAscent() * 1000 / em;
            // Results are integers in 1/1000 em, and integer division truncates toward zero. For
            // example, with em 240 twips, ascent 216 and descent 48, the values are 900 and -200.
            // Cap height copies ascent, and stemV is fixed, because no layout value is read for
            // either.
            descent = -layout.getDescent() * 1000 / em;
            capHeight = ascent;
            stemV = 74;

            // bounding box
            Rectangle2D maxCharBounds = layout.getJavaFont().getMaxCharBounds( JavaFontLayout.getFontRenderContext() );
            // The bounds are multiplied by 15.0 and truncated to int before the em division. For
            // example, a minX of -1.2 becomes -18.
            int xMin = (int)(maxCharBounds.getMinX() * 15.0);
            int yMin = (int)(maxCharBounds.getMinY() * 15.0);
            int xMax = (int)(maxCharBounds.getMaxX() * 15.0);
            int yMax = (int)(maxCharBounds.getMaxY() * 15.0);
            // Java2D measures y downward, so the y values are negated and swapped: the top (minY)
            // becomes bboxMaxY and the bottom (maxY) becomes bboxMinY.
            bboxMinX = xMin * 1000 / em;
            bboxMaxY = -yMin * 1000 / em;
            bboxMaxX = xMax * 1000 / em;
            bboxMinY = -yMax * 1000 / em;

            // flags
            boolean nsymb = fontSource.getFontName().equals( "Symbol" ) ? false : !layout.isSymbolCodePage(); //$NON-NLS-1$
            if( nsymb )
            {
                nsymb = !PdfFontUtils.isSymbolFont( fontSource.getFontName() );
            }
            // These are the PDF descriptor flag bits: 32 is Nonsymbolic, 4 is Symbolic, and 64
            // adds Italic, so an italic text font ends with 96.
            if( nsymb )
            {
                flags = 32;
            }
            else
            {
                flags = 4;
            }
            if( (fontSource.getStyle() & java.awt.Font.ITALIC) != 0 )
            {
                flags |= 64;
            }
        }

    }

    @Override
    protected void writeDictBody( MemoryStream stream )
    {
        // Metrics are recomputed on every write; on the JavaTrueTypeFont path, this repeats the
        // text layout each time.
        computeMetrics();
        super.writeDictBody( stream );
        stream.write( FontUtils.getBytes( " /Type /FontDescriptor" ) ); //$NON-NLS-1$
        stream.write( FontUtils.getBytes( " /Ascent " ) ); //$NON-NLS-1$
        stream.writeIntAsString( ascent ); // /Ascent
        stream.write( FontUtils.getBytes( " /Descent " ) ); //$NON-NLS-1$
        stream.writeIntAsString( descent ); // /Descent
        stream.write( FontUtils.getBytes( " /CapHeight " ) ); //$NON-NLS-1$
        stream.writeIntAsString( capHeight ); // /CapHeight
        // /XHeight -> optional
        stream.write( FontUtils.getBytes( " /Flags " ) ); //$NON-NLS-1$
        stream.writeIntAsString( flags ); // /Flags
        stream.write( FontUtils.getBytes( " /FontBBox [" ) ); //$NON-NLS-1$
        stream.writeIntAsString( bboxMinX );
        stream.write( ' ' );
        stream.writeIntAsString( bboxMinY );
        stream.write( ' ' );
        stream.writeIntAsString( bboxMaxX );
        stream.write( ' ' );
        stream.writeIntAsString( bboxMaxY );
        stream.write( FontUtils.getBytes( " ]" ) ); // /FontBBox //$NON-NLS-1$
        stream.write( FontUtils.getBytes( " /FontName /" ) ); //$NON-NLS-1$
        stream.write( fontNameBytes ); // /FontName
        if( fontSource != null )
        {
            stream.write( FontUtils.getBytes( " /FontFamily(" ) ); //$NON-NLS-1$
            String family = fontSource.getFontName();
            // A trailing _NOT_EMB_ marker is cut off, so Foo_NOT_EMB_ is written as Foo in
            // /FontFamily.
            if( family.endsWith( "_NOT_EMB_" ) ) //$NON-NLS-1$
            {
                family = family.substring( 0, family.length() - "_NOT_EMB_".length() ); //$NON-NLS-1$
            }
            stream.writeASCII( family );
            stream.write( ')' );// /FontFamily
        }
        stream.write( FontUtils.getBytes( " /ItalicAngle " ) ); //$NON-NLS-1$
        stream.writeIntAsString( (int)italicAngle ); // /ItalicAngle

        stream.write( FontUtils.getBytes( "\n/StemV " ) ); //$NON-NLS-1$
        stream.writeIntAsString( stemV ); // /StemV

        // /XHeight -> optional
        // /StemH -> optional
        if( fontFile != null )
        {
            boolean type1 = false;
            // Only an InstalledFontTT can report a Type1 collection; every other source, including
            // the JavaTrueTypeFont path, gets /FontFile2.
            if( fontInfo instanceof InstalledFontTT )
            {
                // Type1 fonts are referenced as FontFile3
                type1 = ((InstalledFontTT)fontInfo).getTTFont().getFontCollection().isType1();
            }
            if( type1 )
            {
                stream.write( FontUtils.getBytes( "\n/FontFile3 " ) ); //$NON-NLS-1$// /FontFile
            }
            else
            {
                stream.write( FontUtils.getBytes( "\n/FontFile2 " ) ); //$NON-NLS-1$
            }
            fontFile.writeTo( stream ); // /FontFile
        }

        // The CID set follows the font file and is written only when setCidSet was given a
        // non-null stream.
        if( cidSet != null )
        {
            stream.writeASCII( "/CIDSet " ); //$NON-NLS-1$
            cidSet.writeTo( stream );
        }
    }
}
