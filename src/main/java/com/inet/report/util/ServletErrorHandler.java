/*
 * Error page provider for the report server: it bids a priority based on the viewer type derived
 * from the exception and the request parameters, and leaves the page output to WebUtils.
 */
package com.inet.report.util;

import com.inet.http.error.ServletErrorHandlerProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Sends the error pages of the report server.
 */
public class ServletErrorHandler implements ServletErrorHandlerProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public int priority(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable exception) {
        // A viewer type of 3 yields priority 0, any other type yields 1000; all request parameters
        // are collected on every call.
        return (RuntimeUtilities.getViewerType(exception, com.inet.shared.servlet.ServletUtils.getAllParameters(request)) == 3) ? 0 : 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendErrorPage(HttpServletRequest request, HttpServletResponse response, Throwable exception) {
        // Fails fast with a NullPointerException before anything is written when any argument is
        // null.
        Objects.requireNonNull(request);
        Objects.requireNonNull(response);
        Objects.requireNonNull(exception);
        WebUtils.sendErrorPage(request, response, exception);
    }

}
