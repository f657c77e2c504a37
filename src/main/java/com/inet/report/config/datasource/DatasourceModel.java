package com.inet.report.config.datasource;

/**
 * Immutable holder for a data source's scope, name and driver; all three are fixed at
 * construction.
 */
public class DatasourceModel
{

    final private int scope;

    final private String name;

    final private String driver;

    public DatasourceModel( int scope, String name, String driver )
    {
        this.scope = scope;
        this.name = name;
        this.driver = driver;
    }

    /**
     * @return the scope of the data source
     */
    public int getScope()
    {
        return scope;
    }

    /**
     * @return the name of the data source
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the driver of the data source
     */
    public String getDriver()
    {
        return driver;
    }
}
