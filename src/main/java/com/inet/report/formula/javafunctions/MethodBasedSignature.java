package com.inet.report.formula.javafunctions;

import com.inet.report.formula.ast.JavaTypeMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Signature based on a Java method. Parameters whose type is one of the injectable types, e.g. the locale of the
 * report, are not given in the formula but injected from the environment of the evaluation.
 */
public class MethodBasedSignature implements Signature {

    private final Method method;

    private final URL helpUrl;

    private final Object instance;

    /** for each parameter of the method: the index of the formula argument, or -1 if it is injected */
    private final int[] argumentIndex;

    private final Class<?>[] parameterClasses;

    private final Class<?>[] injectTypes;

    /**
     * This is not final and is replaced by setInjectInstances. The same map serves all later calls
     * to invoke.
     */
    private Map<Class<?>, Object> injectInstances;

    /**
     * Constructor.
     *
     * @param method the method
     * @param helpUrl the URL of the help page or null
     * @param injectableTypes the types that are injected, can be null
     * @param instance the instance for a method that is not static, can be null
     */
    public MethodBasedSignature( Method method, URL helpUrl, Set<Class<?>> injectableTypes, Object instance ) {
        this.method = method;
        this.helpUrl = helpUrl;
        this.instance = instance;
        Class<?>[] types = method.getParameterTypes();
        argumentIndex = new int[types.length];
        List<Class<?>> params = new ArrayList<>();
        List<Class<?>> injects = new ArrayList<>();
        // Example: f(Locale, String, int) with Locale injectable gives argumentIndex [-1, 0, 1],
        // parameterClasses [String, int] and injectTypes [Locale].
        for( int i = 0; i < types.length; i++ ) {
            if( injectableTypes != null && injectableTypes.contains( types[i] ) ) {
                argumentIndex[i] = -1;
                injects.add( types[i] );
            } else {
                argumentIndex[i] = params.size();
                params.add( types[i] );
            }
        }
        parameterClasses = params.toArray( new Class<?>[params.size()] );
        // Null, not an empty array, when nothing is injected.
        injectTypes = injects.isEmpty() ? null : injects.toArray( new Class<?>[injects.size()] );
    }

    /**
     * @return the types of the injected parameters, null if the method has none
     */
    public Class<?>[] getInjectTypes() {
        return injectTypes;
    }

    /**
     * Set the instances for the injected parameters before the method is invoked.
     *
     * @param instances the instances by type
     */
    public void setInjectInstances( Map<Class<?>, Object> instances ) {
        this.injectInstances = instances;
    }

    @Override
    public String getName() {
        return method.getName();
    }

    @Override
    public Class<?>[] getParameterClasses() {
        return parameterClasses;
    }

    @Override
    public int[] getParameterTypes() {
        // The value types are computed again on every call.
        int[] types = new int[parameterClasses.length];
        for( int i = 0; i < types.length; i++ ) {
            types[i] = JavaTypeMapper.getValueType( parameterClasses[i] );
        }
        return types;
    }

    @Override
    public Class<?> getReturnClass() {
        return method.getReturnType();
    }

    @Override
    public int getReturnType() {
        return JavaTypeMapper.getValueType( method.getReturnType() );
    }

    @Override
    public String getSourceClassName() {
        return method.getDeclaringClass().getName();
    }

    @Override
    public URL getHelpUrl() {
        return helpUrl;
    }

    @Override
    public boolean isDeprecated() {
        return method.getAnnotation( Deprecated.class ) != null;
    }

    @Override
    public Object invoke( Object... parameters ) throws IllegalAccessException, InvocationTargetException, InstantiationException {
        Object[] args = new Object[argumentIndex.length];
        for( int i = 0; i < args.length; i++ ) {
            if( argumentIndex[i] >= 0 ) {
                // Missing formula arguments are passed as null, and extra ones are ignored. Null
                // for a primitive parameter makes Method.invoke throw an IllegalArgumentException.
                args[i] = parameters != null && argumentIndex[i] < parameters.length ? parameters[argumentIndex[i]] : null;
            } else {
                // Looked up by the exact parameter class. A type without an instance gets null.
                args[i] = injectInstances != null ? injectInstances.get( method.getParameterTypes()[i] ) : null;
            }
        }
        Object target = null;
        if( !Modifier.isStatic( method.getModifiers() ) ) {
            target = instance;
            // Without a given instance, every call creates a new one through the public
            // no-argument constructor. A missing constructor is reported as an
            // InstantiationException.
            if( target == null ) {
                try {
                    target = method.getDeclaringClass().getConstructor().newInstance();
                } catch( NoSuchMethodException e ) {
                    throw new InstantiationException( e.getMessage() );
                }
            }
        }
        // An exception thrown by the method arrives wrapped in an InvocationTargetException.
        return method.invoke( target, args );
    }
}
