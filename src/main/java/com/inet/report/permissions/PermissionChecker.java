package com.inet.report.permissions;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.SystemPermissionManager;
import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * This class is a permission checker for url objects. It's instantiated as
 * singleton and called via the static methods below.
 *
 */
@InternalApi
public class PermissionChecker {

    static {
        // Static initializers run in textual order, so this block creates the "reports" category
        // before PERMISSION_EXECUTE_ALL_REPORTS below names it.
        Permission.createCategory( "reports", 5_000, "com.inet.report.plugins.structure.i18n.ConfigStructure",
                                   PermissionChecker.class );
    }

    /**
     * The Permission used to check access to all reports
     */
    public static final Permission PERMISSION_EXECUTE_ALL_REPORTS =
        SystemPermissionManager.add( "reporting", "reports", null, 5200, false, ReportingServerPlugin.class );

    /**
     * Created during class initialization, so getInstance never returns null.
     * ReportingServerPlugin.init triggers this initialization on the common ForkJoinPool.
     */
    private static PermissionChecker instance = new PermissionChecker();

    private static final ConfigValue<Boolean> systemPermissionEnabled =
        new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    private static final ConfigValue<Boolean> repositoryEnabled = new ConfigValue<>( ConfigKey.REPOSITORY_ENABLED );


    /**
     * The checker list is fetched only once, when the class is initialized.
     */
    private static final List<PluginPermissionChecker> pluginPermissionCheckers =
        ServerPluginManager.getInstance().get( PluginPermissionChecker.class );

    /**
     * Don't allow creating an object directly.
     */
    private PermissionChecker()
    {
    }

    /**
     * Gets the singleton instance.
     * 
     * @return the instance singleton.
     */
    public static PermissionChecker getInstance()
    {
        return instance;
    }

    /**
     * Checks the access right to a report. If not allowed, an exception is
     * thrown.
     * 
     * @param absolutePath URL
     * @throws AccessDeniedException if location is prohibited
     */
    public static void checkReportLocation( URL absolutePath ) throws AccessDeniedException
    {
        getInstance().checkReportLocationPermission( absolutePath );
    }

    /**
     * Check the permission on a file.
     * 
     * @param absolutePath to path of the report to check
     * @throws AccessDeniedException if permissions are not correct.
     */
    public void checkReportLocationPermission( URL absolutePath ) throws AccessDeniedException
    {
        // Administrators skip every check. A null user (not logged in) falls through and is
        // checked like any other user.
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if( currentUser != null && currentUser.getAccountType() == UserAccountType.Administrator )
        {
            // administrators should always have all permissions
            return;
        }

        URLPermissionChecker.checkReportLocation( absolutePath );
    }

    /**
     * Checks if the current user is allowed to open the
     * specified file. 
     * 
     * @param url the URL of the file under test.
     * @throws AccessDeniedException if the user is not allowed to open the file.
     */
    public static void checkExecuteRight( URL url ) throws AccessDeniedException
    {
        getInstance().checkExecutePermission( url );
    }

