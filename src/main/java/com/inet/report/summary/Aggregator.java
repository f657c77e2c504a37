/*
 * Collects the results of summary fields by keeping one state machine per field and feeding it the
 * group change marks of each row. A runner calls recalculate for every row and done once at the
 * end; each running state passes field values to its SummaryFunction and writes results into its
 * Store at row positions. A state goes from uninitialized to running through init and to finished
 * through done, and reset sends it back to uninitialized. getSummaryResult returns a finished
 * store, or first has the runner scan all rows for a state that was never started.
 */
package com.inet.report.summary;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.i18n.ReportErrorCode;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Sammelt die Ergebnisse, die fuer die Summary Felder berechnet werden
 * muessen.
 */
@InternalApi
public class Aggregator implements SummaryAccumulator
{

    /**
     * Read on every state creation; at level 8 or below the new store gets the function's store
     * seed, otherwise null.
     */
    private static final ConfigValue<Integer> COMPATIBILITY_LEVEL = new ConfigValue<>( ConfigKey.COMPATIBILITY_LEVEL );

    /**
     * The runner that calls the recalculate method of this Aggregator for the rows and provides the
     * field values.
     */
    private final IAggregatorRunner runner;

    /**
     * One state per added field; as a HashMap it gives no defined order in which states are
     * recalculated or finished.
     */
    private Map<SummaryField, AggregatorState> states = new HashMap<>();

    /**
     * Static, so one comparator is shared by the functions of every state in every Aggregator.
     */
    private static Comparator<Object> comparator = new com.inet.report.rowsource.CollationComparator();

    /**
     * The number of rows of the data, used to size the stores of the summaries.
     */
    private final int rows;

    /**
     * The row count is passed on unchanged to size each function and store created in
     * addSummaryField.
     */
    public Aggregator( IAggregatorRunner runner, int rows )
    {
        this.runner = runner;
        this.rows = rows;
    }

    /**
     * Only uninitialized states start running; finished states keep their stores, so calling init
     * again does not rerun them.
     */
    public void init()
    {
        for( AggregatorState state : states.values() )
        {
            state.init();
        }
    }

    /**
     * Every state returns to uninitialized with an emptied store, so the next init restarts it or
     * the next getSummaryResult triggers a one-time run.
     */
    public void reset()
    {
        for( AggregatorState state : states.values() )
        {
            state.reset();
        }
    }

    /**
     * Null fields, fields without a field to summarize and unused fields are skipped without
     * error; adding the same field again replaces its state.
     */
    public void addSummaryField( SummaryField field, int groupChange, int groupReset ) throws ReportException
    {
        if( field == null || field.getField() == null || !field.isUsed() )
            return;

        AggregatorState state = AggregatorState.create( field, this, groupChange, groupReset, rows );
        states.put( field, state );
    }

    /**
     * A multi-value prompt yields one element per row: the runner position is 1-based here, so
     * position 3 reads element 2.
     */
    Object getFieldValue( Field property ) throws ReportException
    {
        if( property instanceof PromptField )
        {
            PromptField pf = (PromptField)property;
            if( pf.getAllowMultipleValues() )
            {
                return ((Object[])pf.getValue())[runner.getRowPosition() - 1];
            }
            return pf.getValue();
        }
        return runner.getFieldValueByField( false, property );
    }

    @Override
    public void recalculate( int groupChange ) throws ReportException, com.inet.report.rowsource.SummaryStoppedException
    {
        // Checked once per row, so a stopped engine aborts the scan at the next row rather than
        // mid-row.
        if( runner.isEngineStopped() )
        {
            throw new com.inet.report.rowsource.SummaryStoppedException();
        }

        for( AggregatorState state : states.values() )
        {
            // Uninitialized and finished states are skipped, so only summaries started by init
            // accumulate in this scan.
            if( state.isRunning() )
            {
                state.recalculate( groupChange );
            }
        }
    }

    @Override
    public void done( int row )
    {
        for( AggregatorState state : states.values() )
        {
            if( state.isRunning() )
            {
                state.done( row );
            }
        }
    }

    public int size()
    {
        return states.size();
    }

