// SKELETON
package com.inet.drive.webgui.pluginapi;

public class ContextMenuExtension {
}
