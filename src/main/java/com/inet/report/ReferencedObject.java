package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * An object of a report that other objects can refer to, for example a field. It knows the holders that refer to it.
 */
@PublicApi
public interface ReferencedObject {

    /**
     * Adds a holder that refers to this object.
     * @param holder the holder
     */
    void addReferenceHolder( ReferenceHolder holder );

    /**
     * Removes a holder that no longer refers to this object.
     * @param holder the holder
     */
    void removeReferenceHolder( ReferenceHolder holder );

    /**
     * Returns the holders that refer to this object.
     * @return the holders
     */
    ReferenceHolder[] getReferenceHolders();

    /**
     * Returns the count of references to this object, a holder that refers twice is counted twice.
     * @return the count of references
     */
    int getReferenceHolderCount();

    /**
     * Returns the count of different holders that refer to this object.
     * @return the count of holders
     */
    int getRealReferenceCount();
}
