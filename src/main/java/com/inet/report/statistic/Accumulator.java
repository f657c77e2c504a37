package com.inet.report.statistic;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;
import com.inet.report.i18n.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Collects statistic data about requests and rendered reports. The values are averaged per day and persisted in the
 * home directory of the user.
 */
@InternalApi
public class Accumulator {


    /**
     * Interface for printing the statistic data.
     */
    @InternalApi
    public interface Printer {
        /**
         * Print one value.
         *
         * @param name the localized name of the value
         * @param value the formatted value
         * @param description the localized description of the value
         */
        public void print( String name, String value, String description );
    }

    private static File statsFile;

    /**
     * load() assigns stats itself before returning, because the resetIfNewDay() and getSaved*
     * calls made during loading already read this map. The fields declared below must keep having
     * no initializers, or they would overwrite what load() restored.
     */
    private static Hashtable<String, Object> stats = load();
    // no initializers here, the values are set by load()
    private static long nextResetMillis;
    private static long nextBackupMillis;

    private static int totalRequests;
    private static int reportRequests;
    private static int renderedReports;
    private static volatile int currentRenderingReports;
    private static volatile int maxRenderingReports;

    /**
     * Only URL hash codes are kept, so two templates whose URLs share a hash code count as one.
     */
    private static Set<Integer> reportTemplates;

    private static Set<String> clientLanguages;
    private static Set<String> reportFormats;

    private static double totalPageCount;
    private static int pageCountSamples;
    private static int maxPageCount;

    private static double totalFetchedRecords;
    private static double totalDiscardedRecords;
    private static int maxFetchedRecords;
    private static int maxDiscardedRecords;

    private Accumulator() {
        // nothing to do
    }

    /**
     * Increment the amount of total requests.
     */
    public static void incTotalRequest() {
        // Only this counter checks for the day change and the hourly backup, so the other counters
        // roll over only when a total request arrives.
        resetIfNewDay();
        totalRequests++;
    }

    /**
     * Increment amount of requests that yield in a report being sent.
     */
    public static void incReportRequest() {
        reportRequests++;
    }

    /**
     * Increment the amount of rendered reports.
     */
    public static void incRenderedReports() {
        renderedReports++;
        // The value after the increment is used so the maximum includes the report that just
        // started.
        int current = ++currentRenderingReports;
        maxRenderingReports = Math.max( maxRenderingReports, current );
    }

    /**
     * Decrement the amount of rendered reports.
     */
    public static void decRenderedReports() {
        currentRenderingReports--;
    }

    /**
     * @return the number of report currently rendering
     */
    public static int getCurrentRenderingReports() {
        return currentRenderingReports;
    }

    /**
     * The maximal amount of reports rendered simultaneous.
     *
     * @return the number of reports rendered simultaneous
     */
    public static int getMaxRenderingReports() {
        return maxRenderingReports;
    }

    /**
     * Count the different used report templates.
     *
     * @param reportUrl the URL of the report template
     */
    public static void countReportTemplates( URL reportUrl ) {
        reportTemplates.add( reportUrl.hashCode() );
    }

    /**
     * Count the different languages used by the clients. It is the first part of Locale, e.g. de, en,....
     *
     * @param locale The locale of the client.
     */
    public static void countClientLanguages( @Nonnull Locale locale ) {
        clientLanguages.add( locale.getLanguage() );
    }

    /**
     * Count the different report formats used by the clients.
     *
     * @param format the requests format of the report
     */
    public static void countReportFormats( String format ) {
        // All formats starting with "html" are counted as a single format.
        reportFormats.add( format.startsWith( "html" ) ? "html" : format );
    }

    /**
     * Increment amount of pages for the current report.
     *
     * @param pages the number pages the current rendered report has
     */
    public static void incPageCount( int pages ) {
        totalPageCount += pages;
        // One sample is counted per call, so "Average Page Count" is totalPageCount divided by the
        // number of calls.
        pageCountSamples++;
        maxPageCount = Math.max( maxPageCount, pages );
    }

