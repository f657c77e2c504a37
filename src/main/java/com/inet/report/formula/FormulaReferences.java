package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReferencedObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The references of the formula fields of a report, as cached by its formula engine.
 */
public class FormulaReferences {

    private final Map<FormulaField, Set<ReferencedObject>> references;

    /**
     * @param engine the formula engine of the report
     */
    public FormulaReferences( FormulaEngine engine ) {
        // Holds the engine's cache map itself, so later changes to the cache are seen here.
        this.references = engine.getReferenceCache();
    }

    /**
     * Returns the objects that a formula field references.
     *
     * @param field the formula field
     * @return the references, empty if the field is not known
     */
    public Set<ReferencedObject> getReferences( FormulaField field ) {
        Set<ReferencedObject> set = references.get( field );
        // Returns a read-only view. An unknown field gives an empty set, never null.
        return set != null ? Collections.unmodifiableSet( set ) : Collections.emptySet();
    }
}
