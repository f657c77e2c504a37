package com.inet.report.prompt;

import com.inet.annotations.InternalApi;

import java.util.Map;

/**
 * An wrapper class to contain all prompt parameters that are first evaluated by a single web service to load all default
 * values at once, rather than calling the service for each prompt parameter. Additional query parameters, such as
 * paging values and filters, are also supported.
 *
 * @serial exclude
 */
@InternalApi
public class DefaultValuesQuery {
    /**
     * Current state of report prompt parameters, such as results from secure authorization prompt, user prompt and
     * location prompt, including filtering.
     */
    public Map<String, String> promptValues;

    /**
     * The report properties passed with the current request. Might contain information required for creating the loader
     * infrastructure and for authorizing the caller.
     */
    public Map<String, String> reportProps;

    /**
     * The name of the prompt parameter to load all values for.
     */
    public String promptName;

    /**
     * Allows for paging within the current prompt parameter whose values are to be loaded.
     */
    public int fromIndex;

    /**
     * Allows for paging within the current prompt parameter whose values are to be loaded.
     */
    public int toIndex = 1000;

    /**
     * A list (or '|' separated string) of values to include for limiting values down to a subset of available default
     * values, which might be used instead of the defined paging values.
     */
    public String filter;
}
