package com.inet.report.formula;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Field;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;
import com.inet.report.TableSource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Filter to filter DatabaseFields
 */
public class FieldFilter {

    private Set<TableSource> acceptedTables;

    /**
     * Empty FieldFilter, all fields are accepted
     */
    public FieldFilter() {
        // empty
    }

    /**
     * Filter only accepting tables inside the given tableSources
     * 
     * @param allowedTables a list of allowed tableSources, or null to accept all fields.
     */
    public FieldFilter( @Nullable List<TableSource> allowedTables ) {
        // Copying into a set ignores later changes to the list and merges duplicates. Null keeps
        // acceptedTables null, which accepts everything.
        this.acceptedTables = allowedTables != null ? new HashSet<>( allowedTables ) : null;
    }

    /**
     * Filter only accepting tables inside the given datasource
     * 
     * @param ds datasource
     */
    public FieldFilter( Datasource ds ) {
        // A null datasource accepts every field. A datasource with no table sources gives an empty
        // set that rejects every DatabaseField.
        if( ds != null ) {
            acceptedTables = new HashSet<>();
            for( int i = 0; i < ds.getTableSourceCount(); i++ ) {
                acceptedTables.add( ds.getTableSource( i ) );
            }
        }
    }

    /**
     * Test if this field should be accepted or not
     * 
     * @param field field
     * @return if the field is a DatabaseField see if it is accepted because of the table.
     */
    public boolean accepts( Field field ) {
        // A null field passes, so summary fields with unset second, change or reset fields are not
        // rejected by those.
        if( acceptedTables == null || field == null ) {
            return true;
        } else if( field instanceof DatabaseField ) {
            return acceptedTables.contains( ( (DatabaseField)field ).getTableSource() );
        } else if( field instanceof SummaryField ) {
            SummaryField sf = (SummaryField)field;
            // A summary field is accepted only if every field it refers to is accepted.
            return accepts( sf.getField() ) && accepts( sf.getField2nd() ) && accepts( sf.getChangeField() )
                && accepts( sf.getResetField() );
        } else if( field instanceof SQLField ) {
            return accepts( ( (SQLField)field ).getField() );
        } else {
            // Other field types are never filtered.
            return true;
        }
    }
}
