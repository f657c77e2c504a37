package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.SQLException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Factory-Class to create ReportException
 */
@InternalApi
public class ReportExceptionFactory {

    /**
     * Matches a message starting with a bracketed number of one to seven digits, such as "[1234]
     * Table missing". "(?s)" lets the rest of the text span line breaks. Seven digits (at most
     * 9999999) cannot overflow Integer.parseInt.
     */
    private static Pattern errorCodePattern = Pattern.compile("(?s)\\[(\\d{1,7})\\].*");

    /**
     * @param messageID ID to create ReportException
     * @param parameters The arguments to give to the message
     * @return ReportException
     */
    @Nonnull
    public static ReportException createReportException( ErrorCode messageID, Object... parameters )
    {
        String msg = messageID.getMsg( parameters );
        int errorCodeNumber = messageID.getErrorCodeNumber();
        return new ReportException( msg, errorCodeNumber );
    }

    /**
     * @param loc The java class where the OutOfMemoryError was thrown
     * @param th exception to cause
     * @return ReportException with cause
     */
    @Nonnull
    public static ReportException createReportExceptionWithCauseOutOfMemoryError( String loc, Throwable th )
    {
        Runtime runtime = Runtime.getRuntime();
        // The collection runs before the totals are read, so the free memory figure excludes
        // garbage that could be reclaimed.
        runtime.gc();
        // The values go in the order total, free, location, each as a string.
        Object[] parameters = {String.valueOf( runtime.totalMemory() ), String.valueOf( runtime.freeMemory() ), loc};
        ReportException reportException = createReportException( ReportErrorCode.outOfMemory, parameters );
        // initCause returns Throwable, hence the cast. The exception is newly created, so no cause
        // is set yet.
        return (ReportException)reportException.initCause( th );
    }

    /**
     * Wraps a throwable th in a ReportException and adds the cause.
     *
     * @param th exception which is to wrapped
     * @param messageID ID to create ReportException
     * @param msgParameters The arguments to give to the message
     * @return ReportException with cause
     */
    @Nonnull
    public static ReportException createReportExceptionWithCause( Throwable th, ErrorCode messageID,
                                                                  Object... msgParameters )
    {
        // The exception keeps its own message and error code. messageID and msgParameters are
        // ignored here.
        if( th instanceof AccessDeniedException )
        {
            ReportException reportException_ =
                new ReportException( th.getMessage(), ( (AccessDeniedException)th ).getErrorCode() );
            reportException_.initCause( th );
            return reportException_;
        }
        if( th instanceof ReportException )
        {
            int errorCode = ( (ReportException)th ).getErrorCode();
            // The same instance is returned, not a copy.
            if (errorCode == -601)
            {
                // this error code is returned unchanged
                return (ReportException)th;
            }
            // The copy keeps the original message and code, but its stack trace starts where this
            // factory was called.
            ReportException me = new ReportException( th.getMessage(), errorCode );

            StackTraceElement[] trace = th.getStackTrace();
            if( trace != null && trace.length > 0 )
            {
                // compare both stack traces from the end to find the common part
                StackTraceElement[] trace2 = me.getStackTrace();
                if( trace2 != null && trace2.length > 0 )
                {
                    // Both traces are walked backwards while their frames are equal. Afterwards i2
                    // is the last frame of the new trace that differs, or -1.
                    int i1 = trace.length - 1;
                    int i2 = trace2.length - 1;
                    while( i1 >= 0 && i2 >= 0 && trace[i1].equals( trace2[i2] ) )
                    {
                        i1--;
                        i2--;
                    }
                    // now i1 index is the first different line from ReportException stacktrace and we want to keep one
                    // also not produce stackrtace if much as 10 lines the same
                    if (i2 <= 2 || trace2.length - i2 > 10)
                    {
                        return (ReportException)th;
                    }
                }
            }
            // The wrap happens only when the caller's path adds enough distinct frames to be worth
            // a second trace.
            me.initCause( th );
            return me;
        }
        if( th instanceof OutOfMemoryError )
        {
            return createReportExceptionWithCauseOutOfMemoryError( "unknown", th );
        }
        else if( th instanceof InterruptedException )
        {
            ReportException reportException_ = createReportException( ReportErrorCode.Interrupted );
            return (ReportException)reportException_.initCause( th );
        }
        else if( th instanceof SQLException && messageID == ReportErrorCode.wrapException )
        {
            SQLException se = (SQLException)th;
            String state = se.getSQLState();
            String errorCode = String.valueOf( se.getErrorCode() );
            String msg = se.getMessage();
            // Each message is compared with the text collected so far. For example, "A", "A", "B"
            // becomes "A\nB".
            while( ( se = se.getNextException() ) != null )
            {
                String msg2 = se.getMessage();
                if( msg2 != null && !Objects.equals( msg, msg2 ) )
                {
                    msg += "\n" + msg2;
                }
            }
            // The parameter order is message, SQL state, vendor error code.
            ReportException reportException_ = createReportException( ReportErrorCode.SqlError, msg, state, errorCode );
            return (ReportException)reportException_.initCause( th );
        }
        else if( th instanceof HasErrorCode )
        {
            ReportException reportException_ =
                new ReportException( th.getMessage(), ( (HasErrorCode)th ).getErrorCode() );
            return (ReportException)reportException_.initCause( th );
        }
        else
        {
            ReportException reportException_;
            // A null throwable gets here, because every instanceof test above fails for null.
            String msg = th != null ? th.getMessage() : null;
            if( msg != null && messageID == ReportErrorCode.wrapException )
            {
                // This applies only to wrapException messages. With no code found, the exception
                // is built from messageID.
                ErrorCode errorCode = getErrorCodeFromMessage( msg );
                if( errorCode != null )
                {
                    // Everything up to the first ']' is dropped and the rest trimmed, so "[1234]
                    // Table missing" becomes "Table missing".
                    msg = msg.substring( msg.indexOf( ']' ) + 1 ).trim();
                    reportException_ =
                        new ReportException( msg, errorCode.getErrorCodeNumber() );
                    return (ReportException)reportException_.initCause( th );
                }
            }

            reportException_ = createReportException( messageID, msgParameters );
            return (ReportException)reportException_.initCause( th );
        }
    }


    /**
     * Wraps a throwable th in a ReportException and adds the cause.
     * @param th The exception to wrap
     * @return ReportException with cause
     */
    @Nonnull
    public static ReportException createReportExceptionWithCause( Throwable th )
    {
        ReportErrorCode messageID = ReportErrorCode.wrapException;
        String message = th.getMessage();
        // The wrapException parameters are the class name, then the message. This overload
        // dereferences th, so null is not allowed.
        return createReportExceptionWithCause( th, messageID, th.getClass().getName(), message );
    }

    /**
     * Tries to get the error message code from a given message. The message should have the following format:
     * <pre>
     * [12345] BLABLABLA
     * </pre>
     *
     * @param message the message to check.
     * @return the error code or <code>null</code> if message has no format StringNumber.
     */
    private static ErrorCode getErrorCodeFromMessage( String message )
    {
        Matcher matcher = errorCodePattern.matcher( message );
        if( ( matcher.find() ) )
        {
            return ErrorCode.valueOf( Integer.parseInt( matcher.group( 1 ) ) );
        }
        return null;
    }
}
