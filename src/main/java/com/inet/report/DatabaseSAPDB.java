/*
 * SAPDB dialect: turns off parenthesised joins in its configuration and limits alias names to 32
 * characters.
 */
package com.inet.report;

/**
 * The Database class for SAPDB.
 */
public class DatabaseSAPDB extends Database
{

    /**
     * Constructor
     */
    public DatabaseSAPDB()
    {
        super();
        getConfiguration().setUseParenthesiseForJoin( false, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength()
    {
        return 32;
    }

}
