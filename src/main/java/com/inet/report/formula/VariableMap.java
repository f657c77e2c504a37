package com.inet.report.formula;

import com.inet.report.formula.ast.LocalVariable;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables of a scope by their lower case names.
 */
public class VariableMap implements Serializable {

    /**
     * Keeps the order in which variables were first added; replacing a variable keeps its place.
     */
    private final Map<String, LocalVariable> variables = new LinkedHashMap<>();

    /**
     * Returns a variable.
     *
     * @param name the lower case name
     * @return the variable or null
     */
    public LocalVariable get( String name ) {
        // Keys are lower case, so lookups ignore case; a null name finds nothing.
        return name == null ? null : variables.get( name.toLowerCase() );
    }

    /**
     * Add or replace a variable.
     *
     * @param name the name
     * @param variable the variable
     */
    public void put( String name, LocalVariable variable ) {
        // The name must not be null; it is stored lower case, so "Sum" replaces "sum".
        variables.put( name.toLowerCase(), variable );
    }

    /**
     * Returns the variables. Removing from the collection removes the variable from this map. The elements are
     * {@link LocalVariable}s, callers view them also as loop variables.
     *
     * @return the variables
     */
    @SuppressWarnings( "rawtypes" )
    public Collection values() {
        // A live view of the map, not a copy; changes to the map show in it.
        return variables.values();
    }

    /**
     * @return the count of variables
     */
    public int size() {
        return variables.size();
    }

    /**
     * Remove all variables.
     */
    public void clear() {
        variables.clear();
    }
}
