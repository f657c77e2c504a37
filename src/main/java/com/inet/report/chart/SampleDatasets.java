/*
 * Builds fixed sample datasets for many JFreeChart dataset kinds: category, pie, box-and-whisker,
 * bubble, Gantt, polar, stock, XY, time series and XY table. Most methods label their categories
 * or series with years counted back from the year of getReferenceDate, so the labels follow that
 * date while the numbers stay fixed. Methods that take reverseOrder build a mirrored variant:
 * categories are inserted newest first, and in several methods the data of the first and last
 * series are swapped. The library datasets keep keys in the order they are first inserted, which
 * is what turns insertion order into display order. Time-based datasets start at the current day
 * rather than at the reference date, and the curve datasets sample sine and cosine in fixed steps.
 * The reference date is the only shared state, and every call builds and returns a new dataset.
 */
package com.inet.report.chart;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import com.inet.jfree.data.category.StockCategoryDataset;
import org.jfree.data.gantt.GanttCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import com.inet.jfree.data.xy.BubbleXYZDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import com.inet.jfree.data.xy.PolarXYDataset;
import com.inet.jfree.data.xy.ScatterXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import com.inet.jfree.data.xy.XYZSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.annotation.SuppressFBWarnings;

/**
 * Every member is static and the class keeps no per-call state, so callers use the factory methods
 * directly and may change a returned dataset without affecting later calls.
 */
public class SampleDatasets {

    /**
     * Shared by every year-based factory method through getReferenceDate. While it is null, each
     * call gets a fresh current Date, so two factory calls made on either side of a year change
     * would label their categories with different years.
     */
    private static Date referenceDate;

