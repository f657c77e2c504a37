// SKELETON
package com.inet.plugin;

public interface NamedExtension {
}
