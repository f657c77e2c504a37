// SKELETON
package com.inet.drive.webgui.pluginapi;

public abstract class AbstractContextMenuExtension {
}
