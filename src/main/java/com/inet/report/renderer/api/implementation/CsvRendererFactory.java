/*
 * Defines the "csv" export: a settings dialog, a ReportSettings renderer, a fixed MIME type and a
 * content type that carries a charset. When the dialog is submitted, the overridden
 * convertUiModelToServerModel rewrites the UI model into server keys. It turns the chosen
 * delimiter id into a real delimiter character, or into a "colswidth" list for fixed-width output.
 * The validator then checks that list. decodeContentTypeAndFormat takes its charset from the
 * "encoding" setting, which the dialog defaults to Cp1252. No DocumentWriter is supplied, so
 * getDocumentWriter returns null.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.ReportSettings;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Export to file with csv format.
 */
public class CsvRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "csv";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String format, Engine engine )
    {
        // Only the exact string "csv" gets a dialog; any other format, including "CSV", returns
        // null.
        if( !"csv".equals( format ) )
        {
            return null;
        }

        UIBuilder builder = new UIBuilder( EXPORT_DIALOG_MSG, "export." )
        {
            @Override
            public void convertUiModelToServerModel( @Nonnull Map<String, Object> model,
                                                     @Nullable Map<String, Object> oldUIModel )
            {
                // The superclass conversion runs first, and the steps below rewrite the keys it
                // leaves in the model.
                super.convertUiModelToServerModel( model, oldUIModel );
                // The free-text delimiter is read before "delimiter" is overwritten, and it is
                // only used when the id is "other".
                Object delim_other = model.get( "delimiter.field.other" );
                Object delimiter = model.get( "delimiter" );
                if( delimiter != null )
                {
                    String del = String.valueOf( delimiter );
                    String unique_delimiter;
                    // Maps the select id to a delimiter character: "semicolon" gives ";", and
                    // "other" with the text "|" gives "|". "other" with no text falls back to ",",
                    // and so does any unknown id.
                    if( "comma".equals( del ) )
                    {
                        unique_delimiter = ",";
                    }
                    else if( "semicolon".equals( del ) )
                    {
                        unique_delimiter = ";";
                    }
                    else if( "tab".equals( del ) )
                    {
                        unique_delimiter = "\t";
                    }
                    else if( "other".equals( del ) )
                    {
                        unique_delimiter = delim_other != null ? String.valueOf( delim_other ) : ",";
                    }
                    else if( "colswidth".equals( del ) )
                    {
                        // Fixed-width output has no delimiter, and null makes the key be removed
                        // below.
                        unique_delimiter = null;
                    }
                    else
                    {
                        unique_delimiter = ",";
                    }
                    if( unique_delimiter == null )
                    {
                        model.remove( "delimiter" );
                    }
                    else
                    {
                        model.put( "delimiter", unique_delimiter );
                    }
                }
                // Tests the local value read before the rewrite, so "colswidth" is still seen
                // after the key was removed. A missing delimiter becomes the text "null" and never
                // matches.
                if( "colswidth".equals( String.valueOf( delimiter ) ) )
                {
                    Object colswidth = model.get( "delimiter.field.colswidth" );
                    // Stores the width list as text, or "" when the field was left empty. The
                    // quote character is dropped in this mode, which matches the dialog hiding
                    // that field for "colswidth".
                    model.put( "colswidth", colswidth != null ? String.valueOf( colswidth ) : "" );
                    model.remove( "quotechar" );
                }

                // The checkbox may hold a Boolean or a String, and String.valueOf lets both
                // compare to "true". A missing key counts as false.
                Object dataonly = model.getOrDefault( "dataonly", "false" );
                if( "true".equals( String.valueOf( dataonly ) ) )
                {
                    model.put( "export_fmt", "data" );
                }
                Object str = model.get( "columnnames" );
                if( str != null )
                {
                    // Stores the checkbox as text, so Boolean true becomes "true".
                    model.put( "columnnames", String.valueOf( str ) );
                }
            }
        };

        // Runs on the converted model and checks only "colswidth". The list is split on commas and
        // blank pieces are skipped, so "10,,20" passes while "10,x" raises a
        // ClientMessageException.
        builder.validator( model -> {
            Object colswidth = model.get( "colswidth" );
            if( colswidth != null )
            {
                String[] split = String.valueOf( colswidth ).split( "," );
                for( String s : split )
                {
                    if( !s.trim().isEmpty() )
                    {
                        try
                        {
                            Integer.parseInt( s );
                        }
                        catch( NumberFormatException e )
                        {
                            throw new ClientMessageException(
                                    EXPORT_DIALOG_MSG.getMsg( "export.colswidth.invalid" ) );
                        }
                    }
                }
            }
        } );

        UIGroup group = builder.group( "settings.title" );
        // These ids set the option order and must match the strings tested in
        // convertUiModelToServerModel.
        List<String> delim_ids = List.of( "comma", "semicolon", "tab", "other", "colswidth" );
        UIProperty delimiter_id = group.select().optionsFromKeys( "delimiter", delim_ids );
        builder.defaultValue( delimiter_id, "comma" );
        // Each free-text field is shown only while its own delimiter option is selected.
        group.input().text( "delimiter.field.other" ).visibleWhen( delimiter_id, UIConditionOperator.EQ, "other" );
        group.input().text( "delimiter.field.colswidth" ).visibleWhen( delimiter_id, UIConditionOperator.EQ, "colswidth" );
        UIProperty quotechar = group.input().text( "quotechar" );
        // The quote character is hidden only in fixed-width mode.
        quotechar.visibleWhen( delimiter_id, UIConditionOperator.EQ, "colswidth" ).not();
        builder.defaultValue( quotechar, "\"" );
        // Cp1252 becomes the default charset that decodeContentTypeAndFormat puts into the content
        // type.
        builder.defaultValue( group.input().text( "encoding" ), "Cp1252" );

        UIGroup dataonly_group = builder.group( "dataonly.title" );
        UIProperty dataonly = dataonly_group.checkbox().create( "dataonly" );
        builder.defaultValue( dataonly, false );
        UIProperty colnames = dataonly_group.checkbox().create( "columnnames" );
        // The column-names checkbox is enabled only while "dataonly" is checked.
        colnames.enabledWhen( dataonly, UIConditionOperator.EQ, true );
        builder.defaultValue( colnames, true );

        return builder;
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.dat" );
    }

    @Override
    @Nonnull
    public ReportRenderer<?> getRendererDocument( @Nonnull Engine engine, @Nonnull String format )
    {
        // The same renderer type is returned whatever the format string.
        return new ReportSettings( engine );
    }

    @Override
    @Nonnull
    public String getEngineExportFormat( @Nonnull String format )
    {
        return "csv";
    }

    @Override
    @Nullable
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        return null;
    }

    @Override
    @Nonnull
    public String getMimeType()
    {
        return "text/x-comma-separated-values";
    }

    @Override
    public void decodeContentTypeAndFormat( @Nonnull String exportFormat, @Nonnull Properties settings )
            throws ReportException
    {
        // The charset comes from the "encoding" setting, then the file.encoding system property,
        // then ISO-8859-1. For example, encoding Cp1252 gives "text/x-comma-separated-values;
        // charset=Cp1252".
        settings.put( "content", getMimeType() + "; charset=" + settings.getProperty( "encoding",
                Objects.requireNonNullElse( System.getProperty( "file.encoding" ),
                        StandardCharsets.ISO_8859_1.toString() ) ) );
    }
}
