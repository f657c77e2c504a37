package com.inet.report.summary;

import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.rowsource.CollationComparator;

/**
 * Decides for each row whether a group ends before it: either by the group change mark of a group level, or by a
 * change of the value of a field.
 */
abstract class GroupEvaluator
{
    /**
     * Reads the value of a field in the current row.
     */
    interface FieldReader
    {
        /**
         * Returns the value of a field in the current row.
         *
         * @param field the field
         * @return the value
         * @throws ReportException if the value can not be read
         */
        Object getFieldValue( Field field ) throws ReportException;
    }

    /**
     * Creates the evaluator.
     *
     * @param aggregator the aggregator that reads the field values
     * @param field the field whose value change ends a group, used if column is negative; may be null
     * @param column the group level, 1 for the first group and 0 for the report, or -1 if the field decides
     * @return the evaluator, null if neither a group level nor a field is given
     */
    static GroupEvaluator create( Aggregator aggregator, Field field, int column )
    {
        // The aggregator's getFieldValue is used as the reader.
        return create( aggregator::getFieldValue, field, column );
    }

    /**
     * Creates the evaluator.
     *
     * @param reader reads the field values
     * @param field the field whose value change ends a group, used if column is negative; may be null
     * @param column the group level, 1 for the first group and 0 for the report, or -1 if the field decides
     * @return the evaluator, null if neither a group level nor a field is given
     */
    static GroupEvaluator create( FieldReader reader, Field field, int column )
    {
        // A group level wins over a field: if column is 0 or more, the field is ignored.
        if( column >= 0 ) {
            return new GroupLevel( column );
        }
        if( field != null ) {
            return new FieldChange( reader, field );
        }
        // Null means that neither a group level nor a field decides.
        return null;
    }

    /**
     * Tests a row.
     *
     * @param groupChange the group change mark of the row
     * @return true if a group starts at this row
     * @throws ReportException if a value can not be read
     */
    abstract boolean test( int groupChange ) throws ReportException;

    /**
     * A group level: a group starts if a group at this level or above starts.
     */
    private static class GroupLevel extends GroupEvaluator
    {
        private final int level;

        /**
         * Creates the evaluator.
         *
         * @param level the group level, 1 for the first group and 0 for the report
         */
        GroupLevel( int level )
        {
            this.level = level;
        }

        @Override
        boolean test( int groupChange )
        {
            // Mark 0 means no group starts. With level 2, marks 1 and 2 start a group, while 3 and
            // higher do not. Level 0 never starts a group.
            return groupChange > 0 && groupChange <= level;
        }

        @Override
        public String toString()
        {
            return "GroupLevel[" + level + "]";
        }
    }

    /**
     * A field: a group starts if its value differs from the previous row.
     */
    private static class FieldChange extends GroupEvaluator
    {
        private final FieldReader reader;

        private final Field       field;

        private boolean          first = true;

        private Object           last;

        /**
         * Creates the evaluator.
         *
         * @param reader reads the values
         * @param field the field
         */
        FieldChange( FieldReader reader, Field field )
        {
            this.reader = reader;
            this.field = field;
        }

        @Override
        boolean test( int groupChange ) throws ReportException
        {
            Object value = reader.getFieldValue( field );
            // The first call never reports a change, because there is no previous value to compare
            // with; it only records the value.
            boolean changed = !first && !CollationComparator.equalValues( last, value );
            first = false;
            // The value is kept on every call and the class has no reset, so the evaluator has to
            // be tested exactly once per row, in row order.
            last = value;
            return changed;
        }

        @Override
        public String toString()
        {
            return "FieldChange[" + field.getName() + "]";
        }
    }
}
