package com.inet.report.util;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.error.ErrorCodeHelper;
import com.inet.error.HasErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.config.LicenseKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Utils that are needed to present the HTML error pages for the client.
 *
 */
public class ClearReportsUtils {

    private static int versionCode;

    private static ConfigValue<String> supportEmailValue;

    /**
     * Get the email address to contact the support.
     * 
     * @return the support email, e.g. for display in the client
     */
    public static String getSupportEmail() {
        if( supportEmailValue == null ) {
            // The value is created lazily without synchronization, so concurrent first calls may
            // each create one. Every value set is passed through the license-dependent support
            // email mapping before it is stored.
            supportEmailValue = new ConfigValue<String>( ConfigKey.SUPPORT_EMAIL ) {
                @Override
                protected void setValue( @Nullable String value ) throws IllegalArgumentException {
                    value = CoreSystemStructureProvider.getSupportEmail( value, LicenseKeyInfo.getCurrent().getLicenseInfo() );
                    super.setValue( value );
                }
            };
        }

        return supportEmailValue.get();
    }

    private static InputStream openErrorResource( String name ) throws IOException {
        // A copy stored in persistence under "error/" takes precedence over the built-in class
        // resource.
        PersistenceEntry fileName = Persistence.getInstance().resolve( "error/" + name );
        InputStream in = fileName.getInputStream();
        // When nothing is stored, the bundled resource is copied into persistence once. A second
        // stream is then opened, because the first is consumed by the copy.
        if( in == null ) {
            try (InputStream in2 = BaseUtils.UTILS_CLASS.getResourceAsStream( name )) {
                fileName.setInputStream( in2 );
            }
            in = BaseUtils.UTILS_CLASS.getResourceAsStream( name );
        }
        return in;
    }

    /**
     * Set the build-version of this application
     * 
     * @param versionCode the build-version shown on the error page
     */
    public static void setVersionCode( int versionCode ) {
        ClearReportsUtils.versionCode = versionCode;
    }

    /**
     * Generates a JSON error report, that is send on an exception to the client.
     * 
     * @param th the error
     * @param config the additional properties
     * @return the error report encoded in the UTF-8 format
     * @see #getHtmlError(Throwable, Properties)
     */
    public static byte[] getJsonError( Throwable th, Properties config ) {
        return buildErrorPage( th, config, "error.json", false );
    }

    /**
     * Generates a HTML error report, that is send on an exception to the client.
     * 
     * @param th the error
     * @param config the additional properties
     * @return the error report encoded in the UTF-8 format
     * @see #getJsonError(Throwable, Properties)
     */
    public static byte[] getHtmlError( Throwable th, Properties config ) {
        return buildErrorPage( th, config, "error.html", true );
    }

    /**
     * htmlfy selects HTML mode, with a base tag and HTML-encoded values, over JSON mode, with
     * JSON-string values. The result is always UTF-8 bytes.
     */
    public static byte[] buildErrorPage( Throwable th, Properties config, String errorPageName, boolean htmlfy ) {
        String errorTextStr;
        try {
            InputStream in = openErrorResource( errorPageName );
            byte[] errorText2 = IOFunctions.readBytes( in );
            in.close();
            errorTextStr = BaseUtils.getStringUTF8( errorText2 );
            //add a base tag pointing into the server, so that relative links to resource files(.js, .css) are working
            if( htmlfy ) {
                String port = config.getProperty( "http_server_port" );
                String contextPath = config.getProperty( "application_context", "" );
                Matcher matcher = Pattern.compile( "<head>", Pattern.CASE_INSENSITIVE ).matcher( errorTextStr );
                // With no <head> tag, the base tag is inserted at the very start of the page.
                int headStartTagEndIndex = matcher.find() ? matcher.end() : 0;
                // The base href is built as port followed by context path, with no scheme or host.
                // Its meaning therefore depends on what "http_server_port" holds.
                errorTextStr = errorTextStr.substring( 0, headStartTagEndIndex ) + "\n<base href='" + port + contextPath + "/startpage/" + "'>\n" + errorTextStr.substring( headStartTagEndIndex );
            }
            // Slot i fills the template placeholder "{i}". Slots 0–9 are message, error code,
            // format, version, Java info, OS, build version, stack trace, support email and
            // application name.
            String[] items = new String[10];
            items[0] = StringFunctions.encodeHTML( StringFunctions.getUserFriendlyErrorMessage( th ) );
            if( th instanceof HasErrorCode ) {
                items[1] = String.valueOf( ((HasErrorCode)th).getErrorCode() );
            } else {
                items[1] = "0";
            }
            // "format" is used first, then "init", then an empty string.
            items[2] = config.getProperty( "format", config.getProperty( "init", "" ) );
            try {
                ApplicationDescription ad = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
                items[3] = ad.getVersion().toString();
                items[9] = ad.getApplicationName();
            } catch( Throwable ignore ) {
                items[3] = BaseUtils.getVersion();
                items[9] = "i-net Clear Reports";
            }
            try {
                items[4] = System.getProperty( "java.version", "" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; " + System.getProperty( "java.vendor" );
            } catch( Throwable ignore ) {
                items[4] = "";
            }
            try {
                items[5] = System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" );
            } catch( Throwable ignore ) {
                items[5] = "";
            }
            items[6] = String.valueOf( versionCode );
            // The stack trace may be withheld depending on the error and the current request. The
            // placeholder is then left empty rather than removed.
            if( ErrorCodeHelper.isHideStackTraceToUser( th, SessionStore.getHttpServletRequest() ) ) {
                items[7] = "";
            } else {
                StringWriter sw = new StringWriter();
                th.printStackTrace( new PrintWriter( sw ) );
                items[7] = sw.toString();
            }
            items[8] = getSupportEmail();

            // replace the {n} placeholders of the template with the values
            for( int i = 0; i < items.length; i++ ) {
                String str;
                if( htmlfy ) {
                    // Slot 0 is already HTML-encoded above, so encoding it again would show
                    // entities literally. In JSON mode every value is serialized as a JSON string,
                    // including slot 0, which still carries its HTML encoding.
                    str = i == 0 ? items[i] : StringFunctions.encodeHTML( items[i] );
                } else {
                    StringBuilder json = new StringBuilder();
                    new Json().toJson( items[i], json );
                    str = json.toString();
                }
                errorTextStr = errorTextStr.replace( "{" + i + "}", str );
            }
        } catch( Throwable ex ) {
            BaseUtils.printStackTrace( ex );
            errorTextStr = th.toString();
        }
        if( BaseUtils.isWarning() ) {
            BaseUtils.warning( "sending HTML error: " + th.toString() );
        }
        return BaseUtils.getBytesUTF8( errorTextStr );
    }
}
