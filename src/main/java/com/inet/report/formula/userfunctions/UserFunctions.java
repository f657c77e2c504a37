package com.inet.report.formula.userfunctions;

import com.inet.report.formula.FormulaContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The user functions of a report.
 */
public class UserFunctions {

    private final List<UserFunction> functions = new ArrayList<>();

    /**
     * Null until setContext() is called.
     */
    private FormulaContext context;

    /**
     * Set the formula context of the report.
     *
     * @param context the context
     */
    public void setContext( FormulaContext context ) {
        this.context = context;
    }

    /**
     * @return the formula context of the report
     */
    public FormulaContext getContext() {
        return context;
    }

    /**
     * Add a function.
     *
     * @param function the function
     */
    public void addFunction( UserFunction function ) {
        // Names are not checked, so two functions can have the same name.
        functions.add( function );
    }

    /**
     * Create and add a function.
     *
     * @param name the name
     * @param syntax the syntax
     * @return the new function
     */
    public UserFunction createFunction( String name, int syntax ) {
        UserFunction function = new UserFunction( name, syntax );
        functions.add( function );
        return function;
    }

    /**
     * @return the count of functions
     */
    public int getFunctionsCount() {
        return functions.size();
    }

    /**
     * Returns a function.
     *
     * @param index the index
     * @return the function
     */
    public UserFunction getFunction( int index ) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getFunctionsCount() - 1.
        return functions.get( index );
    }

    /**
     * Returns a function by name, case insensitive.
     *
     * @param name the name
     * @return the function or null
     */
    public UserFunction getFunction( String name ) {
        // The first match in insertion order wins, so a later function with the same name,
        // ignoring case, is never found here. Functions without a name are skipped.
        for( UserFunction f : functions ) {
            if( f.getName() != null && f.getName().equalsIgnoreCase( name ) ) {
                return f;
            }
        }
        return null;
    }
}
