// SKELETON
package com.inet.plugin;

public class Executable {
}
