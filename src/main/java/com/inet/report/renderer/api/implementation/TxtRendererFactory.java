/*
 * Supplies the plain-text export with a dialog for line separator, page break and encoding. The
 * default line separator follows the server's os.name. The model converter turns the page break
 * radio choice into the actual break text or removes it, and decodeContentTypeAndFormat builds the
 * content type from the chosen encoding.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.field.SelectOption;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.txt.TxtDocumentWriter;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for page exports to text.
 *
 */
public class TxtRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "txt";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        // Only "txt" gets settings; other formats return null.
        if( !"txt".equals( exportFormat ) )
        {
            return null;
        }

        UIBuilder uiBuilder = new UIBuilder(EXPORT_DIALOG_MSG, "export.")
        {
            @Override
            public void convertUiModelToServerModel( @Nonnull Map<String, Object> uiModel,
                                                     @Nullable Map<String, Object> oldModel )
            {
                super.convertUiModelToServerModel( uiModel, oldModel );
                Object pagebreak = uiModel.get( "pagebreak" );
                // Without a "pagebreak" key the model is left untouched.
                if( pagebreak != null )
                {
                    Object other = uiModel.get( "pagebreak.other.input" );
                    Object newPagebreak;
                    // For example, "pagebreak.formfeed" becomes "\f", and "pagebreak.other" takes
                    // the text typed into pagebreak.other.input, or "" if there is none.
                    // "pagebreak.line" or any unknown value removes the key.
                    switch( String.valueOf( pagebreak ) )
                    {
                        case "pagebreak.other":
                            newPagebreak = other != null ? other : "";
                            break;
                        case "pagebreak.formfeed":
                            newPagebreak = "\f";
                            break;
                        case "pagebreak.line":
                        default:
                            newPagebreak = null;
                            break;
                    }
                    // A null result removes the key rather than storing null, so a line-based
                    // break leaves no "pagebreak" entry at all.
                    if( newPagebreak == null )
                    {
                        uiModel.remove( "pagebreak" );
                    }
                    else
                    {
                        uiModel.put( "pagebreak", newPagebreak );
                    }
                }
            }
        };

        UIGroup settingsGroup = uiBuilder.group( "settings.title" );
        // The option values are the separator characters themselves, so the stored choice is the
        // literal character sequence.
        List<SelectOption> newlineOptions = List.of( new SelectOption( "\r\n", "Windows" ),
                                                     new SelectOption( "\r", "Mac OS" ),
                                                     new SelectOption( "\n", "Unix" ) );
        UIProperty newlineProperty = settingsGroup.select().options( "newline", newlineOptions );
        String osName;
        try
        {
            // If os.name is absent, toLowerCase throws and the catch falls back to the Windows
            // default.
            osName = System.getProperty( "os.name" ).toLowerCase();
        }
        catch( Throwable th )
        {
            osName = "win";
        }
        String defaultNewLine;
        // For example, "Windows 11" contains "win" and gets "\r\n", "Mac OS X" gets "\r", and
        // "Linux" matches neither and gets "\n". The "win" check runs first.
        if( osName.indexOf( "win" ) != -1 )
        {
            defaultNewLine = newlineOptions.get( 0 ).getValue();
        }
        else if( osName.indexOf( "mac" ) != -1 )
        {
            defaultNewLine = newlineOptions.get( 1 ).getValue();
        }
        else
        {
            defaultNewLine = newlineOptions.get( 2 ).getValue();
        }
        uiBuilder.defaultValue( newlineProperty, defaultNewLine );

        List<String> pagebreakOptions = List.of( "pagebreak.line", "pagebreak.formfeed", "pagebreak.other" );
        UIProperty pagebreakProperty = settingsGroup.radiobutton().createFromKeys( "pagebreak", pagebreakOptions );
        // The free-text break field is shown only while the radio choice is pagebreak.other.
        settingsGroup.input().text( "pagebreak.other.input" ).visibleWhen( pagebreakProperty,
                                                                           UIConditionOperator.EQ,
                                                                           "pagebreak.other" );
        uiBuilder.defaultValue( pagebreakProperty, "pagebreak.line" );

        // The encoding field is free text preset to Cp1252; decodeContentTypeAndFormat reads it
        // back from the "encoding" parameter.
        uiBuilder.defaultValue( settingsGroup.input().text( "encoding" ), "Cp1252" );

        return uiBuilder;
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Override
    @Nonnull
    public String getDisplayName()
    {
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.txt" );
    }

    @Override
    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        return new TxtDocumentWriter();
    }

    @Override
    @Nonnull
    public String getMimeType()
    {
        // decodeContentTypeAndFormat puts a type with the chosen charset under "content",
        // separately from this fixed UTF-8 type.
        return "text/plain; charset=utf-8";
    }

    /**
     * This overwrites any existing "content" entry in param and does not read the format argument.
     * For example, encoding "UTF-8" gives "text/plain; charset=UTF-8".
     */
    @Override
    public void decodeContentTypeAndFormat( @Nonnull String format, @Nonnull Properties param ) throws ReportException
    {
        // uses the encoding parameter, falling back to the platform encoding or ISO-8859-1
        param.put( "content", "text/plain; charset="
                + param.getProperty( "encoding",
                                     Objects.requireNonNullElse( System.getProperty( "file.encoding" ),
                                                                 StandardCharsets.ISO_8859_1.toString() ) ) );
    }
}
