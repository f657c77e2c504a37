/*
 * Turns laid-out report pages into HTML output, stored as a series of entries, each holding a
 * length-prefixed name and length-prefixed data. Between startPage and endPage an HtmlLayout
 * collects the page's elements. Images and attachments stored meanwhile go into resourceStream.
 * writeHtmlPage then appends "<pageNumber>.html" and passes the whole buffer to the pages store.
 * With the "single" or "concat" layout set through setUserProperties, the first startPage sets
 * combinedPage, later pages join the same layout, and only endDocument writes the one HTML page.
 * endDocument also writes "0.json" and "0.js" with the group tree, page size and metadata, plus an
 * optional thumbnail, and hands them over through setGroupTree.
 */
package com.inet.report.renderer.html;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.richhtml.ImageDownloader;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.html.tree.DefaultGroupTree;
import com.inet.report.renderer.html.tree.GroupTree;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Document writer for generating HTML output.
 */
public class HtmlDocumentWriter extends AbstractDocumentWriter
{

    /**
     * Length of the marker searched by stripUrlEntries (8 characters), so a match index plus this
     * value points just past the opening quote of the url value.
     */
    private static final int urlMarkerLength = ",\"url\":\"".length();

    /**
     * La capa della struttura degli oggetti html delle pagine.
     */
    private final HtmlLayout layout;

    /**
     * is true ZIP is used
     */
    private final boolean zipped;

    /**
     * Indica se le pagine debbono essere visualizzate su di una lunga, in tal
     * caso ciascuna pagina verra' visualizzata al fondo della precedente.
     */
    private boolean singleLayout, concatLayout, combinedPage;

    /**
     * Aggregatore dei vari layout delle pagine, qualora la pagina possa risultare
     * composita di vari elementi html.
     */
    @Nonnull
    private final MemoryStream pageStream;

    /**
     * Aggregatore di tutte le risorse agganciate al documento (pagine html,
     * immagini, allegati).
     */
    private final MemoryStream resourceStream = new MemoryStream();

    /**
     * Dimensioni della pagina.
     */
    private int pageWidth, pageHeight;

    /**
     * Le capacita' del writer.
     */
    private WriterCapabilities capabilities;

    /**
     * Incremented only when a new non-combined page starts, so in single or concat layout it stays
     * at 1; it names HTML and image entries and becomes pageCount in the group tree JSON.
     */
    private int pageNumber;

    /**
     * Counts images within the current page and is reset with it; together with pageNumber it
     * gives names such as "3-2.png" for the second image stored on page 3.
     */
    private int imageCounter;

    /**
     * Mappa dei tag delle immagini e degli oggetti blob verso il nome del file
     * memorizzato, a garanzia della loro univocita'.
     */
    private HashMap<String, String> imageFileNames;

    /**
     * Created lazily by getGroupTree; if it is never requested, endDocument uses "[]" as the group
     * tree data.
     */
    private GroupTree groupTree;

    /**
     * Il prefisso di URL per la assegnazione degli oggetti blob.
     */
    private String urlPrefix;

    /**
     * Kept from setPageLayout in the same units as the page size; used for the combined layout
     * height and converted to centimetres in the group tree JSON.
     */
    private int topMargin, leftMargin, bottomMargin, rightMargin;

    /**
     * Create a new Document. If compressed, set the flag to true, or false if not.
     *
     * @param isZip is true if ZIP should be used
     */
    public HtmlDocumentWriter(boolean isZip)
    {
        this.zipped = isZip;
        this.pageStream = new MemoryStream();
        layout = new HtmlLayout( this );
        // singleLayout is still false at this point; setUserProperties switches the capabilities
        // to single layout when that layout is chosen.
        capabilities = new HtmlWriterCapabilities( singleLayout );
        this.imageFileNames = new HashMap<>();
    }

    /**
     * Default writer without ZIP packaging, so no thumbnail entry is ever added.
     */
    public HtmlDocumentWriter()
    {
        this( false );
    }

    @Override
    public void startDocument() throws ReportException
    {
        // Runs before the base class starts the document, so the image downloader is set up for
        // the current session before any content is produced.
        ImageDownloader.startForCurrentSession();
        super.startDocument();
    }

