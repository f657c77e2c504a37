package com.inet.report.database.csvdata;

/**
 * Count all the common field separator chars that occur outside and not in
 * nested quotes in a string.
 */
class DelimiterCounter
{
  private int tabCount;

  private int commaCount;

  private int semicolonCount;

  private int pipeCount;

  private int spaceCount;

  /**
   * Count all delimiters of a character stream. This method does not apply type
   * converters and does not throw any format exceptions.
   *
   * @param buffer the buffer that is used for reading fields
   */
  DelimiterCounter( StringBuilder buffer )
  {
    char delimiter;
    boolean afterDelimiter = true;
    char closeQuote = (char)0;

    for( int i = 0, charCount = buffer.length(); i < charCount; i++ )
    {
      delimiter = buffer.charAt( i );
      // Inside quotes or brackets all characters are skipped until the closing one, so delimiters
      // in quoted values are not counted.
      if( closeQuote != 0 )
      {
        if( closeQuote == delimiter )
        {
          closeQuote = 0;
        }
      }
      else
      {
        switch( delimiter )
        {
          case '\'':
          case '"':
            // A quote only opens a value right after a delimiter or at the start; a quote inside a
            // word is plain text.
            if( afterDelimiter )
            {
              closeQuote = delimiter;
              afterDelimiter = false;
            }
            break;
          case ',':
            commaCount++;
            afterDelimiter = true;
            break;
          case ';':
            semicolonCount++;
            afterDelimiter = true;
            break;
          case '|':
            pipeCount++;
            afterDelimiter = true;
            break;
          case '\t':
            tabCount++;
            afterDelimiter = true;
            break;
          case ' ':
            spaceCount++;
            afterDelimiter = true;
            break;
          case '[':
            if( afterDelimiter )
            {
              // A bracketed value such as "[10/Oct/2000:13:55:36 -0700]" is treated like a quote
              // so its inner space is not counted.
              closeQuote = ']';
              afterDelimiter = false;
            }
            break;
          default:
            afterDelimiter = false;
        }
      }
    }
  }

  /**
   * Count of the given character used for a delimiter.
   *
   * @param character the delimiter character
   * @return number of counted occurrences
   * @throws IllegalArgumentException if the given character is not a legal
   * delimiter.
   */
  int countOf( char character ) throws IllegalArgumentException
  {
    switch( character )
    {
      case ',':
        return commaCount;
      case ';':
        return semicolonCount;
      case '|':
        return pipeCount;
      case '\t':
        return tabCount;
      case ' ':
        return spaceCount;
    }
    throw new IllegalArgumentException( "Illegal delimiter." );
  }

  /**
   * Disable the given delimiter from automatic detection.
   *
   * @param delimiter the delimiter character
   */
  void disableDelimiter( char delimiter ) throws IllegalArgumentException
  {
    switch( delimiter )
    {
      case ',':
        // -1 is below any real count, so a disabled delimiter can never have the highest count.
        commaCount = -1;
        break;
      case ';':
        semicolonCount = -1;
        break;
      case '|':
        pipeCount = -1;
        break;
      case '\t':
        tabCount = -1;
        break;
      case ' ':
        spaceCount = -1;
        break;
      default:
        throw new IllegalArgumentException( "Illegal delimiter." );
    }
  }
}
