package com.inet.report.renderer.doc.tagging;

/**
 * TODO
 */
public enum HeaderScope {
    Row, Column, Both;
}
