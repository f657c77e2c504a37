// SKELETON
package com.inet.plugin;

public interface ServerPlugin {
}
