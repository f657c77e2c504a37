package com.inet.report.formula;

import com.inet.annotations.PublicApi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This interface describes a user defined function.
 * 
 *
 */
@PublicApi
public interface UserDefinedFunction {

    /**
     * Marks a method of a user defined function that should not be optimized.
     * 
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @PublicApi
    public @interface DoNotOptimize {
        // nothing
    }

}
