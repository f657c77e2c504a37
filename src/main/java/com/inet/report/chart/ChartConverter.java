package com.inet.report.chart;

import com.inet.report.ChartPlaceholder;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Completes the charts of a report after it is read: puts the charts in place of their
 * placeholders, and finds equal summaries of charts and groups.
 */
public final class ChartConverter {

    private ChartConverter() {
    }

    /**
     * Replaces a placeholder by its chart and sets the automatic titles and the references of the chart.
     *
     * @param placeholder the placeholder
     */
    public static void replaceChart( @Nonnull ChartPlaceholder placeholder ) {
        // The chart is fetched again after replace(), so titles and references are set on the
        // chart as it stands after the replacement.
        placeholder.replace();
        placeholder.getChart().getPlot().refreshAutoTitles( placeholder.getChart() );
        placeholder.getChart().updateReferences();
    }

    /**
     * Returns whether two summary fields compute the same: the same operation over the same
     * fields, with the same n, the same group and the same percent setting.
     *
     * @param a a summary field
     * @param b a summary field
     * @return true if both compute the same values
     */
    public static boolean compareSummaryFields( @Nullable SummaryField a, @Nullable SummaryField b ) {
        if( a == null || b == null ) {
            // Two nulls count as the same; one null does not.
            return a == b;
        }
        // Groups compare by their fields, so two group objects over the same field count as the
        // same.
        return a.getSummaryOperation() == b.getSummaryOperation() && sameField( a.getField(), b.getField() )
            && sameField( a.getField2nd(), b.getField2nd() ) && a.getSummaryNth() == b.getSummaryNth()
            && a.getShowPercentVal() == b.getShowPercentVal() && sameGroup( a.getGroup(), b.getGroup() );
    }

    private static boolean sameField( @Nullable Field a, @Nullable Field b ) {
        if( a == null || b == null ) {
            return a == b;
        }
        // Different field objects with the same reference name count as the same field.
        return a == b || Objects.equals( a.getRefName(), b.getRefName() );
    }

    private static boolean sameGroup( @Nullable Group a, @Nullable Group b ) {
        if( a == null || b == null ) {
            return a == b;
        }
        // Different group objects count as the same when their fields match.
        return a == b || sameField( a.getField(), b.getField() );
    }
}
