package com.inet.report.renderer.docx.writers;

/**
 * Counter for special element IDs
 */
public class ElementIdCounter {

    private final int step;

    private int nextId;
    private boolean grouped;

    public ElementIdCounter() {
        // Each group reserves 4 ids: the base, then +1 for the section background, +2 for the box
        // and +3 for other elements.
        step = 4;
        nextId = step;
        grouped = false;
    }

    /**
     * Marks the beginning of an element group. This is used to track IDs for special elements inside a group
     */
    public void beginGroup() {
        grouped = true;
    }

    /**
     * Marks the end of an element group.
     */
    public void endGroup() {
        grouped = false;
        // Ids move ahead only when a group ends, so outside a group every other element shares the
        // same nextId.
        nextId += step;
    }

    /**
     * Gets the ID for a special element.
     * Special elements are section backgrounds, subreport background, boxes for m.s.o shapes and other elements.
     *
     * @param elementKind the kind of element to get the id for
     * @return the index to place the element.
     */
    public int getElementId( ElementKind elementKind ) {
        switch( elementKind ) {
            case SECTION_BACKGROUND:
                // Outside a group, section backgrounds and boxes get the fixed values 2 and 3,
                // below any nextId, which starts at 4.
                return grouped ? nextId + 1 : 2;
            case MSO_BOX:
                return grouped ? nextId + 2 : 3;
            case SUBREPORT_BACKGROUND:
                return nextId;
            case OTHER_ELEMENT:
                return grouped ? nextId + 3 : nextId;
            default:
                return 2;
        }
    }

    /**
     * Reset the counter for a new document
     */
    public void reset() {
        // grouped is not cleared here; reset is meant to be called between groups.
        nextId = step;
    }

    /**
     * Element kind to get correct id for special elements
     */
    public enum ElementKind {
        SECTION_BACKGROUND,
        MSO_BOX,
        SUBREPORT_BACKGROUND,
        OTHER_ELEMENT
    }
}
