package com.inet.report.plugins.drive;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper methods to check permissions for and read reports from drive
 *
 */
@InternalApi
public class DriveReportPermissionChecker implements PluginPermissionChecker {

    /**
     * Only consulted by checkReportLocation: drive URLs count as valid report locations when this
     * option is enabled.
     */
    private static final ConfigValue<Boolean> reportLocationEnabled = new ConfigValue<>(ConfigKey.REPOLOCATION_ENABLED);

    private static final ConfigValue<Boolean> systemPermissionEnabled = new ConfigValue<>(ConfigKey.SYSTEMPERMISSION_ENABLED);

    /**
     * Permission type "Execute".
     */
    public static final DrivePermissionType EXECUTE = new DrivePermissionType("reporting", "execute", () -> ReportingServerPlugin.MSG.getMsg("permission.execute"));

    /**
     * check if execute permission on report is granted for report from drive.
     *
     * @param filePath url to report. If it is an drive url.
     * @return true if execute is granted.
     * @throws AccessDeniedException if file is found but permission is not granted.
     */
    @Override
    public boolean checkExecutePermission( URL filePath ) throws AccessDeniedException
    {
        // A null URL or any protocol other than "drive" or "repo" yields false rather than an
        // exception.
        if( filePath == null || !isDriveProtocol( filePath ) )
        {
            return false;
        }

        // Drive paths are resolved in decoded form, so escaped characters such as "%20" must be
        // decoded first.
        String path = EncodingFunctions.decodeUrlPath( filePath.getPath() );
        if( "repo".equals( filePath.getProtocol().toLowerCase() ) && path.startsWith( "~/" ) )
        {
            path = "/Home/" + path.substring( 2 );
        }
        try
        {
            Drive drive = Drive.getInstance();

            //Check system permission if active
            if( systemPermissionEnabled.get() && SystemPermissionChecker.checkAccess( PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS ) )
            {
                // Holders of the execute-all-reports system permission skip the lookup, the
                // home-folder test and the entry check. This also returns true for paths that do
                // not exist.
                return true;
            }

            //retrieve the entry
            DriveEntry entry = null;
            // Without a logged-in user there is nothing to resolve as, so the entry stays null and
            // the privileged lookup below is used.
            if( UserManager.getInstance().getCurrentUserAccountID() != null )
            {
                entry = drive.resolve( path );
            }
            if( entry == null )
            {
                // if we have no current user or have no permission we try to get the file as super user
                try (UserAccountScope scope = UserAccountScope.createPrivileged())
                {
                    // The privileged retry separates "exists but not visible to this user", which
                    // is checked further on, from "does not exist", which returns false.
                    entry = drive.resolve( path );
                    if( entry == null )
                    {
                        // file doesn't exist
                        return false;
                    }
                }
            }
            // The home-folder metadata holds the owning account's GUID. Any other account is
            // denied, including the case where no user is logged in and the current ID is null.
            GUID guid = entry.getMetaData( MetaData.HOMEFOLDER );
            if( guid != null && !guid.equals( UserManager.getInstance().getCurrentUserAccountID() ) )
            {
                throw new AccessDeniedException( "Access denied for '" + path + "'. File is located in foreign home folder." );
            }

            //Check drive permission if system permission is active
            if( systemPermissionEnabled.get() && !drive.getPermissionChecker().hasPermission( entry.getID(), false, EXECUTE.getPermissionTypeName() ) )
            {
                // With system permissions disabled, this per-entry execute right is never
                // consulted.
                throw new AccessDeniedException( "Access denied for '" + path + "'. Execute right not set." );
            }
        }
        catch( AccessDeniedException e )
        {
            // The URL is attached so that callers can report which resource was denied.
            e.setUrl( filePath );
            throw e;
        }
        return true;
    }

