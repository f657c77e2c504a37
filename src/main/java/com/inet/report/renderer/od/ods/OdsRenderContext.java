/*
 * Holds the per-export state of one ODS package: the zip archive, the writers for content, styles
 * and manifest, and caches that deduplicate table nodes, rows, columns, cells, fonts, graphic,
 * shape, dash and format styles. Factory methods build style objects bound to this context, and
 * the intern methods return the cached equal instance so repeated styles are written once.
 * startDocument writes the mimetype and settings entries and creates the content writer; rendering
 * then fills the caches; endDocument hands every cache to the content and styles writers and
 * writes the metadata, optional thumbnail and manifest before closing the archive. startDocument
 * must run before any method that uses the content writer, and setMetaData before endDocument.
 */
package com.inet.report.renderer.od.ods;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValues;
import com.inet.error.ErrorCode;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.BooleanFormatting;
import com.inet.report.renderer.doc.DateFormatting;
import com.inet.report.renderer.doc.DateTimeFormatting;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.NumberFormatting;
import com.inet.report.renderer.doc.TimeFormatting;
import com.inet.report.renderer.od.base.ManifestFile;
import com.inet.report.renderer.od.base.MetaPart;
import com.inet.report.renderer.od.base.SettingsPart;
import com.inet.report.renderer.od.ods.OdsBorder.BorderLineStyle;
import com.inet.report.renderer.od.ods.GraphicStyle.GraphicType;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.awt.Font;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The <code>OdsRenderContext</code> class hold all data from generating an OpenOffice document instance.
 */
class OdsRenderContext
{

    /**
     * Every part of the package is written into this archive; closing it is the last step of
     * endDocument.
     */
    private final ZipArchiveOutput zipArchive;

    /**
     * Null until startDocument creates it.
     */
    private OdsContentWriter contentWriter;

    private final StylesWriter stylesWriter;

    /**
     * Collects the package entries, including pictures added through addPngImage and addImage, and
     * is written near the end of endDocument after the thumbnail flag is set.
     */
    private final ManifestFile packageWriter;

    /**
     * Each cache keeps one instance per set of equal objects; their full contents are handed to
     * the writers in endDocument.
     */
    private final ObjectCache textCache = new ObjectCache( 0 );

    private final ObjectCache rowStyleCache = new ObjectCache( 0 );

    private final ObjectCache columnStyleCache = new ObjectCache( 0 );

    private final ObjectCache cellStyleCache = new ObjectCache( 0 );

    private final ObjectCache textStyleCache = new ObjectCache( 0 );

    private final ObjectCache graphicStyleCache = new ObjectCache( 0 );

    private final ObjectCache shapeStyleCache = new ObjectCache( 0 );

    private final ObjectCache borderStyleCache = new ObjectCache( 0 );

    private final ObjectCache cellFormatCache = new ObjectCache( 0 );

    /**
     * Holds the formatters interned by createFormatter and is passed to the content writer as
     * master styles; unlike the other caches it is created with a non-zero argument.
     */
    private final ObjectCache masterStyleCache = new ObjectCache( 1000 );

    /**
     * Font faces keyed by the mapped font name; seeded with four defaults and extended by
     * registerFont.
     */
    private final Map<String, AbstractStyle> fontStyles = new HashMap<>();

    /**
     * holds mapping from requested to the rendered font. This maybe empty in case the font stay unchanged.
     */
    private static final Map<String, String> fontNameMapping = new ConcurrentHashMap<>();

    /**
     * updates the font mapping whenever the configuration changes
     */
    private static final ConfigValues fontMappingConfig = new ConfigValues( ConfigKey.FONTMAPPING_XLS_MONOSPACED,
        ConfigKey.FONTMAPPING_XLS_SERIF, ConfigKey.FONTMAPPING_XLS_SANSSERIF )
    {
        // Fills the static mapping from the three logical Java font names to their configured
        // replacements, so every context sees the same mapping.
        @Override
        protected void changed()
        {
            fontNameMapping.put( Font.MONOSPACED, (String)get( ConfigKey.FONTMAPPING_XLS_MONOSPACED ) );
            fontNameMapping.put( Font.SERIF, (String)get( ConfigKey.FONTMAPPING_XLS_SERIF ) );
            fontNameMapping.put( Font.SANS_SERIF, (String)get( ConfigKey.FONTMAPPING_XLS_SANSSERIF ) );
        }
    };

