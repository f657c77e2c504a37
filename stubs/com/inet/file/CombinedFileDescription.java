// SKELETON
package com.inet.file;

public abstract class CombinedFileDescription {
}
