package com.inet.report;

import java.sql.Types;

/**
 * A renderer of a data export that gives the data of its report and maps the value types of the fields to the
 * SQL types of the exported columns.
 */
public interface FieldTypeMapper {

    /**
     * Returns the provider of the data of the report.
     * @return the data handler
     */
    ReportDataHandler getDataSource();

    /**
     * Maps the value type of a field to the SQL type of a column.
     * @param valueType the value type, for example {@link Field#NUMBER}
     * @return the SQL type from {@link Types}
     */
    static int mapValueType( int valueType ) {
        // CURRENCY maps to DECIMAL and NUMBER to DOUBLE, so only currency values keep an exact
        // decimal column type.
        switch( valueType ) {
            case Field.NUMBER:
                return Types.DOUBLE;
            case Field.CURRENCY:
                return Types.DECIMAL;
            case Field.BOOLEAN:
                return Types.BOOLEAN;
            case Field.DATE:
                return Types.DATE;
            case Field.TIME:
                return Types.TIME;
            case Field.DATETIME:
                return Types.TIMESTAMP;
            case Field.BINARY:
                return Types.BLOB;
            default:
                // Strings, and any value type not listed, are exported as VARCHAR.
                return Types.VARCHAR;
        }
    }
}
