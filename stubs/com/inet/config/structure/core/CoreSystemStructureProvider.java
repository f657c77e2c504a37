// SKELETON
package com.inet.config.structure.core;

public class CoreSystemStructureProvider {
}
