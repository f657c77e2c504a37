package com.inet.report;

import com.inet.report.database.SimpleResultSet;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

import javax.annotation.Nonnull;

/**
 * Builds results in the layout of {@link DatabaseMetaData} for database classes whose driver can not answer.
 */
class DatabaseMetaDataFactory
{
    /**
     * No instances.
     */
    private DatabaseMetaDataFactory()
    {
    }

    /**
     * Creates a result in the layout of {@link DatabaseMetaData#getProcedures}.
     *
     * @param procedureNames the names of the procedures, one row each
     * @param catalog the catalog of the procedures
     * @return the result
     */
    @Nonnull
    static ResultSet createProcedures( String[] procedureNames, String catalog )
    {
        // The three unnamed columns fill positions 4 to 6, which the JDBC getProcedures layout
        // reserves, so REMARKS and the later columns keep their standard index.
        SimpleResultSet rs = new SimpleResultSet( new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "", "", "",
            "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" } );
        for( String name : procedureNames ) {
            rs.addRow( new Object[] { catalog, null, name, null, null, null, null,
                Integer.valueOf( DatabaseMetaData.procedureResultUnknown ), name } );
        }
        return rs;
    }

    /**
     * Creates a result in the layout of {@link DatabaseMetaData#getProcedureColumns}.
     *
     * @param procedureName the name of the procedure
     * @param columnNames the names of the parameters and columns, one row each
     * @param columnTypes the kind of each entry, e.g. {@link DatabaseMetaData#procedureColumnIn}
     * @param dataTypes the SQL type of each entry
     * @return the result
     */
    @Nonnull
    static ResultSet createProcedureColumns( String procedureName, String[] columnNames, int[] columnTypes, int[] dataTypes )
    {
        SimpleResultSet rs = new SimpleResultSet( new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME",
            "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS" } );
        // columnTypes and dataTypes must be at least as long as columnNames, or indexing them
        // fails.
        for( int i = 0; i < columnNames.length; i++ ) {
            // Every row reports scale 0 and radix 10, whatever its data type.
            rs.addRow( new Object[] { null, null, procedureName, columnNames[i], Integer.valueOf( columnTypes[i] ),
                Integer.valueOf( dataTypes[i] ), null, null, null, Integer.valueOf( 0 ), Integer.valueOf( 10 ),
                Integer.valueOf( DatabaseMetaData.procedureNullableUnknown ), null } );
        }
        return rs;
    }
}
