// SKELETON
package com.inet.config.structure;

public class ConfigStructure {
}
