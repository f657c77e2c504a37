package com.inet.report.rowsource.cache;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportException;
import com.inet.report.rowsource.ReportRequest;

import java.util.TreeSet;

/**
 * Utility class for creating key strings for caches.
 * 
 */
public class CacheKeys
{

    /**
     * Construct a key for a grouping level.
     * 
     * @param request the {@link ReportRequest}
     * @param i group level
     * @return key
     */
    public static String buildGroupKey( ReportRequest request, int i )
    {
        // Only a group with a field adds to the key, so a group without one yields an empty
        // string.
        Group group = request.getGroup( i );

        StringBuilder sb = new StringBuilder();
        if( group.getField() != null )
        {
            // field name
            sb.append( fieldKey( group.getField() ) );
            // sort key
            sb.append( request.getGroupSortOrder( i ) );
            // The parent field counts only for hierarchical grouping, so two groups that differ
            // only in an unused parent field get the same key.
            if( group.getHierarchicalGrouping() )
                sb.append( fieldKey( group.getParentField() ) );
            sb.append( group.getSectionWillBePrinted() );
        }
        return sb.toString();
    }

    /**
     * Construct a key for a record sort level.
     * 
     * @param request the {@link ReportRequest}
     * @param i sort level
     * @return key
     * @throws ReportException
     */
    public static String buildSortKey( ReportRequest request, int i ) throws ReportException
    {
        StringBuilder sb = new StringBuilder();
        // field name
        sb.append( fieldKey( request.getEngine().getFields().getSortField( i ) ) );
        // The quote character separates the field key from the sort order within one sort level.
        sb.append( '"' );
        // sort ascending/descending
        sb.append( request.getSortOrder( i ) );
        return sb.toString();
    }

    /**
     * Get a key to identify a field. If it is a formula field it will be expanded to a key that is unique for the field
     * expansion (but only in the current environment.)
     * 
     * @param field the field
     * @return key
     */
    public static String fieldKey( Field field )
    {
        // Formula fields are checked first so their key reflects the formula text rather than the
        // field name.
        if( field instanceof FormulaField )
        {
            return formulaKey( (FormulaField)field );
        }
        if( field != null )
        {
            return field.getName();
        }
        // A missing field yields the literal text "null" instead of throwing, so a key can still
        // be built.
        return "null";
    }

    /**
     * Get a key for a formula field including referenced formulas.
     * 
     * @param field the formula field
     * @return key
     */
    public static String formulaKey( FormulaField field )
    {
        StringBuilder builder = new StringBuilder();

        // A null or empty formula field yields an empty string, which is also the default
        // sfFieldKey in RowSourceCacheKey.
        if( field != null && !field.isEmpty() )
        {
            // A sorted set makes the key independent of the order in which referenced formulas are
            // reached, and it holds each formula text only once.
            TreeSet<String> formulas = new TreeSet<String>();
            collectFormulas( formulas, field );
            for( String f : formulas )
            {
                // Parentheses separate the formula texts, so two formulas "a", "b" give "(a)(b)".
                builder.append( '(' ).append( f ).append( ')' );
            }
        }
        return builder.toString();
    }

    private static void collectFormulas( TreeSet<String> formulas, FormulaField current )
    {
        // Formulas already collected are skipped, which stops the recursion on cyclic references
        // and repeated sub-formulas.
        if( !formulas.contains( current.getFormula() ) )
        {
            formulas.add( current.getFormula() );
            for( ReferencedObject ro : current.getReferencedObjects() )
            {
                if( ro instanceof FormulaField )
                {
                    collectFormulas( formulas, (FormulaField)ro );
                }
            }
        }
    }

}
