package com.inet.report.database.metadata;

import com.inet.report.Datasource;

import java.util.Objects;

/**
 * The key of the procedure metadata cache: the data source configuration and the qualified name of the procedure.
 */
public class ProcedureCacheKey
{
    private final String dataSource;

    private final String catalog;

    private final String schema;

    private final String name;

    /**
     * Creates a key.
     *
     * @param dataSource the name of the data source configuration
     * @param catalog the catalog or null
     * @param schema the schema or null
     * @param name the name of the procedure
     */
    private ProcedureCacheKey( String dataSource, String catalog, String schema, String name )
    {
        this.dataSource = dataSource;
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    /**
     * Creates the key for a procedure of a data source.
     *
     * @param ds the data source
     * @param catalog the catalog or null
     * @param schema the schema or null
     * @param name the name of the procedure
     * @return the key
     */
    public static ProcedureCacheKey create( Datasource ds, String catalog, String schema, String name )
    {
        // The key uses the configuration name, not the Datasource object. So data sources with the
        // same configuration share cache entries.
        return new ProcedureCacheKey( ds.getDataSourceConfigurationName(), catalog, schema, name );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof ProcedureCacheKey ) ) {
            return false;
        }
        ProcedureCacheKey other = (ProcedureCacheKey)obj;
        // Null catalog and schema are allowed and match only null. The names are compared with
        // case, so "dbo" and "DBO" are different keys.
        return Objects.equals( dataSource, other.dataSource ) && Objects.equals( catalog, other.catalog )
            && Objects.equals( schema, other.schema ) && Objects.equals( name, other.name );
    }

    @Override
    public int hashCode()
    {
        // Must hash the same four fields as equals, or equal keys would miss each other in a hash
        // map.
        return Objects.hash( dataSource, catalog, schema, name );
    }
}
