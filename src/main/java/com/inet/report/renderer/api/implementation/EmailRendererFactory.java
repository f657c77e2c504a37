/*
 * Defines the "email" export, which writes the report through an EmailDocumentWriter as UTF-8
 * HTML. Its dialog is an empty UIBuilder, its display name is the fixed text "Email", and its init
 * format is null.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.email.EmailDocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Export report to Email.
 */
public class EmailRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Nonnull
    public String getExtensionName()
    {
        return "email";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        if( !"email".equals( exportFormat ) )
        {
            return null;
        }
        // For "email" the result is an empty builder rather than null; every other format gets
        // null.
        return new UIBuilder();
    }

    @Nullable
    public String getDisplayName()
    {
        return "Email";
    }

    @Nullable
    public String getInitFormat( @Nonnull String format )
    {
        return null;
    }

    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // A new writer is made for each call, whatever the format string.
        return new EmailDocumentWriter();
    }

    @Nonnull
    public String getMimeType()
    {
        // Email content is sent as HTML in UTF-8.
        return "text/html; charset=utf-8";
    }

}
