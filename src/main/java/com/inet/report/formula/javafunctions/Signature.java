package com.inet.report.formula.javafunctions;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * A Java method or field that the formulas can call as function or constant.
 */
public interface Signature {

    /**
     * @return the name of the function
     */
    String getName();

    /**
     * @return the Java classes of the parameters, null for a field
     */
    Class<?>[] getParameterClasses();

    /**
     * @return the value types of the parameters, null for a field
     */
    int[] getParameterTypes();

    /**
     * @return the Java class of the result
     */
    Class<?> getReturnClass();

    /**
     * @return the value type of the result
     */
    int getReturnType();

    /**
     * @return the name of the class that declares the method or field
     */
    String getSourceClassName();

    /**
     * @return the URL of the help page or null
     */
    URL getHelpUrl();

    /**
     * @return true if the method or field is deprecated
     */
    boolean isDeprecated();

    /**
     * Whether a call with constant arguments can be replaced by its result when the formula is optimized.
     *
     * @return true if the result depends only on the arguments
     */
    default boolean isOptimizeAllowed() {
        // By default any call with constant arguments may be folded into its result. An
        // implementation whose result varies between calls with equal arguments keeps being
        // evaluated only by returning false.
        return true;
    }

    /**
     * Call the method or read the field.
     *
     * @param parameters the arguments
     * @return the result
     * @throws IllegalAccessException if the method is not accessible
     * @throws InvocationTargetException if the method throws an exception
     * @throws InstantiationException if the instance can not be created
     */
    Object invoke( Object... parameters ) throws IllegalAccessException, InvocationTargetException, InstantiationException;
}
