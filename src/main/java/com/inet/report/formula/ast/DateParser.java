package com.inet.report.formula.ast;

import com.inet.http.servlet.ClientLocale;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.Version;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Parses date/time strings in many known formats. The patterns come from the given locale and from a set of fixed
 * patterns.
 */
public class DateParser {

    /**
     * Match state of a token
     */
    private enum MatchState {
                             /**
                              * Value do not match in any way (not even part)
                              */
                             invalid(false, false),
                             /**
                              * Value may match when more text is available
                              */
                             partial(false, true),
                             /**
                              * Value matches exactly
                              */
                             valid(true, false),
                             /**
                              * Value matches and may also match when more text is available
                              */
                             partial_and_valid(true, true);

        private boolean accepts;

        private boolean mayContinue;

        private MatchState(boolean accepts, boolean mayContinue)
        {
            this.accepts = accepts;
            this.mayContinue = mayContinue;
        }
    }

    private enum ValueKind {
        /** only text values */
        text,
        /** only numbers */
        numeric,
        /** text or numbers */
        both;
    }

    /** Map that define the validators for each letter */
    private Map<Character, ValidatorSet> patternMap = new HashMap<Character, ValidatorSet>() {

        {
            put('y', new ValidatorSet(new NumberMatcher(Calendar.YEAR, 0, 9999)).setValidator(2, new TwoDigitYearMatcher())
                                                                                .setValidator(4,
                                                                                              new NumberMatcher(Calendar.YEAR, 4, 4, 0, 9999)));
            put('Y', new ValidatorSet(new NumberMatcher(Calendar.YEAR, 0, 9999)));
            put('M', new ValidatorSet(new NumberMatcher(Calendar.MONTH, 1, 12).withOffset(-1)).setValidator(2,
                                                                                            new NumberMatcher(Calendar.MONTH,
                                                                                                              2, 2, 1, 12)
                                                                                                .withOffset(-1)));
            put('w', new ValidatorSet(new NumberMatcher(Calendar.WEEK_OF_YEAR, 1, 53)));
            put('W', new ValidatorSet(new NumberMatcher(Calendar.WEEK_OF_MONTH, 1, 5)));
            put('D', new ValidatorSet(new NumberMatcher(Calendar.DAY_OF_YEAR, 1, 366)));
            put('d', new ValidatorSet(new NumberMatcher(Calendar.DAY_OF_MONTH, 1, 31)));
            put('F', new ValidatorSet(new NumberMatcher(Calendar.DAY_OF_WEEK_IN_MONTH, 1, 7)));
            put('u', new ValidatorSet(new NumberMatcher(Calendar.DAY_OF_WEEK, 1, 7)));
            put('H', new ValidatorSet(new NumberMatcher(Calendar.HOUR_OF_DAY, 0, 23)).setValidator(2,
                                                                                                   new NumberMatcher(Calendar.HOUR_OF_DAY,
                                                                                                                     2, 2,
                                                                                                                     0,
                                                                                                                     23)));
            put('k', new ValidatorSet(new NumberMatcher(Calendar.HOUR_OF_DAY, 1, 24).withOffset(-1)).setValidator(2,
                                                                                                                   new NumberMatcher(Calendar.HOUR_OF_DAY,
                                                                                                                                     2,
                                                                                                                                     2,
                                                                                                                                     1,
                                                                                                                                     24)
                                                                                                                       .withOffset(-1)));
            put('K', new ValidatorSet(new NumberMatcher(Calendar.HOUR, 0, 11)).setValidator(2,
                                                                                            new NumberMatcher(Calendar.HOUR,
                                                                                                              2, 2, 0,
                                                                                                              11)));
            put('h', new ValidatorSet(new NumberMatcher(Calendar.HOUR, 1, 12)).setValidator(2,
                                                                                            new NumberMatcher(Calendar.HOUR,
                                                                                                              2, 2, 1,
                                                                                                              12)));
            put('m', new ValidatorSet(new NumberMatcher(Calendar.MINUTE, 0, 59)).setValidator(2,
                                                                                              new NumberMatcher(Calendar.MINUTE,
                                                                                                                2, 2, 0,
                                                                                                                59)));
            put('s', new ValidatorSet(new NumberMatcher(Calendar.SECOND, 0, 59)).setValidator(2,
                                                                                              new NumberMatcher(Calendar.SECOND,
                                                                                                                2, 2, 0,
                                                                                                                59)));
            put('S', new ValidatorSet(new NumberMatcher(Calendar.MILLISECOND, 0, 99)));
            put('Z', new ValidatorSet(new ZoneMatcher(false)));
            put('X', new ValidatorSet(new ZoneMatcher(true)));
        }
    };

    // see DateFormat, SimpleDateFormat to see the template manual
    /**
     * Time patterns that are attached to each date pattern, the empty one included. The overall pattern count is
     * multiplied with this count.
     */
    private static final String[] timePatterns                     = new String[] { //
                                                                                   "", //
                                                                                   " h:mm:ss a z", //
                                                                                   " h:mm:ssa z", //
                                                                                   " HH:mm:ss z", //
                                                                                   " H:m:s z", //
                                                                                   " h:mm a z", //
                                                                                   " h:mma z", //
                                                                                   " HH:mm z", //
                                                                                   " H:m z", //
                                                                                   " h:mm:ss a", //
                                                                                   " h:mm:ssa", //
                                                                                   " HH:mm:ss", //
                                                                                   " H:m:s", //
                                                                                   " h:mm a", //
                                                                                   " h:mma", //
                                                                                   " HH:mm", //
                                                                                   " H:mm" };

    /**
     * Date patterns with month names; the empty entry adds the time patterns alone.
     */
    private static final String[] datePatterns                     = new String[] { //
                                                                                   "d. MMMM yyyy", //
                                                                                   "d MMM y", //
                                                                                   "d. MMM y", //
                                                                                   "MMM. dd, yy", //
                                                                                   "MMM. d, yy", //
                                                                                   "MMM. d, y", //
                                                                                   "MMM dd, yy", //
                                                                                   "MMM dd, y", //
                                                                                   "MMM d, y", //
                                                                                   "MMM dd yy", //
                                                                                   "MMM dd y", //
                                                                                   "MMM d y", //
                                                                                   "MMMM dd, yy", //
                                                                                   "MMMM dd, y", //
                                                                                   "MMMM d, y", //
                                                                                   "dd-MMM-yyyy",
                                                                                   "dd-MMM-yy",
                                                                                   "dd MMM y",
                                                                                   "dd/MMM/yyyy",
                                                                                   "",
                                                                                   "dd MMM yy",
                                                                                   };

    /**
     * Numeric date patterns with month before day or year first.<br>
     * Their position in the pattern list depends on the date order of the locale.
     */
    private static final String[] numericDatePatterns              = new String[] { //
                                                                                   "M/d/yy",
                                                                                   "yyyy-MM-dd",
                                                                                   "yy-MM-dd",
                                                                                   "y-M-d",
                                                                                   "MM/dd/yy",
                                                                                   "yyyy/M/dd",
                                                                                   "MM-yy",
                                                                                   "yyyy.MM.dd",
                                                                                   "M/d/y" };

    /**
     * Numeric date patterns with day before month
     */
    private static final String[] europeanDatePatterns             = new String[] { //
                                                                                   "dd.MM.yyyy",
                                                                                   "dd.MM.yy",
                                                                                   "d.M.yy",
                                                                                   "d.M.y",
                                                                                   "dd-MM-yyyy" };