    /**
     * @param fetchedRecord    the number of records fetched for the current report
     * @param discardedRecords the number of records discarded in the current report
     */
    public static void countRecords( int fetchedRecord, int discardedRecords ) {
        totalFetchedRecords += fetchedRecord;
        totalDiscardedRecords += discardedRecords;

        maxFetchedRecords = Math.max( maxFetchedRecords, fetchedRecord );
        maxDiscardedRecords = Math.max( maxDiscardedRecords, discardedRecords );
    }

    /**
     * Print the data.
     *
     * @param printer the printer which receives every value
     */
    public static void print( Printer printer ) {
        DecimalFormat format = new DecimalFormat( "#.##" );
        printLine( "Total Requests", format, printer );
        printLine( "Report Requests", format, printer );
        printLine( "Rendered Reports", format, printer );
        printLine( "Report Templates", format, printer );
        printLine( "Client Languages", format, printer );
        printLine( "Last used Client Languages", format, printer );
        printLine( "Report Formats", format, printer );
        printLine( "Last used Report Formats", format, printer );

        printLine( "Total Page Count", format, printer );
        printLine( "Maximal Page Count", format, printer );
        printLine( "Average Page Count", format, printer );

        printLine( "Total fetched Records", format, printer );
        printLine( "Maximal fetched Records", format, printer );
        printLine( "Total discarded Records", format, printer );
        printLine( "Maximal discarded Records", format, printer );
    }

    /**
     * Print the statistic data to the logs information level.
     */
    public static void print() {
        BaseUtils.info( "== Start Statistic Data ==========" );
        BaseUtils.info( "=== Average per Day ==============" );

        print( new Printer() {

            @Override
            public void print( String name, String value, String description ) {
                BaseUtils.info( name + ":\t" + value );
            }
        } );
        BaseUtils.info( "== End Statistic Data ============" );
    }

    private static void printLine( String name, DecimalFormat format, Printer printer ) {
        // A missing key prints as an empty string. NaN numbers skip the format and print through
        // toString().
        Object value = stats.get( name );
        if( value == null ) {
            value = "";
        }
        if( value instanceof Number && !Double.isNaN( ((Number)value).doubleValue() ) ) {
            value = format.format( value );
        }
        // For example, "Total Requests" looks up "Accumulator_Total_Requests" and
        // "Accumulator_Total_Requests_description".
        String key = "Accumulator_" + name.replaceAll( " ", "_" );
        printer.print( Msg.getMsg( key ), value.toString(), Msg.getMsg( key + "_description" ) );
    }

    private static void resetIfNewDay() {
        long now = System.currentTimeMillis();
        // The deadline is tested once without the lock and again inside it, so only one thread
        // rolls over the day. A due reset takes precedence over a due backup. save() moves both
        // deadlines forward, so the next backup comes an hour after the reset.
        if( now > nextResetMillis ) {
            synchronized( Accumulator.class ) {
                if( now > nextResetMillis ) {
                    // Folds the finished day's counts into the running averages stored under the
                    // plain names. This must happen before the counters are cleared below.
                    putStatistics( stats,"" );

                    // save in the file
                    save();

                    // clear the data
                    totalRequests = 0;
                    reportRequests = 0;
                    renderedReports = 0;

                    totalPageCount = 0;
                    maxPageCount = 0;
                    pageCountSamples = 0;

                    totalFetchedRecords = 0;
                    maxFetchedRecords = 0;
                    totalDiscardedRecords = 0;
                    maxDiscardedRecords = 0;

                    reportTemplates.clear();
                    clientLanguages.clear();
                    reportFormats.clear();
                }
            }
        } else if( now > nextBackupMillis ) {
            synchronized( Accumulator.class ) {
                if( now > nextBackupMillis ) {
                    backup();
                }
            }
        }
    }

