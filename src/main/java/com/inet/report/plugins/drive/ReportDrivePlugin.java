/*
 * Wires the reporting features into the drive web GUI. registerExtension must run first. When the
 * remotegui plugin is loaded, it registers the client script bundles, the render context menu
 * entry, the handlers for report and zipped HTML files, and the sprite styles, and it keeps the
 * first script bundle in combinedFile. init then attaches runtime data to that bundle, which
 * builds the renderreportextension.js script with a JSON list of output formats. The drive
 * permission checker and the EXECUTE permission type are registered whether or not remotegui is
 * loaded.
 */
package com.inet.report.plugins.drive;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.theme.server.ThemeResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the bundle created in registerExtension in an instance field, so init only adds the format
 * script when it is called on the same instance.
 */
public class ReportDrivePlugin
{

    /**
     * Set only when remotegui is loaded. It stays null otherwise, and init then adds nothing.
     */
    private CombinedFile combinedFile;

    /**
     * Read inside getDataStream rather than once at init, so the configured default format at that
     * moment decides which entry comes first.
     */
    private static final ConfigValue<String> defaultFormatConfig = new ConfigValue<>( ConfigKey.DEFAULT_RENDERING_FORMAT );

    /**
     * Register the drive file handler and the context menu extension for the drive viewer.
     * 
     * @param spm the server plugin manager
     */
    public void registerExtension( ServerPluginManager spm )
    {
        // Every web GUI part depends on the remotegui plugin. Without it, only the two permission
        // registrations at the end take place.
        if( spm.isPluginLoaded( "remotegui" ) )
        {
            combinedFile = new CombinedFile( "application/x-javascript; charset=utf-8" );
            // register i18n messages from client
            combinedFile.addMessages( new I18nMessages( "com.inet.report.plugins.drive.client.i18n.LanguageResources", ReportDrivePlugin.class ) );
            // This bundle and the zipped HTML bundle below are both registered for remotegui under
            // the name drive.js. Only this first one receives the i18n messages and the format
            // script added in init.
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "drive.js", combinedFile ) );

            //CR open plugin
            spm.register( ContextMenuExtension.class, new RenderReportContextMenu() );
            spm.register( DriveFileTypeHandler.class, new ReportFileDriveHandler() );
            
            //HTML-Zip open plugin
            CombinedFile combinedFileForHtmlZip = new CombinedFile( "application/x-javascript; charset=utf-8" );
            // The leading slash makes the path absolute, so it resolves from the class loader root
            // rather than from the package of ReportDrivePlugin.
            combinedFileForHtmlZip.add( ReportDrivePlugin.class, "/com/inet/report/plugins/drive/client/js/htmlreportextension.js" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "drive.js", combinedFileForHtmlZip ) );

            spm.register( ContextMenuExtension.class, new FormulaUtils() );
            spm.register( DriveFileTypeHandler.class, new ReportZipDriveHandler() );
           
            
            //CR open plugin css sprites
            CombinedFile cfSprite = new CombinedFile( "text/css" );
            cfSprite.add( getClass(), "/com/inet/report/plugins/drive/client/css/cr-drive-plugin-sprites.css" );
            spm.register( CombinedFileDescription.class, 
                    new CombinedFileDescription( "remotegui", 108, "defaulttheme.css", cfSprite ) );
            // The less resource is registered only once the theme plugin is loaded, so the rest of
            // this registration does not depend on that plugin.
            spm.runIfPluginLoaded( "theme", () -> new Executable()
            {
                @Override
                public void execute()
                {
                    // Inside the anonymous Executable, getClass() returns the anonymous class, but
                    // the absolute path resolves through the same class loader as
                    // ReportDrivePlugin.
                    spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/report/plugins/drive/client/css/cr-drive-plugin-sprites.less" ) ) );
                }
            } );
        }
        // Registered outside the remotegui check, so the EXECUTE permission type is known even
        // without the web GUI.
        spm.register( PluginPermissionChecker.class, new DriveReportPermissionChecker() );
        spm.register( DrivePermissionType.class, DriveReportPermissionChecker.EXECUTE );
    }

    /**
     * init the javascript with the available formats
     * 
     * @param spm the server plugin manager
     */
    public void init( ServerPluginManager spm )
    {
        // add the available formats for the format combobox
        if( combinedFile != null )
        {
            // Does nothing when registerExtension has not run or remotegui was missing, because
            // combinedFile is then null. The script text is produced on demand by getDataStream.
            combinedFile.addRuntimeData( new FileCombiner.RuntimeData()
            {
                @Override
                public InputStream getDataStream()
                {
                    String defaultFormat = defaultFormatConfig.get();
                    // The TreeMap keeps formats sorted by init format. If two renderers report the
                    // same init format, the display name of the later one wins.
                    Map<String, String> sortedFormats = new TreeMap<>();
                    for( final Map.Entry<String,RendererFactory> requestRendererfactory : RendererFactoryManager.getInstance()
                                                                                                            .getDocumentRenderer() )
                    {
                        RendererFactory renderfactory = requestRendererfactory.getValue();
                        List<String> formats = renderfactory.getSupportedFormats();
                        for( String format : formats )
                        {
                            String initFormat = renderfactory.getInitFormat( format );
                            String displayName = renderfactory.getDisplayName( format );
                            // Formats lacking either an init format or a display name are left out
                            // of the list.
                            if( initFormat != null && displayName != null )
                            {
                                sortedFormats.put( initFormat, displayName );
                            }
                        }
                    }

                    // The insertion-ordered map puts the default first. Example: sorted
                    // {html=HTML, pdf=PDF} with default pdf gives pdf, then html. If the default
                    // is not among the formats, the sorted order is kept as is.
                    Map<String, String> availableFormats = new LinkedHashMap<>();
                    //add default format first 
                    if( sortedFormats.containsKey( defaultFormat ) )
                    {
                        availableFormats.put( defaultFormat, sortedFormats.remove( defaultFormat ) );
                    }
                    availableFormats.putAll( sortedFormats );
                    //create json-string
                    String asString = "'" + new Json().toJson( availableFormats ).replace( "'", "\\'" )  + "'";

                    // The JSON is wrapped in single quotes with its inner single quotes escaped,
                    // so it forms a JavaScript string literal that stands in for the
                    // AVAILABLE_FORMATS entry of the template.
                    Map<String, String> replaceMap = new TreeMap<>();
                    replaceMap.put( "AVAILABLE_FORMATS", asString );
                    // The template path has no leading slash, so it resolves inside the package of
                    // ReportDrivePlugin.
                    try( InputStream inputStream = ReportDrivePlugin.class.getResourceAsStream( "client/js/renderreportextension.js" ) )
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ReplaceOutputStream replaceOutputStream = new ReplaceOutputStream( baos, replaceMap );
                        IOFunctions.copyData( inputStream, replaceOutputStream );
                        // The replacing stream is closed before baos is read, so the copy is
                        // complete when the bytes are taken.
                        replaceOutputStream.close();
                        return new ByteArrayInputStream( baos.toByteArray() );
                    }
                    catch( IOException e )
                    {
                        LogManager.getApplicationLogger().error( e );
                    }
                    // On a read failure, the error is logged and null is returned instead of the
                    // script.
                    return null;
                }
            } );
        }
    }

}