    /**
     * Additional fixed patterns, added last
     */
    private static final String[] logPatterns                      = new String[] { //
                                                                                   "dd/MMM/yyyy:HH:mm:ss z",
                                                                                   "E,MMM dd, yyyy",
                                                                                   "EEEE,MMM dd, yyyy"
                                                                                   };

    // if we reached this node we have content for this pattern
    private static final PatternNode     endOfPattern              = new PatternNode("END_OF_PATTERN", null);

    private PatternNode                  rootNode;

    // trie of all known words: month, day, era, am/pm and zone names, punctuation and pattern constants
    private TrieNode                     trieRoot                  = new TrieNode();

    private Map<String, ConstantMatcher> constants                 = new HashMap<>();

    private boolean                      hasDigitKeys              = false;

    private Locale                       locale;

    /**
     * Create a new DateParser instance based on the given locale.
     *
     * @param locale the locale that will used
     */
    public DateParser( Locale locale )
    {
        this.locale = locale;
        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        String[] months = dfs.getMonths();
        String[] shortMonths = dfs.getShortMonths();
        String[] days = dfs.getWeekdays();
        String[] shortDays = dfs.getShortWeekdays();
        String[] eras = dfs.getEras();
        String[] amPm = dfs.getAmPmStrings();

        // first fill the trie with all translations, important is to have this well defined before
        // we create patterns
        addStrings(trieRoot, months, shortMonths, days, shortDays, eras, amPm);

        // some known values
        addWord(trieRoot, ".");
        addWord(trieRoot, ",");
        addWord(trieRoot, ":");
        addWord(trieRoot, "/");
        addWord(trieRoot, "-");

        TrieNode monthTree = buildTrie(months);
        TrieNode shortMonthTree = buildTrie(shortMonths);
        TrieNode daysTree = buildTrie(days);
        TrieNode shortDaysTree = buildTrie(shortDays);
        TrieNode erasTree = buildTrie(eras);
        TrieNode amPmTree = buildTrie(amPm);
        // Upper- and lower-case English markers are accepted for every locale; lookups fold case
        // anyway.
        addStrings(amPmTree, new String[] { "AM", "PM" });

        addMonthVariants(months, shortMonths, trieRoot, shortMonthTree);

        {
            // M
            ValidatorSet validatorSet = patternMap.get('M');

            // numbers stay for length 1 and 2, names for 3 and more
            validatorSet.setValidator(3, new NameMatcher(Calendar.MONTH, shortMonthTree, "month short"));
            validatorSet.setValidator(4, new NameMatcher(Calendar.MONTH, monthTree, "month long"));
        }

        {
            // E
            ValidatorSet validatorSet = new ValidatorSet(new NameMatcher(-1, shortDaysTree, "days short"));
            validatorSet.setValidator(4, new NameMatcher(-1, daysTree, "days long"));
            patternMap.put('E', validatorSet);
        }

        {
            // G
            ValidatorSet validatorSet = new ValidatorSet(new NameMatcher(Calendar.ERA, erasTree, "eras"));
            patternMap.put('G', validatorSet);
        }

        {
            // a
            patternMap.put('a', new ValidatorSet(new NameMatcher(Calendar.AM_PM, amPmTree, "am/pm")));
        }

        {
            // z Z
            String[][] zoneNames = dfs.getZoneStrings();
            for( String[] names : zoneNames )
            {
                addStrings(trieRoot, names);
            }
            // The 'z' matcher falls back to the RFC style 'Z' offset matcher for text that is no
            // known zone name.
            patternMap.put('z', new ValidatorSet(new ZoneNameMatcher(zoneNames, patternMap.get('Z').first)));
        }

        List<String> patternList = new ArrayList<>();
        String languagePattern = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
        int[] styles = { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL };
        // add the date, time and date/time patterns of the locale
        for( int datePatternStyle : styles )
        {
            patternList.add(((SimpleDateFormat)DateFormat.getDateInstance(datePatternStyle, locale)).toPattern());
        }
        for( int timePatternStyle : styles )
        {
            patternList.add(((SimpleDateFormat)DateFormat.getTimeInstance(timePatternStyle, locale)).toPattern());
        }
        for( int datePatternStyle : styles )
        {
            for( int timePatternStyle : styles )
            {
                String dateTimePattern = ((SimpleDateFormat)DateFormat.getDateTimeInstance(datePatternStyle,
                                                                                           timePatternStyle, locale))
                                                                                                                     .toPattern();
                patternList.add(dateTimePattern);
                int firstComma = dateTimePattern.indexOf(',');
                // Only a pattern with exactly one comma, not at the start, also gets the
                // comma-less variant, for example "MMM d, y h:mm a" also gives "MMM d y h:mm a".
                if( firstComma > 0 && firstComma == dateTimePattern.lastIndexOf(',') )
                {
                    // also accept the pattern without its only comma
                    patternList.add(dateTimePattern.substring(0, firstComma)
                                        + dateTimePattern.substring(firstComma + 1));
                }
            }
        }

        // accept two-digit years if the short date pattern is dd/MM/y
        if( languagePattern.equals("dd/MM/y") )
        {
            // A copy is iterated because new entries are appended to patternList inside the loop.
            for( String pattern : new ArrayList<>(patternList) )
            {
                if( pattern.startsWith("dd/MM/y,") || pattern.startsWith("dd/MM/y ") || pattern.equals("dd/MM/y") )
                {
                    patternList.add(pattern.replace("dd/MM/y", "dd/MM/yy"));
                }
            }
        }
        addPatternVariants(datePatterns, patternList);
        // A pattern without 'd' gives indexOf -1 and makes the day-first order win unless 'M' is
        // missing too.
        boolean defaultIsMMddyy = languagePattern.indexOf('M') < languagePattern.indexOf('d');
        // add the statics for it
        if( defaultIsMMddyy )
        {
            // month before day
            addPatternVariants(numericDatePatterns, patternList);
            addPatternVariants(europeanDatePatterns, patternList);
        }
        else
        {
            // day before month
            addPatternVariants(europeanDatePatterns, patternList);
            addPatternVariants(numericDatePatterns, patternList);
        }
        // add variants with a 'T' between date and time
        addQuotedTimeVariants(datePatterns, patternList);
        if( defaultIsMMddyy )
        {
            // month before day
            addQuotedTimeVariants(numericDatePatterns, patternList);
            addQuotedTimeVariants(europeanDatePatterns, patternList);
        }
        else
        {
            // day before month
            addQuotedTimeVariants(europeanDatePatterns, patternList);
            addQuotedTimeVariants(numericDatePatterns, patternList);
        }
        // add the fixed patterns
        patternList.addAll(Arrays.asList(logPatterns));

        // now build up the pattern tree
        rootNode = new PatternNode("", null);
        for( String pattern : patternList )
        {
            buildChain(pattern, rootNode, constants);
        }
        // Any known word starting with a digit lets numeric matchers report partial results, since
        // such a token might still become that word.
        for( Map.Entry<Character, TrieNode> child : trieRoot.children.entrySet() )
        {
            if( child.getValue().terminal && Character.isDigit(child.getKey().charValue()) )
            {
                // a known word starts with a digit
                hasDigitKeys = true;
                break;
            }
        }
    }

    private void addPatternVariants( String[] patterns, List<String> patternList )
    {
        for( String pattern : patterns )
        {
            for( String timePattern : timePatterns )
            {
                // trim removes the leading space that a time pattern adds to the empty date
                // pattern, so time-only patterns are added as well.
                patternList.add((pattern + timePattern).trim());
            }
        }
    }

