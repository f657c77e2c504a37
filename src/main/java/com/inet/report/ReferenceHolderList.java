package com.inet.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The holders that refer to a referenced object. Adding a holder registers the object at the holder too.
 */
class ReferenceHolderList implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the object that the holders refer to */
    private final ReferencedObject owner;

    /** the holders, a holder that refers twice is in the list twice */
    private final ArrayList<ReferenceHolder> holders = new ArrayList<>();

    /**
     * Creates the list of a referenced object.
     * @param owner the referenced object
     */
    ReferenceHolderList( ReferencedObject owner ) {
        this.owner = owner;
    }

    /**
     * Adds a holder and registers the referenced object at the holder.
     * @param holder the holder
     */
    void addReferenceHolder( ReferenceHolder holder ) {
        if( holder == null ) {
            return;
        }
        // Only the list is locked. The holder is called after the lock is released, so no code of
        // the holder runs while the lock is held.
        synchronized( holders ) {
            holders.add( holder );
        }
        holder.addReferencedObject( owner );
    }

    /**
     * Removes one reference of a holder and removes the referenced object from the holder.
     * @param holder the holder
     */
    void removeReferenceHolder( ReferenceHolder holder ) {
        boolean removed;
        synchronized( holders ) {
            // ArrayList.remove drops only the first equal entry, so a holder added twice stays in
            // the list once. Null is never added, so removing null finds nothing and calls
            // nothing.
            removed = holders.remove( holder );
        }
        if( removed ) {
            holder.removeReferencedObject( owner );
        }
    }

    /**
     * Returns the holders.
     * @return a new array
     */
    ReferenceHolder[] getReferenceHolders() {
        synchronized( holders ) {
            return holders.toArray( new ReferenceHolder[holders.size()] );
        }
    }

    /**
     * Returns the count of references.
     * @return the count, a holder that refers twice is counted twice
     */
    int getReferenceHolderCount() {
        synchronized( holders ) {
            return holders.size();
        }
    }

    /**
     * Returns the count of different holders.
     * @return the count
     */
    int getRealReferenceCount() {
        // Counts by identity, not by equals. For example, holders a, b, a give a reference count
        // of 3 and a real count of 2.
        IdentityHashMap<ReferenceHolder, Boolean> distinct = new IdentityHashMap<>();
        synchronized( holders ) {
            for( ReferenceHolder holder : holders ) {
                distinct.put( holder, Boolean.TRUE );
            }
        }
        return distinct.size();
    }
}
