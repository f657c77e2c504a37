// SKELETON
package com.inet.config.recovery;

public abstract class RecoveryLauncher {
}
