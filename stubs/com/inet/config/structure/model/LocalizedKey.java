// SKELETON
package com.inet.config.structure.model;

public abstract class LocalizedKey {
}
