/*
 * Supplies the PostScript export at three language levels, where the formats "ps", "ps2" and "ps3"
 * stand for levels 1, 2 and 3. The settings dialog offers a level radio button that defaults to 3.
 * Its model converter stores the format that matches the chosen level under "export_fmt".
 * getDocumentWriter turns a format name back into that level for the PostScriptDocumentWriter.
 * getEngineExportFormat reports "ps" for all three, so the level travels only through the format
 * name.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.field.SelectOption;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.report.Engine;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.postscript.PostScriptDocumentWriter;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for page exports to PostScript.
 *
 */
public class PostScriptRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "ps";
    }

    @Override
    public List<String> getSupportedFormats()
    {
        return List.of( "ps", "ps2", "ps3" );
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        // Formats outside ps, ps2 and ps3 get no settings dialog and return null.
        if( !getSupportedFormats().contains( exportFormat ) )
        {
            return null;
        }

        final String defaultLang;
        defaultLang = "3";
        UIBuilder uiBuilder = new UIBuilder(EXPORT_DIALOG_MSG, "export.")
        {
            @Override
            public void convertUiModelToServerModel( @Nonnull Map<String, Object> uiModel,
                                                     @Nullable Map<String, Object> oldModel )
            {
                super.convertUiModelToServerModel( uiModel, oldModel );
                String exportFormatReal = exportFormat;
                // A missing "level" falls back to "3". String.valueOf lets a non-string value,
                // such as the Integer 2, still match the case "2".
                String level = String.valueOf( uiModel.getOrDefault( "level", defaultLang ) );
                // For example, the export format "ps" with level "2" chosen gives exportFormatReal
                // "ps2", and any unknown level text maps to "ps3".
                switch( level )
                {
                    case "1":
                        exportFormatReal = "ps";
                        break;
                    case "2":
                        exportFormatReal = "ps2";
                        break;
                    case "3":
                    default:
                        exportFormatReal = "ps3";
                        break;
                }
                // export_fmt is written only when the chosen level differs from the requested
                // format, so choosing level 1 for "ps" leaves the model as it is.
                if( !exportFormat.equals( exportFormatReal ) )
                {
                    uiModel.put( "export_fmt", exportFormatReal );
                }
            }
        };

        UIGroup settingsGroup = uiBuilder.group( "settings.title" );
        List<SelectOption> levelOptions = List.of( new SelectOption( "1", EXPORT_DIALOG_MSG.getMsg( "export.level1" ) ),
                                                   new SelectOption( "2", EXPORT_DIALOG_MSG.getMsg( "export.level2" ) ),
                                                   new SelectOption( "3", EXPORT_DIALOG_MSG.getMsg( "export.level3" ) ) );
        UIProperty levelProperty = settingsGroup.radiobutton().create( "level", levelOptions );
        // This preset of "3" matches defaultLang, which the converter uses when no level is
        // present.
        uiBuilder.defaultValue( levelProperty, "3" );
        return uiBuilder;
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Override
    @Nullable
    public String getDisplayName( String format )
    {
        // Only "ps" has a display name; "ps2" and "ps3" return null.
        if( "ps".equals( format ) )
        {
            return ReportingServerPlugin.MSG.getMsg( "renderer.format.ps" );
        }
        return null;
    }

    @Override
    @Nonnull
    public String getEngineExportFormat( @Nonnull String format )
    {
        // The engine exports every level as "ps"; the level difference is applied only by
        // getDocumentWriter.
        return "ps";
    }

    @Nonnull
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        int level;
        // Any format other than "ps" and "ps2", including "ps3" and unknown names, yields level 3.
        if( "ps".equals( exportFormat ) )
        {
            level = 1;
        }
        else if( "ps2".equals( exportFormat ) )
        {
            level = 2;
        }
        else
        {
            level = 3;
        }
        return new PostScriptDocumentWriter( level );
    }

    @Override
    @Nonnull
    public String getMimeType()
    {
        return "application/ps";
    }
}
