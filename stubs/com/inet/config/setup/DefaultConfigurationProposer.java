// SKELETON
package com.inet.config.setup;

public abstract class DefaultConfigurationProposer {
}
