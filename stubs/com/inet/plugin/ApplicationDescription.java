// SKELETON
package com.inet.plugin;

public class ApplicationDescription {
}
