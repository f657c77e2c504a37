/*
 * Supplies the XLSX export and builds the spreadsheet settings dialog that the XLS export reuses.
 * The dialog has a layout group for cell truncation, cell distribution and first group as sheets,
 * plus an outline group for the group level. Before the model reaches the server, its converter
 * strips "default" choices and turns the checkbox value into a string. Each call to
 * getDocumentWriter returns a new PageSettings object.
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
import com.inet.report.renderer.xlsx.PageSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for page exports to Excel.
 *
 */
public class XlsxRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "xlsx";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        // Only "xlsx" gets settings here; the XLS factory calls buildXlsxSettings directly.
        if( !"xlsx".equals( exportFormat ) )
        {
            return null;
        }

        return buildXlsxSettings();
    }

    @Nonnull
    static UIBuilder buildXlsxSettings()
    {
        UIBuilder uiBuilder = new UIBuilder(EXPORT_DIALOG_MSG, "export.")
        {
            @Override
            public void convertUiModelToServerModel( @Nonnull Map<String, Object> uiModel,
                                                     @Nullable Map<String, Object> oldModel )
            {
                super.convertUiModelToServerModel( uiModel, oldModel );
                // A "default" choice removes the key instead of passing the word on. The server
                // model then has no celltruncate or celldistribution entry.
                if( "default".equals( uiModel.get( "celltruncate" ) ) )
                {
                    uiModel.remove( "celltruncate" );
                }
                if( "default".equals( uiModel.get( "celldistribution" ) ) )
                {
                    uiModel.remove( "celldistribution" );
                }
                Object firstGroupAsSheets = uiModel.get( "firstgroupassheets" );
                // The checkbox value is stored as text, so Boolean.TRUE becomes "true"; an absent
                // value stays absent.
                if( firstGroupAsSheets != null )
                {
                    uiModel.put( "firstgroupassheets", String.valueOf( firstGroupAsSheets ) );
                }
            }
        };

        UIGroup layoutGroup = uiBuilder.group( "layout.title" );
        // The option values are the strings "true", "false" and "default", and the converter
        // removes "default" again.
        List<SelectOption> truncateOptions = List.of( new SelectOption( "true",
                                                                        EXPORT_DIALOG_MSG.getMsg( "export.yes" ) ),
                                                      new SelectOption( "false",
                                                                        EXPORT_DIALOG_MSG.getMsg( "export.no" ) ),
                                                      new SelectOption( "default",
                                                                        EXPORT_DIALOG_MSG.getMsg( "export.default" ) ) );
        UIProperty truncateProperty = layoutGroup.select().options( "celltruncate", truncateOptions );
        uiBuilder.defaultValue( truncateProperty, "default" );

        // The option keys double as the stored values; "default" is listed last and is also the
        // preset.
        UIProperty cellDistProperty = layoutGroup.select().optionsFromKeys( "celldistribution",
                                                                            List.of( "staticlayout",
                                                                                     "oneline",
                                                                                     "linebreak",
                                                                                     "multicells",
                                                                                     "mergecells",
                                                                                     "singlecell",
                                                                                     "fullmerge",
                                                                                     "default" ) );
        uiBuilder.defaultValue( cellDistProperty, "default" );

        UIProperty firstGroupAsSheetsProperty = layoutGroup.checkbox().create( "firstgroupassheets" );
        uiBuilder.defaultValue( firstGroupAsSheetsProperty, Boolean.FALSE );

        List<SelectOption> levelOptions = new ArrayList<>();
        // Builds the group level choices "0" through "7", with each label equal to its value.
        for( int i = 0; i < 8; i++ )
        {
            String v = String.valueOf( i );
            levelOptions.add( new SelectOption( v, v ) );
        }
        UIGroup outlineGroup = uiBuilder.group( "outline.title" );
        UIProperty levelProperty = outlineGroup.select().options( "grouplevel", levelOptions );
        uiBuilder.defaultValue( levelProperty, "0" );
        return uiBuilder;
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.tab" );
    }

    @Override
    @Nullable
    public String getDisplayName()
    {
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.xlsx" );
    }

    @Override
    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        // Creates a new PageSettings on each call, whatever the format name.
        return new PageSettings();
    }

    @Override
    @Nonnull
    public String getMimeType()
    {
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }
}
