// SKELETON
package com.inet.plugin;

public class ServerPluginDescription {
}
