// SKELETON
package com.inet.drive.api.metadata;

public class LocalizedMetaKey {
}