    @Override
    public @Nonnull Layout getLayout()
    {
        return layout;
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // In combined mode only the first startPage resets state; later pages keep adding to the
        // same layout, resource buffer and image counter.
        if( !combinedPage )
        {
            // Empties the buffer so it holds only this page's images, attachments and finally its
            // HTML entry.
            resourceStream.setLength( 0 );
            pageNumber++;
            imageCounter = 0;
            layout.refresh();
            layout.startPage();
            // Flags set by setUserProperties take effect here; from now on every further page
            // joins the first one.
            if( concatLayout || singleLayout )
            {
                combinedPage = true;
            }
        }
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        debugLog( null, ".........endPage.........." );

        // A combined page is closed inside the shared layout but nothing is written yet;
        // endDocument writes the single HTML page.
        if( combinedPage )
        {
            layout.endCombinedPage();
            layout.finishPage();
            layout.finishElements();
        }
        else
        {
            writeHtmlPage();
        }
        layout.setPageOpen( false );
    }

    /**
     * Builds one complete HTML document in pageStream: head with meta tags, layout styles and
     * inline scripts, then a body with the layout output. It appends this as an entry after the
     * page's images already in resourceStream and hands the buffer over as a new page. Called from
     * endPage for ordinary pages and from endDocument in combined mode.
     */
    void writeHtmlPage()
    {
        // The layout is finalized first, because the styles and the body written below are both
        // taken from it.
        layout.finishPage();
        layout.finishElements();

        // Write HTML header section
        pageStream.writeASCII( "<!DOCTYPE html>" );
        writeNewline( pageStream );
        pageStream.writeASCII( "<html>" );
        writeNewline( pageStream );
        pageStream.writeASCII( "<head>" );
        writeNewline( pageStream );

        writeMetaTags();

        pageStream.writeASCII( "<style type=\"text/css\">" );
        writeNewline( pageStream );
        layout.writeStyles( pageStream );
        writeNewline( pageStream );
        pageStream.writeASCII( "</style>" );
        writeNewline( pageStream );
        pageStream.writeASCII( "<script type=\"text/javascript\">" );
        // The permissions variable is emitted only into the first page's script.
        if( pageNumber == 1 )
        {
            DocumentMetaData metaData = getMetaData();
            writeNewline( pageStream );
            pageStream.writeASCII( "var permissions={allowprint:" );
            pageStream.writeASCII( Boolean.toString( metaData.isPrintingEnabled() ) );
            pageStream.writeASCII( ",enabledFormats:" );
            // A failure while writing the formats is logged and writing continues, so the closing
            // "};" is still emitted.
            try
            {
                String[] enabledFormats = metaData.getEnabledFormats();
                if( enabledFormats == null )
                {
                    pageStream.writeASCII( "null" );
                }
                else
                {
                    new Json().toJson( enabledFormats, pageStream );
                }
            } catch( IOException e )
            {
                BaseUtils.error( e.getMessage() );
            }
            pageStream.writeASCII( "};" );
            writeNewline( pageStream );
        }
        try
        {
            // Both scripts are copied inline into the page; if a resource is missing, the
            // exception is logged, any remaining script is skipped and the page is still
            // completed.
            writeResource( "viewer/helper/events.js", pageStream );
            writeResource( "viewer/page.js", pageStream );
        } catch( IOException e )
        {
            BaseUtils.error( e.getMessage() );
        }
        pageStream.writeASCII( "</script>" );
        pageStream.writeASCII( "</head>" );
        writeNewline( pageStream );
        pageStream.writeASCII( "<body" );
        // The body class carries the page number, e.g. class="page3" on the third page.
        pageStream.writeASCII( " class=\"page" + pageNumber + "\">" );
        writeNewline( pageStream );

        // write the layout code for the page
        layout.getBodyPrefix().writeTo( pageStream );
        layout.writeLayout( pageStream, false, true );
        // Cleared after use so its content is not repeated in the next page's body.
        layout.getBodyPrefix().reset();

        writeNewline( pageStream );
        pageStream.writeASCII( "</body>" );
        writeNewline( pageStream );
        pageStream.writeASCII( "</html>" );

        // resourceStream already holds the entries stored during this page, so the HTML entry
        // comes after its images and attachments.
        writeEntry( pageNumber + ".html", pageStream.toByteArray(), resourceStream );

        // -1 asks storePage to append a new page instead of replacing an existing one.
        storePage( resourceStream, -1 );
        pageStream.reset();

        // prepare next page
        layout.clearPage();
        // Resets the layout so the next page starts empty.
        layout.resetPage();
    }

