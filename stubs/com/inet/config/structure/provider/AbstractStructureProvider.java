// SKELETON
package com.inet.config.structure.provider;

public abstract class AbstractStructureProvider {
}
