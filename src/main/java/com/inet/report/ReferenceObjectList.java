package com.inet.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The objects that a reference holder refers to.
 */
class ReferenceObjectList implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the holder of the references */
    private final ReferenceHolder owner;

    /** the referenced objects, an object referenced twice is in the list twice */
    private final ArrayList<ReferencedObject> objects = new ArrayList<>();

    /**
     * Creates the list of a holder.
     * @param owner the holder
     */
    ReferenceObjectList( ReferenceHolder owner ) {
        this.owner = owner;
    }

    /**
     * Adds a referenced object.
     * @param reference the object
     */
    void addReferencedObject( ReferencedObject reference ) {
        // Null is ignored, so the list never holds null and the counts never include it.
        if( reference == null ) {
            return;
        }
        synchronized( objects ) {
            objects.add( reference );
        }
    }

    /**
     * Removes one reference to an object.
     * @param reference the object
     */
    void removeReferencedObject( ReferencedObject reference ) {
        synchronized( objects ) {
            objects.remove( reference );
        }
    }

    /**
     * Returns the referenced objects.
     * @return a new array
     */
    ReferencedObject[] getReferencedObjects() {
        synchronized( objects ) {
            return objects.toArray( new ReferencedObject[objects.size()] );
        }
    }

    /**
     * Returns the count of references.
     * @return the count, an object referenced twice is counted twice
     */
    int getReferencedObjectCount() {
        synchronized( objects ) {
            return objects.size();
        }
    }

    /**
     * Returns the count of different referenced objects.
     * @return the count
     */
    int getRealReferencedObjectCount() {
        // Counts by identity, not by equals. For example, objects f, f, g give 3 references and 2
        // real ones.
        IdentityHashMap<ReferencedObject, Boolean> distinct = new IdentityHashMap<>();
        synchronized( objects ) {
            for( ReferencedObject object : objects ) {
                distinct.put( object, Boolean.TRUE );
            }
        }
        return distinct.size();
    }

    /**
     * Removes the holder from all referenced objects and clears the list.
     */
    void resetReferences() {
        // The loop runs over a copy, so it is not disturbed if a removal calls back into
        // removeReferencedObject of this list. Each entry of the copy removes one holder
        // reference, so an object referenced twice is asked twice.
        for( ReferencedObject object : getReferencedObjects() ) {
            object.removeReferenceHolder( owner );
        }
        // The list is cleared whether or not the callbacks already removed the entries.
        synchronized( objects ) {
            objects.clear();
        }
    }
}
