package com.inet.report.renderer.doc.controller;

/**
 * TODO
 */
public abstract class LayoutCommand implements LayoutItem {
}
