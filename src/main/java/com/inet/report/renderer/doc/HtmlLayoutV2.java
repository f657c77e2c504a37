package com.inet.report.renderer.doc;

/**
 * TODO
 */
public interface HtmlLayoutV2 extends HtmlLayout {
}
