package com.inet.report.summary;

import com.inet.annotations.InternalApi;
import com.inet.report.AbstractSummaryReport;
import com.inet.report.Field;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.rowsource.CollationComparator;
import com.inet.report.rowsource.EngineStoppedException;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calculates the summary fields of a report in one run over the rows. For each summary field it keeps a
 * {@link SummaryFunction} and writes the results of the groups, or of each row for running totals, into
 * {@link SummaryResults}.
 */
@InternalApi
public class SummaryCalculator implements SummaryRunListener
{
    /**
     * One comparator is shared by the functions of all summary fields.
     */
    private static final Comparator<Object>         COMPARATOR = new CollationComparator();

    private final AbstractSummaryReport             source;

    private final int                               rows;

    /**
     * Insertion order sets the order of getResults. Adding the same field again replaces its
     * calculation but keeps its place.
     */
    private final Map<SummaryField, Calculation>    calculations = new LinkedHashMap<>();

    /**
     * Creates the calculator.
     *
     * @param source the report whose rows are summarized
     * @param rows the number of rows
     */
    public SummaryCalculator( AbstractSummaryReport source, int rows )
    {
        this.source = source;
        this.rows = rows;
    }

    /**
     * Adds a summary field.
     *
     * @param field the summary field
     * @param changeGroup the group level whose change ends a group of the summary, -1 if none
     * @param resetGroup the group level whose change resets a running total, -1 if none
     * @throws ReportException if the summary operation is not known
     */
    public void addSummaryField( SummaryField field, int changeGroup, int resetGroup ) throws ReportException
    {
        // Fields without a field, or not used, are skipped here; addSummary adds them anyway.
        if( field == null || field.getField() == null || !field.isUsed() ) {
            return;
        }
        addSummary( field, changeGroup, resetGroup );
    }

    /**
     * Adds a summary field, whether it is used or not.
     *
     * @param field the summary field
     * @param changeGroup the group level whose change ends a group of the summary, -1 if none
     * @param resetGroup the group level whose change resets a running total, -1 if none
     * @throws ReportException if the summary operation is not known
     */
    public void addSummary( SummaryField field, int changeGroup, int resetGroup ) throws ReportException
    {
        calculations.put( field, new Calculation( field, changeGroup, resetGroup ) );
    }

    /**
     * Prepares a run: all results are emptied.
     */
    public void initialize()
    {
        reset();
    }

    /**
     * Empties all results and functions.
     */
    public void reset()
    {
        for( Calculation calculation : calculations.values() ) {
            calculation.reset();
        }
    }

    /**
     * Accumulates the current row.
     *
     * @param groupChange the group change mark of the row
     * @throws ReportException if a value can not be read
     */
    public void nextRow( int groupChange ) throws ReportException
    {
        if( source.isEngineStopped() ) {
            // The check runs once per row, so a stopped engine ends the run at the next row.
            throw new EngineStoppedException();
        }
        // The calculations take 0 based rows, so the report position is reduced by 1.
        int row = source.getRowPosition() - 1;
        for( Calculation calculation : calculations.values() ) {
            calculation.next( groupChange, row );
        }
    }