    /**
     * Check if open this report is allowed for the current user.
     * 
     * @param url Location of the report
     * @throws AccessDeniedException if permissions are not correct.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "file used for checkings")
    public void checkExecutePermission( URL url ) throws AccessDeniedException
    {
        // Same administrator shortcut as checkReportLocationPermission; a null user continues to
        // the checks.
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if( currentUser != null && currentUser.getAccountType() == UserAccountType.Administrator )
        {
            // administrators should always have all permissions
            return;
        }
        String name = url.toString();
        // allow the bare "file:" URL
        if( "file:".equals( name ) )
        {
            return;
        }

        // The location check runs before the system-permission switch, so it applies even when
        // system permissions are off. It throws rather than returning.
        checkReportLocation( url ); // location check (open a report is prohibited in some cases)
        // With system permissions disabled, passing the location check is enough.
        if( !systemPermissionEnabled.get().booleanValue() )
        {
            return;
        }
        // Check if a plugin allows this url
        for( PluginPermissionChecker checker : pluginPermissionCheckers )
        {
            // The first plugin that answers true grants access; no later checker is asked.
            if( checker.checkExecutePermission( url ) )
            {
                return;
            }
        }
        if( BaseUtils.isParanoid() )
        {
            BaseUtils.paranoid( "Checking global permissions..." );
        }
        if( SystemPermissionChecker.checkAccess( PERMISSION_EXECUTE_ALL_REPORTS ) )
        {
            // The global permission covers only report and dataview files, compared
            // case-insensitively. For example, "file:/r/Sales.RPT" passes, but "file:/r/Sales.txt"
            // goes on to the folder permissions.
            name = name.toLowerCase();
            if( name.endsWith( ".rpt" ) || name.endsWith( ".dataview" ) )
            {
                return;
            }
        }
        if( BaseUtils.isParanoid() )
        {
            BaseUtils.paranoid( "Checking folder permissions..." );
        }
        // Check the folder permissions of the file
        PermissionUrlObject fileRights = null;
        // An error while reading folder permissions is only logged. It is treated like having no
        // folder permission, so the call ends in denial instead of propagating the error.
        try
        {
            fileRights = FilePermissions.getPermission( url );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        if( fileRights != null )
        {
            if( fileRights.checkAccess( 1 ) )
            {
                return;
            }
        }
        if( BaseUtils.isParanoid() )
        {
            BaseUtils.paranoid( "Access denied!" );
        }
        // A missing user gets UserNotLoggedIn. Otherwise a single code covers both denial and a
        // missing file.
        BaseErrorCode errorCode =
            ( currentUser == null ) ? BaseErrorCode.UserNotLoggedIn : BaseErrorCode.AccessDeniedOrFileNotExists;
        throw new AccessDeniedException(errorCode, new Object[] {url});
    }

    /**
     * Check whether the file can access by the given URL.
     * 
     * @param url URL to be checked
     * @param baseURL the URL of main report or <code>null</code> if not relative URLs are expected
     * @throws ReportException if access is not allowed.
     */
    public static void checkAccessPermission( URL url, URL baseURL ) throws ReportException
    {
        if( url != null )
        {
            // data: URLs are exempt from every check, including the location check.
            if( "data".equals( url.getProtocol() ) )
            {
                return;
            }
        }

        checkReportLocation( url );

        // Folder confinement applies only while the repository is enabled; otherwise the location
        // check alone decides.
        if( repositoryEnabled.get().booleanValue() )
        {
            String urlProtocol = url.getProtocol();
            if( "file".equals( urlProtocol ) )
            {
                // A file URL is accepted only with a file base URL; a null base is rejected.
                if( baseURL == null || !"file".equals( baseURL.getProtocol() ) )
                {
                    throw new AccessDeniedException(BaseErrorCode.IllegalPath, new Object[] {url});
                }
                String folder = normalizedUrl( baseURL );
                // Keep the base up to and including its last '/'. For example, base
                // "file:/reports/main.rpt" gives "file:/reports/". Then "file:/reports/sub/x.rpt"
                // passes, while "file:/reports/../etc/x" normalizes to "file:/etc/x" and
                // "file:/reports2/x" lacks the trailing slash, so both fail.
                folder = folder.substring( 0, folder.lastIndexOf( '/' ) + 1 ).toLowerCase();
                if( !normalizedUrl( url ).toLowerCase().startsWith( folder ) )
                {
                    throw new AccessDeniedException(BaseErrorCode.IllegalPath, new Object[] {url});
                }
            }
        }
    }

    /**
     * Returns the URL as string with decoded escapes and resolved "." and ".." segments.
     * 
     * @param url the URL
     * @return the normalized URL string
     * @throws AccessDeniedException if the URL can not be interpreted
     */
    private static String normalizedUrl( URL url ) throws AccessDeniedException
    {
        try
        {
            URI uri;
            try
            {
                // toURI fails for URLs with characters not allowed in a URI, such as spaces. The
                // multi-argument constructor quotes those instead.
                uri = url.toURI();
            }
            catch( URISyntaxException e )
            {
                uri = new URI( url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), url.getRef() );
            }
            // Opaque URIs such as "file:a/../b.rpt" have no path. The scheme-specific part is
            // normalized as a relative path, giving "file:b.rpt".
            if( uri.isOpaque() )
            {
                return uri.getScheme() + ':'
                    + new URI( null, null, uri.getSchemeSpecificPart(), null, null ).normalize().toString();
            }
            // getPath returns the decoded path, so escaped segments like "%2e%2e" become ".." and
            // are resolved by normalize before the prefix comparison.
            return new URI( uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQuery(), uri.getFragment() )
                .normalize().toString();
        }
        catch( URISyntaxException e )
        {
            // Any URL that cannot be turned into a URI is denied as an illegal path.
            throw new AccessDeniedException(BaseErrorCode.IllegalPath, new Object[] {url});
        }
    }
}