    /**
     * Save the current values without resetting them.
     */
    public static synchronized void backup() {
        if( statsFile == null ) {
            return;
        }
        // Stores the raw current counters under ".saved" keys, separate from the averages, so
        // load() can resume the running day after a restart. The sets are stored as references,
        // not copies.
        Hashtable<String, Object> stats = new Hashtable<String, Object>();
        putStatistics( stats, ".saved" );
        Accumulator.stats.putAll( stats );

        // save in the file
        save();
    }

    private static synchronized void putStatistics( Hashtable<String, Object> stats, String postfix ) {
        putAverage( totalRequests, stats, "Total Requests" + postfix );
        putAverage( reportRequests, stats, "Report Requests" + postfix );
        putAverage( renderedReports, stats, "Rendered Reports" + postfix );

        putAverage( totalPageCount, stats, "Total Page Count" + postfix );
        putAverage( maxPageCount, stats, "Maximal Page Count" + postfix );

        putAverage( totalFetchedRecords, stats, "Total fetched Records" + postfix );
        putAverage( maxFetchedRecords, stats, "Maximal fetched Records" + postfix );

        putAverage( totalDiscardedRecords, stats, "Total discarded Records" + postfix );
        putAverage( maxDiscardedRecords, stats, "Maximal discarded Records" + postfix );

        // An empty postfix means the daily averaging step, and any other postfix means a raw
        // snapshot.
        if( postfix.length() == 0 ) {
            putAverage( reportTemplates.size(), stats, "Report Templates" );
            putAverage( clientLanguages.size(), stats, "Client Languages" );
            stats.put( "Last used Client Languages", clientLanguages );
            putAverage( reportFormats.size(), stats, "Report Formats" );
            stats.put( "Last used Report Formats", reportFormats );
            // With zero samples this is 0/0 = NaN, which putAverage stores as 0.
            putAverage( totalPageCount / pageCountSamples, stats, "Average Page Count" );
        } else {
            stats.put( "Report Templates" + postfix, reportTemplates );
            stats.put( "Client Languages" + postfix, clientLanguages );
            stats.put( "Report Formats" + postfix, reportFormats );
            // The snapshot stores the sample count, not an average, under this key. load() reads
            // it back into pageCountSamples.
            stats.put( "Average Page Count" + postfix, (double)pageCountSamples );
        }
        // The deadline of the saved day lets load() tell whether that day is already over.
        stats.put( "Next Day", Long.valueOf( nextResetMillis ) );
    }

    /**
     * Loads the saved statistic data from the home directory of the user and registers a backup on shutdown.
     */

