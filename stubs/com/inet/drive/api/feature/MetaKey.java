// SKELETON
package com.inet.drive.api.feature;

public class MetaKey {
}
