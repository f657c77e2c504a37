// Stand-in for the server platform's ContextMenuExtension: an entry of the context menu of the drive.
package com.inet.drive.webgui.pluginapi;

import com.inet.drive.api.DriveEntry;

/**
 * An entry of the context menu of drive entries.
 */
public interface ContextMenuExtension {

    /**
     * How the entry is added for a drive entry.
     */
    enum AddType {
        /** not added */
        none,
        /** added */
        add,
        /** added as the default action, e.g. on double click */
        defaultAction
    }

    /**
     * Decides how the entry is added for a drive entry.
     * @param driveEntry the drive entry, may be null
     * @return how it is added
     */
    AddType addForEntry( DriveEntry driveEntry );

    /**
     * Decides whether the entry is added when several drive entries are selected.
     * @param driveEntry one of the selected entries
     * @return true to add it
     */
    boolean addForMultiSelection( DriveEntry driveEntry );
}