    /**
     * @return the date the sample data is based on; the current date if none is set
     */
    public static Date getReferenceDate() {
        // The fallback is not cached: each call while the field is null creates a new Date from
        // the system clock.
        if (referenceDate == null) {
            return new Date();
        }
        // The stored Date object itself is returned, so a caller that mutates it changes the base
        // date seen by every later factory call.
        return referenceDate;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createSingleSeriesDataset(boolean reverseOrder) {
        // This string is the single row key. All six values below share it, so the chart gets one
        // series whose categories are years.
        String s1 = "Serie 1";

        // Calendar.getInstance uses the default time zone and locale, so the year read here, and
        // with it every category label below, depends on the JVM's settings as well as on the
        // reference date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        // DefaultCategoryDataset orders rows and columns by the first insertion of each key, and
        // adding an existing row/column pair overwrites its value. Because of this, the sequence
        // of addValue calls alone fixes the left-to-right order of the years.
        DefaultCategoryDataset result = new DefaultCategoryDataset();
        // Forward order inserts the oldest year first, giving six columns running from year minus
        // 5 up to the reference year.
        if (!reverseOrder) {
            result.addValue(87.0, s1, String.valueOf(year - 5));
            result.addValue(60.0, s1, String.valueOf(year - 4));
            result.addValue(12.0, s1, String.valueOf(year - 3));
            result.addValue(48.0, s1, String.valueOf(year - 2));
            result.addValue(25.0, s1, String.valueOf(year - 1));
            result.addValue(67.0, s1, String.valueOf(year));
        } else {
            // Each year keeps the same value as in the forward branch, for example 67 for the
            // reference year and 87 for year minus 5. Only the insertion order is flipped, so the
            // columns run newest first.
            result.addValue(67.0, s1, String.valueOf(year));
            result.addValue(25.0, s1, String.valueOf(year - 1));
            result.addValue(48.0, s1, String.valueOf(year - 2));
            result.addValue(12.0, s1, String.valueOf(year - 3));
            result.addValue(60.0, s1, String.valueOf(year - 4));
            result.addValue(87.0, s1, String.valueOf(year - 5));
        }
        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createTwoSeriesDataset(boolean reverseOrder) {
        // Both series carry values for the same six year columns, so every category has one value
        // per series.
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        DefaultCategoryDataset result = new DefaultCategoryDataset();

        // Serie 1 is inserted completely before Serie 2, so Serie 1 becomes row 0. Both series add
        // their years oldest first, which makes the columns ascending.
        if (!reverseOrder) {
            result.addValue(87.0, s1, String.valueOf(year - 5));
            result.addValue(60.0, s1, String.valueOf(year - 4));
            result.addValue(12.0, s1, String.valueOf(year - 3));
            result.addValue(48.0, s1, String.valueOf(year - 2));
            result.addValue(25.0, s1, String.valueOf(year - 1));
            result.addValue(67.0, s1, String.valueOf(year));

            result.addValue(15.0, s2, String.valueOf(year - 5));
            result.addValue(20.0, s2, String.valueOf(year - 4));
            result.addValue(45.0, s2, String.valueOf(year - 3));
            result.addValue(80.0, s2, String.valueOf(year - 2));
            result.addValue(25.0, s2, String.valueOf(year - 1));
            result.addValue(45.0, s2, String.valueOf(year));
        } else {
            // Adding Serie 2 first makes it row 0 in the reversed dataset. Its first key, the
            // reference year, also becomes the first column, which is why the columns end up
            // newest first.
            result.addValue(45.0, s2, String.valueOf(year));

            result.addValue(25.0, s2, String.valueOf(year - 1));
            result.addValue(80.0, s2, String.valueOf(year - 2));
            result.addValue(45.0, s2, String.valueOf(year - 3));
            result.addValue(20.0, s2, String.valueOf(year - 4));
            result.addValue(15.0, s2, String.valueOf(year - 5));

            // The values are the same per year as in the forward branch. For example, Serie 1
            // still has 67 for the reference year and Serie 2 has 45.
            result.addValue(67.0, s1, String.valueOf(year));

            result.addValue(25.0, s1, String.valueOf(year - 1));
            result.addValue(48.0, s1, String.valueOf(year - 2));
            result.addValue(12.0, s1, String.valueOf(year - 3));
            result.addValue(60.0, s1, String.valueOf(year - 4));
            result.addValue(87.0, s1, String.valueOf(year - 5));
        }

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createInterleavedTwoSeriesDataset(boolean reverseOrder) {
        // Unlike createTwoSeriesDataset, values are added alternately by series within each year,
        // but the row order is still Serie 1 then Serie 2 because Serie 1 is added first.
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        DefaultCategoryDataset result = new DefaultCategoryDataset();
        // For each year, Serie 1 is added before Serie 2, and the years run oldest first. Example:
        // year minus 5 gets 39 for Serie 1 and 111 for Serie 2.
        if (!reverseOrder) {
            result.addValue(39.0, s1, String.valueOf(year - 5));
            result.addValue(111.0, s2, String.valueOf(year - 5));
            result.addValue(95.0, s1, String.valueOf(year - 4));
            result.addValue(55.0, s2, String.valueOf(year - 4));
            result.addValue(28.0, s1, String.valueOf(year - 3));
            result.addValue(122.0, s2, String.valueOf(year - 3));
            result.addValue(59.0, s1, String.valueOf(year - 2));
            result.addValue(91.0, s2, String.valueOf(year - 2));
            result.addValue(75.0, s1, String.valueOf(year - 1));
            result.addValue(75.0, s2, String.valueOf(year - 1));
            result.addValue(46.0, s1, String.valueOf(year));
            result.addValue(104.0, s2, String.valueOf(year));
        } else {
            // Besides reversing the years, this branch swaps the series. The reference year's 104
            // belongs to Serie 2 in forward order but goes to Serie 1 here, and Serie 1's forward
            // 46 goes to Serie 2.
            result.addValue(104.0, s1, String.valueOf(year));
            result.addValue(46.0, s2, String.valueOf(year));
            result.addValue(75.0, s1, String.valueOf(year - 1));
            result.addValue(75.0, s2, String.valueOf(year - 1));
            result.addValue(91.0, s1, String.valueOf(year - 2));
            result.addValue(59.0, s2, String.valueOf(year - 2));
            result.addValue(122.0, s1, String.valueOf(year - 3));
            result.addValue(28.0, s2, String.valueOf(year - 3));
            result.addValue(55.0, s1, String.valueOf(year - 4));
            result.addValue(95.0, s2, String.valueOf(year - 4));
            result.addValue(111.0, s1, String.valueOf(year - 5));
            result.addValue(39.0, s2, String.valueOf(year - 5));

        }

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createThreeSeriesThreeYearDataset(boolean reverseOrder) {
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        String s3 = "Serie 3";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        // The names y2, y1 and y0 hold the labels for year minus 2, year minus 1 and the reference
        // year, and each is used as a column key.
        String y2 = String.valueOf(year - 2);
        String y1 = String.valueOf(year - 1);
        String y0 = String.valueOf(year);
        DefaultCategoryDataset result = new DefaultCategoryDataset();

        // Serie 2 is inserted first, then Serie 3, then Serie 1, so the row order is Serie 2,
        // Serie 3, Serie 1 and not numeric. The columns come out oldest first.
        if (!reverseOrder) {
            result.addValue(60.0, s2, y2);
            result.addValue(42.0, s2, y1);
            result.addValue(30.0, s2, y0);
            result.addValue(12.0, s3, y2);
            result.addValue(30.0, s3, y1);
            result.addValue(65.0, s3, y0);
            result.addValue(87.0, s1, y2);
            result.addValue(52.0, s1, y1);
            result.addValue(102.0, s1, y0);
        } else {
            // The row order stays Serie 2, Serie 3, Serie 1 and the columns run newest first.
            // Serie 2 gets the forward values of Serie 1 (102, 52, 87) and Serie 1 gets the
            // forward values of Serie 2, while Serie 3 keeps its per-year values.
            result.addValue(102.0, s2, y0);
            result.addValue(52.0, s2, y1);
            result.addValue(87.0, s2, y2);
            result.addValue(65.0, s3, y0);
            result.addValue(30.0, s3, y1);
            result.addValue(12.0, s3, y2);
            result.addValue(30.0, s1, y0);
            result.addValue(42.0, s1, y1);
            result.addValue(60.0, s1, y2);
        }
        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createThreeSeriesFiveYearDataset() {
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        String s3 = "Serie 3";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        String y4 = String.valueOf(year - 4);
        String y3 = String.valueOf(year - 3);
        String y2 = String.valueOf(year - 2);
        String y1 = String.valueOf(year - 1);
        String y0 = String.valueOf(year);
        // This builder has no reverse variant. Serie 3 is inserted first, so the rows run Serie 3,
        // Serie 2, Serie 1, and the columns run from year minus 4 to the reference year.
        DefaultCategoryDataset result = new DefaultCategoryDataset();
        // When stacked, the first year sums to 2 + 6 + 4 = 12 and the reference year to 12 + 13 +
        // 11 = 36.
        result.addValue(2.0, s3, y4);
        result.addValue(3.0, s3, y3);
        result.addValue(5.0, s3, y2);
        result.addValue(8.0, s3, y1);
        result.addValue(12.0, s3, y0);
        result.addValue(6.0, s2, y4);
        result.addValue(8.0, s2, y3);
        result.addValue(9.0, s2, y2);
        result.addValue(7.0, s2, y1);
        result.addValue(13.0, s2, y0);
        result.addValue(4.0, s1, y4);
        result.addValue(5.0, s1, y3);
        result.addValue(7.0, s1, y2);
        result.addValue(10.0, s1, y1);
        result.addValue(11.0, s1, y0);

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createThreeSeriesShortDataset(boolean reverseOrder) {
        // Three series over three years, inserted year by year, so the row order is Serie 1, Serie
        // 2, Serie 3 in both branches.
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        String s3 = "Serie 3";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        String y2 = String.valueOf(year - 2);
        String y1 = String.valueOf(year - 1);
        String y0 = String.valueOf(year);
        DefaultCategoryDataset result = new DefaultCategoryDataset();

        // Within each year the series are added in order 1, 2, 3, and the years run oldest first.
        // Example: year minus 2 gets 101, 73 and 26.
        if (!reverseOrder) {
            result.addValue(101.0, s1, y2);
            result.addValue(73.0, s2, y2);
            result.addValue(26.0, s3, y2);
            result.addValue(78.0, s1, y1);
            result.addValue(67.0, s2, y1);
            result.addValue(55.0, s3, y1);
            result.addValue(105.0, s1, y0);
            result.addValue(30.0, s2, y0);
            result.addValue(65.0, s3, y0);
        } else {
            // The reversed branch starts with the reference year and swaps Serie 1 and Serie 3.
            // The reference year's forward 105 for Serie 1 becomes Serie 3's value, and Serie 3's
            // 65 moves to Serie 1, while Serie 2 keeps its values.
            result.addValue(65.0, s1, y0);
            result.addValue(30.0, s2, y0);
            result.addValue(105.0, s3, y0);
            result.addValue(55.0, s1, y1);
            result.addValue(67.0, s2, y1);
            result.addValue(78.0, s3, y1);
            result.addValue(26.0, s1, y2);
            result.addValue(73.0, s2, y2);
            result.addValue(101.0, s3, y2);

        }

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createSumPerYearDataset(boolean reverseOrder) {
        // The roles of the keys are swapped here: each year is a row key (one series per year) and
        // this string is the only column, so the dataset has six series and one category.
        String sumPerYear = "sum per year";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        DefaultCategoryDataset result = new DefaultCategoryDataset();
        // Forward order inserts the oldest year first, so it becomes series 0. The values are the
        // same numbers as in createSingleSeriesDataset.
        if (!reverseOrder) {
            result.addValue(87.0, String.valueOf(year - 5), sumPerYear);
            result.addValue(60.0, String.valueOf(year - 4), sumPerYear);
            result.addValue(12.0, String.valueOf(year - 3), sumPerYear);
            result.addValue(48.0, String.valueOf(year - 2), sumPerYear);
            result.addValue(25.0, String.valueOf(year - 1), sumPerYear);
            result.addValue(67.0, String.valueOf(year), sumPerYear);
        } else {
            // Reverse order makes the reference year series 0, and each year keeps its value.
            result.addValue(67.0, String.valueOf(year), sumPerYear);
            result.addValue(25.0, String.valueOf(year - 1), sumPerYear);
            result.addValue(48.0, String.valueOf(year - 2), sumPerYear);
            result.addValue(12.0, String.valueOf(year - 3), sumPerYear);
            result.addValue(60.0, String.valueOf(year - 4), sumPerYear);
            result.addValue(87.0, String.valueOf(year - 5), sumPerYear);
        }
        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createTwoCategoryDataset() {
        // Years are the row keys and these two strings are the only columns, giving six series
        // with two categories each.
        String s1 = "category 1";
        String s2 = "category 2";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        DefaultCategoryDataset result = new DefaultCategoryDataset();
        // Example: year minus 5 holds 12 under category 1 and 87 under category 2. The values for
        // category 2 are the same numbers that createSingleSeriesDataset gives for those years.
        result.addValue(12.0, String.valueOf(year - 5), s1);
        result.addValue(25.0, String.valueOf(year - 4), s1);
        result.addValue(32.0, String.valueOf(year - 3), s1);
        result.addValue(28.0, String.valueOf(year - 2), s1);
        result.addValue(50.0, String.valueOf(year - 1), s1);
        result.addValue(67.0, String.valueOf(year), s1);

        result.addValue(87.0, String.valueOf(year - 5), s2);
        result.addValue(60.0, String.valueOf(year - 4), s2);
        result.addValue(12.0, String.valueOf(year - 3), s2);
        result.addValue(48.0, String.valueOf(year - 2), s2);
        result.addValue(25.0, String.valueOf(year - 1), s2);
        result.addValue(67.0, String.valueOf(year), s2);

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createRatioDataset(boolean reverseOrder) {
        // These two strings are the column keys, and they differ only in whitespace. The rows are
        // years.
        String s1 = " ";
        String s2 = "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        DefaultCategoryDataset result = new DefaultCategoryDataset();
        // Both columns get the same pair of values: 0.52 for the previous year and 1.0 for the
        // reference year.
        if (!reverseOrder) {
            result.addValue(0.52, String.valueOf(year - 1), s1);
            result.addValue(1.0, String.valueOf(year), s1);

            result.addValue(0.52, String.valueOf(year - 1), s2);
            result.addValue(1.0, String.valueOf(year), s2);

        } else {
            // The empty-key column and the reference year are inserted first, so both the column
            // order and the row order are flipped, while each cell keeps its forward value.
            result.addValue(1.0, String.valueOf(year), s2);
            result.addValue(0.52, String.valueOf(year - 1), s2);

            result.addValue(1.0, String.valueOf(year), s1);
            result.addValue(0.52, String.valueOf(year - 1), s1);
        }
        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createThreeSeriesTenYearDataset(boolean reverseOrder) {
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        String s3 = "Serie 3";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        // The names y9 to y0 count back from the reference year, so y9 is year minus 9 and y0 is
        // the reference year, giving ten columns.
        String y9 = String.valueOf(year - 9);
        String y8 = String.valueOf(year - 8);
        String y7 = String.valueOf(year - 7);
        String y6 = String.valueOf(year - 6);
        String y5 = String.valueOf(year - 5);
        String y4 = String.valueOf(year - 4);
        String y3 = String.valueOf(year - 3);
        String y2 = String.valueOf(year - 2);
        String y1 = String.valueOf(year - 1);
        String y0 = String.valueOf(year);
        DefaultCategoryDataset result = new DefaultCategoryDataset();

        // Each series is added in full, oldest year first, so the rows run Serie 1, Serie 2, Serie
        // 3 and the columns ascend.
        if (!reverseOrder) {
            result.addValue(87.0, s1, y9);
            result.addValue(52.0, s1, y8);
            result.addValue(102.0, s1, y7);
            result.addValue(34.0, s1, y6);
            result.addValue(48.0, s1, y5);
            result.addValue(79.0, s1, y4);
            result.addValue(99.0, s1, y3);
            result.addValue(102.0, s1, y2);
            result.addValue(65.0, s1, y1);
            result.addValue(17.0, s1, y0);

            result.addValue(60.0, s2, y9);
            result.addValue(42.0, s2, y8);
            result.addValue(20.0, s2, y7);
            result.addValue(4.0, s2, y6);
            result.addValue(8.0, s2, y5);
            result.addValue(25.0, s2, y4);
            result.addValue(58.0, s2, y3);
            result.addValue(90.0, s2, y2);
            result.addValue(110.0, s2, y1);
            result.addValue(100.0, s2, y0);

            result.addValue(12.0, s3, y9);
            result.addValue(30.0, s3, y8);
            result.addValue(65.0, s3, y7);
            result.addValue(98.0, s3, y6);
            result.addValue(105.0, s3, y5);
            result.addValue(60.0, s3, y4);
            result.addValue(40.0, s3, y3);
            result.addValue(30.0, s3, y2);
            result.addValue(20.0, s3, y1);
            result.addValue(10.0, s3, y0);
        } else {
            // The reversed branch inserts newest first and swaps the data of Serie 1 and Serie 3.
            // Serie 1 now gets 10 for y0, which is the forward value of Serie 3, and Serie 3 gets
            // 17, the forward value of Serie 1. Serie 2 keeps its per-year values.
            result.addValue(10.0, s1, y0);
            result.addValue(20.0, s1, y1);
            result.addValue(30.0, s1, y2);
            result.addValue(40.0, s1, y3);
            result.addValue(60.0, s1, y4);
            result.addValue(105.0, s1, y5);
            result.addValue(98.0, s1, y6);
            result.addValue(65.0, s1, y7);
            result.addValue(30.0, s1, y8);
            result.addValue(12.0, s1, y9);

            result.addValue(100.0, s2, y0);
            result.addValue(110.0, s2, y1);
            result.addValue(90.0, s2, y2);
            result.addValue(58.0, s2, y3);
            result.addValue(25.0, s2, y4);
            result.addValue(8.0, s2, y5);
            result.addValue(4.0, s2, y6);
            result.addValue(20.0, s2, y7);
            result.addValue(42.0, s2, y8);
            result.addValue(60.0, s2, y9);

            result.addValue(17.0, s3, y0);
            result.addValue(65.0, s3, y1);
            result.addValue(102.0, s3, y2);
            result.addValue(99.0, s3, y3);
            result.addValue(79.0, s3, y4);
            result.addValue(48.0, s3, y5);
            result.addValue(34.0, s3, y6);
            result.addValue(102.0, s3, y7);
            result.addValue(52.0, s3, y8);
            result.addValue(87.0, s3, y9);
        }

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createThreeSeriesTenYearAltDataset(boolean reverseOrder) {
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        String s3 = "Serie 3";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        String y9 = String.valueOf(year - 9);
        String y8 = String.valueOf(year - 8);
        String y7 = String.valueOf(year - 7);
        String y6 = String.valueOf(year - 6);
        String y5 = String.valueOf(year - 5);
        String y4 = String.valueOf(year - 4);
        String y3 = String.valueOf(year - 3);
        String y2 = String.valueOf(year - 2);
        String y1 = String.valueOf(year - 1);
        String y0 = String.valueOf(year);
        DefaultCategoryDataset result = new DefaultCategoryDataset();

        // Serie 1 matches createThreeSeriesTenYearDataset. Serie 2 and Serie 3 use larger values,
        // so stacked totals reach, for example, 34 + 69 + 147 = 250 at y6.
        if (!reverseOrder) {
            result.addValue(87.0, s1, y9);
            result.addValue(52.0, s1, y8);
            result.addValue(102.0, s1, y7);
            result.addValue(34.0, s1, y6);
            result.addValue(48.0, s1, y5);
            result.addValue(79.0, s1, y4);
            result.addValue(99.0, s1, y3);
            result.addValue(102.0, s1, y2);
            result.addValue(65.0, s1, y1);
            result.addValue(17.0, s1, y0);

            result.addValue(80.0, s2, y9);
            result.addValue(92.0, s2, y8);
            result.addValue(50.0, s2, y7);
            result.addValue(69.0, s2, y6);
            result.addValue(57.0, s2, y5);
            result.addValue(55.0, s2, y4);
            result.addValue(88.0, s2, y3);
            result.addValue(100.0, s2, y2);
            result.addValue(120.0, s2, y1);
            result.addValue(110.0, s2, y0);

            result.addValue(83.0, s3, y9);
            result.addValue(106.0, s3, y8);
            result.addValue(98.0, s3, y7);
            result.addValue(147.0, s3, y6);
            result.addValue(145.0, s3, y5);
            result.addValue(116.0, s3, y4);
            result.addValue(63.0, s3, y3);
            result.addValue(48.0, s3, y2);
            result.addValue(65.0, s3, y1);
            result.addValue(123.0, s3, y0);
        } else {
            // As in the other ten-year builder, the reversed order swaps Serie 1 and Serie 3.
            // Serie 1 starts with 123 at y0, which is Serie 3's forward value, and Serie 3 ends
            // with 87 at y9, which is Serie 1's forward value.
            result.addValue(123.0, s1, y0);
            result.addValue(65.0, s1, y1);
            result.addValue(48.0, s1, y2);
            result.addValue(63.0, s1, y3);
            result.addValue(116.0, s1, y4);
            result.addValue(145.0, s1, y5);
            result.addValue(147.0, s1, y6);
            result.addValue(98.0, s1, y7);
            result.addValue(106.0, s1, y8);
            result.addValue(83.0, s1, y9);

            result.addValue(110.0, s2, y0);
            result.addValue(120.0, s2, y1);
            result.addValue(100.0, s2, y2);
            result.addValue(88.0, s2, y3);
            result.addValue(55.0, s2, y4);
            result.addValue(57.0, s2, y5);
            result.addValue(69.0, s2, y6);
            result.addValue(50.0, s2, y7);
            result.addValue(92.0, s2, y8);
            result.addValue(80.0, s2, y9);

            result.addValue(17.0, s3, y0);
            result.addValue(65.0, s3, y1);
            result.addValue(102.0, s3, y2);
            result.addValue(99.0, s3, y3);
            result.addValue(79.0, s3, y4);
            result.addValue(48.0, s3, y5);
            result.addValue(34.0, s3, y6);
            result.addValue(102.0, s3, y7);
            result.addValue(52.0, s3, y8);
            result.addValue(87.0, s3, y9);
        }

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createThreeSeriesSevenYearDataset(boolean reverseOrder) {
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        String s3 = "Serie 3";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        // The names y6 to y0 cover seven years, from year minus 6 up to the reference year.
        String y6 = String.valueOf(year - 6);
        String y5 = String.valueOf(year - 5);
        String y4 = String.valueOf(year - 4);
        String y3 = String.valueOf(year - 3);
        String y2 = String.valueOf(year - 2);
        String y1 = String.valueOf(year - 1);
        String y0 = String.valueOf(year);
        DefaultCategoryDataset result = new DefaultCategoryDataset();

        // Serie 1 < Serie 2 < Serie 3 holds in every year of this branch, for example 27 < 35 < 50
        // at y6 and 2 < 55 < 60 at y0.
        if (!reverseOrder) {
            result.addValue(27.0, s1, y6);
            result.addValue(12.0, s1, y5);
            result.addValue(14.0, s1, y4);
            result.addValue(5.0, s1, y3);
            result.addValue(8.0, s1, y2);
            result.addValue(19.0, s1, y1);
            result.addValue(2.0, s1, y0);

            result.addValue(35.0, s2, y6);
            result.addValue(42.0, s2, y5);
            result.addValue(50.0, s2, y4);
            result.addValue(30.0, s2, y3);
            result.addValue(35.0, s2, y2);
            result.addValue(50.0, s2, y1);
            result.addValue(55.0, s2, y0);

            result.addValue(50.0, s3, y6);
            result.addValue(70.0, s3, y5);
            result.addValue(65.0, s3, y4);
            result.addValue(77.0, s3, y3);
            result.addValue(80.0, s3, y2);
            result.addValue(65.0, s3, y1);
            result.addValue(60.0, s3, y0);
        } else {
            // The reversed branch inserts newest first and swaps Serie 1 and Serie 3, so the
            // ordering within each year flips: at y0, Serie 1 holds 60 and Serie 3 holds 2.
            result.addValue(60.0, s1, y0);
            result.addValue(65.0, s1, y1);
            result.addValue(80.0, s1, y2);
            result.addValue(77.0, s1, y3);
            result.addValue(65.0, s1, y4);
            result.addValue(70.0, s1, y5);
            result.addValue(50.0, s1, y6);

            result.addValue(55.0, s2, y0);
            result.addValue(50.0, s2, y1);
            result.addValue(35.0, s2, y2);
            result.addValue(30.0, s2, y3);
            result.addValue(50.0, s2, y4);
            result.addValue(42.0, s2, y5);
            result.addValue(35.0, s2, y6);

            result.addValue(2.0, s3, y0);
            result.addValue(19.0, s3, y1);
            result.addValue(8.0, s3, y2);
            result.addValue(5.0, s3, y3);
            result.addValue(14.0, s3, y4);
            result.addValue(12.0, s3, y5);
            result.addValue(27.0, s3, y6);
        }

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createProbabilitySevenYearDataset(boolean reverseOrder) {
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        String s3 = "Serie 3";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        String y6 = String.valueOf(year - 6);
        String y5 = String.valueOf(year - 5);
        String y4 = String.valueOf(year - 4);
        String y3 = String.valueOf(year - 3);
        String y2 = String.valueOf(year - 2);
        String y1 = String.valueOf(year - 1);
        String y0 = String.valueOf(year);
        DefaultCategoryDataset result = new DefaultCategoryDataset();

        // Within each year Serie 1 ≤ Serie 2 ≤ Serie 3, and Serie 3 is 1.0 throughout. Example: y6
        // holds 0.54, 0.67 and 1.0, so all values stay in the range 0 to 1.
        if (!reverseOrder) {
            result.addValue(.54, s1, y6);
            result.addValue(.24, s1, y5);
            result.addValue(.28, s1, y4);
            result.addValue(.1, s1, y3);
            result.addValue(.16, s1, y2);
            result.addValue(.38, s1, y1);
            result.addValue(.04, s1, y0);

            result.addValue(.67, s2, y6);
            result.addValue(.78, s2, y5);
            result.addValue(.9, s2, y4);
            result.addValue(.6, s2, y3);
            result.addValue(.67, s2, y2);
            result.addValue(.90, s2, y1);
            result.addValue(.98, s2, y0);

            result.addValue(1.0, s3, y6);
            result.addValue(1.0, s3, y5);
            result.addValue(1.0, s3, y4);
            result.addValue(1.0, s3, y3);
            result.addValue(1.0, s3, y2);
            result.addValue(1.0, s3, y1);
            result.addValue(1.0, s3, y0);
        } else {
            // The swap of Serie 1 and Serie 3 makes Serie 1 the constant 1.0 row and Serie 3 the
            // smallest. Serie 2 keeps its per-year values, such as 0.98 at y0.
            result.addValue(1.0, s1, y0);
            result.addValue(1.0, s1, y1);
            result.addValue(1.0, s1, y2);
            result.addValue(1.0, s1, y3);
            result.addValue(1.0, s1, y4);
            result.addValue(1.0, s1, y5);
            result.addValue(1.0, s1, y6);

            result.addValue(.98, s2, y0);
            result.addValue(.90, s2, y1);
            result.addValue(.67, s2, y2);
            result.addValue(.6, s2, y3);
            result.addValue(.90, s2, y4);
            result.addValue(.78, s2, y5);
            result.addValue(.67, s2, y6);

            result.addValue(.04, s3, y0);
            result.addValue(.38, s3, y1);
            result.addValue(.16, s3, y2);
            result.addValue(.1, s3, y3);
            result.addValue(.28, s3, y4);
            result.addValue(.24, s3, y5);
            result.addValue(.54, s3, y6);
        }

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createTwoSeriesSevenYearDataset(boolean reverseOrder) {
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        String y6 = String.valueOf(year - 6);
        String y5 = String.valueOf(year - 5);
        String y4 = String.valueOf(year - 4);
        String y3 = String.valueOf(year - 3);
        String y2 = String.valueOf(year - 2);
        String y1 = String.valueOf(year - 1);
        String y0 = String.valueOf(year);
        DefaultCategoryDataset result = new DefaultCategoryDataset();

        // These are the same numbers as the first two series of createThreeSeriesSevenYearDataset,
        // with Serie 1 below Serie 2 in every year.
        if (!reverseOrder) {
            result.addValue(27.0, s1, y6);
            result.addValue(12.0, s1, y5);
            result.addValue(14.0, s1, y4);
            result.addValue(5.0, s1, y3);
            result.addValue(8.0, s1, y2);
            result.addValue(19.0, s1, y1);
            result.addValue(2.0, s1, y0);

            result.addValue(35.0, s2, y6);
            result.addValue(42.0, s2, y5);
            result.addValue(50.0, s2, y4);
            result.addValue(30.0, s2, y3);
            result.addValue(35.0, s2, y2);
            result.addValue(50.0, s2, y1);
            result.addValue(55.0, s2, y0);

        } else {
            // The reversed branch gives Serie 1 the forward values of Serie 2 and Serie 2 the
            // forward values of Serie 1, and inserts years newest first.
            result.addValue(55.0, s1, y0);
            result.addValue(50.0, s1, y1);
            result.addValue(35.0, s1, y2);
            result.addValue(30.0, s1, y3);
            result.addValue(50.0, s1, y4);
            result.addValue(42.0, s1, y5);
            result.addValue(35.0, s1, y6);

            result.addValue(2.0, s2, y0);
            result.addValue(19.0, s2, y1);
            result.addValue(8.0, s2, y2);
            result.addValue(5.0, s2, y3);
            result.addValue(14.0, s2, y4);
            result.addValue(12.0, s2, y5);
            result.addValue(27.0, s2, y6);
        }

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createProbabilityTwoSeriesDataset(boolean reverseOrder) {
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        String y6 = String.valueOf(year - 6);
        String y5 = String.valueOf(year - 5);
        String y4 = String.valueOf(year - 4);
        String y3 = String.valueOf(year - 3);
        String y2 = String.valueOf(year - 2);
        String y1 = String.valueOf(year - 1);
        String y0 = String.valueOf(year);
        DefaultCategoryDataset result = new DefaultCategoryDataset();

        // Serie 2 is 1.0 in every year and Serie 1 stays below it, for example 0.74 at y6 and 0.24
        // at y0.
        if (!reverseOrder) {
            result.addValue(.74, s1, y6);
            result.addValue(.44, s1, y5);
            result.addValue(.48, s1, y4);
            result.addValue(.3, s1, y3);
            result.addValue(.36, s1, y2);
            result.addValue(.58, s1, y1);
            result.addValue(.24, s1, y0);

            result.addValue(1.0, s2, y6);
            result.addValue(1.0, s2, y5);
            result.addValue(1.0, s2, y4);
            result.addValue(1.0, s2, y3);
            result.addValue(1.0, s2, y2);
            result.addValue(1.0, s2, y1);
            result.addValue(1.0, s2, y0);
        } else {
            // With the swap, Serie 1 is the constant 1.0 row and Serie 2 carries the smaller
            // values, added newest first.
            result.addValue(1.0, s1, y0);
            result.addValue(1.0, s1, y1);
            result.addValue(1.0, s1, y2);
            result.addValue(1.0, s1, y3);
            result.addValue(1.0, s1, y4);
            result.addValue(1.0, s1, y5);
            result.addValue(1.0, s1, y6);

            result.addValue(.24, s2, y0);
            result.addValue(.58, s2, y1);
            result.addValue(.36, s2, y2);
            result.addValue(.3, s2, y3);
            result.addValue(.48, s2, y4);
            result.addValue(.44, s2, y5);
            result.addValue(.74, s2, y6);
        }

        return result;
    }

    /**
     * @return data for chart
     */
    public static CategoryDataset createThreeSeriesFixedDataset() {
        String s1 = "Serie 1";
        String s2 = "Serie 2";
        String s3 = "Serie 3";
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        // Despite their names, y2, y1, y0, m1 and m0 label year minus 4 through the reference year
        // in that order, giving five ascending columns.
        String y2 = String.valueOf(year - 4);
        String y1 = String.valueOf(year - 3);
        String y0 = String.valueOf(year - 2);
        String m1 = String.valueOf(year - 1);
        String m0 = String.valueOf(year);
        // There is no reverse variant here. The rows are added as Serie 1, Serie 2, Serie 3, each
        // covering all five columns.
        DefaultCategoryDataset result = new DefaultCategoryDataset();
        result.addValue(87.0, s1, y2);
        result.addValue(52.0, s1, y1);
        result.addValue(89.0, s1, y0);
        result.addValue(120.0, s1, m1);
        result.addValue(98.0, s1, m0);

        result.addValue(60.0, s2, y2);
        result.addValue(42.0, s2, y1);
        result.addValue(25.0, s2, y0);
        result.addValue(15.0, s2, m1);
        result.addValue(35.0, s2, m0);

        result.addValue(12.0, s3, y2);
        result.addValue(30.0, s3, y1);
        result.addValue(65.0, s3, y0);
        result.addValue(57.0, s3, m1);
        result.addValue(48.0, s3, m0);

        return result;
    }

    /**
     * @return data for chart
     */
    public static PieDataset createPieDataset() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        // The same five year labels as createThreeSeriesFixedDataset serve as the pie section
        // keys, in ascending order.
        String y2 = String.valueOf(year - 4);
        String y1 = String.valueOf(year - 3);
        String y0 = String.valueOf(year - 2);
        String m1 = String.valueOf(year - 1);
        String m0 = String.valueOf(year);
        // DefaultPieDataset keeps its keys in insertion order, and setValue on an existing key
        // would replace its value. The five values total 371, so the year minus 4 section with 90
        // takes about 24.3 percent of the pie.
        DefaultPieDataset defaultpiedataset = new DefaultPieDataset();
        defaultpiedataset.setValue(y2, 90);
        defaultpiedataset.setValue(y1, 66);
        defaultpiedataset.setValue(y0, 50);
        defaultpiedataset.setValue(m1, 110);
        defaultpiedataset.setValue(m0, 55);
        return defaultpiedataset;

    }

    /**
     * @return data for chart
     */
    public static DefaultBoxAndWhiskerCategoryDataset createBoxAndWhiskerDataset() {
        // This builder has no year labels. Categories A, B and C each hold raw samples from which
        // the library derives the box statistics.
        DefaultBoxAndWhiskerCategoryDataset defaultboxandwhiskercategorydataset = new DefaultBoxAndWhiskerCategoryDataset();
        // Each map entry holds a list of samples, and each sample is itself a list of five
        // numbers. Only the first sample per key is used below.
        HashMap hashmap = new HashMap();
        ArrayList arraylist = new ArrayList();
        // The dataset computes the mean and median from this list. Sorted, it reads 0.8, 0.9, 1.2,
        // 1.4, 1.5, which gives a median of 1.2 and a mean of 5.8 / 5 = 1.16.
        arraylist.add(Arrays.asList(.8, 1.4, 0.9, 1.5, 1.2));
        hashmap.put("A", arraylist);
        ArrayList arraylist1 = new ArrayList();
        arraylist1.add(Arrays.asList(0.6, 1.5, .8, 1.9, 1.2));
        hashmap.put("B", arraylist1);
        ArrayList arraylist2 = new ArrayList();
        arraylist2.add(Arrays.asList(0.7, 1.0, 1.8, 1.6, 1.2));
        hashmap.put("C", arraylist2);

        String s;
        // The update clause runs after the body, so the adding happens only once s holds the key
        // just read. Each key contributes its first sample as row S1 under column s, and the
        // column order follows HashMap key iteration, which the Java contract leaves unspecified.
        for (Iterator iterator = hashmap.keySet().iterator(); iterator.hasNext(); defaultboxandwhiskercategorydataset
                .add((List) ((ArrayList) hashmap.get(s)).get(0), "S1", s)) {
            s = (String) iterator.next();
        }

        return defaultboxandwhiskercategorydataset;
    }

    /**
     * @return data for chart
     */
    public static DefaultBoxAndWhiskerCategoryDataset createMultiBoxAndWhiskerDataset() {
        DefaultBoxAndWhiskerCategoryDataset defaultboxandwhiskercategorydataset = new DefaultBoxAndWhiskerCategoryDataset();
        HashMap hashmap = new HashMap();
        // Category A gets three samples of five values each. Their positions 0, 1 and 2 become the
        // rows S1, S2 and S3 further down.
        ArrayList arraylist = new ArrayList();
        arraylist.add(Arrays.asList(.8, 1.4, 0.9, 1.5, 1.2));
        arraylist.add(Arrays.asList(0.9, 1.2, .8, 1.9, 1.8));
        arraylist.add(Arrays.asList(1.8, 1.4, .6, 1.9, 1.2));
        hashmap.put("A", arraylist);
        ArrayList arraylist1 = new ArrayList();
        arraylist1.add(Arrays.asList(0.6, 1.5, .9, 1.9, 1.2));
        arraylist1.add(Arrays.asList(0.4, 1.7, .8, 1.9, 1.0));
        arraylist1.add(Arrays.asList(1.0, 1.4, .8, 1.9, 1.7));
        hashmap.put("B", arraylist1);
        ArrayList arraylist2 = new ArrayList();
        arraylist2.add(Arrays.asList(0.7, 1.0, 1.8, 1.6, 1.2));
        arraylist2.add(Arrays.asList(0.8, 2.4, 1.2, 1.9, 0.5));
        arraylist2.add(Arrays.asList(1.2, 0.4, .8, 1.9, 1.4));
        hashmap.put("C", arraylist2);

        String s;
        // The update clause adds S3 after the body has added S1 and S2 for the same key. The rows
        // therefore appear as S1, S2, S3, and moving or dropping the clause would change which
        // rows each category gets.
        for (Iterator iterator = hashmap.keySet().iterator(); iterator.hasNext(); defaultboxandwhiskercategorydataset
                .add((List) ((ArrayList) hashmap.get(s)).get(2), "S3", s)) {
            s = (String) iterator.next();
            // Index 0 of each key's list is S1 and index 1 is S2. As in
            // createBoxAndWhiskerDataset, the category order follows HashMap iteration.
            defaultboxandwhiskercategorydataset.add((List) ((ArrayList) hashmap.get(s)).get(0), "S1", s);
            defaultboxandwhiskercategorydataset.add((List) ((ArrayList) hashmap.get(s)).get(1), "S2", s);
        }

        return defaultboxandwhiskercategorydataset;
    }

    /**
     * @return data for chart
     */
    public static XYZDataset createBubbleDataset() {

        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);

        BubbleXYZDataset bubblexyzdataset = new BubbleXYZDataset();
        // Each array is laid out as {x values, y values, z values} with exactly one entry per row,
        // so each series below holds a single (x, y, z) point.
        double ad[][] = { { 2D }, { 8D }, { 1.8D } };
        double ad1[][] = { { 6D }, { 6D }, { 1.0D } };
        double ad2[][] = { { 7D }, { 2D }, { 2.5D } };
        double ad3[][] = { { 3D }, { 3.5D }, { 3.2D } };
        double ad4[][] = { { 8.5D }, { 7D }, { 4D } };
        // The series names are year labels. The point data is assigned from ad4 down to ad, so
        // year minus 4 gets (8.5, 7, 4) and the reference year gets (2, 8, 1.8).
        String s = String.valueOf(year - 4);
        XYZSeries xyzseries = new XYZSeries(s);
        // The bound is the length of the x row, which is 1, so the loop adds one point. Adding a
        // second entry to each row of the array would add a second point.
        for (int i = 0; i < ad4[0].length; i++) {
            xyzseries.add(ad4[0][i], ad4[1][i], ad4[2][i]);
        }
        // Series are added oldest year first, so the series index ascends with the year.
        bubblexyzdataset.addSeries(xyzseries);
        s = String.valueOf(year - 3);
        xyzseries = new XYZSeries(s);
        for (int i1 = 0; i1 < ad3[0].length; i1++) {
            xyzseries.add(ad3[0][i1], ad3[1][i1], ad3[2][i1]);
        }
        bubblexyzdataset.addSeries(xyzseries);
        s = String.valueOf(year - 2);
        xyzseries = new XYZSeries(s);
        for (int j1 = 0; j1 < ad2[0].length; j1++) {
            xyzseries.add(ad2[0][j1], ad2[1][j1], ad2[2][j1]);
        }
        bubblexyzdataset.addSeries(xyzseries);
        s = String.valueOf(year - 1);
        xyzseries = new XYZSeries(s);
        for (int k1 = 0; k1 < ad1[0].length; k1++) {
            xyzseries.add(ad1[0][k1], ad1[1][k1], ad1[2][k1]);
        }
        bubblexyzdataset.addSeries(xyzseries);
        s = String.valueOf(year);
        xyzseries = new XYZSeries(s);
        for (int l1 = 0; l1 < ad[0].length; l1++) {
            xyzseries.add(ad[0][l1], ad[1][l1], ad[2][l1]);
        }
        bubblexyzdataset.addSeries(xyzseries);
        return bubblexyzdataset;
    }

    /**
     * @return data for chart
     */
    public static GanttCategoryDataset createGanttDataset(boolean reverseOrder) {
        // Despite the name, year holds the reference date as milliseconds since the epoch, and
        // every task boundary is an offset back from it.
        long year = getReferenceDate().getTime();
        // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds. It is stored as long so that products
        // like 365 * day (31,536,000,000) do not overflow the 2,147,483,647 limit of int
        // arithmetic.
        long day = 86400000;

        TaskSeries s1 = new TaskSeries("Scheduled");
        TaskSeries s2 = new TaskSeries("Actual");
        TaskSeries s3 = new TaskSeries("Optimal");

        if (!reverseOrder) {
            // The Scheduled tasks follow one another without gaps, covering the 365 days up to the
            // reference time. For example, Task 1 spans days 365 to 305 back and Task 5 spans the
            // last 30 days.
            s1.add(new Task("Task 1", new SimpleTimePeriod(new Date(year - 365 * day), new Date(year - 305 * day))));
            s1.add(new Task("Task 2", new SimpleTimePeriod(new Date(year - 305 * day), new Date(year - 285 * day))));
            s1.add(new Task("Task 3", new SimpleTimePeriod(new Date(year - 285 * day), new Date(year - 190 * day))));
            s1.add(new Task("Task 4", new SimpleTimePeriod(new Date(year - 190 * day), new Date(year - 30 * day))));
            s1.add(new Task("Task 5", new SimpleTimePeriod(new Date(year - 30 * day), new Date(year))));

            // Actual has only four tasks, so Task 5 has no Actual bar. Its Task 4 runs from 165
            // days back up to the reference time.
            s2.add(new Task("Task 1", new SimpleTimePeriod(new Date(year - 365 * day), new Date(year - 285 * day))));
            s2.add(new Task("Task 2", new SimpleTimePeriod(new Date(year - 285 * day), new Date(year - 250 * day))));
            s2.add(new Task("Task 3", new SimpleTimePeriod(new Date(year - 250 * day), new Date(year - 165 * day))));
            s2.add(new Task("Task 4", new SimpleTimePeriod(new Date(year - 165 * day), new Date(year))));

            // Optimal has five tasks, ending 95 days before the reference time instead of at it.
            s3.add(new Task("Task 1", new SimpleTimePeriod(new Date(year - 365 * day), new Date(year - 305 * day))));
            s3.add(new Task("Task 2", new SimpleTimePeriod(new Date(year - 305 * day), new Date(year - 275 * day))));
            s3.add(new Task("Task 3", new SimpleTimePeriod(new Date(year - 275 * day), new Date(year - 185 * day))));
            s3.add(new Task("Task 4", new SimpleTimePeriod(new Date(year - 185 * day), new Date(year - 125 * day))));
            s3.add(new Task("Task 5", new SimpleTimePeriod(new Date(year - 125 * day), new Date(year - 95 * day))));
        } else {
            // The reversed branch adds the same periods in the opposite order. Because task
            // descriptions become the category keys in the order first seen, Task 5 becomes the
            // first category.
            s1.add(new Task("Task 5", new SimpleTimePeriod(new Date(year - 30 * day), new Date(year))));
            s1.add(new Task("Task 4", new SimpleTimePeriod(new Date(year - 190 * day), new Date(year - 30 * day))));
            s1.add(new Task("Task 3", new SimpleTimePeriod(new Date(year - 285 * day), new Date(year - 190 * day))));
            s1.add(new Task("Task 2", new SimpleTimePeriod(new Date(year - 305 * day), new Date(year - 285 * day))));
            s1.add(new Task("Task 1", new SimpleTimePeriod(new Date(year - 365 * day), new Date(year - 305 * day))));

            s2.add(new Task("Task 4", new SimpleTimePeriod(new Date(year - 165 * day), new Date(year))));
            s2.add(new Task("Task 3", new SimpleTimePeriod(new Date(year - 250 * day), new Date(year - 165 * day))));
            s2.add(new Task("Task 2", new SimpleTimePeriod(new Date(year - 285 * day), new Date(year - 250 * day))));
            s2.add(new Task("Task 1", new SimpleTimePeriod(new Date(year - 365 * day), new Date(year - 285 * day))));

            s3.add(new Task("Task 5", new SimpleTimePeriod(new Date(year - 125 * day), new Date(year - 95 * day))));
            s3.add(new Task("Task 4", new SimpleTimePeriod(new Date(year - 185 * day), new Date(year - 125 * day))));
            s3.add(new Task("Task 3", new SimpleTimePeriod(new Date(year - 275 * day), new Date(year - 185 * day))));
            s3.add(new Task("Task 2", new SimpleTimePeriod(new Date(year - 305 * day), new Date(year - 275 * day))));
            s3.add(new Task("Task 1", new SimpleTimePeriod(new Date(year - 365 * day), new Date(year - 305 * day))));
        }

        // Series order is Scheduled, Actual, Optimal in both branches. Only the task and category
        // order differs between them.
        TaskSeriesCollection tasks = new TaskSeriesCollection();
        tasks.add(s1);
        tasks.add(s2);
        tasks.add(s3);

        return tasks;
    }

    /**
     * @return data for chart
     */
    public static PolarXYDataset createPolarDataset() {

        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        // The labels run newest first: index 0 is the reference year and index 4 is year minus 4.
        String[] categories = { String.valueOf(year), String.valueOf(year - 1), String.valueOf(year - 2), String.valueOf(year - 3), String.valueOf(year - 4) };

        PolarXYDataset polarxydataset = new PolarXYDataset(false);
        XYSeries s0 = new XYSeries(categories[0]);
        // All three series use the same five x values, spaced 72 apart so that five steps reach
        // 360.
        s0.add(72.0D, 1.0D);
        s0.add(144D, 3D);
        s0.add(216D, 1.0D);
        s0.add(288D, 4D);
        s0.add(360D, 11D);
        XYSeries s1 = new XYSeries(categories[1]);
        s1.add(72.0D, 3D);
        s1.add(144D, 10D);
        s1.add(216D, 2.0D);
        s1.add(288D, 11D);
        s1.add(360D, 1.0D);
        XYSeries s2 = new XYSeries(categories[2]);
        s2.add(72.0D, 11D);
        s2.add(144D, 2.0D);
        s2.add(216D, 11D);
        s2.add(288D, 3D);
        s2.add(360D, 5D);
        // The series are added in the order s2, s1, s0, so the oldest year (year minus 2) becomes
        // series 0. Only three of the five category labels name a series.
        polarxydataset.addSeries(s2);
        polarxydataset.addSeries(s1);
        polarxydataset.addSeries(s0);
        // All five year labels are passed to the dataset, even though only three series were
        // added.
        polarxydataset.setCategories(categories);
        return polarxydataset;
    }

    /**
     * @return data for chart
     */
    public static PolarXYDataset createFilledPolarDataset() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        String[] categories = { String.valueOf(year), String.valueOf(year - 1), String.valueOf(year - 2), String.valueOf(year - 3), String.valueOf(year - 4) };

        // This builds the same layout as createPolarDataset but passes true to the constructor.
        // Series s1 and s2 use smaller radii here, peaking at 6 and 10 instead of 11.
        PolarXYDataset polarxydataset = new PolarXYDataset(true);

        XYSeries s0 = new XYSeries(categories[0]);
        s0.add(72.0D, 1.0D);
        s0.add(144D, 3D);
        s0.add(216D, 1.0D);
        s0.add(288D, 4D);
        s0.add(360D, 11D);
        XYSeries s1 = new XYSeries(categories[1]);
        s1.add(72.0D, 3D);
        s1.add(144D, 5.0D);
        s1.add(216D, 2.0D);
        s1.add(288D, 6D);
        s1.add(360D, 1.0D);
        XYSeries s2 = new XYSeries(categories[2]);
        s2.add(72.0D, 10D);
        s2.add(144D, 2.0D);
        s2.add(216D, 7D);
        s2.add(288D, 3D);
        s2.add(360D, 5D);
        polarxydataset.addSeries(s2);
        polarxydataset.addSeries(s1);
        polarxydataset.addSeries(s0);
        polarxydataset.setCategories(categories);
        return polarxydataset;
    }

    /**
     * @return data for chart
     */
    public static IntervalCategoryDataset createStockDataset(boolean reverseOrder) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        // Both branches assign this variable, so the null initial value is never returned.
        IntervalCategoryDataset intervalcategorydataset = null;

        if (!reverseOrder) {
            // A single series named s1. Each of the value arrays below is indexed first by series
            // and then by category.
            String[] series = new String[] { "s1" };
            // Ten categories run from year minus 9 up to the reference year. Each inner value
            // array must have the same ten entries in the same order.
            String[] categories = new String[] { String.valueOf(year - 9), String.valueOf(year - 8), String.valueOf(year - 7), String.valueOf(year - 6),
                    String.valueOf(year - 5), String.valueOf(year - 4), String.valueOf(year - 3),
                    String.valueOf(year - 2), String.valueOf(year - 1), String.valueOf(year) };

            // In every column, starts ≤ opens, closes ≤ ends. For example, the first category has
            // start 10, open 12, close 18 and end 20.
            double[][] starts = new double[][] { new double[] { 10D, 2D, 7D, 15D, 4D, 5D, 7D, 10D, 12D, 7D } };
            double[][] ends = new double[][] { new double[] { 20D, 13D, 23D, 18D, 10D, 16D, 24D, 19D, 17D, 13D } };
            double[][] opens = new double[][] { new double[] { 12D, 2D, 10D, 15D, 5D, 5D, 9D, 10D, 13D, 8D } };
            double[][] closes = new double[][] { new double[] { 18D, 11D, 20D, 18D, 6D, 10D, 22D, 19D, 16D, 12D } };
            // The constructor takes closes before opens, which is the reverse of the order in
            // which the local arrays are declared.
            intervalcategorydataset = new StockCategoryDataset(series, categories, starts, ends, closes, opens);
        } else {
            String[] series = new String[] { "s1" };
            // The reversed branch lists the categories newest first, and each value array is the
            // forward array mirrored. Every year therefore keeps its own four values; for example,
            // the reference year keeps start 7, open 8, close 12 and end 13.
            String[] categories = new String[] { String.valueOf(year), String.valueOf(year - 1), String.valueOf(year - 2), String.valueOf(year - 3),
                    String.valueOf(year - 4), String.valueOf(year - 5), String.valueOf(year - 6),
                    String.valueOf(year - 7), String.valueOf(year - 8), String.valueOf(year - 9) };
            double[][] starts = new double[][] { new double[] { 7D, 12D, 10D, 7D, 5D, 4D, 15D, 7D, 2D, 10D } };
            double[][] ends = new double[][] { new double[] { 13D, 17D, 19D, 24D, 16D, 10D, 18D, 23D, 13D, 20D } };
            double[][] opens = new double[][] { new double[] { 8D, 13D, 10D, 9D, 5D, 5D, 15D, 10D, 2D, 12D } };
            double[][] closes = new double[][] { new double[] { 12D, 16D, 19D, 22D, 10D, 6D, 18D, 20D, 11D, 18D } };
            intervalcategorydataset = new StockCategoryDataset(series, categories, starts, ends, closes, opens);
        }
        return intervalcategorydataset;
    }

    /**
     * @return data for chart
     */
    public static IntervalCategoryDataset createStockFiveYearDataset(boolean reverseOrder) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        IntervalCategoryDataset intervalcategorydataset = null;

        if (!reverseOrder) {
            String[] series = new String[] { "s1" };
            String[] categories = new String[] { String.valueOf(year - 4), String.valueOf(year - 3), String.valueOf(year - 2), String.valueOf(year - 1),
                    String.valueOf(year) };

            // These values are the first five entries of the ten-year forward arrays, but here
            // they are labelled year minus 4 through the reference year.
            double[][] starts = new double[][] { new double[] { 10D, 2D, 7D, 15D, 4D } };
            double[][] ends = new double[][] { new double[] { 20D, 13D, 23D, 18D, 10D } };
            double[][] opens = new double[][] { new double[] { 12D, 2D, 10D, 15D, 5D } };
            double[][] closes = new double[][] { new double[] { 18D, 11D, 20D, 18D, 6D } };
            intervalcategorydataset = new StockCategoryDataset(series, categories, starts, ends, closes, opens);
        } else {
            String[] series = new String[] { "s1" };
            String[] categories = new String[] { String.valueOf(year), String.valueOf(year - 1), String.valueOf(year - 2), String.valueOf(year - 3),
                    String.valueOf(year - 4) };
            // The mirrored arrays keep each year's values. For example, the reference year has
            // start 4, open 5, close 6 and end 10 in both branches.
            double[][] starts = new double[][] { new double[] { 4D, 15D, 7D, 2D, 10D } };
            double[][] ends = new double[][] { new double[] { 10D, 18D, 23D, 13D, 20D } };
            double[][] opens = new double[][] { new double[] { 5D, 15D, 10D, 2D, 12D } };
            double[][] closes = new double[][] { new double[] { 6D, 18D, 20D, 11D, 18D } };
            intervalcategorydataset = new StockCategoryDataset(series, categories, starts, ends, closes, opens);
        }
        return intervalcategorydataset;
    }

    /**
     * @return data for chart
     */
    public static Dataset createSineXYDataset() {
        XYSeriesCollection xyseriescollection = new XYSeriesCollection();
        XYSeries series = new XYSeries("sin(x)");
        // The loop bound equals 60 times this step. Repeated floating-point addition decides
        // whether a last point lands right at the bound, so the series gets about 60 points.
        double d = 0.10471975511965977D;
        // The fixed interval width is set equal to the sampling step, so adjacent x intervals
        // touch without overlapping.
        xyseriescollection.setIntervalWidth(0.10471975511965977D);
        for (double d1 = 0.0D; d1 < 6.283185307179586D; d1 += d) {
            // XYSeries created with only a key sorts by x. Since x only increases here, the points
            // keep their loop order.
            series.add(d1, Math.sin(d1));
        }

        xyseriescollection.addSeries(series);
        return xyseriescollection;
    }

    /**
     * @return data for chart
     */
    public static Dataset createThreeSeriesXYDataset() {

        XYSeries s1 = new XYSeries("Serie 1");
        XYSeries s2 = new XYSeries("Serie 2");
        XYSeries s3 = new XYSeries("Serie 3");
        XYSeriesCollection data = new XYSeriesCollection();

        // The x values are 1, 2 and 4, leaving a gap at 3. The y values match the forward data of
        // createThreeSeriesThreeYearDataset, for example 87, 52 and 102 for Serie 1.
        s1.add((double) 1, (double) 87);
        s2.add((double) 1, (double) 60);
        s3.add((double) 1, (double) 12);
        s1.add((double) 2, (double) 52);
        s2.add((double) 2, (double) 42);
        s3.add((double) 2, (double) 30);
        s1.add((double) 4, (double) 102);
        s2.add((double) 4, (double) 30);
        s3.add((double) 4, (double) 65);

        // The series index follows the add order, so Serie 1 is series 0.
        data.addSeries(s1);
        data.addSeries(s2);
        data.addSeries(s3);
        return data;
    }

    /**
     * @return data for chart
     */
    public static Dataset createTwoSeriesXYDataset() {
        XYSeries s1 = new XYSeries("Serie 1");
        XYSeries s2 = new XYSeries("Serie 2");
        XYSeriesCollection data = new XYSeriesCollection();
        // The x values are 1, 2, 4, 5, 7 and 8, leaving gaps at 3 and 6. Both series share every x
        // value.
        s1.add((double) 1, (double) 87);
        s2.add((double) 1, (double) 60);
        s1.add((double) 2, (double) 52);
        s2.add((double) 2, (double) 42);
        s1.add((double) 4, (double) 102);
        s2.add((double) 4, (double) 30);
        s1.add((double) 5, (double) 91);
        s2.add((double) 5, (double) 15);
        s1.add((double) 7, (double) 20);
        s2.add((double) 7, (double) 45);
        s1.add((double) 8, (double) 88);
        s2.add((double) 8, (double) 23);
        data.addSeries(s1);
        data.addSeries(s2);
        return data;
    }

    /**
     * @return data for chart
     */
    public static Dataset createSixSeriesXYDataset() {
        XYSeries s1 = new XYSeries("Serie 1");
        XYSeries s2 = new XYSeries("Serie 2");
        XYSeries s3 = new XYSeries("Serie 3");
        XYSeries s4 = new XYSeries("Serie 4");
        XYSeries s5 = new XYSeries("Serie 5");
        XYSeries s6 = new XYSeries("Serie 6");
        XYSeriesCollection data = new XYSeriesCollection();

        // Each of the six series holds a single point at x = 1, so all values sit in one column.
        s1.add((double) 1, (double) 87);
        s2.add((double) 1, (double) 60);
        s3.add((double) 1, (double) 12);
        s4.add((double) 1, (double) 27);
        s5.add((double) 1, (double) 6);
        s6.add((double) 1, (double) 23);

        data.addSeries(s1);
        data.addSeries(s2);
        data.addSeries(s3);
        data.addSeries(s4);
        data.addSeries(s5);
        data.addSeries(s6);
        return data;
    }

    /**
     * @return data for chart
     */
    public static Dataset createThreeSeriesTimeDataset() {

        TimeSeries s1 = new TimeSeries("Serie 1");
        TimeSeries s2 = new TimeSeries("Serie 2");
        TimeSeries s3 = new TimeSeries("Serie 3");
        TimeSeriesCollection data = new TimeSeriesCollection();
        // Day() takes today from the system clock in the default time zone, so these time datasets
        // ignore getReferenceDate.
        Day dd = new Day();
        // TimeSeries.add rejects a period that the series already holds, so each group of adds
        // must move to a new day first.
        s1.add(dd, (double) 87);
        s2.add(dd, (double) 60);
        s3.add(dd, (double) 12);
        dd = (Day) dd.next();
        s1.add(dd, (double) 52);
        s2.add(dd, (double) 42);
        s3.add(dd, (double) 30);
        // Stepping twice skips one day, so the points fall on today, today + 1 and today + 3,
        // matching the x gap at 3 in createThreeSeriesXYDataset.
        dd = (Day) dd.next();
        dd = (Day) dd.next();
        s1.add(dd, (double) 102);
        s2.add(dd, (double) 30);
        s3.add(dd, (double) 65);
        data.addSeries(s1);
        data.addSeries(s2);
        data.addSeries(s3);
        return data;
    }

    /**
     * @return data for chart
     */
    public static Dataset createTwoSeriesTimeDataset() {
        TimeSeries s1 = new TimeSeries("Serie 1");
        TimeSeries s2 = new TimeSeries("Serie 2");
        TimeSeriesCollection data = new TimeSeriesCollection();
        // The points fall on day offsets 0, 1, 3, 4, 5 and 7 from today. The double next() calls
        // create the two gaps.
        Day dd = new Day();
        s1.add(dd, (double) 87);
        s2.add(dd, (double) 60);
        dd = (Day) dd.next();
        s1.add(dd, (double) 52);
        s2.add(dd, (double) 42);
        dd = (Day) dd.next();
        dd = (Day) dd.next();
        s1.add(dd, (double) 102);
        s2.add(dd, (double) 30);
        dd = (Day) dd.next();
        s1.add(dd, (double) 92);
        s2.add(dd, (double) 20);
        dd = (Day) dd.next();
        s1.add(dd, (double) 55);
        s2.add(dd, (double) 80);
        dd = (Day) dd.next();
        dd = (Day) dd.next();
        // The last pair lands seven days after the start, so the series spans eight calendar days
        // with two missing.
        s1.add(dd, (double) 65);
        s2.add(dd, (double) 23);
        data.addSeries(s1);
        data.addSeries(s2);
        return data;
    }

    /**
     * @return data for chart
     */
    public static Dataset createSixSeriesTimeDataset() {
        TimeSeries s1 = new TimeSeries("Serie 1");
        TimeSeries s2 = new TimeSeries("Serie 2");
        TimeSeries s3 = new TimeSeries("Serie 3");
        TimeSeries s4 = new TimeSeries("Serie 4");
        TimeSeries s5 = new TimeSeries("Serie 5");
        TimeSeries s6 = new TimeSeries("Serie 6");
        TimeSeriesCollection data = new TimeSeriesCollection();

        // All six series share today's date, each holding one value.
        Day dd = new Day();
        s1.add(dd, (double) 87);
        s2.add(dd, (double) 60);
        s3.add(dd, (double) 12);
        s4.add(dd, (double) 52);
        s5.add(dd, (double) 42);
        s6.add(dd, (double) 30);

        data.addSeries(s1);
        data.addSeries(s2);
        data.addSeries(s3);
        data.addSeries(s4);
        data.addSeries(s5);
        data.addSeries(s6);
        return data;
    }

    /**
     * @return data for chart
     */
    public static Dataset createSinCosXYDataset() {
        XYSeriesCollection xyseriescollection = new XYSeriesCollection();
        XYSeries xyseries = new XYSeries("sin(x)");
        XYSeries xyseries1 = new XYSeries("cos(x)");
        // The same step and bound as createSineXYDataset. Here each x gets one sine and one cosine
        // point.
        double d = 0.10471975511965977D;
        xyseriescollection.setIntervalWidth(0.10471975511965977D);
        // Both series get identical x values, so they line up point for point.
        for (double d1 = 0.0D; d1 < 6.283185307179586D; d1 += d) {
            double d2 = Math.sin(d1);
            double d3 = Math.cos(d1);
            xyseries.add(d1, d2);
            xyseries1.add(d1, d3);
        }

        xyseriescollection.addSeries(xyseries);
        xyseriescollection.addSeries(xyseries1);
        return xyseriescollection;
    }

    /**
     * @return data for chart
     */
    public static Dataset createSineTimeSeriesDataset() {
        TimeSeriesCollection timeseriescollection = new TimeSeriesCollection();
        TimeSeries timeseries = new TimeSeries("sin(x)");
        double d = 0.10471975511965977D;
        double d1 = 0.0D;
        int i = 60;
        // Sampling starts today and moves one day per sample, so about 60 consecutive days hold
        // one sine value each.
        Day day = new Day();
        for (; d1 < 6.283185307179586D; d1 += d) {
            double d2 = Math.sin(d1);
            i--;
            // The day must advance after each add, because a second add for the same day would be
            // rejected.
            timeseries.add(day, d2);
            day = (Day) day.next();
        }

        timeseriescollection.addSeries(timeseries);
        return timeseriescollection;
    }

    /**
     * @return data for chart
     */
    public static Dataset createSinCosTimeSeriesDataset() {
        TimeSeriesCollection timeseriescollection = new TimeSeriesCollection();
        TimeSeries timeseries = new TimeSeries("sin(x)");
        TimeSeries timeseries1 = new TimeSeries("cos(x)");
        double d = 0.10471975511965977D;
        double d1 = 0.0D;
        // Both series use the same day for each sample, so the sine and cosine values line up by
        // date.
        Day day = new Day();
        for (; d1 < 6.283185307179586D; d1 += d) {
            double d2 = Math.sin(d1);
            double d3 = Math.cos(d1);
            // The two series are separate objects, so sharing a day between them is allowed; the
            // duplicate check applies only within one series.
            timeseries.add(day, d2);
            timeseries1.add(day, d3);
            day = (Day) day.next();
        }

        timeseriescollection.addSeries(timeseries);
        timeseriescollection.addSeries(timeseries1);
        return timeseriescollection;
    }

    /**
     * @return data for chart
     */
    public static Dataset createSinCosTableDataset() {
        DefaultTableXYDataset defaulttablexydataset = new DefaultTableXYDataset();
        // The arguments true and false turn on sorting and turn off duplicate x values.
        // DefaultTableXYDataset refuses series that allow duplicate x values.
        XYSeries xyseries = new XYSeries("sin(x)+1", true, false);
        XYSeries xyseries1 = new XYSeries("cos(x)+1", true, false);
        double d = 0.0D;
        double d1 = 0.0D;
        double d2 = 0.10471975511965977D;
        for (; d1 < 6.283185307179586D; d1 += d2) {
            d = Math.sin(d1);
            double d3 = Math.cos(d1);
            // Adding 1 moves the range from -1..1 to 0..2, so no value is negative. For example,
            // at x = 0 the sine series holds 1.0 and the cosine series holds 2.0.
            xyseries.add(d1, d + 1.0D);
            xyseries1.add(d1, d3 + 1.0D);
        }

        defaulttablexydataset.addSeries(xyseries);
        defaulttablexydataset.addSeries(xyseries1);
        // updateXPoints makes every series carry the union of all x values. Here both series were
        // filled from the same loop, so they already share every x.
        defaulttablexydataset.updateXPoints();
        return defaulttablexydataset;
    }

    /**
     * @return data for chart
     */
    public static Dataset createSineTableDataset() {
        DefaultTableXYDataset defaulttablexydataset = new DefaultTableXYDataset();
        // Duplicate x values are disallowed here too, as DefaultTableXYDataset requires.
        XYSeries xyseries = new XYSeries("sin(x)+1", true, false);
        double d = 0.10471975511965977D;
        for (double d1 = 0.0D; d1 < 6.283185307179586D; d1 += d) {
            double d2 = Math.sin(d1);
            xyseries.add(d1, d2 + 1.0D);
        }

        defaulttablexydataset.addSeries(xyseries);
        // With one series, updateXPoints finds no x values from other series to add.
        defaulttablexydataset.updateXPoints();
        return defaulttablexydataset;
    }

    /**
     * @return data for chart
     */
    public static Dataset createSinCosTimeTableDataset() {
        TimeTableXYDataset timetablexydataset = new TimeTableXYDataset();

        double d = 0.0D;
        double d1 = 0.0D;
        double d2 = 0.10471975511965977D;

        // The days start today and advance once per sample. d is the sampling position and also
        // ends the loop.
        Day d3 = new Day();
        for (; d < 6.283185307179586D; d += d2) {
            double d4 = Math.sin(d) + 1.0D;
            double d5 = Math.cos(d) + 1.0D;
            // TimeTableXYDataset groups values by period, so both series share the same day as
            // their x value.
            timetablexydataset.add(d3, d4, "sin(x)+1");
            timetablexydataset.add(d3, d5, "cos(x)+1");
            d3 = (Day) d3.next();
        }

        return timetablexydataset;
    }

    /**
     * @return data for chart
     */
    public static Dataset createSineTimeTableDataset() {
        TimeTableXYDataset timetablexydataset = new TimeTableXYDataset();

        double d = 0.0D;
        double d1 = 0.10471975511965977D;
        Day d2 = new Day();
        for (; d < 6.283185307179586D; d += d1) {
            double d3 = Math.sin(d) + 1.0D;
            // This is the single-series form of createSinCosTimeTableDataset, with values shifted
            // into 0..2.
            timetablexydataset.add(d2, d3, "sin(x)+1");
            d2 = (Day) d2.next();
        }

        return timetablexydataset;
    }

    /**
     * @return data for chart
     */
    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "only used for random variation of the data")
    public static Dataset createScatterDataset() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getReferenceDate());
        int year = cal.get(Calendar.YEAR);
        // A single series labelled with the reference year holds every point.
        ScatterXYDataset scatterxydataset = new ScatterXYDataset();
        XYSeries xyseries = new XYSeries(String.valueOf(year));
        getReferenceDate().getTime();
        // fixed seed so that the sample data is the same on every call
        Random random = new Random(1203952494756L);
        // The sign factor starts at -1 and is flipped before each use, so the first point uses +1
        // and later points alternate.
        int i = -1;
        // The x values run from 0.15 in steps of 0.015 and stay below 1.0, which gives about 57
        // points.
        for (double d = 0.15D; d < 1.0D; d += 0.015D) {
            double d1 = 1.0D;
            // The base curve is x cubed. At x = 0.15 it is 0.003375.
            double d2 = Math.pow(d, 3D);
            double d3 = random.nextDouble();
            i *= -1;
            // The random part moves each point by up to a third of the curve value, below it when
            // i is +1 and above it when i is -1. At x = 0.15 the first point therefore lies
            // between 0.00225 and 0.003375.
            xyseries.add(d, d2 - ((d3 * d2) / 3D) * i);
        }

        // ScatterXYDataset receives the one series after all points are added.
        scatterxydataset.addSeries(xyseries);
        return scatterxydataset;
    }
}
