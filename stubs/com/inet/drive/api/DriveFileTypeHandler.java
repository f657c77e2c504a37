// SKELETON
package com.inet.drive.api;

public interface DriveFileTypeHandler {
}
