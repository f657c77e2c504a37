package com.inet.report.renderer.api.commands;

/**
 * TODO
 */
public abstract class ViewerExportCmd {
}
