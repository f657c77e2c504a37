package com.inet.report.formula.javafunctions;

import java.util.List;
import java.util.Map;

/**
 * Offers Java methods and fields as functions and constants of the formula language.
 */
public interface MethodProvider {

    /**
     * Returns the methods with the name.
     *
     * @param name the name of the function
     * @return the signatures or null
     */
    List<Signature> getMethods( String name );

    /**
     * Returns the fields with the name.
     *
     * @param name the name of the constant
     * @return the signatures or null
     */
    List<Signature> getFields( String name );

    /**
     * Returns all signatures by the name of the class that declares them.
     *
     * @return the signatures by class name
     */
    Map<String, List<Signature>> getMethodNames();
}
