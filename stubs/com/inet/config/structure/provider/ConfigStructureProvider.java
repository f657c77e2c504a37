// SKELETON
package com.inet.config.structure.provider;

public class ConfigStructureProvider {
}
