/*
 * Image export for the formats png, jpeg, jpg, bmp and gif. It builds the export dialog, maps a
 * format to its MIME type and client command, and hands page rendering to an ImageDocumentWriter
 * for that format. The dialog's convertUiModelToServerModel override keeps only the size field
 * that the "imgsize" radio button picks and turns the background colour into an ABGR number
 * string. The validator then rejects sizes that are not positive integers and backgrounds that are
 * not integers. exportPageToClient takes the rendered pages from the cache and sends one page as
 * it is, or several pages as a zip archive.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.util.ColorUtils;
import com.inet.report.Engine;
import com.inet.report.ReportRenderer;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.MimeTypeCommand;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.java.ImageDocumentWriter;
import com.inet.report.util.WebUtils;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Provides some write operations of a IRDocumentWriter to export the Document to a image format 
 */
@SuppressWarnings("serial")
public class ImageRendererFactory implements RendererFactory
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "image";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine parentEngine )
    {
        // Any format outside getSupportedFormats gets no dialog, so callers must handle a null
        // result.
        if( !getSupportedFormats().contains( exportFormat ) )
        {
            return null;
        }
        UIBuilder exportSettings = new UIBuilder( EXPORT_DIALOG_MSG, "export." )
        {

            @Override
            public void convertUiModelToServerModel( @Nonnull Map<String, Object> values,
                                                     @Nullable Map<String, Object> oldValues )
            {
                // The base conversion runs first, and the cleanup below then works on the map it
                // produced.
                super.convertUiModelToServerModel( values, oldValues );

                // Cleanup of width and height depending on radio button - or convert to string if valid.
                // Remove zoom if unused.
                switch( String.valueOf( values.getOrDefault( "imgsize", "" ) ) )
                {
                    // Only the field that belongs to the chosen radio option survives. For "width"
                    // with 800, the map keeps width "800" and drops zoom and height, so the
                    // validator sees at most one size key.
                    case "zoom" -> {
                        values.remove( "width" );
                        values.remove( "height" );
                    }
                    case "width" -> {
                        Object width = values.get( "width" );
                        if( width != null )
                        {
                            values.put( "width", String.valueOf( width ) );
                        }
                        else
                        {
                            // A missing width under the "width" option is reported to the client
                            // instead of silently falling back to zoom.
                            throw new ClientMessageException( RendererFactory.EXPORT_DIALOG_MSG.getMsg( "export.width.invalid" ) );
                        }
                        values.remove( "zoom" );
                        values.remove( "height" );
                    }
                    case "height" -> {
                        Object height = values.get( "height" );
                        if( height != null )
                        {
                            values.put( "height", String.valueOf( height ) );
                        }
                        else
                        {
                            throw new ClientMessageException( RendererFactory.EXPORT_DIALOG_MSG.getMsg( "export.height.invalid" ) );
                        }
                        values.remove( "zoom" );
                        values.remove( "width" );
                    }
                    // An absent or unknown "imgsize" value removes all three size keys, leaving
                    // sizing to the renderer's own defaults.
                    default -> {
                        values.remove( "zoom" );
                        values.remove( "width" );
                        values.remove( "height" );
                    }
                }

                // Convert background color to abgr.
                Object background = values.get( "background" );
                if( background != null )
                {
                    try
                    {
                        // The HTML colour string is replaced by the decimal string of its ABGR
                        // value, which is the form the validator's Integer.parseInt check accepts.
                        values.put( "background",
                                    String.valueOf( ColorUtils.convertHtmlColorToAbgr( String.valueOf( background ) ) ) );
                    }
                    catch( Exception e )
                    {
                        // Any failure while converting, not only a format error, is reported as an
                        // invalid background.
                        throw new ClientMessageException( RendererFactory.EXPORT_DIALOG_MSG.getMsg( "export.background.invalid" ) );
                    }
                }
            }
        };

        // The validator only reads width, height and background. A key that is absent is not
        // checked at all.
        exportSettings.validator( map -> {
            Object widthObj = map.get( "width" );
            Object heightObj = map.get( "height" );
            // Height is checked only when width is absent. This matches the conversion step, which
            // never leaves both keys in the map.
            if( widthObj != null )
            {
                boolean error = true;
                try
                {
                    int width = Integer.parseInt( String.valueOf( widthObj ) );
                    // The error flag starts as true and only a parsed value above zero clears it.
                    // "0" and "-5" fail here, and "abc" fails through the NumberFormatException.
                    error = width <= 0;
                }
                catch( NumberFormatException ex )
                {
                    // error is true already
                }
                if( error )
                {
                    throw new ClientMessageException( EXPORT_DIALOG_MSG.getMsg( "export.width.invalid" ) );
                }
            }
            else if( heightObj != null )
            {
                boolean error = true;
                try
                {
                    int height = Integer.parseInt( String.valueOf( heightObj ) );
                    error = height <= 0;
                }
                catch( NumberFormatException ex )
                {
                    // error is true already
                }
                if( error )
                {
                    throw new ClientMessageException( EXPORT_DIALOG_MSG.getMsg( "export.height.invalid" ) );
                }
            }

            Object backgroundObj = map.get( "background" );
            if( backgroundObj != null )
            {
                try
                {
                    // The parsed value is thrown away: the call only proves that the value fits
                    // into an int.
                    Integer.parseInt( String.valueOf( backgroundObj ) );
                }
                catch( Exception e )
                {
                    throw new ClientMessageException( EXPORT_DIALOG_MSG.getMsg( "export.background.invalid" ) );
                }
            }
        } );

        // settings section
        UIGroup settings = exportSettings.group( "settings.title" );

        // The radio keys "zoom", "width" and "height" must match the switch cases in
        // convertUiModelToServerModel.
        UIProperty<String> imgSize = settings.radiobutton().createFromKeys( "imgsize",
                                                                            List.of( "zoom", "width",
                                                                                     "height" ) );
        exportSettings.defaultValue( imgSize, "zoom" );
        List<SelectOption> zoomOptions = List.of( new SelectOption( "200%", "200%" ),
                                                  new SelectOption( "150%", "150%" ),
                                                  new SelectOption( "100%", "100%" ),
                                                  new SelectOption( "75%", "75%" ),
                                                  new SelectOption( "50%", "50%" ),
                                                  new SelectOption( "25%", "25%" ),
                                                  new SelectOption( "10%", "10%" ) );
        // The zoom values keep their "%" sign, for example "75%", and are passed on as they are.
        // The size branches only convert width and height to strings.
        UIProperty<String> zoomSelect = settings.select().options( "zoom",
                                                                   EXPORT_DIALOG_MSG.getMsg( "export.zoom.field" ),
                                                                   EXPORT_DIALOG_MSG.getMsg( "export.zoom.tooltip" ),
                                                                   zoomOptions );
        // Zoom, width and height fields are each shown only when the radio button has the matching
        // value, so only one size input is visible at a time.
        zoomSelect.visibleWhen( imgSize, UIConditionOperator.EQ, "zoom" );
        exportSettings.defaultValue( zoomSelect, "100%" );

        // width
        settings.input().fixedNumber( "width", EXPORT_DIALOG_MSG.getMsg( "export.width.field" ),
                                     EXPORT_DIALOG_MSG.getMsg( "export.width.tooltip" ) )
                .visibleWhen( imgSize, UIConditionOperator.EQ, "width" );
        // height
        settings.input().fixedNumber( "height", EXPORT_DIALOG_MSG.getMsg( "export.height.field" ),
                                      EXPORT_DIALOG_MSG.getMsg( "export.height.tooltip" ) )
                .visibleWhen( imgSize, UIConditionOperator.EQ, "height" );

        // background color
        settings.chooser().color( "background", true );

        return exportSettings;
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.img" );
    }

    @Override
    public @Nullable String getDisplayName( String exportformat )
    {
        // "jpg" gets no display name, while "jpeg" is shown as "JPEG". Every other format is shown
        // as its upper-case name, for example "png" becomes "PNG".
        return "jpg".equals( exportformat ) ? null : exportformat.toUpperCase();
    }

    @Override
    public List<String> getSupportedFormats()
    {
        return List.of( "png", "jpeg", "jpg", "bmp", "gif" );
    }

    @Override
    public @Nonnull ReportRenderer<?> getRendererDocument( @Nonnull Engine parentEngine,
                                                           @Nonnull String exportFormat )
    {
        // jpeg is rendered as jpg
        if( exportFormat.equals( "jpeg" ) )
        {
            // The parameter is reassigned, so the default implementation below only ever receives
            // "jpg" for JPEG output.
            exportFormat = "jpg";
        }

        return RendererFactory.super.getRendererDocument( parentEngine, exportFormat );
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        return new ImageDocumentWriter( exportFormat );
    }

    @Override
    public @Nonnull String getMimeType( @Nonnull String exportFormat )
    {
        // Both "jpeg" and "jpg" map to image/jpeg. The "jpeg" branch is still reached by callers
        // such as getToClientCmd("jpeg"), which do not go through getRendererDocument.
        if( exportFormat.equals( "png" ) )
        {
            return "image/png";
        }
        if( exportFormat.equals( "jpeg" ) )
        {
            return "image/jpeg";
        }
        if( exportFormat.equals( "jpg" ) )
        {
            return "image/jpeg";
        }
        if( exportFormat.equals( "bmp" ) )
        {
            return "image/bmp";
        }
        if( exportFormat.equals( "gif" ) )
        {
            return "image/gif";
        }

        // Unsupported formats fail here, and this includes getToClientCmd, which calls this method
        // first.
        throw new IllegalArgumentException( "Unknown image export format: " + exportFormat ); //$NON-NLS-1$
    }

    @Override
    public @Nonnull ToClientCmd getToClientCmd( @Nonnull String exportFormat )
    {
        // The MIME type is resolved once, so an unknown format throws before a command is created,
        // and the anonymous command just returns the captured value.
        String mimeType = getMimeType( exportFormat );
        return new MimeTypeCommand()
        {

            @Override
            public @Nonnull String getMimeType()
            {
                return mimeType;
            }

        };
    }

    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "file to get the name" )
    public void exportPageToClient( @Nonnull Cache cache, int sessionId, int pageCount,
                                    @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                                    @Nonnull OutputStream out, @Nonnull ReportCacheKey reportCacheKey,
                                    @Nonnull String httpContentType, @Nullable String fileName,
                                    @Nonnull Properties parameters ) throws Exception
    {
        // The "export_fmt" parameter is required even for a single page, where it is not used. For
        // several pages it becomes the file extension of each zip entry.
        String suffix = Objects.requireNonNull( parameters.getProperty( "export_fmt" ) );
        if( pageCount == 1 )
        {
            // The wait limit passed is 10 * 60 * 1000 = 600000. The page's bytes are written
            // unchanged, with their length as the content length.
            byte[] data = cache.getPageAndWait( reportCacheKey, 1, 10 * 60 * 1000 );
            WebUtils.sendHeader( req, res, parameters, HttpServletResponse.SC_OK, data.length, httpContentType );
            out.write( data );
        }
        else
        {
            // The archive's size is not known before the pages are compressed, so -1 is passed as
            // the length. A pageCount of zero or less also ends up here and yields a zip with no
            // entries.
            WebUtils.sendHeader( req, res, parameters, HttpServletResponse.SC_OK, -1, "application/zip" );

            // The fileName argument is overwritten by the report name, and the download name is
            // only set when that name is not null.
            fileName = HtmlDocumentWriter.getReportName( parameters );
            if( fileName != null )
            {
                ServletUtils.setContentDisposition( res, fileName + ".zip", false );
            }

            ZipOutputStream zip = new ZipOutputStream( out );
            for( int i = 1; i <= pageCount; i++ )
            {
                // Entries are numbered from 1, so three png pages become "1.png", "2.png" and
                // "3.png". Each page is fetched from the cache right before its entry is written.
                zip.putNextEntry( new ZipEntry( i + "." + suffix ) );
                byte[] data = cache.getPageAndWait( reportCacheKey, i, 10 * 60 * 1000 );
                zip.write( data );
                zip.closeEntry();
            }
            // Closing the ZipOutputStream writes the archive's central directory and also closes
            // the response stream passed in as out.
            zip.close();
        }
    }

}
