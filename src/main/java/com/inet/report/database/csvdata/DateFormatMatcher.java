/*
 * Works out which date/time patterns a series of text values could follow. A matcher starts with
 * candidate patterns from the default formats of its locales plus fixed ISO-style ones, compiles
 * each into a sequence of DateField markers and literal strings, and puts the literals
 * (separators, month and weekday names) into a case-insensitive trie. Each scanValue call splits a
 * value into tokens with that trie, marks a four-digit year and month or am/pm names, then drops
 * every candidate the tokens do not match, so repeated calls narrow the list. getInstance keeps
 * built matchers per locale and hands out copies with their own candidate list.
 */
package com.inet.report.database.csvdata;

import com.inet.cache.MemoryStoreMap;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Matching of Date Patterns.<br>
 */
public class DateFormatMatcher
{
  /**
   * Pattern strings gathered from DateFormat per locale, so later matchers for the same locale
   * skip the style loops.
   */
  private static final MemoryStoreMap<Locale, ArrayList<String>> patternListCache = new MemoryStoreMap<>( 300, true );

  /**
   * Fully built matchers keyed by the requested locale, reused as templates by getInstance.
   */
  private static final MemoryStoreMap<Locale, DateFormatMatcher> matcherCache = new MemoryStoreMap<>( 300, true );

  /**
   * Trie of all registered literals; a path ending at a node marked last is a complete literal.
   */
  @Nonnull
  private final TrieNode root;

  /**
   * Lowercased full and short month names mapped to their zero-based index, plus am/pm mapped to
   * -1; a later locale overwrites an earlier one for the same name.
   */
  @Nonnull
  private final HashMap<String, Integer> monthIndex;

  /**
   * Candidate patterns still consistent with every value scanned so far.
   */
  @Nonnull
  private final ArrayList<PatternEntry> patterns;

