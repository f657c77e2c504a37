package com.inet.report.database.metadata;

import com.inet.report.ParameterList;

/**
 * A value of the procedure metadata cache: whether the source is a procedure and its parameters.
 */
public class ProcedureCacheEntry
{
    private final boolean       procedure;

    private final ParameterList parameters;

    /**
     * Creates the value.
     *
     * @param procedure true if the source is a procedure
     * @param parameters the parameters, a copy that the cache owns
     */
    public ProcedureCacheEntry( boolean procedure, ParameterList parameters )
    {
        this.procedure = procedure;
        // Kept as given, not copied. getParameters returns this same object, so a change by a
        // caller changes the cached entry.
        this.parameters = parameters;
    }

    /**
     * Returns whether the source is a procedure.
     *
     * @return true for a procedure
     */
    public boolean isProcedure()
    {
        return procedure;
    }

    /**
     * Returns the parameters of the procedure.
     *
     * @return the parameters
     */
    public ParameterList getParameters()
    {
        return parameters;
    }
}
