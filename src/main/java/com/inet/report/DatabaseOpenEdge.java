package com.inet.report;

/**
 * Supports the database OpenEdge.
 */
public class DatabaseOpenEdge extends Database
{

    @Override
    public int getMaxAliasNameLength()
    {
        // Used as the upper bound for the length of generated table and column aliases.
        return 32;
    }
}
