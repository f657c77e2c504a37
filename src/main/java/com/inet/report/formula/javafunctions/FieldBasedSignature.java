/*
 * Wraps a reflected field as a formula signature whose call reads the field's value and takes no
 * arguments. Because its parameter classes and types are null rather than empty arrays,
 * JSONBasedMethodProvider files it under fields instead of functions.
 */
package com.inet.report.formula.javafunctions;

import com.inet.report.formula.ast.JavaTypeMapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Signature based on a field.
 */
public class FieldBasedSignature implements Signature {

    private final Field field;

    private final URL helpUrl;

    private String sourceClass;

    /**
     * Constructor.
     *
     * @param field to use
     * @param helpUrl url
     */
    public FieldBasedSignature(Field field, URL helpUrl) {
        this.field = field;
        this.helpUrl = helpUrl;
        sourceClass = field.getDeclaringClass().getName();
    }

    @Override
    public Class<?>[] getParameterClasses() {
        // Null, not an empty array, means the signature has no argument list at all.
        return null;
    }

    @Override
    public int[] getParameterTypes() {
        return null;
    }

    @Override
    public Class<?> getReturnClass() {
        return field.getType();
    }

    @Override
    public int getReturnType() {
        // The type code is derived from the field's declared Java type.
        return JavaTypeMapper.getValueType(getReturnClass());
    }

    @Override
    public String getName() {
        return field.getName();
    }

    @Override
    public Object invoke(Object... parameters)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // Reads with a null target, which works only for static fields; any parameters passed in
        // are ignored.
        return field.get(null);
    }

    @Override
    public URL getHelpUrl() {
        return helpUrl;
    }

    @Override
    public boolean isDeprecated() {
        return field.getAnnotation(Deprecated.class) != null;
    }

    @Override
    public String getSourceClassName() {
        return sourceClass;
    }

}
