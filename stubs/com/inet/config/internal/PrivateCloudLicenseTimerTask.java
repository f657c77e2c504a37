// SKELETON
package com.inet.config.internal;

public class PrivateCloudLicenseTimerTask {
}
