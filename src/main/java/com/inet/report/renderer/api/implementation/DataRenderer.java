package com.inet.report.renderer.api.implementation;

/**
 * TODO
 */
public class DataRenderer {
}
