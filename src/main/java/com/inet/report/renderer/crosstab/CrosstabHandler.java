package com.inet.report.renderer.crosstab;

/**
 * Creates the processors that lay out the parts of a cross tab for one kind of output.
 */
public interface CrosstabHandler extends CrossTabProcessorFactory {
}
