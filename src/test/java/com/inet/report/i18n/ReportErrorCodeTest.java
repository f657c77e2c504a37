package com.inet.report.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

/**
 * The error codes of the engine: the number that an exception carries and its message.
 */
public class ReportErrorCodeTest {

    @Test
    public void loadingAFileOfAnotherKindNamesItsCode() throws IOException {
        // A zip with only a mimetype entry is a zip of another kind, so loading fails on its mime
        // type.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try( ZipOutputStream out = new ZipOutputStream( zip ) ) {
            out.putNextEntry( new ZipEntry( "mimetype" ) );
            out.write( "application/zip".getBytes( StandardCharsets.US_ASCII ) );
            out.closeEntry();
        }
        ReportException e = assertThrows( ReportException.class,
                                          () -> RDC.loadEngine( null, new ByteArrayInputStream( zip.toByteArray() ), Engine.NO_EXPORT, null ) );
        assertEquals( ReportErrorCode.InvalidMimeType.getErrorCodeNumber(), e.getErrorCode() );
        // no message bundle holds the text, so the message is the name of the code
        assertEquals( "InvalidMimeType", e.getMessage() );
    }

    @Test
    public void numbersAreUniqueAndWrappedErrorsKeepTheirCode() {
        Set<Integer> numbers = new HashSet<>();
        for( ReportErrorCode code : ReportErrorCode.values() ) {
            // add returns false for a number seen before; the code's name goes into the failure
            // message.
            assertTrue( numbers.add( code.getErrorCodeNumber() ), code.name() );
        }

        // a message that starts with a code gives that code and the rest of the message
        ReportException coded = ReportExceptionFactory.createReportExceptionWithCause( new IOException( "[1031] gone" ) );
        // "[1031] gone" gives the code 1031 and the message "gone", without brackets or the space.
        assertEquals( 1031, coded.getErrorCode() );
        assertEquals( "gone", coded.getMessage() );
        ReportException plain = ReportExceptionFactory.createReportExceptionWithCause( new IOException( "disk full" ) );
        // A message without a leading code falls back to wrapException.
        assertEquals( ReportErrorCode.wrapException.getErrorCodeNumber(), plain.getErrorCode() );

        // a chain of SQL errors becomes one SqlError, a report exception with its code is kept
        SQLException sql = new SQLException( "first", "42000", 7 );
        sql.setNextException( new SQLException( "second" ) );
        ReportException sqlError = ReportExceptionFactory.createReportExceptionWithCause( sql );
        assertEquals( ReportErrorCode.SqlError.getErrorCodeNumber(), sqlError.getErrorCode() );
        // The cause is the first SQLException of the chain, not the next one.
        assertSame( sql, sqlError.getCause() );
        ReportException own = new ReportException( "own", -601 );
        // An exception that is already a ReportException comes back as the same object, code -601
        // kept.
        assertSame( own, ReportExceptionFactory.createReportExceptionWithCause( own ) );
    }
}
