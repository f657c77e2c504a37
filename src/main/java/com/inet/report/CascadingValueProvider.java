package com.inet.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.Function;

import com.inet.report.formula.ast.UserFunctionNode;
import com.inet.report.formula.number.NumberConverter;

/**
 * Provides the default values of a prompt from a database column, restricted to the rows in which a second column has
 * the value of a parent prompt. Example: the cities of the country that was selected in the parent prompt. The value
 * of the parent prompt is passed to the database as parameter.
 */
public class CascadingValueProvider extends FieldValueProvider implements HasCascadingParent {

    private final PromptField parent;

    private final Field parentColumn;

    /**
     * Creates the provider.
     *
     * @param values the database field of the values
     * @param descriptions the database field of the descriptions or null
     * @param sortType the sort type
     * @param parent the parent prompt
     * @param parentColumn the database field that must have the value of the parent prompt
     */
    public CascadingValueProvider( Field values, Field descriptions, int sortType, PromptField parent, Field parentColumn ) {
        super( values, descriptions, sortType );
        this.parent = parent;
        this.parentColumn = parentColumn;
    }

    @Override
    public PromptField getParent() {
        return parent;
    }

    /**
     * @return the database field that must have the value of the parent prompt
     */
    public Field getParentColumn() {
        return parentColumn;
    }

    /**
     * Returns no values when there is no parent, no parent column, or no parent value. A
     * multi-value prompt yields its array, and each element becomes one SQL parameter.
     */
    private Object[] parentValues() {
        if( parent == null || parentColumn == null || !parent.isValueSet() ) {
            return new Object[0];
        }
        Object value = parent.getValue();
        return value instanceof Object[] ? (Object[])value : new Object[] { value };
    }

    @Override
    String getCondition() throws ReportException {
        Object[] values = parentValues();
        if( values.length == 0 ) {
            // Without parent values there is no WHERE clause, so the values are not restricted by
            // the parent.
            return "";
        }
        // One placeholder per parent value. Example: three values give " WHERE <column> IN (?, ?,
        // ?)".
        StringBuilder in = new StringBuilder( " WHERE " ).append( column( parentColumn ) ).append( " IN (" );
        for( int i = 0; i < values.length; i++ ) {
            in.append( i > 0 ? ", ?" : "?" );
        }
        return in.append( ')' ).toString();
    }

    @Override
    public void getDefaultValues( Function<DefaultValue, Boolean> returnedValues ) {
        Datasource datasource = getDatasource();
        if( datasource == null ) {
            return;
        }
        try( Connection connection = datasource.getConnection() ) {
            if( connection == null ) {
                return;
            }
            // The parameters are bound 1-based, in the same order and number as the placeholders
            // that getCondition builds from parentValues().
            Object[] values = parentValues();
            try( PreparedStatement statement = connection.prepareStatement( getSQL() ) ) {
                for( int i = 0; i < values.length; i++ ) {
                    // a number of the formula language (a prompt value given as text) is unknown to the driver
                    statement.setObject( i + 1, values[i] instanceof NumberConverter ? UserFunctionNode.convertArgument( values[i], Double.class ) : values[i] );
                }
                try( ResultSet rs = statement.executeQuery() ) {
                    // The description column is read only when the query returns more than one
                    // column.
                    boolean withDescription = rs.getMetaData().getColumnCount() > 1;
                    while( rs.next() ) {
                        DefaultValue value = new DefaultValue( rs.getObject( 1 ), withDescription ? rs.getString( 2 ) : null );
                        // The callback returns false to stop reading further rows.
                        if( !returnedValues.apply( value ) ) {
                            break;
                        }
                    }
                }
            }
        } catch( Throwable t ) {
            // Failures are logged, not thrown. The caller keeps the values it received before the
            // failure.
            BaseUtils.printStackTrace( t );
        }
    }
}
