package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

import javax.annotation.Nonnull;

/**
 * A replacement for {@link java.util.function.Supplier}.
 *
 * @param <T> the value type
 */
@FunctionalInterface
@InternalApi
public interface SupplierWithException<T> {

    /**
     * Gets a result.
     *
     * @return a result
     * @throws ReportException if calculating the result fails
     */
    @Nonnull
    T get() throws ReportException;
}
