/*
 * PDF export. It builds a settings dialog for fast web view, navigation view, PDF/A and PDF/UA
 * standards, tagging and password encryption. The dialog's convertUiModelToServerModel override
 * removes placeholder values and drops the passwords when encryption is off. The validator
 * requires at least one password when encryption is on and checks each password given. Output is
 * written by a PDFDocumentWriter with new PdfExportOptions, and the factory is its own
 * ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.report.Engine;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.pdf.PDFDocumentWriter;
import com.inet.report.renderer.pdf.PdfExportOptions;
import com.inet.report.renderer.pdf.sec.PdfSecurityProfile;
import com.inet.viewer.exportdlg.check.PasswordChecker;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Provides some write operations of a IRDocumentWriter to export the Document to a pdf format. 
 * 
 */
public class PdfRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "pdf";
    }

    @SuppressFBWarnings( value = "HARD_CODE_PASSWORD", justification = "not a password" )
    @Override
    public UIBuilder getExportSettings( @Nonnull String format, Engine parentEngine )
    {
        if( !"pdf".equals( format ) )
        {
            return null;
        }
        // "none" is both the "nothing chosen" option in the three selects and the value that the
        // enabledWhen conditions compare against.
        String emptyValue = "none";
        UIBuilder exportSettings = new UIBuilder( EXPORT_DIALOG_MSG, "export." )
        {

            @Override
            public void convertUiModelToServerModel( @Nonnull Map<String, Object> values,
                                                     @Nullable Map<String, Object> oldValues )
            {
                // The base conversion runs first. After it, the placeholder "none" for navview,
                // pdfa and pdfua is removed, so an absent key means "not set".
                super.convertUiModelToServerModel( values, oldValues );

                //remove empty values
                if( emptyValue.equals( values.get( "navview" ) ) )
                {
                    values.remove( "navview" );
                }
                if( emptyValue.equals( values.get( "pdfa" ) ) )
                {
                    values.remove( "pdfa" );
                }
                if( emptyValue.equals( values.get( "pdfua" ) ) )
                {
                    values.remove( "pdfua" );
                }

                // convert checkbox fastwebview
                Object fastWebView = values.get( "fastwebview" );
                if( fastWebView != null )
                {
                    // The checkbox value, for example Boolean.TRUE, is stored as the string
                    // "true".
                    values.put( "fastwebview", String.valueOf( fastWebView ) );
                }

                // Unless pdfencryption reads exactly "true", both passwords are removed. This also
                // happens when encryption is missing, through the "false" default.
                if( !"true".equals( String.valueOf( values.getOrDefault( "pdfencryption", "false" ) ) ) )
                {
                    values.remove( "upass" );
                    values.remove( "opass" );
                }

                // The select value "default" for pdftags is removed, so only "true" or "false"
                // reach the server model.
                if( "default".equals( values.get( "pdftags" ) ) )
                {
                    values.remove( "pdftags" );
                }
            }
        };

        exportSettings.validator( map -> {
            // Passwords are checked only when encryption is on. A missing or null password counts
            // as the empty string.
            if( "true".equals( String.valueOf( map.getOrDefault( "pdfencryption", "false" ) ) ) )
            {
                Object upassObj = map.get( "upass" );
                String upass = upassObj != null ? String.valueOf( upassObj ) : "";

                Object opassObj = map.get( "opass" );
                String opass = opassObj != null ? String.valueOf( opassObj ) : "";
                // Leaving both passwords empty is rejected, but one empty password is allowed:
                // only a user password or only an owner password passes this check.
                if( upass.isEmpty() && opass.isEmpty() )
                {
                    throw new ClientMessageException( EXPORT_DIALOG_MSG.getMsg( "export.pdfencryption.emptypasswords" ) );
                }

                // Each non-empty password is checked on its own, so the user password's error is
                // reported before the owner password is looked at.
                if( !upass.isEmpty() && !isValidPassword( upass ) )
                {
                    throw new ClientMessageException(
                                                      EXPORT_DIALOG_MSG.getMsg( "export.pdfencryption.invaliduserpassword" ) );
                }
                if( !opass.isEmpty() && !isValidPassword( opass ) )
                {
                    throw new ClientMessageException(
                                                      EXPORT_DIALOG_MSG.getMsg( "export.pdfencryption.invalidownerpassword" ) );
                }
            }
        } );

        // settings section
        UIGroup settings = exportSettings.group( "settings.title" );
        // fast web view
        exportSettings.defaultValue( settings.checkbox().create( "fastwebview" ), Boolean.FALSE );
        // show navigation
        UIProperty<String> navView = settings.select().optionsFromKeys( "navview",
                                                                        List.of( "none", "bookmarks", "pages" ) );
        // Navigation view starts as "none", which the conversion step removes again if it is left
        // unchanged.
        exportSettings.defaultValue( navView, emptyValue );

        // pdf standards section
        UIGroup standards = exportSettings.group( "pdfstandard.title" );
        // The option values "1b", "2b", "3b" and "4" are what the server receives for pdfa. The
        // labels are only for display.
        List<SelectOption> pdfaOptions = List.of( new SelectOption( "none", EXPORT_DIALOG_MSG.getMsg( "export.none" ) ),
                                                  new SelectOption( "1b", "PDF/A-1b" ),
                                                  new SelectOption( "2b", "PDF/A-2b" ),
                                                  new SelectOption( "3b", "PDF/A-3b" ),
                                                  new SelectOption( "4", "PDF/A-4" ) );
        UIProperty<String> pdfa = standards.select().options( "pdfa", pdfaOptions );
        exportSettings.defaultValue( pdfa, emptyValue );

        List<SelectOption> pdfuaOptions = List.of( new SelectOption( "none", EXPORT_DIALOG_MSG.getMsg( "export.none" ) ),
                                                   new SelectOption( "1", "PDF/UA-1" ),
                                                   new SelectOption( "2", "PDF/UA-2" ) );
        UIProperty<String> pdfua = standards.select().options( "pdfua", pdfuaOptions );
        exportSettings.defaultValue( pdfua, emptyValue );

        UIProperty<String> tagged = standards.select().optionsFromKeys( "pdftags",
                                                                        List.of( "default", "true", "false" ) );
        // Tag control is enabled only while PDF/UA is "none".
        tagged.enabledWhen( pdfua, UIConditionOperator.EQ, emptyValue );
        exportSettings.defaultValue( tagged, "default" );

        // encryption settings
        UIGroup pdfEncryption = exportSettings.group( "pdfencryption.title" );
        // Encryption settings are enabled only while both PDF/A and PDF/UA are "none". If either
        // standard is chosen, the whole group is disabled.
        pdfEncryption.enabledWhen( pdfa, UIConditionOperator.EQ, emptyValue )
                     .and( pdfua, UIConditionOperator.EQ, emptyValue );
        UIProperty<Boolean> encryption = pdfEncryption.checkbox().create( "pdfencryption" );
        // Both password fields follow the encryption checkbox, which starts as FALSE.
        pdfEncryption.input().password( "upass" ).enabledWhen( encryption, UIConditionOperator.EQ, Boolean.TRUE );
        pdfEncryption.input().password( "opass" ).enabledWhen( encryption, UIConditionOperator.EQ, Boolean.TRUE );
        exportSettings.defaultValue( encryption, Boolean.FALSE );

        return exportSettings;
    }

    /**
     * IsValidPassword only use to validate passwords in export dialog
     *
     * @param password to validate
     * @return true if password is valid
     */
    private boolean isValidPassword( @Nonnull String password )
    {
        try
        {
            // Extended mode, as reported by PdfSecurityProfile, decides which PasswordChecker rule
            // is applied.
            if( PdfSecurityProfile.isExtendedMode() )
            {
                PasswordChecker.checkExtendedPassword( password );
            }
            else
            {
                PasswordChecker.checkPassword( password );
            }
            return true;
        }
        catch( IllegalArgumentException ex )
        {
            // The checkers signal a rejected password with IllegalArgumentException, and this is
            // turned into false for the validator's message. Other exceptions are not caught.
            return false;
        }
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.pdf" );
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        // Every call gets a new writer with new PdfExportOptions, whatever export format is
        // passed.
        return new PDFDocumentWriter( new PdfExportOptions() );
    }

    @Override
    public @Nonnull String getMimeType()
    {
        return "application/pdf";
    }

}
