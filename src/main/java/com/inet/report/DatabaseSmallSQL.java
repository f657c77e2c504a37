package com.inet.report;

/**
 * The Database class for SmallSQL.
 */
public class DatabaseSmallSQL extends Database
{

    /** 
     * Constructor
     */
    public DatabaseSmallSQL()
    {
        super();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength()
    {
        // Alias names may be at most 256 characters.
        return 256;
    }

}