    private DocumentMetaData metaData;

    private Locale locale;

    private Currency currency;

    private String title;

    private int[] columnWidths;

    private OdsFormatter defaultStyle;

    /**
     * Running number shared by frames and images; each created shape takes the current value and
     * increments it, starting at 0.
     */
    private int shapeCounter;

    /**
     * Set from the metadata; when present it becomes the timestamp of the zip entries.
     */
    private Date printTime;

    private int groupLevel;

    private boolean cellTruncate;

    private boolean firstGroupAsSheets;

    /**
     * Create a new context
     * 
     * @param output the output
     * @throws ReportException if a report failure happens
     */
    OdsRenderContext( @Nonnull DocumentOutput output ) throws ReportException
    {
        // common
        zipArchive = new ZipArchiveOutput( output );
        stylesWriter = new StylesWriter( zipArchive );
        // doc
        packageWriter = new ManifestFile( zipArchive,
            "application/vnd.oasis.opendocument.spreadsheet" );

        // Default faces are registered at construction so they are part of the font-face list
        // written at the end.
        registerDefaultFonts();
    }

    /**
     * Start a document.
     *
     * @throws ReportException if an error occur
     */
    void startDocument() throws ReportException
    {
        try
        {

            // set start time for the zip file
            if( printTime != null )
            {
                // Set before the first entry is created so every entry gets the print time.
                zipArchive.setEntryTime( printTime.getTime() );
            }

            // The mimetype file must be written uncompressed
            try (DiskBufferedOutputStream out = zipArchive.createEntryStream( "mimetype", ZipEntry.STORED ))
            {
                out.write( BaseUtils.getBytes( "application/vnd.oasis.opendocument.spreadsheet" ) );
            }

            SettingsPart settings = new SettingsPart( zipArchive );
            settings.write();

            // From here on the content writer is available to createTextCell, createPage,
            // setShowGridlines and getContentWriter.
            contentWriter = new OdsContentWriter( zipArchive, this );
            contentWriter.startContent();
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Close the current document.
     *
     * @throws ReportException if an error occur
     */
    void endDocument() throws ReportException
    {
        try
        {
            // finish writing
            contentWriter.finishContent();

            // write the collected styles
            List masterStyles = masterStyleCache.getAll();
            // The caches are handed over only after the content is finished, because cells and
            // shapes keep adding styles while they are rendered.
            contentWriter.setMasterStyles( masterStyles );
            contentWriter.setTextStyles( textStyleCache.getAll() );
            contentWriter.setCellStyles( cellStyleCache.getAll() );
            contentWriter.setColumnStyles( columnStyleCache.getAll() );
            contentWriter.setRowStyles( rowStyleCache.getAll() );

            // The same font-face list goes to both the content and the styles writer.
            List fontFaceStyles = ObjectCache.toList( fontStyles.values() );
            contentWriter.setFontFaces( fontFaceStyles );

            contentWriter.setGraphicStyles( graphicStyleCache.getAll() );
            contentWriter.setShapeStyles( shapeStyleCache.getAll() );
            contentWriter.setTableNodes( textCache.getAll() );
            contentWriter.write();

            stylesWriter.setFontFaces( fontFaceStyles );
            // Cell formats and dash styles are written to the styles part rather than to content.
            stylesWriter.setNamedStyles( cellFormatCache.getAll() );
            stylesWriter.setObjectStyles( borderStyleCache.getAll() );
            stylesWriter.write();

            // Requires setMetaData to have been called, since the metadata and its thumbnail are
            // read here.
            new MetaPart( zipArchive, metaData ).write();
            byte[] thumbnailData = metaData.getThumbnailData();
            if( thumbnailData != null )
            {
                try (DiskBufferedOutputStream out = zipArchive.createEntry( "Thumbnails/thumbnail.png" ))
                {
                    out.write( thumbnailData );
                }
                // The flag is set before the manifest is written so the thumbnail entry is listed
                // in it.
                packageWriter.setThumbnail( true );
            }
            packageWriter.write();

            // Closing the archive comes after every part, including the manifest, has been
            // written.
            zipArchive.close();
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Create a new cell and write directly a text.
     * 
     * @param text the text
     * @return the created cell
     * @throws ReportException if an error occur
     * @throws IOException if an error occur
     */
    PendingCell createTextCell( String text ) throws ReportException, IOException
    {
        // The fresh node is interned so an equal existing node is reused, then passed to the
        // content writer with the current column widths.
        TableNode node = intern( newCellBuilder() );
        return contentWriter.createCell( text, node, columnWidths );
    }

    TableNode newCellBuilder()
    {
        return new TableNode( this );
    }

    RowStyle getRowStyle( int rowHeight )
    {
        // Equal heights give one shared row style; for example two rows of height 300 use the same
        // instance.
        return intern( new RowStyle( this, rowHeight ) );
    }

    ColumnStyle getColumnStyle( int colWidth )
    {
        return intern( new ColumnStyle( this, colWidth ) );
    }

    OdsTextLayout createPageStyle( OdsFormatter formatter )
    {
        return new OdsTextLayout( this, formatter );
    }

    /**
     * Unlike getRowStyle and getColumnStyle, this and the following factory methods return new
     * objects without interning them; the intern methods below do that.
     */
    DashStyle createBorder( BorderLineStyle borderLineStyle, float thickness )
    {
        return new DashStyle( this, borderLineStyle, thickness );
    }

    GraphicStyle createDrawStyle( float thickness, int color )
    {
        // Uses the single line style, so no dash style is attached.
        return new GraphicStyle( this, GraphicType.DRAW, thickness, color );
    }

    GraphicStyle createDrawStyle( BorderLineStyle borderLineStyle, float thickness, int color )
    {
        return new GraphicStyle( this, GraphicType.DRAW, borderLineStyle, thickness, color );
    }

    GraphicStyle createTextGraphic( int color )
    {
        return new GraphicStyle( this, GraphicType.TEXT, color );
    }

    GraphicStyle createSolidFill( int color )
    {
        return new GraphicStyle( this, GraphicType.FILL_SOLID, color );
    }

    GraphicStyle createGradientFill( String name )
    {
        return new GraphicStyle( this, GraphicType.FILL_GRADIENT, name );
    }

    GraphicStyle createBitmapFill( String name )
    {
        return new GraphicStyle( this, GraphicType.FILL_BITMAP, name );
    }

    GraphicStyle createImageFill()
    {
        return new GraphicStyle( this, GraphicType.FILL_IMAGE );
    }

    OdsFont createTextStyle( OdsFontSettings fontSettings )
    {
        return new OdsFont( this, fontSettings );
    }

    OdsFont createTextStyle( String family, float size, int iFontStyle, boolean bold, boolean italic,
                             boolean underline, boolean strikeThrough )
    {
        return new OdsFont( this, family, size, iFontStyle, bold, italic, underline, strikeThrough );
    }

    OdsFont createDefaultTextStyle()
    {
        return new OdsFont( this );
    }

    OdsDecimalFormat createDecimalFormat( NumberFormatting format )
    {
        // Number, boolean, date and time formats take the locale and currency as they are at call
        // time, so they are null until setMetaData has run.
        return new OdsDecimalFormat( this, locale, currency, format );
    }

    CurrencyCell createCurrencyCell( NumberFormatting format )
    {
        return new CurrencyCell( this, locale, currency, format );
    }

    OdsNumberFormat createNumberFormat( NumberFormatting format )
    {
        return new OdsNumberFormat( this, locale, currency, format );
    }

    OdsBooleanFormat createBooleanFormat( BooleanFormatting format )
    {
        return new OdsBooleanFormat( this, locale, format );
    }

    DateFormatCell createDateCell( DateFormatting format )
    {
        return new DateFormatCell( this, locale, format );
    }

    DateTimeFormatCell createDateTimeCell( DateTimeFormatting format, DateFormatting dateFormat,
                                            TimeFormatting timeFormat )
    {
        return new DateTimeFormatCell( this, locale, format, dateFormat, timeFormat );
    }

    OdsTimeFormat createTimeCell( TimeFormatting format )
    {
        return new OdsTimeFormat( this, locale, format );
    }

    OdsFormatter createFormatter( OdsFormatter formatter )
    {
        // The only factory method that interns at once; it returns the cached equal formatter
        // instead of its argument when one exists.
        return (OdsFormatter)masterStyleCache.intern( formatter );
    }

    ShapeStyle createShapeStyle()
    {
        return new ShapeStyle( this );
    }

    PaintStyle createPaintStyle( Paint paint )
    {
        return new PaintStyle( this, paint );
    }

    RadialGradientStyle createRadialGradientStyle( RadialGradientPaint paint, Rectangle2D paintScalingBounds )
    {
        return new RadialGradientStyle( this, paint, paintScalingBounds );
    }

    TextureStyle createTextureStyle( TexturePaint tp )
    {
        return new TextureStyle( this, tp );
    }

    TableNode intern( TableNode col )
    {
        return (TableNode)textCache.intern( col );
    }

    RowStyle intern( RowStyle rowStyle )
    {
        return (RowStyle)rowStyleCache.intern( rowStyle );
    }

    ColumnStyle intern( ColumnStyle columnStyle )
    {
        return (ColumnStyle)columnStyleCache.intern( columnStyle );
    }

    OdsTextLayout intern( OdsTextLayout cellStyle )
    {
        return (OdsTextLayout)cellStyleCache.intern( cellStyle );
    }

    DashStyle intern( DashStyle dashStyle )
    {
        return (DashStyle)borderStyleCache.intern( dashStyle );
    }

    GraphicStyle intern( GraphicStyle graphicStyle )
    {
        return (GraphicStyle)graphicStyleCache.intern( graphicStyle );
    }

    ShapeStyle intern( ShapeStyle graphicStyle )
    {
        return (ShapeStyle)shapeStyleCache.intern( graphicStyle );
    }

    OdsFont intern( OdsFont textStyle )
    {
        return (OdsFont)textStyleCache.intern( textStyle );
    }

    CellFormat intern( CellFormat beforeAfterIfThenStyle )
    {
        return (CellFormat)cellFormatCache.intern( beforeAfterIfThenStyle );
    }

    TextBoxShape createFrame( GraphicStyle graphicStyle, String namespaceURI, String qualifiedNameString,
                              String titleString, Rectangle2D rectangle2D, AffineTransform transform )
    {
        // Each frame gets the next shape number, shared with images so numbers stay distinct
        // across both.
        return new TextBoxShape( this, graphicStyle, namespaceURI, qualifiedNameString, titleString, rectangle2D,
            transform, shapeCounter++ );
    }

    ImageElement createImage( GraphicStyle graphicStyle, String href, byte[] image, Rectangle rectangle,
                              AffineTransform affineTransform, String title )
    {
        return new ImageElement( this, graphicStyle, href, image, rectangle, affineTransform, title, shapeCounter++,
            null );
    }

    String getTitle()
    {
        return title;
    }

    /**
     * Starts a new sheet and returns the page that receives the bands.
     *
     * @param name the name of the sheet
     * @return the page
     * @throws IOException if writing fails
     */
    OdsPage createPage( String name ) throws IOException
    {
        // Opens the sheet in the content writer before returning the page that fills it, so
        // startDocument must have run.
        contentWriter.startSheet( name );
        return new OdsPage( this );
    }

    /**
     * Returns the writer of content.xml.
     *
     * @return the content writer
     */
    OdsContentWriter getContentWriter()
    {
        return contentWriter;
    }

    /**
     * Returns the widths of the sheet columns.
     *
     * @return the widths in twips, null if not set
     */
    int[] getColumnWidths()
    {
        return columnWidths;
    }

    /**
     * Returns the currency of the report.
     *
     * @return the currency, can be null
     */
    Currency getCurrency()
    {
        return currency;
    }

    void setShowGridlines( boolean showGridlines )
    {
        // Needs the content writer, which exists only after startDocument.
        contentWriter.setShowGridlines( showGridlines );
    }

    int getGroupLevel()
    {
        return groupLevel;
    }

    public void setGroupLevel( int groupLevel )
    {
        this.groupLevel = groupLevel;
    }

    boolean isCellTruncate()
    {
        return cellTruncate;
    }

    public void setCellTruncate( boolean enabled )
    {
        this.cellTruncate = enabled;
    }

    /**
     * Whether the first group is written as separate sheets.
     * 
     * @return {@code true} The first group becomes a sheet and all data rows of this group are placed in this
     *         sheet.
     */
    boolean isFirstGroupAsSheets()
    {
        return firstGroupAsSheets;
    }

    public void setFirstGroupAsSheets( boolean firstGroupAsSheets )
    {
        this.firstGroupAsSheets = firstGroupAsSheets;
    }

    /**
     * Register a font face for the mapped name of the given font.
     * 
     * @param font the font name
     * @return the mapped font name
     */
    String registerFont( String font )
    {
        // Lookups use the mapped name, so a requested Serif font registers only its configured
        // replacement; a second request for the same name finds the existing face and just returns
        // the name.
        String fontName = mapFontName( font );
        FontFaceStyle fontFace = (FontFaceStyle)fontStyles.get( fontName );
        if( fontFace == null )
        {
            fontFace = new FontFaceStyle( this, fontName, fontName );
            fontStyles.put( fontName, fontFace );
        }
        return fontName;
    }

    static String mapFontName( String font )
    {
        // case sensitive map
        String name = fontNameMapping.get( font );
        // Names without a mapping pass through unchanged, for example "Arial" stays "Arial"; the
        // lookup is case sensitive, so "serif" does not match Font.SERIF.
        if( name == null )
        {
            name = font;
        }
        return name;
    }

    private void registerDefaultFonts()
    {
        // Each default is stored under its own name, so registerFont finds it without creating a
        // second face.
        fontStyles.put( "Arial", new FontFaceStyle( this, "Arial", "Arial" ) );
        fontStyles.put( "Lucida Sans Unicode", new FontFaceStyle( this, "Lucida Sans Unicode", "Lucida Sans Unicode" ) );
        fontStyles.put( "SimSun", new FontFaceStyle( this, "SimSun", "SimSun" ) );
        fontStyles.put( "Tahoma", new FontFaceStyle( this, "Tahoma", "Tahoma" ) );
    }

    String addPngImage( @Nullable String name, byte[] image )
    {
        try
        {
            // The IOException is passed to ErrorCode.throwAny and its result thrown, so this
            // method declares no checked exception.
            return packageWriter.addPicture( name, "image/png", image );
        }
        catch( IOException ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

    String addImage( @Nullable String name, BufferedImage image )
    {
        try
        {
            return packageWriter.addImage( name, image );
        }
        catch( IOException ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

    void setMetaData( @Nonnull DocumentMetaData metaData )
    {
        this.metaData = metaData;
        // The locale is set first because the default style factory below receives it.
        this.locale = metaData.getResourceLocale();
        setDefaultStyle( createFormatter( new DefaultStyleFactory( this, locale ) ) );
        this.currency = metaData.getCurrency();

        String t = metaData.getTitle();
        // An absent or empty title falls back to Table1.
        if( t == null || t.isEmpty() )
        {
            t = "Table1";
        }
        this.title = t;
        this.printTime = metaData.getPrintTime();
    }

    void setColumnWidths( int[] columnWidths )
    {
        this.columnWidths = columnWidths;
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "**********************************************" );
            BaseUtils.debug( "columnWidths[twips]\t\t\tposition[twips]" );
            // Prints each width with its running position, for example widths 1000 and 500 give
            // positions 1000 and 1500.
            int pos = 0;
            for( int i = 0; i < columnWidths.length; i++ )
            {
                pos += this.columnWidths[i];
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "c[" + i + "] " + this.columnWidths[i] + "\t\t\t\t" + pos );
                }
            }
            BaseUtils.debug( "**********************************************" );
        }
    }

    void setDefaultStyle( OdsFormatter style )
    {
        this.defaultStyle = style;
    }

    OdsFormatter getDefaultStyle()
    {
        return defaultStyle;
    }

    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin,
                               int bottomMargin, int rightMargin )
    {
        // The page layout is needed only by the styles part, so it goes straight to the styles
        // writer.
        stylesWriter.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
    }

}
