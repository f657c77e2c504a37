/*
 * Lays out a field element as an ElementLayout with both applyX2 and applyY2 enabled.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.FieldElement;
import com.inet.report.renderer.doc.layout.LayoutNode;

public class FieldElementLayout extends ElementLayout {

    public FieldElementLayout(LayoutNode parent, FieldElement element) {
        super(parent, element, true, true);
    }
}
