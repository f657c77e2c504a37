package com.inet.report.plugins.drive;

import com.inet.classloader.I18nMessages;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.plugins.ReportingServerPlugin;

/**
 * Context menu entry to render a report file.
 */
public class RenderReportContextMenu extends AbstractContextMenuExtension
{
    public static final I18nMessages messages = new I18nMessages( "com.inet.report.i18n.LanguageResources", ReportingServerPlugin.class );

    public RenderReportContextMenu()
    {
        // Uses the same key for the label and the id, with order 300, and requires the report
        // EXECUTE permission type.
        super( "reporting.render", "reporting.render", 300, 
               DriveReportPermissionChecker.EXECUTE.getPermissionTypeName() );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AddType addForEntry( DriveEntry driveEntry )
    {
        if( hasExecutePermission( driveEntry ) )
        {
            if( driveEntry.hasFeature( Content.class ) )
            {
                // Only files ending in ".rpt" (any case) that have content get the render default
                // action.
                if( driveEntry.getName().toLowerCase().endsWith( ".rpt" ) )
                {
                    return AddType.defaultAction;
                }
            }
        }
        return AddType.none;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addForMultiSelection( DriveEntry driveEntry )
    {
        // For multi selection only the permission is checked, not the file type or content.
        return hasExecutePermission( driveEntry );
    }
    
    /**
     * The context menu entry is only available if one of these applies:<ol>
     * <li>The user has the system permission 
     * {@link PermissionChecker#PERMISSION_EXECUTE_ALL_REPORTS}.</li>
     * <li>No entry is given.</li>
     * <li>The user has the {@link DriveReportPermissionChecker#EXECUTE EXECUTE}
     * permission for the report file.</li>
     * </ol>
     * 
     * @param entry drive entry to check the permission for
     * @return true if the entry may be executed
     */
    private boolean hasExecutePermission( DriveEntry entry )
    {
        // The system-wide permission is checked first, so holders of it skip the per-entry lookup.
        // A null entry is allowed.
        if( SystemPermissionChecker.checkAccess( PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS ) ||
            (entry == null) )
        {
            return true;
        }
        // allowInherited is false, so EXECUTE must be granted on this entry itself; a grant on a
        // parent folder does not count.
        return Drive.getInstance().getPermissionChecker()
                    .hasPermission( entry.getID(), 
                                    /* allowInherited: */false, 
                                    DriveReportPermissionChecker.EXECUTE
                                            .getPermissionTypeName() );
    }
}