    /**
     * Read the raw data of a report based on encoded URL
     *
     * @param url to report if drive protocol and supported.
     * @return byte[] or null if not the supported mountpoint
     * @throws AccessDeniedException if the current user has no access to the drive or the mounts
     * @throws IOException if the stream is not readable
     */
    public static byte[] getReportData( URL url ) throws AccessDeniedException, IOException
    {
        if( url == null || !isDriveProtocol( url ) )
        {
            return null;
        }

        String path = EncodingFunctions.decodeUrlPath( url.getPath() );
        // "repo" URLs address the current user's home with "~/". For example, "~/sales/a.rpt"
        // becomes "/Home/sales/a.rpt".
        if( "repo".equals( url.getProtocol().toLowerCase() ) && path.startsWith("~/") )
        {
            path = "/Home/" + path.substring( 2 );
        }
        try
        {
            Drive drive = Drive.getInstance();

            //retrieve the entry
            DriveEntry entry = drive.resolve( path );
            // Null means either not found or not visible as the current user. Both cases are
            // retried privileged so that the checks below decide.
            if( entry == null )
            {
                // if we have no current user or have no permission we try to get the file as super user
                try (UserAccountScope scope = UserAccountScope.createPrivileged())
                {
                    entry = drive.resolve( path );
                    if( entry == null || !entry.hasFeature( Content.class ) )
                    {
                        //no readable content is found
                        return null;
                    }
                }
            }
            else
            {
                if( !entry.hasFeature( Content.class ) )
                {
                    //no readable content
                    return null;
                }
            }
            GUID guid = entry.getMetaData( MetaData.HOMEFOLDER );
            if( guid != null && !guid.equals( UserManager.getInstance().getCurrentUserAccountID() ) )
            {
                // Unlike checkExecutePermission, a foreign home folder yields null here instead of
                // an AccessDeniedException.
                return null; // file found but in wrong home if homes exist check for them and skip access
            }

            String mountRootID = DriveIDUtils.getMountRootID( entry.getID() );
            if( mountRootID != null )
            {
                // this feature uses the MountManager directly to detect if you have the mountpoint itself and not only the read access to the subitems of the mount
                @Nullable
                MountDescription mountDescription = MountManager.getInstance().getMountDescription( GUID.valueOf( mountRootID ) );
                // Only the account that owns the mount description gets data. Everyone else gets
                // FileNotFoundException, as if the file were absent.
                if( mountDescription == null || UserManager.getInstance().getCurrentUserAccountID() == null || !UserManager.getInstance().getCurrentUserAccountID().equals( mountDescription.getUserID() ) )
                {
                    throw new FileNotFoundException( url.toString() );
                }
            }

            //check permissions
            if( systemPermissionEnabled.get() && !SystemPermissionChecker.checkAccess( PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS ) && !drive.getPermissionChecker().hasPermission( entry.getID(), false, EXECUTE.getPermissionTypeName() ) )
            {
                // A missing execute right also yields null, not an exception. With system
                // permissions disabled, no right is checked.
                return null;
            }

            // The read runs privileged because the entry may have been found only under the
            // privileged scope, and access has already been decided above.
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                try (InputStream in = entry.getFeature( Content.class ).getInputStream())
                {
                    // The whole report is buffered in memory.
                    return IOFunctions.readBytes( in );
                }
            }
        }
        catch( AccessDeniedException e )
        {
            e.setUrl( url );
            throw e;
        }
    }

    /**
     * Resolves the drive entry of an URL as the current user.
     *
     * @param url the URL of the entry
     * @return the entry, null if the URL is no drive URL
     * @throws AccessDeniedException if the entry exists but the current user can not see it
     * @throws FileNotFoundException if there is no such entry
     */
    @Nullable
    public static DriveEntry getDriveEntry( URL url ) throws AccessDeniedException, FileNotFoundException
    {
        if( url == null || !isDriveProtocol( url ) )
        {
            return null;
        }
        String path = EncodingFunctions.decodeUrlPath( url.getPath() );
        if( "repo".equals( url.getProtocol().toLowerCase() ) && path.startsWith( "~/" ) )
        {
            path = "/Home/" + path.substring( 2 );
        }
        Drive drive = Drive.getInstance();
        DriveEntry entry = drive.resolve( path );
        if( entry == null )
        {
            // tell a missing entry from one that the current user may not see
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                if( drive.resolve( path ) == null )
                {
                    throw new FileNotFoundException( url.toString() );
                }
            }
            AccessDeniedException e = new AccessDeniedException( "Access denied for '" + path + "'." );
            e.setUrl( url );
            throw e;
        }
        return entry;
    }

    /**
     * Tests if the given URL is a protocol handled by the {@link Drive}.
     *
     * @param url the URL to test.
     * @return {@code true} if the given URL can be handled by drive; {@code false} otherwise
     */
    public static boolean isDriveProtocol( @Nonnull URL url )
    {
        String protocol = url.getProtocol();
        // The comparison is exact and case-sensitive.
        return "drive".equals( protocol ) || "repo".equals( protocol );
    }

    public boolean checkReportLocation( URL filePath ) throws AccessDeniedException {

        // Non-drive URLs always return false, whatever the configuration says.
        if( isDriveProtocol(filePath) && reportLocationEnabled.get() )
            return true;

        return false;
    }
}
