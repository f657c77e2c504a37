// Stand-in for the server platform's DrivePlugin: the messages of the drive.
package com.inet.drive;

import com.inet.classloader.I18nMessages;

/**
 * The drive plug-in's shared messages.
 */
public class DrivePlugin {

    /** The messages of the server side of the drive. */
    public static final I18nMessages MSG_SERVER = new I18nMessages( "com.inet.drive.i18n.ServerMessages", DrivePlugin.class );
}