    /**
     * Maps each field to its store whatever its run state, so stores of states not yet finished
     * are included as they stand.
     */
    public Map<SummaryField, Store> getResults()
    {
        @SuppressWarnings( "unchecked" )
        Map<SummaryField, Store> result = (Map)new HashMap<>( states.size() );
        for( AggregatorState entry : states.values() )
        {
            result.put( entry.summaryField, entry.store );
        }
        return result;
    }

    /**
     * Converts the runner's 1-based position to the 0-based index under which stores keep their
     * values.
     */
    private int getRowPosition()
    {
        return runner.getRowPosition() - 1;
    }

    public Store getSummaryResult( SummaryField field ) throws ReportException
    {
        AggregatorState state = states.get( field );
        if( state != null )
        {
            // Throws if the state is still running, that is, when the summary is read during its
            // own calculation.
            Store store = state.getResult();
            if( store != null )
                return store;

            // it was never started for this summary, so let's run a one time
            // accumulating run
            runner.runSummary( state );
            // runSummary calls this state's recalculate for every row directly, without the
            // running check, and its done marks the state finished, so getResult now returns the
            // store.
            return state.getResult();
        }
        // Null for fields never added, including those skipped by addSummaryField.
        return null;
    }

    private abstract static class AggregatorState implements SummaryAccumulator
    {

        private SummaryField summaryField;

        /**
         * Hier werden die Ergebnisse gesammelt.
         */
        Store store;

        /**
         * Diese SummaryOperation berechnet die Ergebnisse.
         */
        SummaryFunction function;

        /**
         * Decides for running totals whether the current row is accumulated.
         */
        private GroupEvaluator changeEvaluator;

        /**
         * Decides when the accumulated value is stored and reset.
         */
        private GroupEvaluator resetEvaluator;

        /**
         * Das erste Feld, das wir summieren sollen
         */
        Field field;

        /**
         * Das zweite Feld, falls davon die Summary abhaengt.
         */
        Field field2nd;

        Aggregator aggregator;

        enum RunState
        {
            uninitialized, running, finished
        }

        private RunState runState = RunState.uninitialized;

        /**
         * Running totals get a RunningTotalState with both evaluators, fields with neither change
         * field nor group a SimpleState, all others a GroupState whose reset evaluator comes from
         * the change field. After the store is created, the function's initial value is put at
         * position 0, which needs both store and function to exist.
         */
        public static AggregatorState create( SummaryField summaryField, Aggregator aggregator, int changeGroupColumn, int resetGroupColumn, int rows )
                throws ReportException
        {
            AggregatorState state;
            if( summaryField.getRunningTotal() )
            {
                state = new RunningTotalState();

                state.changeEvaluator = GroupEvaluator.create( aggregator, summaryField.getChangeField(), changeGroupColumn );
                state.resetEvaluator = GroupEvaluator.create( aggregator, summaryField.getResetField(), resetGroupColumn );
            }
            else if( summaryField.getChangeField() == null && summaryField.getGroup() == null )
                state = new SimpleState();
            else
            {
                state = new GroupState();
                state.resetEvaluator = GroupEvaluator.create( aggregator, summaryField.getChangeField(), changeGroupColumn );
            }

            state.aggregator = aggregator;
            state.summaryField = summaryField;
            state.field = summaryField.getField();
            state.field2nd = summaryField.getField2nd();
            state.function = SummaryFunction.create( summaryField.getSummaryOperation(), summaryField.getSummaryNth(), rows, !summaryField.getRunningTotal(), false, comparator );
            // compatibility with COMPATIBILITY_LEVEL <= 8
            state.store = Store.create( summaryField, rows, COMPATIBILITY_LEVEL.get() <= 8 ? state.function.getStoreSeed() : null );

            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( "### Created Summary State Machine for field '" + summaryField.getName() + "' ###" );
                BaseUtils.paranoid( "State type is   : " + state.getClass().getSimpleName() );
                BaseUtils.paranoid( "ResetEvaluator  : " + state.resetEvaluator );
                BaseUtils.paranoid( "ChangeEvaluator : " + state.changeEvaluator );
                BaseUtils.paranoid( "Using Store type: " + (state.store != null ? state.store.getClass().getSimpleName() : null) );
                BaseUtils.paranoid( "Function type is: " + (state.function != null ? state.function.getClass().getSimpleName() : null) );
            }
            /*
             * this must happen as the absolute last step of the
             * construction.
             */
            state.store.addValue( state.function.getValue(), 0 );
            return state;
        }

