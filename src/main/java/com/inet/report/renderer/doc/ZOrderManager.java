package com.inet.report.renderer.doc;

/**
 * TODO
 */
public class ZOrderManager {
    public enum ZOrderType { SECTION_BACKGROUND, MSO_BOX, OTHER_ELEMENT }
}