    /**
     * Accumulates the current row.
     *
     * @param groupChange the group change mark of the row
     * @throws ReportException if a value can not be read
     */
    public void calculateRow( int groupChange ) throws ReportException
    {
        nextRow( groupChange );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void groupChanged( int nChangeMark ) throws ReportException
    {
        nextRow( nChangeMark );
    }

    /**
     * Ends the run: the results of the last groups are stored.
     *
     * @param lastPosition the position after the last row
     */
    public void finish( int lastPosition )
    {
        for( Calculation calculation : calculations.values() ) {
            calculation.finish( lastPosition );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishRows( int lastPosition )
    {
        finish( lastPosition );
    }

    /**
     * Returns the results of all summary fields.
     *
     * @return the results by summary field
     */
    public Map<SummaryField, SummaryResults> getResults()
    {
        Map<SummaryField, SummaryResults> results = new LinkedHashMap<>();
        for( Map.Entry<SummaryField, Calculation> entry : calculations.entrySet() ) {
            // The results objects themselves are returned, so a later reset or run empties them
            // too.
            results.put( entry.getKey(), entry.getValue().results );
        }
        return results;
    }

    /**
     * Returns the results of all summary fields.
     *
     * @return the results by summary field
     */
    public Map<SummaryField, SummaryResults> getResultMap()
    {
        return getResults();
    }

    /**
     * Calculates the results of one summary field in a run of its own over the rows of the report.
     *
     * @param field the summary field
     * @return the results, null if the field was not added
     * @throws ReportException if a value can not be read
     */
    public SummaryResults createResults( SummaryField field ) throws ReportException
    {
        Calculation calculation = calculations.get( field );
        if( calculation == null ) {
            return null;
        }
        // Only this calculation is reset and run; the others keep their results.
        calculation.reset();
        source.runSummary( new SummaryRunListener() {
            @Override
            public void groupChanged( int nChangeMark ) throws ReportException
            {
                if( source.isEngineStopped() ) {
                    throw new EngineStoppedException();
                }
                // Same handling as nextRow, limited to this one calculation.
                calculation.next( nChangeMark, source.getRowPosition() - 1 );
            }

            @Override
            public void finishRows( int lastPosition )
            {
                calculation.finish( lastPosition );
            }
        } );
        return calculation.results;
    }

    /**
     * Returns the value of a field in the current row. A prompt with multiple values gives the value of the row.
     *
     * @param field the field
     * @return the value
     * @throws ReportException if the value can not be read
     */
    private Object getFieldValue( Field field ) throws ReportException
    {
        if( field instanceof PromptField ) {
            PromptField pf = (PromptField)field;
            Object value = pf.getValue();
            // A prompt with multiple values gives the value at the row's index; rows past the end
            // give null, e.g. row 4 with 3 values.
            if( pf.getAllowMultipleValues() && value instanceof Object[] ) {
                Object[] values = (Object[])value;
                int row = source.getRowPosition() - 1;
                return row >= 0 && row < values.length ? values[row] : null;
            }
            return value;
        }
        return source.getFieldValueByField( false, field );
    }

    /**
     * The calculation of one summary field.
     */
    private class Calculation
    {
        private final SummaryField    field;

        private final SummaryFunction function;

        private final GroupEvaluator  changeEvaluator;

        private final GroupEvaluator  resetEvaluator;

        private final SummaryResults  results;

        private int                   groupStart;

        /** The sum of all rows if the field is a percentage, else null. */
        private final Sum             total;

        /** The results of a percentage by row, kept until the sum of all rows is known. */
        private final Map<Integer, Object> parts = new LinkedHashMap<>();

        /**
         * Creates the calculation.
         *
         * @param field the summary field
         * @param changeGroup the group level whose change ends a group, -1 if none
         * @param resetGroup the group level whose change resets a running total, -1 if none
         * @throws ReportException if the summary operation is not known
         */
        Calculation( SummaryField field, int changeGroup, int resetGroup ) throws ReportException
        {
            this.field = field;
            boolean running = field.getRunningTotal();
            function = SummaryFunction.create( field.getSummaryOperation(), field.getSummaryNth(), rows, !running, false, COMPARATOR );
            if( running ) {
                // A running total has separate evaluators: the change evaluator decides which rows
                // count, and the reset evaluator decides where the total starts again.
                changeEvaluator = GroupEvaluator.create( SummaryCalculator.this::getFieldValue, field.getChangeField(), changeGroup );
                resetEvaluator = GroupEvaluator.create( SummaryCalculator.this::getFieldValue, field.getResetField(), resetGroup );
            } else {
                changeEvaluator = null;
                // Without a running total, groups end through the reset evaluator, which is built
                // from the change field or change group. Without either, all rows form one group.
                resetEvaluator = field.getChangeField() == null && field.getGroup() == null ? null
                                : GroupEvaluator.create( SummaryCalculator.this::getFieldValue, field.getChangeField(), changeGroup );
            }
            results = SummaryResults.create( field, rows, function.getEmptyResult() );
            total = field.getSummaryOperation() == SummaryField.PERCENTAGE ? new Sum() : null;
        }

        /**
         * Starts again.
         */
        void reset()
        {
            function.reset();
            results.reset();
            groupStart = 0;
            if( total != null ) {
                total.reset();
                parts.clear();
            }
        }

        /**
         * Stores a result; the result of a percentage is kept until the sum of all rows is known.
         *
         * @param value the result
         * @param row the row, 0 based
         */
        private void put( Object value, int row )
        {
            if( total != null ) {
                // Percentage results are held until finish, when the sum of all rows is known.
                parts.put( Integer.valueOf( row ), value );
            } else {
                results.put( value, row );
            }
        }

        /**
         * Accumulates a row.
         *
         * @param groupChange the group change mark
         * @param row the row, 0 based
         * @throws ReportException if a value can not be read
         */
        void next( int groupChange, int row ) throws ReportException
        {
            Object value = getFieldValue( field.getField() );
            Object value2 = field.getField2nd() != null ? getFieldValue( field.getField2nd() ) : null;
            if( total != null ) {
                // The sum takes every row, before any reset or skip, so it covers all rows.
                total.accumulate( value, value2 );
            }
            if( field.getRunningTotal() ) {
                // Reset comes before accumulation, so the row that starts a group is the first row
                // of the new total.
                boolean reset = resetEvaluator != null && resetEvaluator.test( groupChange );
                if( reset ) {
                    function.reset();
                }
                // The test runs before the row check, so a field evaluator sees every row. Row 0
                // is never skipped.
                boolean skip = changeEvaluator != null && !changeEvaluator.test( groupChange ) && row > 0;
                if( !skip ) {
                    function.accumulate( value, value2 );
                }
                // A skipped row that reset the total still gets a value: the emptied total.
                if( !skip || reset ) {
                    put( function.getValue(), row );
                }
                return;
            }
            // The group is closed only after its own first row, so a mark on that row does not
            // store an empty group. A result is stored at the start row of its group.
            if( resetEvaluator != null && resetEvaluator.test( groupChange ) && row > groupStart ) {
                put( function.getValue(), groupStart );
                function.reset();
                groupStart = row;
            }
            function.accumulate( value, value2 );
        }

        /**
         * Ends the run.
         *
         * @param lastPosition the position after the last row
         */
        void finish( int lastPosition )
        {
            if( !field.getRunningTotal() ) {
                // The last group is stored at its start row. Without a reset evaluator all rows
                // form one group, stored at row 0.
                put( function.getValue(), resetEvaluator == null ? 0 : groupStart );
            }
            function.reset();
            if( total != null ) {
                // a percentage is the share of its sum in the sum of all rows
                Object all = total.getValue();
                for( Map.Entry<Integer, Object> part : parts.entrySet() ) {
                    Object value = part.getValue();
                    // A non-numeric part, or a total that is zero or not a number, is stored
                    // unchanged. Otherwise, e.g., part 25 of a total of 200 gives 12.5.
                    if( value instanceof Number && all instanceof Number && ( (Number)all ).doubleValue() != 0 ) {
                        value = Double.valueOf( ( (Number)value ).doubleValue() / ( (Number)all ).doubleValue() * 100 );
                    }
                    results.put( value, part.getKey().intValue() );
                }
                // Cleared here so a later finish does not add the same parts again.
                total.reset();
                parts.clear();
            }
        }
    }
}
