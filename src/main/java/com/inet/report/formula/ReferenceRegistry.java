package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReferencedObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the references of a formula field in the reference cache of the formula engine.
 */
public class ReferenceRegistry {

    /**
     * Shared with the formula engine; register writes into this map directly, so the engine sees
     * each update.
     */
    private final Map<FormulaField, Set<ReferencedObject>> cache;

    private final FormulaField field;

    /**
     * @param cache the reference cache of the formula engine
     * @param field the formula field
     */
    public ReferenceRegistry( Map<FormulaField, Set<ReferencedObject>> cache, FormulaField field ) {
        this.cache = cache;
        this.field = field;
    }

    /**
     * Store the references of the field.
     *
     * @param references the references
     */
    void register( Set<ReferencedObject> references ) {
        if( cache != null && field != null ) {
            // Stores a copy, so later changes to the given set do not reach the cache; without a
            // cache or a field nothing is stored.
            cache.put( field, new HashSet<>( references ) );
        }
    }
}
