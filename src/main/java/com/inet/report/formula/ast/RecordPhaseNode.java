package com.inet.report.formula.ast;

/**
 * The node of the functions BeforeReadingRecords, WhileReadingRecords, AfterReadingRecords and WhilePrintingRecords
 * that set the evaluation time of a formula.
 */
public class RecordPhaseNode extends RecordPhase {

    /**
     * @param phase the record phase from 0 (before reading records) to 3 (while printing records)
     */
    public RecordPhaseNode( int phase ) {
        // The phase is passed on unchecked. Its range is 0 to 3.
        super( phase );
    }
}
