// SKELETON
package com.inet.logging;

public class CoreLoggers {
}
