package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * An object of a report that refers to other objects, for example an element that shows a field or a formula that
 * uses fields. The referenced objects know their holders, so a field can tell where it is used.
 */
@PublicApi
public interface ReferenceHolder {

    /**
     * Registers this holder at all objects that it refers to.
     */
    void setReferences();

    /**
     * Removes this holder from all objects that it refers to.
     */
    void resetReferences();

    /**
     * Adds an object that this holder refers to.
     * @param reference the referenced object
     */
    void addReferencedObject( ReferencedObject reference );

    /**
     * Removes an object that this holder no longer refers to.
     * @param reference the referenced object
     */
    void removeReferencedObject( ReferencedObject reference );

    /**
     * Returns the objects that this holder refers to.
     * @return the referenced objects
     */
    ReferencedObject[] getReferencedObjects();

    /**
     * Returns the count of references, an object referenced twice is counted twice.
     * @return the count of references
     */
    int getReferencedObjectCount();

    /**
     * Returns the count of different referenced objects.
     * @return the count of objects
     */
    int getRealReferencedObjectCount();
}
