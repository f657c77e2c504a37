/*
 * Defines the "docx" Word export: a settings dialog with one "editable" checkbox, a
 * DocxDocumentWriter and the Word processing MIME type. getExportSettings builds the dialog
 * through the static createDocxSettings. When the dialog is submitted, its conversion step turns
 * the checkbox value into text for the server model. The display name comes from the plugin
 * message bundle.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.report.Engine;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.docx.DocxDocumentWriter;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Export to Microsoft Word (docx) format.
 */
public class DocxRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "docx";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        // Only the exact format "docx" gets a dialog; any other format returns null.
        if( !"docx".equals( exportFormat ) )
        {
            return null;
        }
        return createDocxSettings();
    }

    /**
     * This method is static and package-private, so it builds the dialog without an instance of
     * this factory.
     */
    @Nonnull
    static UIBuilder createDocxSettings()
    {
        UIBuilder builder = new UIBuilder( EXPORT_DIALOG_MSG, "export." )
        {
            @Override
            public void convertUiModelToServerModel( @Nonnull Map<String, Object> model,
                                                     @Nullable Map<String, Object> oldUIModel )
            {
                // Conversion starts from the superclass result, and only "editable" is changed
                // after it.
                super.convertUiModelToServerModel( model, oldUIModel );
                Object editable = model.get( "editable" );
                if( editable != null )
                {
                    // Stores the checkbox as text, so Boolean.FALSE becomes "false". A missing key
                    // is left absent.
                    model.put( "editable", String.valueOf( editable ) );
                }
            }
        };

        UIGroup group = builder.group( "settings.title" );
        UIProperty editable = group.checkbox().create( "editable" );
        // The checkbox starts unchecked.
        builder.defaultValue( editable, Boolean.FALSE );

        return builder;
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Nullable
    public String getDisplayName()
    {
        // Looks up the localized name under the key "renderer.format.docx".
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.docx" );
    }

    @Override
    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // A fresh writer is created for each call, whatever the format string.
        return new DocxDocumentWriter();
    }

    @Override
    @Nonnull
    public String getMimeType()
    {
        return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    }

}
