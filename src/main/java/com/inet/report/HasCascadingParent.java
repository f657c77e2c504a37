package com.inet.report;

/**
 * A provider of default values of a prompt whose values depend on the value of another prompt.
 */
public interface HasCascadingParent {

    /**
     * Returns the prompt on whose value the values depend.
     *
     * @return the parent prompt or null
     */
    PromptField getParent();
}
