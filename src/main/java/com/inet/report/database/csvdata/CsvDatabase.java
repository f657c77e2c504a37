package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The content of a CSV file. The data is kept in memory so it can be read several times: once to find the delimiter
 * and the column count, then for the rows. The lines are read by a {@link CsvFieldReader} that subclasses can replace,
 * e.g. to skip comment lines.
 */
public class CsvDatabase
{
    /** The number of lines that are checked to find the delimiter and the column count. */
    private static final int SAMPLE_LINES = 50;

    private final byte[]     data;

    private final Charset    charset;

    private char             delimiter;

    private int              columnCount = -1;

    /**
     * Reads the data.
     *
     * @param input the content of the CSV file; it is read completely and closed
     * @param charset the encoding, null to detect a byte order mark or use UTF-8
     * @param delimiter the delimiter, 0 to detect it from the first lines
     */
    public CsvDatabase( @Nonnull InputStream input, @Nullable Charset charset, char delimiter )
    {
        byte[] bytes;
        // The whole stream is held in memory so it can be read again. A read error is only logged
        // and leaves empty data, which gives no rows, a column count of 0 and a comma as the
        // detected delimiter.
        try( InputStream in = input ) {
            bytes = in.readAllBytes();
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
            bytes = new byte[0];
        }
        int offset = 0;
        Charset cs = charset;
        // A byte order mark overrides the given charset and is cut off, so the first field does
        // not start with it.
        if( bytes.length >= 3 && ( bytes[0] & 0xFF ) == 0xEF && ( bytes[1] & 0xFF ) == 0xBB && ( bytes[2] & 0xFF ) == 0xBF ) {
            offset = 3;
            cs = StandardCharsets.UTF_8;
        } else if( bytes.length >= 2 && ( bytes[0] & 0xFF ) == 0xFE && ( bytes[1] & 0xFF ) == 0xFF ) {
            offset = 2;
            cs = StandardCharsets.UTF_16BE;
        } else if( bytes.length >= 2 && ( bytes[0] & 0xFF ) == 0xFF && ( bytes[1] & 0xFF ) == 0xFE ) {
            offset = 2;
            cs = StandardCharsets.UTF_16LE;
        }
        this.data = offset == 0 ? bytes : java.util.Arrays.copyOfRange( bytes, offset, bytes.length );
        // Without a byte order mark and without a given charset, UTF-8 is used.
        this.charset = cs != null ? cs : StandardCharsets.UTF_8;
        this.delimiter = delimiter;
    }

    /**
     * Creates the reader for the lines of the data.
     *
     * @param input the text of the data
     * @return the reader
     */
    @Nonnull
    CsvFieldReader createReader( @Nonnull BufferedReader input )
    {
        return new CsvFieldReader( input );
    }

    /**
     * Returns a new reader for the lines of the data, from the beginning.
     *
     * @return the reader
     */
    @Nonnull
    CsvFieldReader getReader()
    {
        return createReader( new BufferedReader( new InputStreamReader( new ByteArrayInputStream( data ), charset ) ) );
    }

    /**
     * Returns the delimiter: the given one, or the one that occurs the same number of times in most of the first
     * lines.
     *
     * @return the delimiter
     */
    char getDelimiter()
    {
        // 0 means detect. The result is stored, so detection runs only once.
        if( delimiter == 0 ) {
            delimiter = detectDelimiter();
        }
        return delimiter;
    }

    /**
     * Returns the number of columns: the largest number of fields in the first lines.
     *
     * @return the column count
     */
    int getColumnCount()
    {
        if( columnCount < 0 ) {
            // Columns are not limited here (-1), so each sample row keeps its own field count. The
            // value is cached, with -1 marking "not yet computed".
            CsvRecordReader reader = new CsvRecordReader( getReader(), getDelimiter(), -1 );
            int count = 0;
            for( Object[] row : reader.readRows( SAMPLE_LINES ) ) {
                count = Math.max( count, row.length );
            }
            reader.close();
            columnCount = count;
        }
        return columnCount;
    }

    /**
     * Finds the delimiter of the data.
     *
     * @return the delimiter, a comma if none is found
     */
    private char detectDelimiter()
    {
        CsvDelimiters[] candidates = CsvDelimiters.values();
        int[] lines = new int[candidates.length];
        int[] firstCount = new int[candidates.length];
        boolean[] consistent = new boolean[candidates.length];
        java.util.Arrays.fill( consistent, true );
        CsvFieldReader reader = getReader();
        try {
            int lineCount = 0;
            StringBuilder line;
            // Empty lines are skipped and do not count toward the sample of 50 lines.
            while( lineCount < SAMPLE_LINES && ( line = reader.readField() ) != null ) {
                if( line.length() == 0 ) {
                    continue;
                }
                DelimiterCounter counter = new DelimiterCounter( line );
                for( int i = 0; i < candidates.length; i++ ) {
                    int count = counter.countOf( candidates[i].getDelimiter() );
                    // The first non-empty line sets the reference count. Any later line with
                    // another count marks the candidate as inconsistent.
                    if( lineCount == 0 ) {
                        firstCount[i] = count;
                    } else if( count != firstCount[i] ) {
                        consistent[i] = false;
                    }
                    if( count > 0 ) {
                        lines[i]++;
                    }
                }
                lineCount++;
            }
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
        } finally {
            reader.close();
        }
        int best = -1;
        for( int i = 0; i < candidates.length; i++ ) {
            // A candidate that does not occur in the first non-empty line is never chosen.
            if( firstCount[i] <= 0 ) {
                continue;
            }
            // Ranking: consistent beats inconsistent, then more lines that contain the candidate,
            // then a higher count in the first line. Space never wins that last tie by count.
            // Example: in "a;b;c,d" with ';' and ',' equal so far, ';' wins with 2 against 1.
            if( best < 0 || ( consistent[i] && !consistent[best] )
                || ( consistent[i] == consistent[best] && ( lines[i] > lines[best] || ( lines[i] == lines[best] && firstCount[i] > firstCount[best] && candidates[i] != CsvDelimiters.space ) ) ) ) {
                best = i;
            }
        }
        return best < 0 ? ',' : candidates[best].getDelimiter();
    }
}
