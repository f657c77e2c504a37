package com.inet.report;

/**
 * The objects that a reference holder refers to, under the short name that some holders use.
 */
class r extends ReferenceObjectList {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the list of a holder.
     * @param owner the holder
     */
    r( ReferenceHolder owner ) {
        super( owner );
    }
}