  @Nonnull
  public static DateFormatMatcher getInstance( Locale locale )
  {
    DateFormatMatcher matcher = matcherCache.get( locale );
    if( matcher == null )
    {
      // English and the default locale are always included besides the requested one; the
      // constructor skips a null entry.
      matcher = new DateFormatMatcher( Locale.ENGLISH, Locale.getDefault(), locale );
      // Add some International Standard Date/Time Patterns
      matcher.addPattern( "yyyy-MM-dd", Locale.ENGLISH );
      matcher.addPattern( "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH );
      matcher.addPattern( "yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH );
      matcher.addPattern( "dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH );
      matcher.addPattern( "yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH );
      matcher.addPattern( "yyyy-MM-dd'T'HH:mm:ssX", Locale.ENGLISH );
      matcher.addPattern( "yyyy-MM-dd'T'HH:mm:ss.SX", Locale.ENGLISH );

      // Links the two entries at the end of the list so scanValue also keeps the last one standing
      // when a value matches only its partner, as with a value that has fractional seconds and one
      // that does not.
      int size = matcher.patterns.size();
      // The last two patterns are paired with each other, a value may match either of them
      PatternEntry second = matcher.patterns.get( size - 2);
      PatternEntry first = matcher.patterns.get( size - 1);
      first.pairedEntry = second;
      second.pairedEntry = first;
      matcherCache.put( locale, matcher );
    }
    // The copy shares the trie, the month map and the PatternEntry objects, but its list is new,
    // so narrowing it in scanValue leaves the cached matcher's list intact.
    return new DateFormatMatcher( matcher.root, matcher.monthIndex, new ArrayList<PatternEntry>( matcher.patterns ) );
  }

  private DateFormatMatcher( @Nonnull TrieNode root,
                             @Nonnull HashMap<String, Integer> monthIndex,
                             @Nonnull ArrayList<PatternEntry> patterns )
  {
    this.root = root;
    this.monthIndex = monthIndex;
    this.patterns = patterns;
  }

  @SuppressWarnings("WeakerAccess")
  public DateFormatMatcher( Locale... locales )
  {
    root = new TrieNode();
    monthIndex = new HashMap<>();
    patterns = new ArrayList<>();

    // first register java default localized DateFormats
    for( Locale locale : locales )
    {
      if( locale != null )
      {
        addLocalePatterns( locale );
      }
    }

    // now register the literals of the given locales
    for( Locale locale : locales )
    {
      if( locale != null )
      {
        DateFormatSymbols dfs = new DateFormatSymbols( locale );
        String[] months = dfs.getMonths();
        for( int i = 0; i < months.length; i++ )
        {
          // Names are registered by registerLiteral, which ignores empty entries in the
          // DateFormatSymbols arrays.
          registerLiteral( months[i] );
          monthIndex.put( months[i].toLowerCase(), i );
        }
        // And short month names
        months = dfs.getShortMonths();
        for( int i = 0; i < months.length; i++ )
        {
          registerLiteral( months[i] );
          monthIndex.put( months[i].toLowerCase(), i );
        }
        String strings[] = dfs.getShortWeekdays();
        for( int i = 0; i < strings.length; i++ )
        {
          registerLiteral( strings[i] );
        }
        strings = dfs.getWeekdays();
        for( int i = 0; i < strings.length; i++ )
        {
          registerLiteral( strings[i] );
        }
        String timezone = "Z";
        registerLiteral( timezone );
      }
    }
    // am/pm markers are mapped to -1
    monthIndex.put( "am", -1 );
    monthIndex.put( "pm", -1 );
  }

  void addPattern( String pattern, Locale locale )
  {
    PatternEntry entry = new PatternEntry( pattern, locale );
    // Equality uses pattern and locale, so the same pattern from two locales is kept twice, but a
    // repeat within one locale is skipped.
    if( patterns.contains( entry ) )
    {
      return;
    }
    // Throws IllegalArgumentException for an unsupported pattern letter, in which case the entry
    // is not added.
    Object[] elements = compilePattern( pattern );
    entry.setElements( elements );
    patterns.add( entry );
  }

  private void addLocalePatterns(Locale locale )
  {
    ArrayList<String> patterns = patternListCache.get( locale );
    if( patterns == null )
    {
      patterns = new ArrayList<>();
      // Style values 3 down to 0 are DateFormat SHORT, MEDIUM, LONG and FULL; each date pattern is
      // followed by its date-time combinations.
      for( int dateStyle = 3; dateStyle >= 0; dateStyle-- )
      {
        String dateStr = ( (SimpleDateFormat)DateFormat.getDateInstance( dateStyle, locale ) ).toPattern();
        patterns.add( dateStr );
        int dateStrLength = dateStr.length();
        for( int timeStyle = 3; timeStyle >= 0; timeStyle-- )
        {
          // replace NARROW NO-BREAK SPACE with a normal space
          String pattern = ( (SimpleDateFormat)DateFormat.getDateTimeInstance( dateStyle, timeStyle, locale ) ).toPattern().replace( (char)8239, ' ' );
          patterns.add( pattern );
          // Example: for date pattern "EEEE, MMMM d, y" followed by ", h:mm a", the comma at the
          // date's end is dropped, giving the extra variant "EEEE, MMMM d, y h:mm a".
          if( pattern.indexOf( ", ", dateStrLength ) == dateStrLength )
          {
            // some locales print the date like "Thursday, October 31, 2013" and we do not expect that a part of the date is part of the time
            pattern = pattern.substring( 0, dateStrLength ) + pattern.substring( dateStrLength + 1 );
            patterns.add( pattern );
          }
        }
      }
      patternListCache.put( locale, patterns );
    }

    int length = patterns.size();
    for( int i = 0; i < length; i++ )
    {
      addPattern( patterns.get( i ), locale );
    }
  }

  /**
   * Runs of one letter collapse into a single DateField, so "yy" and "yyyy" both give YEAR; quoted
   * text and non-letters collect into literals. Example: "yyyy-MM-dd'T'HH" gives YEAR, "-", MONTH,
   * "-", DAY, "T", HOUR.
   */
  private Object[] compilePattern( String pattern ) throws IllegalArgumentException
  {
    ArrayList<Object> compiledPattern = new ArrayList<>();
    StringBuilder literal = new StringBuilder();
    boolean quote = false;
    char lastChar = 0;
    int countChar = 0;
    for( int i = 0; i < pattern.length(); i++ )
    {
      char c = pattern.charAt( i );
      if( quote )
      {
        if( c == '\'' )
        {
          quote = false;
          lastChar = c;
        }
        else
        {
          literal.append( c );
        }
      }
      else
      {
        // A quote never counts as a run, so each quote is handled by the switch below.
        if( c == lastChar && c != '\'' )
        {
          countChar++;
        }
        else
        {
          if( countChar > 0 )
          {
            compiledPattern.add( toDateField( lastChar ) );
            countChar = 0;
          }
          switch( c )
          {
            case '\'':
              // A quote right after a closing quote is a doubled quote, so "'o''clock'" yields the
              // literal "o'clock".
              if( c == lastChar )
              {
                literal.append( c );
              }
              quote = true;
              break;
            case 'a':
            case 'd':
            case 'E':
            case 'G':
            case 'h':
            case 'H':
            case 'M':
            case 'm':
            case 's':
            case 'S':
            case 'X':
            case 'y':
            case 'z':
            case 'Z':
              lastChar = c;
              countChar++;
              if( literal.length() > 0 )
              {
                compiledPattern.add( registerLiteral( literal.toString() ) );
                literal.setLength( 0 );
              }
              break;
            default:
              if( ( c >= 'A' && 'Z' >= c ) || ( c >= 'a' && 'z' >= c ) )
              {
                throw new IllegalArgumentException( "Illegal pattern character '" + c + "'" );
              }
              // Resetting lastChar keeps repeated literal characters such as "--" from being
              // counted as a field run, which toDateField would reject.
              lastChar = 0;
              literal.append( c );
          }
        }
      }
    }
    // Flushes a field or literal still pending at the end of the pattern.
    if( countChar > 0 )
    {
      compiledPattern.add( toDateField( lastChar ) );
    }
    if( literal.length() > 0 )
    {
      compiledPattern.add( registerLiteral( literal.toString() ) );

    }
    return compiledPattern.toArray();
  }

  private static DateField toDateField( char patternChar )
  {
    switch( patternChar )
    {
      case 'a':
        return DateField.AM_PM;
      case 'd':
        return DateField.DAY;
      case 'h':
      case 'H':
        return DateField.HOUR;
      case 'm':
        return DateField.MINUTE;
      case 'M':
        return DateField.MONTH;
      case 's':
        return DateField.SECOND;
      case 'S':
        return DateField.MILLISECONDS;
      case 'E':
        return DateField.DAY_IN_WEEK;
      case 'y':
        return DateField.YEAR;
      case 'z':
      case 'Z':
      case 'X':
        return DateField.TIMEZONE;
      case 'G':
        return DateField.ERA;
      default:
        throw new IllegalStateException( String.valueOf( patternChar ) );
    }
  }

  /**
   * Empty strings and strings that parse as an int are returned but not put in the trie, so digits
   * stay in text tokens and keep a numeric value.
   */
  private String registerLiteral( String literal )
  {
    if( literal.length() == 0 )
    {
      return literal;
    }
    try
    {
      Integer.parseInt( literal );
      //is number, so we do not insert numbers
      return literal;
    }
    catch( NumberFormatException e )
    {
      //we are ok, so we could insert the literal
    }

    TrieNode currentNode = root;
    for( int i = 0; i < literal.length(); i++ )
    {
      char currentChar = literal.charAt( i );
      TrieNode nextNode = currentNode.getOrAddChild( currentChar );
      currentNode = nextNode;
    }
    currentNode.setLast( true );
    return literal;
  }

  /**
   * Tokens are classified before matching: the year first, then month and am/pm names. A value
   * with no tokens, such as an empty string, matches no compiled pattern and empties the list.
   */
  void scanValue( String value )
  {
    ArrayList<Token> tokens = tokenize( value );
    markYearToken( tokens );
    resolveMonthNames( tokens );

    for( int i = 0; i < patterns.size(); i++ )
    {
      PatternEntry entry = patterns.get( i );
      if( matches( tokens, entry.elements ) )
      {
        // we have a match. no need to check
        continue;
      }
      //now we check the paired pattern if only one pattern is left
      if( patterns.size() == 1 && entry.pairedEntry != null && matches( tokens, entry.pairedEntry.elements ) )
      {
        // we have a match. no need to check
        continue;
      }
      // no match, remove from the potential patterns
      patterns.remove( i );
      // Steps back because removal shifted the next entry into this index.
      i--;
    }
  }

  int patternCount()
  {
    return patterns.size();
  }

  /**
   * Returns the live list, so callers see later narrowing by scanValue.
   */
  ArrayList<PatternEntry> getPatterns()
  {
    return patterns;
  }

  /**
   * Mark the first unknown digit token with length 4 as year token
   *
   * @param tokens the tokens of the value
   */
  private static void markYearToken( ArrayList<Token> tokens )
  {
    for( int i = 0; i < tokens.size(); i++ )
    {
      Token token = tokens.get( i );
      // A value of -1 means the text did not parse as an int; only the first four-digit number is
      // taken, so in "31.10.2013" the token "2013" becomes YEAR.
      if( token.type == DateField.UNKNOWN && token.value >= 0 && token.text.length() == 4 )
      {
        token.type = DateField.YEAR;
        break;
      }
    }
  }

  private void resolveMonthNames( ArrayList<Token> tokens )
  {
    for( int i = 0; i < tokens.size(); i++ )
    {
      Token token = tokens.get( i );
      if( token.type == DateField.UNKNOWN )
      {
        Integer monthValue = monthIndex.get( token.text.toLowerCase() );
        if( monthValue != null )
        {
          // Example: "october" maps to 9 and becomes MONTH with value 10; "pm" maps to -1 and
          // becomes AM_PM with value 0.
          token.value = monthValue + 1;
          token.type = token.value > 0 ? DateField.MONTH : DateField.AM_PM;
        }
      }
    }
  }

  /**
   * Walks tokens and elements side by side; both must run out together for a match. A DateField
   * equal to an already classified token type consumes both, a literal may span several
   * consecutive tokens compared case-insensitively, and any other field needs an UNKNOWN token
   * whose value fits the field's range.
   */
  private boolean matches( ArrayList<Token> tokens, Object[] elements )
  {
    int tokenPos = 0;
    int elementPos = 0;
    while( tokenPos < tokens.size() && elementPos < elements.length )
    {
      Token token = tokens.get( tokenPos );
      Object element = elements[elementPos];
      if( element == token.type )
      {
        elementPos++;
        tokenPos++;
        continue;
      }
      if( element instanceof String )
      {
        String literal = (String)element;
        int pos = 0;
        // Each following token must continue the literal exactly where the previous one ended; if
        // the first token does not start it, pos stays 0 and the check below fails.
        while( startsWithAt( literal, token.text, pos ) )
        {
          pos += token.text.length();
          if( pos == literal.length() )
          {
            //we have a match
            elementPos++;
            break;
          }
          else
          {
            tokenPos++;
            // A literal that goes beyond the last token does not match.
            if( tokenPos >= tokens.size() )
            {
              return false;
            }
            token = tokens.get( tokenPos );
          }
        }
        // no match
        if( pos != literal.length() )
        {
          return false;
        }
      }
      else
      {
        // Fields such as DAY or HOUR accept only tokens not yet classified, so a token already
        // marked YEAR or MONTH cannot fill them.
        if( token.type == DateField.UNKNOWN && isValidValue( token.value, (DateField)element ) )
        {
          elementPos++;
        }
        else
        {
          return false;
        }
      }
      // Moves past the token used by a field, or past the last token of a multi-token literal.
      tokenPos++;
    }
    return tokenPos == tokens.size() && elementPos == elements.length;
  }

  /**
   * Validate the value against the field. This should prevent day numbers to be month names
   *
   * @param value the numeric value of the token
   * @param type the date field to check
   * @return true if the value could belong to the date field type
   */
  private boolean isValidValue( int value, @Nonnull DateField type )
  {
    switch( type )
    {
      case DAY_IN_WEEK:
      case ERA:
        return value == -1;
      case DAY:
        return value >= 1 && value <= 31;
      case HOUR:
        return value >= 0 && value <= 24;
      case MILLISECONDS:
        return value >= 0;
      case MINUTE:
        return value >= 0 && value <= 59;
      case SECOND:
        return value >= 0 && value <= 59;
      case MONTH:
        return value >= 1 && value <= 12;
      case TIMEZONE:
        return true;
      case UNKNOWN:
        return false;
      case YEAR:
        return value >= 0 && value <= 9999;
      default:
        return false;
    }
  }

  private boolean startsWithAt( String string, String prefix, int pos )
  {
    // Both strings are lowercased on each call, so literals match regardless of case.
    return string.toLowerCase().startsWith( prefix.toLowerCase(), pos );
  }

  /**
   * At each position the trie is followed as far as the input allows, remembering the end of the
   * longest complete literal; that literal becomes a token after any collected plain text is
   * flushed. Example with ":" registered: "12:30" gives tokens "12" (value 12), ":" and "30"
   * (value 30).
   */
  private ArrayList<Token> tokenize( String value )
  {
    ArrayList<Token> tokens = new ArrayList<>();
    StringBuilder text = new StringBuilder();

    int length = value.length();
    for( int i = 0; i < length; i++ )
    {
      TrieNode currentNode = root; // set back root on every new possibility begin
      // Now find highest node match, which is the token text
      int prevMatching = -1;
      for( int j = i; j < length; j++ )
      {
        char ch = value.charAt( j );
        if( currentNode.isLast() )
        {
          // Records the end of a complete literal before trying to extend it, so the longest one
          // wins.
          prevMatching = j;
        }
        currentNode = currentNode.getChild( ch );
        if( currentNode == null )
        {
          if( prevMatching >= 0 )
          {

            // we have found a valid literal (possibility is over. no more literal possible)
            if( text.length() > 0 )
            {
              tokens.add( flushToken( text ) );
            }
            
            //TODO: mark as UNKNOWN or as literal? text or value is string?
            Token token = new Token();
            token.text = value.substring( i, prevMatching );
            tokens.add( token );
            // Resumes scanning right after the literal once the loop's increment runs.
            i = prevMatching - 1; // minus one the i++ will go back to prevMatching
          }
          else
          {
            // no literal and so no more possible. we can go on here
            text.append( value.charAt( i ) );
          }
          break;
        }
        // The value ended inside the trie, so the remaining text is a literal only if it ends on a
        // complete one.
        if( j == length - 1 )
        {
          // end of value reached, check whether the rest is a literal
          if( currentNode.isLast() )
          {
            if( text.length() > 0 )
            {
              tokens.add( flushToken( text ) );
            }

            Token token = new Token();
            token.text = value.substring( i, length );
            tokens.add( token );
            i = length - 1;
          }
          else
          {
            // no literal and so no more possible. we can go on here
            text.append( value.charAt( i ) );
          }
        }
      }
    }
    //final fallback
    if( text.length() > 0 )
    {
      tokens.add( flushToken( text ) );
    }
    return tokens;
  }

  /**
   * Text that does not parse as an int keeps value -1; the builder is cleared so the next
   * plain-text run starts empty.
   */
  private Token flushToken( StringBuilder text )
  {
    Token token = new Token();
    token.text = text.toString();
    try
    {
      token.value = Integer.parseInt( token.text );
    }
    catch( NumberFormatException e )
    {
      //ignore
    }
    text.setLength( 0 );
    return token;
  }

  private enum DateField
  {
    UNKNOWN, ERA, YEAR, MONTH, DAY, DAY_IN_WEEK, HOUR, MINUTE, SECOND, MILLISECONDS, AM_PM, TIMEZONE
  }

  /**
   * type starts as UNKNOWN and is changed only by markYearToken and resolveMonthNames; text holds
   * the token's characters, value its int or -1.
   */
  private static class Token
  {
    private DateField type = DateField.UNKNOWN;
    private String text;
    private int value = -1;
  }

  /**
   * Trie node to tokenize a string for pattern literals (monthnames, ...) and to identify possible tokens.
   */
  private static class TrieNode
  {
    /**
     * Keys are lowercased on insert and lookup, which makes the trie case-insensitive.
     */
    private final HashMap<Character, TrieNode> children = new HashMap<>();
    private boolean last;

    private TrieNode getOrAddChild( char c )
    {
      Character lower = Character.toLowerCase( c );
      TrieNode child = children.get( lower );
      if( child == null )
      {
        child = new TrieNode();
        children.put( lower, child );
      }
      return child;
    }

    private void setLast( boolean isLast )
    {
      this.last = isLast;
    }

    private boolean isLast()
    {
      return last;
    }

    private TrieNode getChild( char character )
    {
      Character lowerCase = Character.toLowerCase( character );
      return children.get( lowerCase );
    }
  }

  /**
   * Holds a candidate pattern with its locale and compiled elements; pairedEntry is set only by
   * getInstance for the linked pair.
   */
  static class PatternEntry
  {
    private final String pattern;

    private final Locale locale;

    private Object[] elements;

    private PatternEntry pairedEntry;

    public PatternEntry( String pattern, Locale locale )
    {
      this.pattern = pattern;
      this.locale = locale;
    }

    public void setElements( Object[] elements )
    {
      this.elements = elements;
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
      if( obj instanceof PatternEntry )
      {
        // Identity is the pattern string plus locale; the compiled elements and pairing are not
        // compared.
        return pattern.equals( ( (PatternEntry)obj ).pattern ) && locale.equals( ( (PatternEntry)obj ).locale );
      }
      return false;
    }

    public String getPattern()
    {
      return pattern;
    }

    public Locale getLocale()
    {
      return locale;
    }

    public boolean hasPair()
    {
      return pairedEntry != null;
    }
  }

  /**
   * True when narrowing left one entry that has a partner, meaning values may follow either form
   * of the pair.
   */
  public boolean hasLinkedSinglePattern()
  {
    return patterns.size() == 1 && patterns.get( 0 ).hasPair();
  }
}
