package com.inet.report;

/**
 * SHELL
 */
public interface HasCascadingParent {
}
