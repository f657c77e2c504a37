package com.inet.report.plugins.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;

import java.util.regex.Pattern;

/**
 * Context menu entry to open a zipped HTML export of a report in the browser.
 */
public class FormulaUtils extends AbstractContextMenuExtension
{
    /**
     * The names of zipped HTML exports, e.g. "Sales.html.zip" or "Sales.htm.zip"; the case is ignored.
     */
    public static final Pattern FILE_NAME_PATTERN = Pattern.compile( "^.*?\\.html?.*?\\.zip$", Pattern.CASE_INSENSITIVE );

    /**
     * Creates the entry; it needs the right to read the file only.
     */
    public FormulaUtils()
    {
        super( "reporting.openhtmlzip", "reporting.openhtmlzip", 310, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AddType addForEntry( DriveEntry driveEntry )
    {
        // Only entries that have content and a matching name get this entry, as the default
        // action. The pattern also accepts text between the extension and ".zip", e.g.
        // "Sales.html.old.zip".
        if( driveEntry != null && driveEntry.hasFeature( Content.class ) && FILE_NAME_PATTERN.matcher( driveEntry.getName() ).matches() )
        {
            return AddType.defaultAction;
        }
        return AddType.none;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addForMultiSelection( DriveEntry driveEntry )
    {
        // a browser view opens one export only
        return false;
    }
}