    private static Hashtable<String, Object> load() {
        Hashtable<String, Object> currentStats = stats = new Hashtable<String, Object>();
        try {
            statsFile = new File( System.getProperty( "user.home" ), ".cc.statistic" );

            try {
                ObjectInputStream ois = new ObjectInputStream( new FileInputStream( statsFile ) );
                // If the file is missing or unreadable, the catch below starts with empty sets and
                // an empty map.
                currentStats = (Hashtable<String, Object>)ois.readObject();
                ois.close();
                if( currentStats != null ) {
                    stats = currentStats;
                } else {
                    currentStats = stats;
                }
                // retrieve the saved count
                totalRequests = (int)getSavedDouble( "Total Requests" );
                reportRequests = (int)getSavedDouble( "Report Requests" );
                renderedReports = (int)getSavedDouble( "Rendered Reports" );

                totalPageCount = getSavedDouble( "Total Page Count" );
                maxPageCount = (int)getSavedDouble( "Maximal Page Count" );
                // This key holds the sample count written by the ".saved" snapshot.
                pageCountSamples = (int)getSavedDouble( "Average Page Count" );

                totalFetchedRecords = getSavedDouble( "Total fetched Records" );
                maxFetchedRecords = (int)getSavedDouble( "Maximal fetched Records" );

                totalDiscardedRecords = getSavedDouble( "Total discarded Records" );
                maxDiscardedRecords = (int)getSavedDouble( "Maximal discarded Records" );

                reportTemplates = getSavedSet( "Report Templates" );
                clientLanguages = getSavedSet( "Client Languages" );
                reportFormats = getSavedSet( "Report Formats" );

                Long day = (Long)currentStats.get( "Next Day" );
                if( day != null ) {
                    // updateDeadlines() sets the backup time one hour ahead, and the saved
                    // deadline then replaces the reset time. If that day has passed,
                    // resetIfNewDay() averages the restored counts in and clears them.
                    updateDeadlines();
                    nextResetMillis = day.longValue();
                    resetIfNewDay();
                }
            } catch( Throwable e ) {
                // ignore
                stats = currentStats;
                reportTemplates = Collections.synchronizedSet( new HashSet<Integer>() );
                clientLanguages = Collections.synchronizedSet( new HashSet<String>() );
                reportFormats = Collections.synchronizedSet( new HashSet<String>() );
            }
            // After any restore or reset, the reset deadline becomes the coming local midnight.
            updateDeadlines();
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
            reportTemplates = Collections.synchronizedSet( new HashSet<Integer>() );
            clientLanguages = Collections.synchronizedSet( new HashSet<String>() );
            reportFormats = Collections.synchronizedSet( new HashSet<String>() );
        }

        try {
            // Writes a snapshot on JVM exit so the counts of the unfinished day survive a restart.
            Runtime.getRuntime().addShutdownHook( new Thread() {
                @Override
                public void run() {
                    backup();
                }
            } );
        } catch( Throwable e ) {
            // ignore
        }

        return currentStats;
    }

    private static void updateDeadlines() {
        // set the next backup and the next reset time
        Date now = new Date();
        // 60 * 60 * 1000 = 3,600,000 ms.
        nextBackupMillis = now.getTime() + 60 * 60 * 1000; // one hour later
        // Local midnight at the start of tomorrow. A day past the end of the month rolls over, so
        // Jan 31 becomes Feb 1.
        nextResetMillis = new Date( now.getYear(), now.getMonth(), now.getDate() + 1 ).getTime(); // next day
    }

    private static synchronized void save() {
        if( statsFile == null ) {
            return;
        }
        // Every save postpones the next backup by an hour and recomputes the reset time.
        updateDeadlines();
        try {
            ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( statsFile ) );
            oos.writeObject( stats );
            oos.close();
        } catch( Throwable e ) {
            // ignore
        }
    }

    private static double getSavedDouble( String name ) {
        Number value = (Number)stats.get( name + ".saved" );
        if( value != null ) {
            return value.doubleValue();
        }
        return 0;

    }

    /**
     * Returns the saved set for the given name or a new empty synchronized set.
     * @param name the name of the saved value without the ".saved" postfix
     * @return the saved set or an empty set
     */
    private static Set getSavedSet( String name ) {
        // The set is returned as it was deserialized, so later adds go into the same instance that
        // the next save writes.
        Set<?> value = (Set<?>)stats.get( name + ".saved" );
        if( value != null ) {
            return value;
        }
        return Collections.synchronizedSet( new HashSet<Object>() );

    }

    private static synchronized void putAverage( double value, Hashtable<String, Object> stats, String name ) {
        Double oldValue = (Double)stats.get( name );
        // NaN and infinite values, for example an average with no samples, are stored as 0 so they
        // do not poison the running average.
        if( Double.isNaN( value ) || Double.isInfinite( value ) ) {
            value = 0;
        }
        if( oldValue == null ) {
            stats.put( name, Double.valueOf( value ) );
        } else {
            // Moving average that gives the new day a weight of 1/8. For example, an old value of
            // 10 and today's 18 give (18 + 70) / 8 = 11. The first value is stored unchanged.
            stats.put( name, Double.valueOf( (value + 7 * oldValue.doubleValue()) / 8 ) );
        }
    }
}
