// SKELETON
package com.inet.config.structure.model;

public class ConfigCondition {
}
