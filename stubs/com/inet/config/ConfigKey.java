// SKELETON
package com.inet.config;

public class ConfigKey {
}
