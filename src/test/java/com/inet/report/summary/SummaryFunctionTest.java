package com.inet.report.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

import com.inet.report.ReportException;
import com.inet.report.SummaryField;

/**
 * The summary functions as the summaries of a report create them, over the values of the rows.
 */
public class SummaryFunctionTest {

    /**
     * Compares as doubles, so Integer, Double and Long values order together.
     */
    private static final Comparator<Object> NUMBERS = ( a, b ) -> Double.compare( ( (Number)a ).doubleValue(), ( (Number)b ).doubleValue() );

    private static double summarize( int operation, int nth, boolean finalResultOnly, Object... values ) throws ReportException {
        // The row count is passed up front, before the values arrive.
        SummaryFunction function = SummaryFunction.create( operation, nth, values.length, finalResultOnly, false, NUMBERS );
        for( Object value : values ) {
            function.accept( value, null );
        }
        return ( (Number)function.result() ).doubleValue();
    }

    @Test
    public void summariesOverRowValues() throws ReportException {
        // Mixed number types. Sum 20, mean 5, sorted 2, 4, 4, 10. The median (4 + 4) / 2 and the
        // mode 4 hold only if 4.0 and 4L count as the same value.
        Object[] values = { 2, 4.0, 4L, 10 };
        assertEquals( 20, summarize( SummaryField.SUM, 0, true, values ) );
        // The flag false must give the same sum as true.
        assertEquals( 20, summarize( SummaryField.SUM, 0, false, values ) );
        assertEquals( 5, summarize( SummaryField.AVERAGE, 0, true, values ) );
        assertEquals( 10, summarize( SummaryField.MAXIMUM, 0, true, values ) );
        assertEquals( 2, summarize( SummaryField.MINIMUM, 0, true, values ) );
        assertEquals( 4, summarize( SummaryField.COUNT, 0, true, values ) );
        assertEquals( 4, summarize( SummaryField.NTH_LARGEST, 2, true, values ) );
        assertEquals( 10, summarize( SummaryField.NTH_LARGEST, 1, true, values ) );
        assertEquals( 4, summarize( SummaryField.NTH_SMALLEST, 2, true, values ) );
        assertEquals( 2, summarize( SummaryField.NTH_SMALLEST, 1, true, values ) );
        assertEquals( 4, summarize( SummaryField.MEDIAN, 0, true, values ) );
        assertEquals( 4, summarize( SummaryField.MODE, 0, true, values ) );
    }

    @Test
    public void varianceAndDeviation() throws ReportException {
        Object[] values = { 2, 4, 4, 10 };
        // mean 5, squared deviations 9 + 1 + 1 + 25 = 36
        assertEquals( 12, summarize( SummaryField.SAMPLE_VARIANCE, 0, true, values ) );
        // 36 / (4 - 1) = 12 for the sample variance above. Here 36 / 4 = 9, and its square root 3
        // below.
        assertEquals( 9, summarize( SummaryField.POP_VARIANCE, 0, true, values ) );
        assertEquals( 3, summarize( SummaryField.POP_STANDARD_DEVIATION, 0, true, values ) );
        // A single value gives a sample variance of 0, not a division by zero.
        assertEquals( 0, summarize( SummaryField.SAMPLE_VARIANCE, 0, true, 7 ) );
        // With no rows the result is null.
        assertNull( SummaryFunction.create( SummaryField.SAMPLE_VARIANCE, 0, 0, true, false, NUMBERS ).result() );
    }

    @Test
    public void unknownOperationIsRefused() {
        // 999 is no known operation.
        assertThrows( ReportException.class, () -> SummaryFunction.create( 999, 0, 0, true, false, NUMBERS ) );
    }
}
