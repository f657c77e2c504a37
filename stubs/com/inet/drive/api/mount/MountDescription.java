// SKELETON
package com.inet.drive.api.mount;

public class MountDescription {
}
