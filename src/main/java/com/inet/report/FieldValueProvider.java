package com.inet.report;

import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Provides the default values of a prompt from the distinct values of a database column, optionally with the values
 * of a second column as descriptions.
 */
public class FieldValueProvider extends SQLValueProvider {

    /** sort type: no sorting */
    public static final int SORT_NONE = 0;

    /** sort type: ascending by value */
    public static final int SORT_VALUE_ASCENDING = 1;

    /** sort type: descending by value */
    public static final int SORT_VALUE_DESCENDING = 2;

    /** sort type: ascending by description */
    public static final int SORT_DESCRIPTION_ASCENDING = 3;

    /** sort type: descending by description */
    public static final int SORT_DESCRIPTION_DESCENDING = 4;

    private final Field values;

    private final Field descriptions;

    private final int sortType;

    /**
     * Creates the provider.
     *
     * @param values the database field of the values
     * @param descriptions the database field of the descriptions or null
     * @param sortType the sort type, one of the SORT constants
     */
    public FieldValueProvider( Field values, Field descriptions, int sortType ) {
        this.values = values;
        this.descriptions = descriptions;
        this.sortType = sortType;
    }

    /**
     * @return the field of the values
     */
    public Field getValues() {
        return values;
    }

    /**
     * @return the field of the descriptions or null
     */
    public Field getDescriptions() {
        return descriptions;
    }

    /**
     * @return the sort type
     */
    public int getSortType() {
        return sortType;
    }

    /**
     * Returns the column of a field as SQL identifier.
     *
     * @param field the database field
     * @return the identifier
     * @throws ReportException if the database can not be reached
     */
    String column( Field field ) throws ReportException {
        // A database field contributes its short name. Any other field contributes its full name.
        String name = field instanceof DatabaseField ? ((DatabaseField)field).getShortName() : field.getName();
        Datasource ds = getDatasource();
        // The name is converted to an identifier only when the data factory is a Database.
        // Otherwise it is used as it is.
        if( ds != null && ds.getDataFactory() instanceof Database ) {
            return ((Database)ds.getDataFactory()).convertIdentifier( ds, name );
        }
        return name;
    }

    @Override
    public String getSQL() throws ReportException {
        if( !(values instanceof DatabaseField) ) {
            throw new ReportException( "The values of a prompt must be a database field: " + values, 1043 );
        }
        TableSource table = ((DatabaseField)values).getTableSource();
        // Example: values "Name" with descriptions "Descr" and SORT_DESCRIPTION_ASCENDING give
        // "SELECT DISTINCT Name, Descr FROM Customers ORDER BY 2".
        StringBuilder sql = new StringBuilder( "SELECT DISTINCT " ).append( column( values ) );
        if( descriptions != null ) {
            sql.append( ", " ).append( column( descriptions ) );
        }
        sql.append( " FROM " ).append( table.getSourceName() );
        // Appended right after the table name with no separator. A non-empty condition must bring
        // its own leading space and WHERE.
        sql.append( getCondition() );
        switch( sortType ) {
            case SORT_VALUE_ASCENDING:
                sql.append( " ORDER BY 1" );
                break;
            case SORT_VALUE_DESCENDING:
                sql.append( " ORDER BY 1 DESC" );
                break;
            case SORT_DESCRIPTION_ASCENDING:
                // Column 2 exists only with descriptions. Without descriptions, sorting by
                // description falls back to the values in column 1.
                sql.append( descriptions != null ? " ORDER BY 2" : " ORDER BY 1" );
                break;
            case SORT_DESCRIPTION_DESCENDING:
                sql.append( descriptions != null ? " ORDER BY 2 DESC" : " ORDER BY 1 DESC" );
                break;
            // SORT_NONE and unknown sort types add no ORDER BY.
            default:
        }
        return sql.toString();
    }

    /**
     * Returns the WHERE part of the SQL, with "?" for the parameters.
     *
     * @return the condition or an empty string for all rows
     * @throws ReportException if the condition can not be built
     */
    String getCondition() throws ReportException {
        return "";
    }

    @Override
    public Datasource getDatasource() {
        // Null when the values are not a database field or have no table source.
        if( values instanceof DatabaseField && ((DatabaseField)values).getTableSource() != null ) {
            return ((DatabaseField)values).getTableSource().getDatasource();
        }
        return null;
    }

    @Override
    public NodeParser parseElement( XMLTag tag, String qName, Attributes atts, Map<String, Object> options ) {
        // No child tags are read for this provider.
        return null;
    }
}
