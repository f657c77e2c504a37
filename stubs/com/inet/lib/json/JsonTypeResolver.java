// Stand-in for the utility library's JsonTypeResolver: tells the JSON reader the concrete type of a field declared with an open type.
package com.inet.lib.json;

import java.lang.reflect.Type;

/**
 * Resolves the concrete type of a field while JSON is read into objects.
 */
public interface JsonTypeResolver {

    /**
     * Returns the type to read the value of a field as.
     * @param owner the class that declares the field
     * @param fieldName the name of the field
     * @param declared the declared type of the field
     * @return the type to use, the declared type if nothing special applies
     */
    Type resolve( Class<?> owner, String fieldName, Type declared );
}
