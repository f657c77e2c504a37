// SKELETON
package com.inet.cache.internal;

public class HardDiskExternalDataWriterFactory {
}
