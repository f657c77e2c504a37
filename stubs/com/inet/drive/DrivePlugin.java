// SKELETON
package com.inet.drive;

public class DrivePlugin {
}
