// SKELETON
package com.inet.plugin;

public interface CoreServerPlugin {
}
