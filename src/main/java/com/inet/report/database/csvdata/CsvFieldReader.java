package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.Reader;

import javax.annotation.Nonnull;

/**
 * CSV Formatted Data Reader
 */
class CsvFieldReader
{
  private final Reader reader;

  private final StringBuilder buffer = new StringBuilder();

  private boolean skipLineFeed;

  /**
   * Create a new CSV Reader.
   *
   * @param reader the reader to be used to read the data.
   */
  CsvFieldReader( @Nonnull Reader reader )
  {
    this.reader = reader;
  }

  /**
   * Read all characters until the end of the line is reached, ignoring line
   * breaks while in a quotation.
   *
   * @return the buffer with the read line or null at the end of the data
   * @throws IOException if reading fails
   */
  StringBuilder readField() throws IOException
  {
    StringBuilder buffer = this.buffer;
    buffer.setLength( 0 );
    char delimiter;
    boolean afterDelimiter = true;
    char closeQuote = (char)0;

    while( true )
    {
      //TODO: make a buffer for reading by one (or really?) return whole line?
      int i = reader.read();
      if( i < 0 )
      {
        // if done and buffer is empty, we are done
        return buffer.length() == 0 ? null : buffer;
      }
      delimiter = (char)i;
      switch( delimiter )
      {
        case '\n':
          if( skipLineFeed )
          {
            skipLineFeed = false;
            continue;
          }
        // A line feed that is not skipped falls through to this case and also ends the line when
        // outside quotes.
        case '\r':
          if( closeQuote == 0 )
          {
            // After a carriage return the next line feed is skipped, so "\r\n" ends only one line.
            skipLineFeed = delimiter == '\r';
            return buffer;
          }
          break;
        case '\'':
        case '"':
          // start of new value
          if( closeQuote == 0 )
          {
            // A quote counts as opening only right after a delimiter or at the line start,
            // matching DelimiterCounter.
            if( afterDelimiter )
            {
              // open quote. we ignore delimiters while reading
              closeQuote = delimiter;
            }
          }
          else
          { // close quote?
            if( closeQuote == delimiter )
            {
              afterDelimiter = true;
              closeQuote = 0;
            }
          }
          break;
        case '\t':
        case ' ':
        case ',':
        case ';':
        case '|':
          afterDelimiter = true;
          break;
        default:
          afterDelimiter = false;
      }
      buffer.append( delimiter );
      // Any stored character clears the skip flag, so a line feed after other text is not dropped.
      skipLineFeed = false;
    }
  }

  /**
   * Close the <code>Reader</code>.
   */
  void close()
  {
    try
    {
      reader.close();
    }
    catch( IOException e )
    {
      BaseUtils.printStackTrace( e );
    }
  }
}
