package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.logging.LogManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Some information about a table.
 */
@PublicApi
public class TableSourceInfo
{

    /**
     * The type of database table.
     */
    public static final int TYPE_TABLE = 0;

    /**
     * The type of database system table.
     */
    public static final int TYPE_SYSTEM_TABLE = 1;

    /**
     * The type of database view.
     */
    public static final int TYPE_VIEW = 10;

    /**
     * The type of a stored procedure
     */
    public static final int TYPE_SPROC = 20;

    @Nullable
    private final String catalog;

    private final String schema, table, name;

    private final int type;

    /**
     * Creates the information for a table. The full name is built from the trimmed catalog, schema and table,
     * separated by dots.
     *
     * @param catalog the catalog
     * @param schema the schema name.
     * @param table the table name of this table.
     * @param type the type of this table. see TYPE_* constants
     */
    public TableSourceInfo( @Nullable String catalog, @Nullable String schema, @Nonnull String table, int type )
    {
        // Parts are trimmed and joined with dots, skipping empty ones. " db ", "dbo", "T" gives
        // "db.dbo.T". "db", "", "T" gives "db.T". null, null, "T" gives "T".
        StringBuilder name = new StringBuilder();

        if( catalog != null )
        {
            catalog = catalog.trim();
            name.append( catalog );
        }

        if( schema != null )
        {
            schema = schema.trim();
            // No dot is added for an empty schema or while nothing precedes it, so the name never
            // starts with a dot or holds two in a row.
            if( name.length() > 0 && schema.length() > 0 )
            {
                name.append( '.' );
            }
            name.append( schema );
        }

        // Checked after catalog and schema are processed; a null table is always rejected.
        if( table == null )
        {
            throw new IllegalArgumentException( "null argument 'table'" );
        }
        table = table.trim();
        if( name.length() > 0 && table.length() > 0 )
        {
            name.append( '.' );
        }
        name.append( table );

        // The trimmed values are stored, so the getters return them without surrounding spaces.
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = name.toString();

        this.type = type;
    }

    /**
     * @return the full name of this table with catalog and schema.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the catalog name of this table or null.
     */
    @Nullable
    public String getCatalog()
    {
        return catalog;
    }

    /**
     * @return the schema name of this table or null.
     */
    @Nullable
    public String getSchema()
    {
        return schema;
    }

    /**
     * @return the table name of this table.
     */
    public String getTable()
    {
        return table;
    }

    /**
     * @return the type of this table (TYPE_*).
     */
    public int getType()
    {
        return type;
    }

    /**
     * @deprecated Use only getType()
     * @return Always 0.
     */
    @Deprecated
    public int getProcedureType()
    {
        LogManager.deprecatedMessage();
        // Always 0, whatever type was passed to the constructor.
        return 0;
    }
}
