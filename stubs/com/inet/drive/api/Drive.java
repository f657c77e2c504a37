// SKELETON
package com.inet.drive.api;

public class Drive {
}