        public void reset()
        {
            runState = RunState.uninitialized;
            store.reset();
        }

        @Override
        public void done( int rowID )
        {
            runState = RunState.finished;
        }

        public void init()
        {
            if( runState == RunState.uninitialized )
                runState = RunState.running;
        }

        public boolean isRunning()
        {
            return runState == RunState.running;
        }

        /**
         * Null means never started; a running state throws ReadOnSummaryInCaluclation instead of
         * handing out a partial store.
         */
        public Store getResult() throws ReportException
        {
            if( runState == RunState.uninitialized )
            {
                return null;
            }
            else if( runState == RunState.running )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.ReadOnSummaryInCaluclation );
            }
            return store;

        }

        @Override
        public abstract void recalculate( int groupChange ) throws ReportException;

        public boolean isResetGroup( int groupChange ) throws ReportException
        {
            // Without a reset evaluator the accumulated value is never cleared during the scan.
            return resetEvaluator != null && resetEvaluator.test( groupChange );
        }

        public boolean isChangeGroup( int groupChange ) throws ReportException
        {
            // Inverted: true when the evaluator's test fails, meaning this row is left out of the
            // running total.
            return changeEvaluator != null && !changeEvaluator.test( groupChange );
        }
    }

    /**
     * Stores the running value at every accumulated row, so a row can be looked up directly in the
     * store.
     */
    private static class RunningTotalState extends AggregatorState
    {

        @Override
        public void recalculate( int groupChange ) throws ReportException
        {
            boolean isChanged = false;

            if( isResetGroup( groupChange ) )
            {
                function.reset();
                isChanged = true;
            }

            if( isChangeGroup( groupChange ) )
            {
                // A row that is left out but resets still records the cleared value, so its
                // position does not show the total from before the reset.
                if( isChanged )
                {
                    store.addValue( function.getValue(), aggregator.getRowPosition() );
                }
                return;
            }

            function.accumulate( aggregator.getFieldValue( field ), field2nd != null ? aggregator.getFieldValue( field2nd ) : null );
            store.addValue( function.getValue(), aggregator.getRowPosition() );
        }

        @Override
        public void done( int rowID )
        {
            super.done( rowID );
            // Stored at rowID, one past the last row index, then the function is cleared for a
            // later run.
            store.addValue( function.getValue(), rowID );
            function.reset();
        }
    }

    /**
     * A group's value is stored at the index of its first row once the next group begins; with
     * rows 0 to 2 in group A and row 3 starting B, row 3 stores the total of rows 0 to 2 at 0 and
     * sets groupStartRow to 3.
     */
    private static class GroupState extends AggregatorState
    {

        /**
         * This variable keeps track of the first row of the current group.
         */
        private int groupStartRow = 0;

        @Override
        public void recalculate( int groupChange ) throws ReportException
        {
            // The value is stored and the function cleared before accumulating, so the row that
            // starts a group counts toward the new group.
            if( isResetGroup( groupChange ) )
            {
                store.addValue( function.getValue(), groupStartRow );
                function.reset();
                groupStartRow = aggregator.getRowPosition();
            }

            function.accumulate( aggregator.getFieldValue( field ), field2nd != null ? aggregator.getFieldValue( field2nd ) : null );
        }

        @Override
        public void done( int rowID )
        {
            super.done( rowID );
            // Stores the last group unless no row began after it; with zero rows done(0) matches
            // groupStartRow 0 and only the seed at 0 remains.
            if( rowID != groupStartRow )
            {
                store.addValue( function.getValue(), groupStartRow );
            }
            function.reset();
        }

        @Override
        public void reset()
        {
            super.reset();
            // Restored so the first group of the next run is again stored at row 0.
            groupStartRow = 0;
        }
    }

    /**
     * Holds one value for the whole table, accumulated over all rows and stored once at done.
     */
    private static class SimpleState extends AggregatorState
    {

        @Override
        public void recalculate( int groupChange ) throws ReportException
        {
            function.accumulate( aggregator.getFieldValue( field ), field2nd != null ? aggregator.getFieldValue( field2nd ) : null );
        }

        @Override
        public void done( int rowID )
        {
            super.done( rowID );
            store.addValue( function.getValue(), rowID );
            function.reset();
        }
    }
}
