package com.inet.report.database;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * A collection of information for a database column that is needed at {@link DataFactory#getColumns(TableSource)} and
 * <code>DatabaseTables#getDatabaseColumns</code> .
 */
@PublicApi
public class ColumnInfo
{
    @Nonnull
    private final String name;

    private final int dataType;

    private final int columnType;

    private final int sqlType;

    private final int scale;

    /**
     * Creates a {@link ColumnInfo} with a specific name and data type.
     *
     * @param name of the column.
     * @param dataType like {@link java.sql.Types}
     */
    public ColumnInfo( @Nonnull String name, int dataType )
    {
        // Defaults are column type 3, SQL type 0 and scale 0, so getSqlType does not mirror
        // dataType for columns built this way.
        this( name, dataType, 3, 0, 0 );
    }

    /**
     * Creates a {@link ColumnInfo} with a specific name and data type.
     *
     * @param name of the column.
     * @param dataType like {@link java.sql.Types}
     * @param columnType the type of the column, like {@link DatabaseTables.DatabaseColumnType}
     * @param sqlType the sqlType of the column. For commands this has the same value as the dataType (for reasons of
     *            backwards compatibility, see {@link ParameterInfo#sqlType}
     * @param scale of the column
     */
    public ColumnInfo( @Nonnull String name, int dataType, int columnType, int sqlType, int scale )
    {
        // Values are stored as given with no checks. All fields are final and there are no
        // setters, so an instance never changes.
        this.name = name;
        this.dataType = dataType;
        this.columnType = columnType;
        this.sqlType = sqlType;
        this.scale = scale;
    }

    /**
     * Get the name of the column.
     *
     * @return the name, not null
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Get the data type/sql type of the column.
     *
     * @return the data type, see {@link java.sql.Types}
     */
    public int getDataType()
    {
        return dataType;
    }

    /**
     * See {@link DatabaseTables.DatabaseColumnType}
     *
     * @return the column type
     */
    public int getColumnType()
    {
        return columnType;
    }

    /**
     * Get the sql data type of the column. For commands this has the same value as the dataType (for reasons of backwards
     * compatibility, see {@link ParameterInfo#sqlType}
     *
     * @return the data type
     */
    public int getSqlType()
    {
        return sqlType;
    }

    /**
     * Get scale of the column
     *
     * @return the scale, >= 0
     */
    public int getScale()
    {
        return scale;
    }

}