    private void addQuotedTimeVariants( String[] patterns, List<String> patternList )
    {
        for( String pattern : patterns )
        {
            if( pattern.isEmpty() )
            {
                continue;
            }
            for( String timePattern : timePatterns )
            {
                if( timePattern.isEmpty() )
                {
                    continue;
                }
                // The quoted T becomes a constant node; the time pattern's own leading space is
                // skipped by buildChain outside a group.
                patternList.add((pattern + "'T'" + timePattern).trim());
                // also with a space before the T
                patternList.add((pattern + " " + "'T'" + timePattern).trim());
            }
        }
    }

    private void addMonthVariants( String[] longMonth, String[] shortMonth, TrieNode trieRoot, TrieNode shortMonthTree )
    {
        /**
         * If the short months end with a dot, a four letter month whose short name has no dot is also accepted by its
         * full name as short month.
         */
        boolean shortMonthHasDot = shortMonth[0].endsWith(".");
        for( int i = 0; i < longMonth.length; i++ )
        {
            // Example: with dotted short months, a month whose short and long names both have four
            // letters and no dot is also accepted in its long spelling as a short month.
            if( shortMonthHasDot && !shortMonth[i].endsWith(".") && shortMonth[i].length() == 4
                && longMonth[i].length() == 4 )
            {
                addEntry(longMonth[i], i, shortMonthTree);
            }
        }

        // locale specific additional month names
        String lang = locale.getLanguage();
        if( "en".equals(lang) )
        {
            // GB: also accept Sep
            if( "GB".equals(locale.getCountry()) )
            {
                addEntry("Sep", Calendar.SEPTEMBER, shortMonthTree, trieRoot);
            }
            // AU: add three letter abbreviations with dot
            if( "AU".equals(locale.getCountry()) )
            {
                addAbbreviations(shortMonth, trieRoot, shortMonthTree);
            }
        }

        // German
        if( "de".equals(lang) )
        {
            addEntry("Sep.", Calendar.SEPTEMBER, shortMonthTree, trieRoot);
            addEntry("Sept.", Calendar.SEPTEMBER, shortMonthTree, trieRoot);
        }

        // Spanish
        if( "es".equals(lang) || "sr".equals(lang) )
        {
            // don't add abbreviations if locale defined short months are with dot
            if( !shortMonthHasDot )
            {
                addAbbreviations(shortMonth, trieRoot, shortMonthTree);
            }
        }

        if( shortMonthHasDot )
        {
            // add without dots
            addDotAbbreviations(shortMonth, trieRoot, shortMonthTree);
        }
    }

    private void addAbbreviations( String[] longMonth, TrieNode trieRoot, TrieNode shortMonthTree )
    {
        for( int i = 0; i < longMonth.length; i++ )
        {
            if( longMonth[i].length() >= 3 && !longMonth[i].endsWith(".") )
            {
                addEntry(longMonth[i].substring(0, 3) + ".", i, shortMonthTree, trieRoot);
            }
        }
    }

    private void addDotAbbreviations( String[] shortMonth, TrieNode trieRoot, TrieNode shortMonthTree )
    {
        for( int i = 0; i < shortMonth.length; i++ )
        {
            // The emptiness check comes after endsWith, which already fails for an empty string.
            if( shortMonth[i].endsWith(".") && !shortMonth[i].isEmpty() )
            {
                String sm = shortMonth[i].substring(0, shortMonth[i].length() - 1);
                addEntry(sm, i, shortMonthTree, trieRoot);
            }
        }
    }

    private void addEntry( String mm, int i, TrieNode... destinationSet )
    {
        for( TrieNode n : destinationSet )
        {
            TrieNode word = addWord(n, mm);
            // The stored value is the zero-based month index, matching Calendar.MONTH.
            word.terminal = true;
            word.value = i;
        }
    }

    /**
     * Parse date in any known format.
     *
     * @param text the text to parse
     * @return the date that represents the data string
     */
    public Date parse( String text )
    {
        return parse(text, null);
    }