    @Override
    public void endDocument() throws ReportException
    {
        // In combined mode this is the only place the HTML page is written, after every page has
        // been laid out.
        if( combinedPage )
        {
            writeHtmlPage();
        }
        super.endDocument();

        // Empty url values are removed from the group tree before it is wrapped together with the
        // page count, page size and metadata.
        String filteredGroupTree = stripUrlEntries( groupTree != null ? groupTree.toJson() : "[]" );
        String grouptreeData = buildGroupTreeJson( filteredGroupTree, pageNumber );
        // The last page's buffer has already been stored, so the same stream is cleared and reused
        // for the document-level entries.
        resourceStream.setLength( 0 );
        writeEntry( "0.json", BaseUtils.getBytesUTF8( grouptreeData ), resourceStream );
        try (MemoryStream jsStream = new MemoryStream())
        {
            jsStream.writeASCII( "var groupTreeJson=" );
            Json jsonWriter = new Json();
            StringBuilder groupTreeStringBuilder = new StringBuilder();
            // The JSON text is serialized again as a JSON string, so 0.js assigns a string literal
            // holding the JSON, not an object literal.
            jsonWriter.toJson( grouptreeData, groupTreeStringBuilder );
            jsStream.write( BaseUtils.getBytesUTF8( groupTreeStringBuilder.toString() ) );
            jsStream.writeASCII( ";" );
            writeEntry( "0.js", jsStream.toByteArray(), resourceStream );
        } catch( IOException e )
        {
            // Any I/O failure while building the script entry is turned into a ReportException.
            throw new ReportException( "Memory Stream unexpectedly aborted.", -1 );
        }
        // The thumbnail is added only for zipped output and only when metadata supplies one.
        if( zipped )
        {
            byte[] thumbnailData = getMetaData().getThumbnailData();

            if( thumbnailData != null )
            {
                // add thumbnail to the ZIP file
                writeEntry( "thumbnail.png", thumbnailData, resourceStream );
            }
        }
        // All document-level entries go to the pages store together, in one call.
        getPages().setGroupTree( resourceStream.toByteArray() );
    }

    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean isLandscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin ) throws ReportException
    {
        super.setPageLayout( pageWidth, pageHeight, isLandscape, topMargin, leftMargin, bottomMargin, rightMargin );
        // The values are kept for getLayoutHeight, buildGroupTreeJson and the margin getters.
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
    }

    /**
     * Return the currently built page number.
     *
     * @return the current page number
     */
    String getPageNumberText()
    {
        return String.valueOf( pageNumber );
    }

    /**
     * Write newline.
     *
     * @param stream the data buffer
     */
    public static void writeNewline( MemoryStream stream )
    {
        // Writes a single LF byte (10), never CRLF.
        stream.write( 10 );
    }

    /**
     * Restituisce l'altezza della pagina;
     *
     * @return l'altezza della pagina attualmente in lavorazione.
     */
    public int getPageHeight()
    {
        return pageHeight;
    }

    /**
     * Restituisce l'altezza attuale necessaria per la/le pagine visualizzare passate
     * come "discese".
     *
     * @return l'altezza del/dei layout di pagina quale concatenazione unica.
     */
    public int getLayoutHeight()
    {
        // In single or concat layout, returns the content height plus the top and bottom margins,
        // but never less than one page. For example, content 30000 with margins 500 and 500 on a
        // page 16838 high gives 31000. Otherwise it returns the plain page height.
        return singleLayout || concatLayout ? Math.max( layout.getContentHeight() + topMargin + bottomMargin,
                                                        pageHeight ) : pageHeight;
    }

    /**
     * Restituisce la larghezza attuale essere visualizzare.
     *
     * @return la larghezza requisita minima per la singola pagina eseguita.
     */
    public int getPageWidth()
    {
        return pageWidth;
    }

    @Override
    public @Nonnull WriterCapabilities getCapabilities()
    {
        return capabilities;
    }

    private void writeMetaTags()
    {
        DocumentMetaData metaData = getMetaData();
        pageStream.writeASCII( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>" );
        // The charset meta tag is always written; the other tags only when metadata exists, and
        // each is skipped when its value is blank.
        if( metaData != null )
        {
            writeMetaTag( "title", metaData.getTitle() );
            writeMetaTag( "keywords", metaData.getKeyWords() );
            writeMetaTag( "subject", metaData.getSubject() );
            writeMetaTag( "template", metaData.getTemplate() );
            writeMetaTag( "comments", metaData.getComments() );
            writeDateMetaTag( "createTime", metaData.getPrintTime() );
            writeMetaTag( "generator", "i-net Clear Reports" );
        }
    }

    private void writeMetaTag( String tag, String value )
    {
        // Null, empty or whitespace-only values produce no tag at all.
        if( (value == null) || (value.trim().length() == 0) )
        {
            return;
        }
        pageStream.writeASCII( "<meta name=\"" + tag + "\" content=\"" + escapeAttribute( value ) + "\" />" );
        writeNewline( pageStream );
    }

    /**
     * Escapes the characters that would break a double quoted HTML attribute value.
     *
     * @param value the raw value
     * @return the escaped value
     */
    private static String escapeAttribute( String value )
    {
        // Replaces the four characters that could end or break a double-quoted attribute; for
        // example Q&A "x" becomes Q&amp;A &quot;x&quot;. Single quotes stay unchanged because the
        // attribute is always written in double quotes.
        StringBuilder sb = new StringBuilder( value.length() );
        for( int i = 0; i < value.length(); i++ )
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
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    private void writeDateMetaTag( String tag, Date date )
    {
        if( date == null )
        {
            return;
        }
        // ISO8601;
        String value = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" ).format( date );
        writeMetaTag( tag, value );
    }

    /**
     * Returns the stored name of an image, writing it first if its tag is unknown. A tag already
     * in imageFileNames returns its name at once, even when image is null. Otherwise missing bytes
     * are PNG-encoded, SVG data gets a viewBox and the entry is written. It returns "" when there
     * is no image or encoding yields nothing. The map is never cleared, so a tag reused on a later
     * page points to the entry stored with the earlier page.
     */
    String storeImage( String tag, Image image, byte[] data )
    {
        String imageName = tag != null ? imageFileNames.get( tag ) : null;
        if( imageName == null )
        {
            if( image == null )
            {
                return "";
            }
            if( data == null )
            {
                data = PNGEncoder.getPNGImageData( image );
            }
            if( data == null )
            {
                return "";
            }
            String mime = MimeTypes.getMimeTypeFromData( data );
            boolean isSvg = mime == "image/svg+xml" || mime == "text/xml; charset=utf-8";
            String suffix = isSvg ? ".svg" : ".png";
            if ( isSvg )
            {
                data = addSvgViewBox( data );
            }
            // For example, the first image stored on page 2 is named "2-1.png", or "2-1.svg" for
            // SVG.
            imageName = String.valueOf( pageNumber ) + "-" + (++imageCounter) + suffix;
            writeEntry( imageName, data, resourceStream );
            // Only the returned and cached name gets the prefix; the entry itself keeps the plain
            // name.
            if( urlPrefix != null )
            {
                imageName = urlPrefix + imageName;
            }
            if( tag != null )
            {
                imageFileNames.put( tag, imageName );
            }
        }
        return imageName;
    }

    /**
     * Like storeImage, but the caller supplies the encoded bytes and a suffix. A null suffix
     * becomes "png", and only exactly "svg" triggers the viewBox adjustment.
     */
    String storeImageData( String tag, String suffix, byte[] data )
    {

        String imageName = tag != null ? imageFileNames.get( tag ) : null;
        if( imageName != null )
        {
            return imageName;
        }
        if( data == null )
        {
            return "";
        }
        if("svg".equals( suffix )) {
            data = addSvgViewBox( data );
        }
        // For example, suffix "gif" for the third image on page 4 gives "4-3.gif".
        imageName = String.valueOf( pageNumber ) + "-" + (++imageCounter) + '.' + (suffix != null ? suffix : "png");
        writeEntry( imageName, data, resourceStream );
        if( urlPrefix != null )
        {
            imageName = urlPrefix + imageName;
        }
        if( tag != null )
        {
            imageFileNames.put( tag, imageName );
        }
        return imageName;
    }

    @Override
    public void addAttchment( @Nonnull String fileName, byte @Nonnull [] data, @Nullable String additionalWriterOptions )
    {
        // Attachments go into the current page's resource buffer, so they are stored with that
        // page. The writer options are not used.
        writeEntry( fileName, data, resourceStream );
    }

    public static void debugLog( String cat, String message )
    {
        // debug output is disabled
    }

    /**
     * -1 appends the buffer as a new page; any other value replaces the data of that page index.
     */
    private void storePage( MemoryStream stream, int page )
    {
        //store page data
        if( page == -1 )
        {
            getPages().addPage( stream.toByteArray() );
        }
        else
        {
            getPages().setPageData( stream.toByteArray(), page );
        }
    }

    /**
     * Write a named entry with its length prefixed name and data to the given stream.
     *
     * @param fileName the file name
     * @param data     the data to write
     * @param stream   the target stream
     */
    private static void writeEntry( String fileName, byte[] data, MemoryStream stream )
    {
        //write file name
        byte[] fileNameData = BaseUtils.getBytesUTF8( fileName );
        // Entry layout: name length, UTF-8 name bytes, data length, data bytes, with both lengths
        // written by writeInverseInt; for example, the name "1.html" is prefixed with 6.
        stream.writeInverseInt( fileNameData.length );
        stream.write( fileNameData );

        //write file data
        stream.writeInverseInt( data.length );
        stream.write( data );
    }

    /**
     * Returns the file name from the "report" property, with the directory part (either slash
     * style) and a trailing ".rpt" removed; for example, "reports/sales.rpt" gives "sales". It
     * returns null when the properties or the property are missing, when the value contains no
     * separator at all, or when the value ends with one.
     */
    public static @Nullable String getReportName( @Nullable Properties props )
    {
        if( props == null )
        {
            return null;
        }

        String report = props.getProperty( "report" );
        if( report != null )
        {
            int idx = Math.max( report.lastIndexOf( "/" ), report.lastIndexOf( '\\' ) );
            if( idx == -1 || idx == report.length() - 1 )
            {
                return null;
            }

            report = report.substring( idx + 1 );
            if( report.endsWith( ".rpt" ) )
            {
                report = report.substring( 0, report.length() - 4 );
            }
        }
        return report;
    }

    @Override
    public void setUserProperties( @Nullable Properties props )
    {
        super.setUserProperties( props );
        if( props == null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "html export: user properties not defined" );
            }
        }
        else
        {
            // layout
            String layout = props.getProperty( "layout" );
            if( layout != null )
            {
                // Values are compared case-sensitively. Any value other than "single" or "concat"
                // keeps one HTML page per report page. The flags take effect at the next
                // startPage.
                if( layout.equals( "single" ) )
                {
                    singleLayout = true;
                    ((HtmlWriterCapabilities)capabilities).setSingleLayout( singleLayout );
                    this.layout.enableCombinedLayout();
                }
                else if( layout.equals( "concat" ) )
                {
                    concatLayout = true;
                    this.layout.enableCombinedLayout();
                }
            }
        }
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Report name is provided by user and checked before rendering. Also we're just reading the file name" )
    private String buildGroupTreeJson( String grouptreeData, int pageCount )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "{\"grouptreeData\":" );
        if( grouptreeData != null )
        {
            sb.append( grouptreeData );
        }
        sb.append( ',' ).append( " \"pageCount\":" );
        sb.append( '\"' ).append( String.valueOf( pageCount ) ).append( '\"' );
        // Example for a page 11906 by 16838 units: bw = round(793.7) = 794 and bh = 1123. Dividing
        // by 566.92914 gives the centimetre value the code labels "cm", and multiplying by 10
        // gives millimetres, so iw = 210 and ih = 297.
        int bw = Math.round( pageWidth / 15f );
        int bh = Math.round( pageHeight / 15f );
        int iw = Math.round( pageWidth / 566.92914f * 10 );
        int ih = Math.round( pageHeight / 566.92914f * 10 );

        // In combined layout the height grows to the content plus the top and bottom margins, but
        // never shrinks below one page.
        if( singleLayout || concatLayout )
        {
            bh = Math.max( Math.round( (layout.getContentHeight() + topMargin + bottomMargin) / 15f ), bh );
            ih = Math.max( Math.round( (layout.getContentHeight() + topMargin + bottomMargin) / 566.92914f * 10 ), ih );
        }

        sb.append( ',' ).append( " \"page\":{\"width\":\"" ).append( String.valueOf( bw ) ).append( '\"' );
        sb.append( ',' ).append( " \"height\":\"" ).append( String.valueOf( bh ) ).append( '\"' );
        sb.append( ',' ).append( " \"print\":{\"width\":\"" ).append( String.valueOf( iw ) ).append( "mm\"" );
        sb.append( ',' ).append( " \"height\":\"" ).append( String.valueOf( ih ) ).append( "mm\"" );
        sb.append( ',' ).append( " \"margin\":{\"left\":\"" ).append( String.valueOf( (leftMargin / 566.92914f) ) ).append( "cm\"" );
        sb.append( ',' ).append( " \"right\":\"" ).append( String.valueOf( (rightMargin / 566.92914f) ) ).append( "cm\"" );
        sb.append( ',' ).append( " \"bottom\":\"" ).append( String.valueOf( (bottomMargin / 566.92914f) ) ).append( "cm\"" );
        sb.append( ',' ).append( " \"top\":\"" ).append( String.valueOf( (topMargin / 566.92914f) ) ).append( "cm\"" );
        // The three braces close, in order, the margin, print and page objects; print sits inside
        // page and margin inside print.
        sb.append( '}' );
        sb.append( '}' );
        sb.append( '}' );
        DocumentMetaData metaData = getMetaData();
        // Each property is added only when it is non-empty, so the JSON contains only the metadata
        // that is present.
        appendJsonProperty( sb, "title", metaData.getTitle() );
        appendJsonProperty( sb, "author", metaData.getAuthor() );
        appendJsonProperty( sb, "subject", metaData.getSubject() );
        appendJsonProperty( sb, "keywords", metaData.getKeyWords() );
        appendJsonProperty( sb, "comments", metaData.getComments() );
        // A report name from the properties gets ".rpt" appended again. Otherwise the file name is
        // taken from the path of the report URL.
        String reportName = getReportName( getProperties() );
        if( reportName != null )
        {
            appendJsonProperty( sb, "report", reportName + ".rpt" );
        }
        else if( metaData.getReportURL() != null )
        {
            appendJsonProperty( sb, "report", new File( metaData.getReportURL().getFile() ).getName() );
        }
        if( metaData.getPrintTime() != null )
        {
            // The creation time is written as a string of epoch milliseconds.
            appendJsonProperty( sb, "created", "" + metaData.getPrintTime().getTime() );
        }

        String isPageLimitExceeded = getPages() != null && getPages().isPageLimitExceeded() ? "true" : "false";
        // Written as the quoted string "true" or "false", not as a JSON boolean.
        sb.append( ',' ).append( "\"isPageLimitExceeded\":\"" ).append( isPageLimitExceeded ).append( '\"' );
        sb.append( '}' );

        return sb.toString();
    }

    private void appendJsonProperty( StringBuilder sb, String key, String value )
    {
        if( StringFunctions.isEmpty( value ) )
        {
            return;
        }
        // A comma comes first, so this needs at least one earlier property; the key is inserted as
        // given, and only the value is JSON-encoded.
        sb.append( ',' ).append( "\"" + key + "\":" );
        new Json().toJson( value, sb );
    }

    GroupTree getGroupTree()
    {
        if( groupTree == null )
        {
            groupTree = new DefaultGroupTree();
        }
        return groupTree;
    }

    int getLeftMargin()
    {
        return leftMargin;
    }

    int getTopMargin()
    {
        return topMargin;
    }

    int getRightMargin()
    {
        return rightMargin;
    }

    int getBottomMargin()
    {
        return bottomMargin;
    }

    /**
     * Legge un file ausiliario e lo aggiunge allo stream.
     *
     * @param path      percorso della risorsa (relativo a questa classe).
     * @param pageStream dump al quale aggiungere la risorsa.
     * @throws IOException per problemi di IO.
     */
    static void writeResource( @Nonnull String path, MemoryStream pageStream ) throws IOException
    {
        // The path has no leading slash, so Class.getResource resolves it relative to this class's
        // package.
        URL url = HtmlDocumentWriter.class.getResource( path );
        if( url == null )
        {
            throw new FileNotFoundException( "resource: " + path + " not found" );
        }
        pageStream.write( IOFunctions.getFileBuffer( url ) );
    }

    /**
     * Removes every `,"url":""` (an empty url value) and keeps non-empty urls; for example
     * {"n":"A","url":""} becomes {"n":"A"}. At a match, nextQuote is the character after the
     * opening quote. If that is a quote, the value is empty: the text before the comma is kept and
     * copying resumes after the closing quote. If nothing was removed, the input is returned
     * unchanged.
     */
    private String stripUrlEntries( String grouptreeData )
    {
        StringBuilder sb = new StringBuilder();
        int index = -6;
        int lastIndex = 0;
        while( (index = grouptreeData.indexOf( ",\"url\":\"", index + 6 )) != -1 )
        {
            int nextQuote = index + urlMarkerLength;
            if( nextQuote < grouptreeData.length() && grouptreeData.charAt( nextQuote ) == '"' )
            {
                sb.append( grouptreeData.substring( lastIndex, index ) );
                lastIndex = nextQuote + 1;
            }
        }
        if( lastIndex != 0 )
        {
            sb.append( grouptreeData.substring( lastIndex, grouptreeData.length() ) );
            grouptreeData = sb.toString();
        }
        return grouptreeData;
    }

    /**
     * Adds a viewBox attribute to SVG if one is missing but width and height are set,
     * and a preserveAspectRatio attribute if one is missing.
     */
    static byte[] addSvgViewBox( byte[] data )
    {
        // Only the first "<svg" tag up to its first '>' is examined; the rest of the document is
        // copied as is.
        String svg = new String( data, StandardCharsets.UTF_8 );
        int svgStart = svg.indexOf( "<svg" );
        if( svgStart < 0 )
        {
            return data;
        }
        int svgEnd = svg.indexOf( '>', svgStart );
        if( svgEnd < 0 )
        {
            return data;
        }
        String svgTag = svg.substring( svgStart, svgEnd + 1 );
        // Plain substring tests, so any occurrence of the text inside the tag counts as present.
        boolean hasViewBox = svgTag.contains( "viewBox" );
        boolean hasPreserveAspectRatio = svgTag.contains( "preserveAspectRatio" );
        StringBuilder additions = new StringBuilder();
        if( !hasViewBox )
        {
            Double w = parseSvgDimension( svgTag, "width" );
            Double h = parseSvgDimension( svgTag, "height" );
            // Without a viewBox and with usable width and height missing, the data is returned
            // untouched, and preserveAspectRatio is not added either.
            if( w == null || h == null || w <= 0 || h <= 0 )
            {
                return data;
            }
            // For example, width="100px" height="50.5" gives viewBox="0 0 100 50.5".
            additions.append( " viewBox=\"0 0 " ).append( formatDouble( w ) ).append( ' ' ).append( formatDouble( h ) ).append( '"' );
        }
        if( !hasPreserveAspectRatio )
        {
            additions.append( " preserveAspectRatio=\"none\"" );
        }
        if( additions.length() == 0 )
        {
            return data;
        }
        StringBuilder result = new StringBuilder( svg.length() + additions.length() );
        // The additions go right after "<svg", before the existing attributes: <svg width="100"
        // height="50"> becomes <svg viewBox="0 0 100 50" preserveAspectRatio="none" width="100"
        // height="50">.
        result.append( svg, 0, svgStart + 4 ); // "<svg"
        result.append( additions );
        result.append( svg, svgStart + 4, svg.length() );
        return result.toString().getBytes( StandardCharsets.UTF_8 );
    }

    private static @Nullable Double parseSvgDimension( String svgTag, String attribute )
    {
        // Tries a double-quoted value first, then a single-quoted one.
        int idx = svgTag.indexOf( attribute + "=\"" );
        char quote = '"';
        if( idx < 0 )
        {
            idx = svgTag.indexOf( attribute + "='" );
            quote = '\'';
        }
        if( idx < 0 )
        {
            return null;
        }
        // Skips the attribute name, the '=' and the opening quote.
        int start = idx + attribute.length() + 2;
        int end = svgTag.indexOf( quote, start );
        if( end < 0 )
        {
            return null;
        }
        String value = svgTag.substring( start, end ).trim();
        // strip unit suffix like "px", "pt", "%"
        value = value.replaceAll( "[a-zA-Z%]+$", "" ).trim();
        try
        {
            return Double.valueOf( value );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

    private static String formatDouble( double d )
    {
        // Whole numbers are printed without ".0", e.g. 100.0 as "100", while 50.5 stays "50.5".
        if( d == (long)d )
        {
            return Long.toString( (long)d );
        }
        return Double.toString( d );
    }
}