    /**
     * Parse date in any known format within the given time zone.
     *
     * @param text the text to parse
     * @param timeZone the time zone used to build the date, <code>null</code> for the default time zone
     * @return the date that represents the data string
     */
    public Date parse( String text, TimeZone timeZone )
    {
        LinkedList<ParseState> backupPositions = new LinkedList<>();
        ParseState state = new ParseState(trieRoot, rootNode);
        for( int i = 0; i <= text.length(); i++ )
        {
            // one extra loop with 0xffff to finish the last token
            char ch = (i < text.length()) ? text.charAt(i) : 0xffff;
            boolean isDigit = Character.isDigit(ch);
            boolean isSpace = !isDigit && Character.isWhitespace(ch);
            // The char 0xffff stands for the end of input; its extra pass through the loop forces
            // the last pending token to be matched.
            if( state.shouldFinish(ch, isSpace, isDigit, i)
                || (ch == 0xffff /* end of input reached, must finish the last token */) )
            {
                String token = state.currentText();
                boolean matched = true;
                if( token.length() > 0 )
                {
                    try
                    {
                        ParseOutcome res = matchCandidates(state, token, text, true);
                        matched = res.validity == MatchState.valid;
                        if( matched )
                        {
                            // end of text reached with backup positions: at least one pattern must be complete
                            if( ch == 0xffff && !backupPositions.isEmpty()
                                && !res.patterns.stream().filter(pn -> pn.isComplete()).findFirst().isPresent() )
                            {
                                throw new IllegalArgumentException("Cannot parse data/time: " + text
                                    + "', all known patterns are too short");
                            }
                            if( res.partialPatterns != null )
                            {
                                // maybe we make a mistake during this match, just backup the current state
                                backupPositions.add(state.fork(i));
                            }
                            state.addCandidates(res.patterns, token);
                        }
                        else
                        {
                            state.candidates = res.patterns;
                        }
                    }
                    catch( IllegalArgumentException e )
                    {
                        // can the current word still be extended?
                        boolean canExtend = state.canExtend(ch);
                        // The token is still a prefix of a known word (for example a month name
                        // being typed out), so the error is deferred and the char is appended to
                        // the same token.
                        if( canExtend )
                        {
                            matched = false;
                        }
                        // backtrack to the last saved state
                        else if( !backupPositions.isEmpty() )
                        {
                            state = backupPositions.pollLast();
                            // The loop's i++ runs after continue, so parsing resumes at the char
                            // that follows the restored one.
                            i = state.position;
                            // re add current char with proper state
                            ch = text.charAt(i);
                            // isSpace still belongs to the char that failed, not to the restored
                            // char; only the digit flag is recomputed.
                            state.append(ch, isSpace, Character.isDigit(ch));
                            continue;
                        }
                        else
                        {
                            throw e;
                        }
                    }
                }
                if( matched )
                {
                    // Only a consumed token clears the pending text; after a partial match the
                    // text stays and grows with the next char.
                    state.reset();
                }
            }
            if( ch != 0xffff )
            {
                state.append(ch, isSpace, isDigit);
            }
        }

        // Text that is not blank and was never consumed by any pattern means the input has
        // trailing garbage.
        if( !state.pending.toString().isBlank() )
        {
            throw new IllegalArgumentException("Cannot parse data/time: " + text + "', non matching part '"
                + state.pending.toString());
        }

        if( state.candidates.size() > 1 )
        {
            // try to exclude all patterns which are not completed yet
            ListIterator<PatternNode> it = state.candidates.listIterator();
            while( it.hasNext() )
            {
                PatternNode pn = it.next();
                if( !pn.isComplete() )
                {
                    it.remove();
                }
            }
            // When "y" and "yy" readings of the same input both fit and no four-digit year reading
            // exists, the two-digit reading wins, so "01/02/03" gets 2003-style expansion rather
            // than year 3.
            PatternNode yearReducePattern = findYearPattern(state.candidates);
            if( yearReducePattern != null )
            {
                // use this pattern
                state.candidates.clear();
                state.candidates.add(yearReducePattern);
            }
            if( state.candidates.size() > 1 )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug("Warning: value '" + text
                        + "' is ambiguous, parsing with first registerend pattern");
                }
            }
            if( state.candidates.isEmpty() )
            {
                throw new IllegalArgumentException("Cannot parse data/time: " + text
                    + "', all known patterns are too short");
            }
        }
        // The first candidate follows insertion order, so pattern registration order in the
        // constructor decides ambiguous inputs, with locale patterns first.
        PatternNode pattern = state.candidates.get(0);
        CalendarBuilder builder = new CalendarBuilder();
        // The chain runs from the last node back to the root while history is read from its end,
        // so each node is paired with the token it consumed; the root node has no matcher and is
        // not paired.
        while( pattern != null )
        {
            // add new value with known parsed parts
            ParsedPart part = state.history.pollLast();
            if( pattern.matcher != null )
            {
                // The position field of ParsedPart holds the numeric value of the token, not a
                // text offset.
                pattern.matcher.apply(builder, part.text, part.position);
            }
            pattern = pattern.previous;
        }
        Calendar calendar = builder.build(locale, timeZone, text);
        return calendar.getTime();
    }

    private PatternNode findYearPattern( List<PatternNode> patterns )
    {
        PatternNode with1Length = null;
        PatternNode with2Length = null;
        PatternNode with4Length = null;
        for( PatternNode pn : patterns )
        {
            PatternNode node = findPatternWithValidator(pn, 'y', 1);
            if( node != null )
            {
                with1Length = pn;
                continue;
            }
            if( with2Length == null )
            {
                node = findPatternWithValidator(pn, 'y', 2);
                if( node != null )
                {
                    with2Length = pn;
                    continue;
                }
            }
            node = findPatternWithValidator(pn, 'y', 4);
            if( node != null )
            {
                with4Length = pn;
                continue;
            }
        }
        if( with1Length != null && with2Length != null && with4Length == null )
        {
            // we have ambigious for one and two length for year, take 2 length as year
            return with2Length;
        }
        return null;
    }

    /**
     * Search for the first pattern that has the given validator in the hierachy from given pattern to the top.
     *
     * @param pn the pattern to start search at
     * @param validatorLetter the letter of the validator
     * @param length the pattern length
     * @return the first pattern with the validator or null
     */
    private PatternNode findPatternWithValidator( PatternNode pn, char validatorLetter, int length )
    {
        ValidatorSet vs = patternMap.get(validatorLetter);
        if( vs == null )
        {
            return null;
        }
        Matcher2 validator = vs.getValidator(length);
        while( pn != null )
        {
            if( pn.matcher == validator )
            {
                return pn;
            }
            pn = pn.previous;
        }
        return null;
    }

    private static class ParseState {
        /**
         * cached numeric value of the pending text
         */
        private Integer                  number       = null;
        private StringBuilder            pending      = new StringBuilder();

        /**
         * <code>true</code> if the last appended char was a digit, <code>false</code> if not, <code>null</code> if
         * nothing was appended since the last reset
         */
        private Boolean                  textMode     = null;
        private List<PatternNode>        candidates   = new ArrayList<>();
        /**
         * used for parsing / backtracking
         */
        private LinkedList<ParsedPart> history      = new LinkedList<>();

        private TrieNode                 currentNode;
        /** the node to restart from after a token */
        private TrieNode                 startNode;
        /** the text position where this state was forked */
        private int                      position;

        /**
         * Create initial state.
         */
        public ParseState( TrieNode root, PatternNode patternStart )
        {
            currentNode = root;
            startNode = root;
            candidates.add(patternStart);
        }

        private ParseState()
        {
            // for state copy using fork
        }

        /**
         * Copy this state.
         *
         * @param newPosition the new start position
         * @return a forked state
         */
        public ParseState fork( int newPosition )
        {
            ParseState backup = new ParseState();

            backup.position = newPosition;
            backup.number = number;
            backup.currentNode = currentNode;
            backup.textMode = textMode;

            backup.candidates.addAll(candidates);
            backup.history.addAll(history);
            backup.pending = new StringBuilder(pending);
            backup.startNode = startNode;
            return backup;
        }

        /**
         * Check if the current token ends before the given char.
         *
         * @param ch the char that is now as next char
         * @param isSpace <code>true</code> if char is space
         * @param isDigit <code>true</code> if char is digit
         * @param index the position of the char in original text
         * @return <code>true</code> if the current token data can be finished
         */
        public boolean shouldFinish( char ch, boolean isSpace, boolean isDigit, int index )
        {
            // A token ends when the input switches between digits and non-digits, when the word
            // trie has reached the end of a known word, or when a space follows some text; index 0
            // never ends a token because nothing has been collected yet.
            boolean newSegment = (textMode != null && textMode.booleanValue() != isDigit)
                || (currentNode != null && currentNode != startNode && currentNode.terminal)
                || (isSpace && pending.length() > 0);

            return newSegment && index > 0;
        }

        /**
         * Check if the char continues the current word in the trie.
         *
         * @param ch the char to append
         * @return <code>true</code> if we will go to a node
         */
        public boolean canExtend( char ch )
        {
            // Only a walk that has already left the trie root counts, so a single unknown char
            // cannot keep a failed token open.
            return currentNode != null && currentNode != startNode && currentNode.getChild(ch) != null;
        }

        /**
         * @return the pending text trimmed
         */
        public String currentText()
        {
            return pending.toString().trim();
        }

        /** set new candidates after finish the current token */
        public void addCandidates( List<PatternNode> candidates, String text )
        {
            this.candidates = candidates;
            history.add(new ParsedPart(text, currentNumber()));
        }

        /**
         * Get current number or 0
         *
         * @return the current number content, it's expected that the content fits into Integer
         */
        public int currentNumber()
        {
            // textMode TRUE means the last char was a digit; text with a sign or letters fails
            // Integer.valueOf and gives 0, as does an overflowing value.
            if( number == null && textMode == Boolean.TRUE )
            {
                // evaluate the number only on request and only after a digit
                try
                {
                    number = Integer.valueOf(currentText());
                }
                catch( Exception e )
                {
                    // not a valid int, use 0
                }
            }
            boolean containsNumber = number != null;
            return containsNumber ? number.intValue() : 0;
        }

        /** Reset for next token */
        public void reset()
        {
            number = null;
            textMode = null;
            pending.setLength(0);
            currentNode = startNode;
        }

        /** Append the next char to this state */
        public void append( char ch, boolean isSpace, boolean isDigit )
        {
            // Leading spaces of a token are dropped, so every token starts with a non-space char.
            if( pending.length() != 0 || !isSpace )
            {
                // don't append space at beginning
                pending.append(ch);
                number = null;

                // A null trie node means the text has left all known words; it stays null until
                // reset so later chars cannot re-enter the trie.
                if( currentNode == null || (currentNode == startNode && isSpace) )
                {
                    // do nothing
                }
                else
                {
                    // still a common part, try to get the next node if exists
                    currentNode = currentNode.getChild(ch);
                }
                textMode = isDigit ? Boolean.TRUE : Boolean.FALSE;
            }
        }
    }

    /**
     * match all possible candidates with current token
     *
     * @throws IllegalArgumentException if no candidate matches the token
     */
    private ParseOutcome matchCandidates( ParseState state, String text, String fullText, boolean tryChangeTextMode )
    {
        Set<Matcher2> vms = new HashSet<>();

        // The kind named here is the one excluded below, so a token ending with a digit rules out
        // text-only matchers, and any other token rules out numeric-only matchers.
        ValueKind allowed = state.textMode == Boolean.TRUE ? ValueKind.text : ValueKind.numeric;
        for( PatternNode pn : state.candidates )
        {
            if( pn.children != null )
            {
                for( PatternNode pnc : pn.children )
                {
                    // endOfPattern has no matcher and is skipped here; completion is checked
                    // separately through isComplete.
                    if( pnc != endOfPattern && pnc.matcher.getValueKind() != allowed )
                    {
                        vms.add(pnc.matcher);
                    }
                }
            }
        }
        if( vms.isEmpty() )
        {
            // there are no reachable matches with this state
            throw new IllegalArgumentException("Cannot parse data/time: " + fullText + "', non matching part '" + text);
        }

        // validate all reachable matchers
        Set<Matcher2> patienceChildren = null;
        Iterator<Matcher2> it = vms.iterator();
        while( it.hasNext() )
        {
            Matcher2 vm = it.next();
            MatchState ms;
            if( state.textMode == Boolean.TRUE )
            {
                // the token ends with a digit
                ms = vm.validate(text, state.currentNumber(), hasDigitKeys);
            }
            else
            {
                // the token ends with a non digit
                ms = vm.matchPartial(text);
            }
            // A matcher that may accept more input is remembered, so the caller can keep a
            // backtracking point in case a longer reading of the text turns out to be the right
            // one.
            if( tryChangeTextMode && ms.mayContinue )
            {
                if( patienceChildren == null )
                {
                    patienceChildren = new HashSet<>();
                }
                patienceChildren.add(vm);
            }
            if( !ms.accepts )
            {
                it.remove();
            }
        }

        List<PatternNode> patterns = new ArrayList<>();
        List<PatternNode> partialPatterns = null;
        MatchState validity = MatchState.valid;
        if( !vms.isEmpty() )
        {
            for( PatternNode pn : state.candidates )
            {
                if( pn.children != null )
                {
                    for( PatternNode pnc : pn.children )
                    {
                        if( vms.contains(pnc.matcher) )
                        {
                            patterns.add(pnc);
                        }
                    }
                }
            }
        }
        if( patienceChildren != null )
        {
            // one pattern hits/ends exactly, but one child may match more later
            partialPatterns = new ArrayList<>();
            // When no matcher fully accepts the token but some may still grow, the parent
            // candidates are kept unchanged and the result is marked partial, which makes the
            // caller keep appending characters instead of consuming the token.
            boolean addit = patterns.isEmpty();
            if( addit )
            {
                validity = MatchState.partial;
            }
            for( PatternNode pn : state.candidates )
            {
                if( pn.children != null )
                {
                    for( PatternNode pnc : pn.children )
                    {
                        if( patienceChildren.contains(pnc.matcher) )
                        {
                            if( addit )
                            {
                                // no better match found, so search for candidates that may still match
                                patterns.add(pn);
                                break;
                            }
                            partialPatterns.add(pnc);
                        }
                    }
                }
            }
        }
        // An exception here is the signal the parse loop catches in order to extend the token or
        // backtrack.
        if( patterns.isEmpty() )
        {
            if( partialPatterns == null )
            {
                throw new IllegalArgumentException("Cannot parse data/time '" + fullText + "', non matching part '"
                    + text);
            }
        }
        return new ParseOutcome(patterns, partialPatterns, validity);
    }

    private static class ParseOutcome {

        private List<PatternNode> patterns;

        private List<PatternNode> partialPatterns;

        private MatchState        validity;

        public ParseOutcome( List<PatternNode> patterns, List<PatternNode> patienceChildren, MatchState validity )
        {
            this.patterns = patterns;
            this.partialPatterns = patienceChildren;
            this.validity = validity;
        }

        @Override
        public String toString()
        {
            return validity.toString() + ((partialPatterns != null) ? ", " + partialPatterns.size() + " parts" : "");
        }

    }

    private static TrieNode buildTrie( String[] strings )
    {
        TrieNode tree = new TrieNode();
        addStrings(tree, strings);
        return tree;
    }

    private static void addStrings( TrieNode tree, String[]... strings )
    {
        for( String[] array : strings )
        {
            for( int i = 0; i < array.length; i++ )
            {
                // The index in the source array becomes the value, so for weekdays Calendar's
                // 1-based numbering is kept, and an empty entry adds nothing because addWord
                // returns the root.
                addWord(tree, array[i]).value = i;
                addWord(tree, array[i].toLowerCase()).value = i;
            }
        }
    }

    private static TrieNode addWord( TrieNode tree, String word )
    {
        // The given node is returned unchanged and marked nowhere, so the caller's assignment of
        // value lands on that node itself.
        if( word.isEmpty() )
        {
            return tree;
        }
        TrieNode child = tree;
        for( int i = 0; i < word.length(); i++ )
        {
            char ch = word.charAt(i);
            child = child.getOrCreateChild(ch);
        }
        child.terminal = true;
        return child;
    }

    /**
     * Builds pattern match chain and returns the last node added.
     *
     * @param pattern the pattern to parse
     * @param patternStart the node to append the chain to
     * @param matchers the known constant matchers
     * @return the last node of the chain
     */
    private PatternNode buildChain( String pattern, PatternNode patternStart, Map<String, ConstantMatcher> matchers )
    {
        pattern = pattern.trim();
        PatternNode currentPattern = patternStart;
        // current loop matching char
        char currentGroupChar = 0xffff;
        boolean inQuote = false;
        int groupStart = 0;
        int lastChar = 0;

        for( int i = 0; i < pattern.length(); i++ )
        {
            char ch = pattern.charAt(i);
            boolean isSpace = Character.isWhitespace(ch);
            // Spaces between groups create no node; tokens never start with a space either, so
            // both sides ignore them.
            if( isSpace && currentGroupChar == 0xffff )
            {
                // skip whitespace outside of a group
            }
            else if( ch == '\'' )
            {
                // Two quotes in a row stand for a literal quote and are passed over without
                // opening or closing a quoted section.
                if( i < pattern.length() - 1 && pattern.charAt(i + 1) == '\'' )
                {
                    // escaped quote, skip the second one
                    i++;
                }
                else
                {
                    // On a quote, the group or quoted text collected so far is closed; a closing
                    // quote includes itself so the quoted constant keeps its quotes until
                    // createNode strips them.
                    if( currentGroupChar != 0xffff || inQuote )
                    {
                        currentPattern = currentPattern.addChild(createNode(currentGroupChar,
                                                                            pattern,
                                                                            groupStart,
                                                                            inQuote ? i + 1 : lastChar + 1,
                                                                            matchers));
                        currentGroupChar = 0xffff;
                        groupStart = i + (inQuote ? 1 : 0);
                    }

                    inQuote = !inQuote;
                }
                lastChar = i;
            }
            else if( inQuote )
            {
                lastChar = i;
            }
            else
            {
                if( currentGroupChar == 0xffff )
                {
                    groupStart = i;
                    currentGroupChar = ch;
                }
                else if( currentGroupChar != ch )
                {
                    currentPattern = currentPattern.addChild(createNode(currentGroupChar,
                                                                        pattern,
                                                                        groupStart,
                                                                        lastChar + 1,
                                                                        matchers));
                    // A space only ends the group here; the isSpace case is in effect unreachable
                    // because spaces outside groups are skipped earlier only when no group is
                    // open.
                    currentGroupChar = isSpace ? 0xffff : ch;
                    groupStart = i;
                }
                lastChar = i;
            }
        }
        if( currentGroupChar != 0xffff )
        {
            currentPattern = currentPattern.addChild(createNode(currentGroupChar, pattern, groupStart, pattern.length(),
                                                                matchers));
        }

        // endOfPattern is shared by all patterns; it marks that a complete pattern may end at this
        // node.
        currentPattern.addChild(endOfPattern);
        return currentPattern;
    }

    private static class ParsedPart {

        private String text;

        private int    position;

        public ParsedPart( String text, int number )
        {
            this.text = text;
            this.position = number;
        }

        @Override
        public String toString()
        {
            return text;
        }

    }

    private PatternNode createNode( char currentGroupChar, String pattern, int groupStart, int groupEnd,
                                    Map<String, ConstantMatcher> matchers )
    {
        Matcher2 validator = null;
        ValidatorSet vs = patternMap.get(currentGroupChar);
        String currentMatchingText = pattern.substring(groupStart, groupEnd);
        if( vs != null )
        {
            // The validator is picked by the number of repeated pattern letters, so "MMM" gets the
            // short month name matcher and "MM" the two-digit number matcher; the same instance is
            // reused across patterns, which lets addChild merge equal nodes by identity.
            validator = vs.getValidator(groupEnd - groupStart);
        }
        else
        {
            currentMatchingText = currentMatchingText.trim();
            if( currentMatchingText.length() == 0 )
            {
                throw new IllegalArgumentException("Pattern parse error: cannot add empty matcher at position "
                    + groupStart + " in pattern: " + pattern);
            }

            // remove quotes
            if( currentMatchingText.charAt(0) == 0x27 )
            {
                currentMatchingText = currentMatchingText.substring(1, currentMatchingText.length() - 1);
            }
            ConstantMatcher cm = matchers.get(currentMatchingText);
            if( cm == null )
            {
                // dot, coma, punctuation, store this with the trie root
                cm = new ConstantMatcher(currentMatchingText);
                matchers.put(currentMatchingText, cm);
                // Each new constant is added to the word trie so the parser splits input tokens at
                // the same boundaries.
                addWord(trieRoot, currentMatchingText);
            }
            validator = cm;
        }
        return new PatternNode(currentMatchingText, validator);
    }

    private static class ValidatorSet {
        private Matcher2 first;

        private Matcher2 second;

        private Matcher2 third;

        /** matcher used if we have more than three characters */
        private Matcher2 fallback;

        /**
         * Creater new ValidatorSet.
         *
         * @param validator the first matcher to add, length 1
         */
        public ValidatorSet( Matcher2 validator )
        {
            this.first = validator;
            this.second = this.first;
            this.third = this.first;
            this.fallback = this.first;
        }

        /**
         * Add a validator, length where it may use.
         *
         * @param length text length of 2, 3 or above 3
         * @param validator the validator to add
         * @return this
         */
        public ValidatorSet setValidator( int length, Matcher2 validator )
        {
            // Fall-through is deliberate: length 2 also sets the length-3 slot, and every accepted
            // length sets fallback, so a later call for a longer length overrides only the longer
            // slots. Example: setValidator(2, v) makes lengths 2, 3 and 4+ use v while length 1
            // keeps the constructor matcher.
            switch( length )
            {
                case 2:
                    this.second = validator;
                case 3:
                    this.third = validator;
                case 4:
                    break;
                default:
                    throw new IllegalArgumentException("Invalid validator length: " + length);
            }
            fallback = validator;
            return this;
        }

        /**
         * Return a matcher for the text length.
         *
         * @param length the length of the parsed token
         * @return the resulting matcher
         */
        public Matcher2 getValidator( int length )
        {
            switch( length )
            {
                case 1:
                    return first;
                case 2:
                    return second;
                case 3:
                    return third;
            }
            return fallback;
        }

    }

    private static class PatternNode {
        private String             text;

        private Matcher2           matcher;

        private PatternNode        previous;

        private List<PatternNode> children;

        /**
         * Create new pattern node.
         *
         * @param text the text pattern for this node
         * @param matcher the matcher to execute for this pattern
         */
        public PatternNode( String text, Matcher2 matcher )
        {
            this.text = text;
            this.matcher = matcher;
        }

        public boolean isComplete()
        {
            // A node is complete when a pattern may end here, that is, when it is a leaf or
            // endOfPattern is among its children.
            return children == null || children.contains(endOfPattern);
        }

        public PatternNode addChild( PatternNode child )
        {
            if( children == null )
            {
                children = new ArrayList<>();
            }
            else
            {
                // check for reusable nodes
                for( PatternNode old : children )
                {
                    // Nodes are shared when matcher identity and text are equal, which turns all
                    // patterns into one prefix tree; a pattern that is a prefix of another
                    // therefore ends on a node that has both endOfPattern and further children.
                    if( old.matcher == child.matcher && old.text.equals(child.text) )
                    {
                        // lets use the old one
                        return old;
                    }
                }
            }
            child.previous = this;
            children.add(child);
            return child;
        }

        @Override
        public String toString()
        {
            List<String> texts = new ArrayList<>();
            PatternNode pn = this;
            while( pn != null )
            {
                texts.add(pn.text);
                pn = pn.previous;
            }
            Collections.reverse(texts);
            return texts.stream().collect(Collectors.joining(" "))
                + (!isComplete() ? " -> " : (children != null && children.size() > 1) ? " |>" : "");
        }
    }

    /**
     * Every matcher can validate match a string and apply the value to a calendar.
     */
    interface Matcher2 {

        /**
         * @return the kind of input this matcher processes, helps parser to choose right matcher in an ambigious
         *         situation
         */
        ValueKind getValueKind();

        /**
         * @param text to validate
         * @return the match state of the text for this element
         */
        MatchState matchPartial( String text );

        /**
         * Will check for a complete match
         *
         * @param text the text to validate
         * @param intText the text as number or <code>0</code> if not a numeric text
         * @param isPartial additional continuation of text characters are excepted
         * @return a result matching the text
         */
        MatchState validate( String text, int intText, boolean isPartial );

        /**
         * Process a token with this matcher.
         *
         * @param calendar the calendar to configure
         * @param text the text to process, can be <code>null</code>
         * @param intText the text as number or <code>0</code> if not a numeric text
         */
        void apply( CalendarBuilder calendar, String text, int intText );
    }

    static class ZoneMatcher extends NumberMatcher {

        private TrieNode zoneTrie = new TrieNode();

        /**
         * Create detector for zone offsets like +0200 or, if iso is <code>true</code>, +02
         *
         * @param iso if <code>true</code> the digit count is 2, otherwise 4
         */
        public ZoneMatcher( boolean iso )
        {
            // Offsets are validated as plain numbers: four digits from -1200 to 1200, or two
            // digits from -12 to 12 for the ISO form.
            super(Calendar.ZONE_OFFSET, iso ? 2 : 4, iso ? 2 : 4, iso ? -12 : -1200, iso ? 12 : 1200);
            zoneTrie = buildTrie(new String[] { "GMT", //
                                                "GMT+", //
                                                "GMT-", //
                                                "UTC", //
                                                "UTC+", //
                                                "UTC-", //
                                                "UT+", //
                                                "UT-", //
                                                "+", //
                                                "-" });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ValueKind getValueKind()
        {
            return ValueKind.both;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MatchState matchPartial( String text )
        {
            TrieNode startPos = zoneTrie;
            int index = 0;
            while( index < text.length() )
            {
                startPos = startPos.getChild(text.charAt(index));
                if( startPos == null )
                {
                    break;
                }
                index++;
            }
            // After a known prefix such as "GMT+" the remaining text may only be digits and
            // colons; whether the whole text is a valid zone is decided by ZoneId.of.
            if( startPos == null && index != text.length() )
            {
                // the index point to the non matching char, the rest must be the offset
                for( int i = index; i < text.length(); i++ )
                {
                    char ch = text.charAt(i);
                    if( Character.isDigit(ch) || ch == ':' )
                    {
                        continue;
                    }
                    // invalid char found
                    return MatchState.invalid;
                }
                // contains only digits and ':'
                try
                {
                    ZoneId.of(text);
                    // there still could be more zone digits
                    return MatchState.partial_and_valid;
                }
                catch( DateTimeException e )
                {
                    return MatchState.partial;
                }
            }
            return MatchState.partial;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MatchState validate( String text, int intText, boolean isPartial )
        {
            // we have separate apply, so check with partial validate again
            return matchPartial(text);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void apply( CalendarBuilder calendar, String text, int intText )
        {
            // The parent apply runs against a throwaway builder, so only the ZoneId set next takes
            // effect.
            super.apply(new CalendarBuilder(), text, intText);
            calendar.setZone(ZoneId.of(text));
        }

    }

    /**
     * To be usable by parsing using zoneString[][] The format is for each String[]: [0] zone id [1] zone name [2] short
     * zone name [3] DST name [4] short DST name
     */
    static class ZoneNameMatcher implements Matcher2 {
        private TrieNode trie;

        private Matcher2 fallback;

        /**
         * @param zoneStrings the zone strings of the locale
         * @param fallback the matcher used if the text is no known zone name
         */
        public ZoneNameMatcher( String[][] zoneStrings, Matcher2 fallback )
        {
            this.fallback = fallback;
            trie = new TrieNode();

            // from Java 25 on, names starting with GMT+ or GMT- are skipped
            boolean skipCust = Version.getJavaVersion().getMajor() >= 25;

            for( String[] timeZone : zoneStrings )
            {
                for( int i = 0; i < timeZone.length; i++ )
                {
                    String zoneName = timeZone[i];
                    if( skipCust && (zoneName.startsWith("GMT+") || zoneName.startsWith("GMT-")) )
                    {
                        continue;
                    }
                    TrieNode node = addWord(trie, zoneName);
                    node.zoneName = timeZone[0];
                    // Entries 3 and 4 of a zone row are daylight saving names; the "+1" suffix
                    // carries that to CalendarBuilder.build.
                    if( i == 3 || i == 4 )
                    {
                        // add information that this is DST
                        node.zoneName += "+1";
                    }
                }
            }
        }

        private TrieNode findNode( String text )
        {
            TrieNode startPos = trie;
            int index = 0;
            while( index < text.length() )
            {
                startPos = startPos.getChild(text.charAt(index));
                if( startPos == null )
                {
                    return null;
                }
                index++;
            }
            return startPos;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ValueKind getValueKind()
        {
            return ValueKind.both;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MatchState matchPartial( String text )
        {
            TrieNode node = findNode(text);
            if( node == null )
            {
                return fallback.matchPartial(text);
            }
            if( node.terminal )
            {
                // A full name that is also a prefix of a longer name reports both states, so the
                // parser may keep reading.
                return node.children != null ? MatchState.partial_and_valid : MatchState.valid;
            }
            return MatchState.partial;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MatchState validate( String text, int intText, boolean isPartial )
        {
            // numeric values are handled by the fallback
            return fallback.validate(text, intText, isPartial);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void apply( CalendarBuilder calendar, String text, int intText )
        {
            TrieNode node = findNode(text);
            if( node != null )
            {
                calendar.setZoneName(node.zoneName);
            }
            else
            {
                fallback.apply(calendar, text, intText);
            }
        }
    }

    private static class ConstantMatcher implements Matcher2 {

        private String text;

        public ConstantMatcher( String text )
        {
            this.text = text;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ValueKind getValueKind()
        {
            return ValueKind.both;
        }

        @Override
        public MatchState matchPartial( String text )
        {
            return this.text.equals(text) ? MatchState.valid : MatchState.invalid;
        }

        @Override
        public MatchState validate( String text, int intText, boolean isPartial )
        {
            // partial information has failed, partial not possible
            return this.text.equals(text) ? MatchState.valid : MatchState.invalid;
        }

        @Override
        public void apply( CalendarBuilder calendar, String text, int intText )
        {
            // nothing needed
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(text);
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
            {
                return true;
            }
            if( obj instanceof ConstantMatcher )
            {
                ConstantMatcher other = (ConstantMatcher)obj;
                return Objects.equals(text, other.text);
            }
            return false;
        }

        @Override
        public String toString()
        {
            return "Constant '" + text + "'";
        }
    }

    private static class TwoDigitYearMatcher implements Matcher2 {

        /**
         * {@inheritDoc}
         */
        @Override
        public ValueKind getValueKind()
        {
            return ValueKind.numeric;
        }

        @Override
        public MatchState matchPartial( String text )
        {
            return MatchState.invalid;
        }

        @Override
        public MatchState validate( String text, int intText, boolean isPartial )
        {
            // A single digit may still become a two-digit year while more input can follow; the
            // final result needs exactly two digits.
            if( isPartial && text.length() < 2 )
            {
                return MatchState.partial;
            }
            return intText >= 0 && intText < 100 && text.length() == 2 ? MatchState.valid : MatchState.invalid;
        }

        @Override
        public void apply( CalendarBuilder calendar, String text, int intText )
        {
            // the year is placed between 80 years before and 19 years after the current year
            int year = new Date().getYear() + 1900;
            int majorYearShort = (year) % 100;
            int majorYear = (year / 100) * 100 + intText;
            if( majorYearShort > 80 )
            {
                if( intText < majorYearShort - 80 )
                {
                    majorYear += 100;
                }
            }
            else if( intText >= majorYearShort + 20 )
            {
                majorYear -= 100;
            }
            calendar.setField(Calendar.YEAR, majorYear);
        }
    }

    private static class NumberMatcher implements Matcher2 {

        private int minDigits;

        private int maxDigits;

        private int minValue;

        private int maxValue;

        private int field;

        private int offset;

        /**
         * Create new number matcher
         *
         * @param field the field this matcher set
         * @param minValue the smallest value
         * @param maxValue the greatest value
         */
        public NumberMatcher( int field, int minValue, int maxValue )
        {
            // The digit count is unbounded in practice (0 to 100) unless set explicitly.
            this(field, 0, 100, minValue, maxValue);
        }

        /**
         * Create new number matcher
         *
         * @param field the field this matcher set
         * @param minDigits the smallest needed digit count
         * @param maxDigits the greatest allowed digit count
         * @param minValue the smallest value
         * @param maxValue the greatest value
         */
        public NumberMatcher( int field, int minDigits, int maxDigits, int minValue, int maxValue )
        {
            this.field = field;
            this.minDigits = minDigits;
            this.maxDigits = maxDigits;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        /**
         * Set a value added to parsed value.
         *
         * @param offset value to be added to the parsed value
         * @return this instance
         */
        public NumberMatcher withOffset( int offset )
        {
            this.offset = offset;
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MatchState matchPartial( String text )
        {
            // Only a lone sign is a partial number; any other non-digit text is invalid.
            if( text.length() != 1 || (text.charAt(0) != '-' && text.charAt(0) != '+') )
            {
                return MatchState.invalid;
            }
            return MatchState.partial;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MatchState validate( String text, int intText, boolean isPartial )
        {
            int len = text.length();
            boolean minus = len > 0 && (text.charAt(0) == '-' || text.charAt(0) == '+');
            if( minus )
            {
                // only a sign, no digits
                if( --len == 0 )
                {
                    return isPartial ? MatchState.partial : MatchState.invalid;
                }
            }
            // A value or digit count above the maximum can never become valid by adding digits.
            if( intText > maxValue || len > maxDigits )
            {
                return MatchState.invalid;
            }
            // A value below the minimum may still grow into range, for example "0" for a month
            // becomes "01" or "10".
            if( intText < minValue || len < minDigits )
            {
                return isPartial ? MatchState.partial : MatchState.invalid;
            }
            if( !isPartial )
            {
                return MatchState.valid;
            }
            // Example for month 1 to 12: "1" is valid but may continue, while "2" is final since
            // 20 exceeds 12.
            if( intText * 10 > maxValue || len + 1 > maxDigits )
            {
                // no more digits allowed
                return MatchState.valid;
            }
            return MatchState.partial_and_valid;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void apply( CalendarBuilder calendar, String text, int intText )
        {
            // The offset turns the 1-based month into Calendar's 0-based month and hour 24 of 'k'
            // into 23.
            calendar.setField(field, intText + offset);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ValueKind getValueKind()
        {
            return ValueKind.numeric;
        }

        @Override
        public String toString()
        {
            return "Number " + minValue + " to " + maxValue + ((minDigits > 0) ? ", " + minDigits + " digits" : "");
        }
    }

    private static class NameMatcher implements Matcher2 {

        private TrieNode trie;

        private int      field;

        private String   name;

        /**
         * Create a matcher that matches on names (this only use a trie to store the alternatives).
         *
         * @param field the field this matcher set, -1 to set no field
         * @param trie the trie to use
         * @param name a name for debugging
         * @see Calendar
         */
        public NameMatcher( int field, TrieNode trie, String name )
        {
            this.field = field;
            this.trie = trie;
            this.name = name;
        }

        private TrieNode findNode( String text )
        {
            TrieNode startPos = trie;
            int index = 0;
            while( index < text.length() )
            {
                startPos = startPos.getChild(text.charAt(index));
                if( startPos == null )
                {
                    return null;
                }
                index++;
            }
            return startPos;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ValueKind getValueKind()
        {
            return ValueKind.both;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MatchState matchPartial( String text )
        {
            TrieNode node = findNode(text);
            if( node == null )
            {
                return MatchState.invalid;
            }
            if( node.terminal )
            {
                return node.children != null ? MatchState.partial_and_valid : MatchState.valid;
            }
            return MatchState.partial;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MatchState validate( String text, int intText, boolean isPartial )
        {
            // we have separate apply, so check with partial validate again
            return matchPartial(text);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void apply( CalendarBuilder calendar, String text, int intText )
        {
            // Day names are matched for validation only and set no field, so a weekday cannot
            // contradict the date.
            if( field == -1 )
            {
                return;
            }
            TrieNode node = findNode(text);
            if( node == null )
            {
                // Can only be reached when apply gets text that matchPartial never accepted.
                throw new IllegalArgumentException("Inconsistent value: " + text);
            }
            calendar.setField(field, node.value);
        }

        @Override
        public String toString()
        {
            return "Node " + name;
        }
    }

    /**
     * Case insensitive trie node
     */
    private static class TrieNode {
        private HashMap<Character, TrieNode> children = null;

        private int                          value    = -1;

        private String                       zoneName = null;

        private boolean                      terminal = false;

        private TrieNode getOrCreateChild( char ch )
        {
            // Keys are folded to lower case, so matching ignores case even though words were
            // stored in both spellings.
            Character c = Character.valueOf(Character.toLowerCase(ch));
            if( children == null )
            {
                children = new HashMap<>();
            }

            TrieNode child = children.get(c);
            if( child == null )
            {
                child = new TrieNode();
                children.put(c, child);
            }
            return child;
        }

        private TrieNode getChild( char ch )
        {
            if( children == null )
            {
                return null;
            }
            Character c = Character.valueOf(Character.toLowerCase(ch));
            return children.get(c);
        }
    }

    static class CalendarBuilder {

        /**
         * The array size 17 equals Calendar.FIELD_COUNT; Integer.MIN_VALUE marks fields that were
         * never parsed.
         */
        private int[]  fields   = new int[17];

        private String zoneName;

        /**
         * Create a builder with no fields set
         */
        public CalendarBuilder()
        {
            Arrays.fill(fields, Integer.MIN_VALUE);
        }

        public void setField( int field, int value )
        {
            fields[field] = value;
        }

        public void setZoneName( String zoneName )
        {
            this.zoneName = zoneName;
        }

        private ZoneId zoneId;

        public void setZone( ZoneId zoneId )
        {
            this.zoneId = zoneId;
        }

        /**
         * Will build the calendar.
         *
         * @param locale the locale to use, maybe <code>null</code> to use current thread locale
         * @param timeZone the fallback time zone to use, maybe <code>null</code>
         * @param fullText full text to parse, for error
         */
        public Calendar build( Locale locale, TimeZone timeZone, String fullText )
        {
            if( locale == null )
            {
                locale = ClientLocale.getThreadLocale();
            }
            if( timeZone == null )
            {
                timeZone = TimeZone.getDefault();
            }
            Calendar calendar = Calendar.getInstance(timeZone, locale);
            calendar.clear();
            if( fields[Calendar.HOUR] != Integer.MIN_VALUE )
            {
                // correct value depending of AM/PM
                fields[Calendar.HOUR] = fields[Calendar.HOUR] % 12;
            }
            for( int i = 0; i < fields.length; i++ )
            {
                if( fields[i] != Integer.MIN_VALUE )
                {
                    calendar.set(i, fields[i]);
                }
            }

            // validate day
            if( fields[Calendar.MONTH] != Integer.MIN_VALUE
                && calendar.get(Calendar.MONTH) != fields[Calendar.MONTH] )
            {
                throw new IllegalArgumentException("The date/time '" + fullText
                    + "' has a recognized format but the day value is too large for the month");
            }

            if( zoneName != null || zoneId != null )
            {
                TimeZone tz;
                boolean isDST = false;
                if( zoneName != null )
                {
                    // a "+1" suffix marks a DST zone name
                    isDST = zoneName.endsWith("+1");
                    if( isDST )
                    {
                        zoneName = zoneName.substring(0, zoneName.length() - 2);
                    }
                    tz = TimeZone.getTimeZone(zoneName);
                }
                else
                {
                    tz = TimeZone.getTimeZone(zoneId);
                }
                // The fields were set in the fallback zone; shifting by the difference to the
                // parsed zone's offset keeps the wall clock values but reinterprets them in that
                // zone. Example: a fallback offset of +1h and a parsed offset of 0 subtract one
                // hour from the instant.
                int pastOffset = calendar.getTimeZone().getOffset(calendar.getTime().getTime());
                int currentOffset = tz.getRawOffset() + (isDST ? tz.getDSTSavings() : 0);
                calendar.setTimeZone(tz);
                // offset the date by the difference in timezones
                calendar.add(Calendar.MILLISECOND, pastOffset - currentOffset);
            }
            return calendar;
        }
    }
}
