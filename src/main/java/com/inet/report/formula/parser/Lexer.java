package com.inet.report.formula.parser;

import com.inet.report.FormulaField;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the text of a formula into tokens, for the Crystal syntax and the Basic syntax.
 */
public class Lexer {

    /** the reserved words of the Crystal syntax */
    private static final java.util.Set<String> KEYWORDS = new java.util.HashSet<>( java.util.Arrays.asList( "if", "then", "else", "and",
                    "or", "not", "xor", "eqv", "imp", "in", "to", "_to", "to_", "_to_", "like", "startswith", "mod", "local", "global", "shared",
                    "numbervar", "currencyvar", "booleanvar", "datevar", "timevar", "stringvar", "datetimevar", "select", "case", "default",
                    "while", "do", "for", "step", "exit", "function", "upfrom", "upfrom_", "upto", "upto_" ) );

    /** the additional reserved words of the Basic syntax */
    private static final java.util.Set<String> BASIC_KEYWORDS = new java.util.HashSet<>( java.util.Arrays.asList( "dim", "as", "end",
                    "elseif", "next", "wend", "loop", "until", "is", "byval", "optional" ) );

    /**
     * Fixed at construction and decides how comments, apostrophes, line breaks, line continuations
     * and the extra reserved words are read.
     */
    private final boolean basic;

    private final boolean withComments;

    /**
     * The same list is cleared and refilled by each tokenize call, so a list returned earlier
     * changes when the lexer is reused.
     */
    private final List<Token> tokens = new ArrayList<>();

    /**
     * Creates a lexer.
     *
     * @param syntax the syntax, 1002 for the Basic syntax
     * @param withComments true to keep comments as tokens
     */
    public Lexer( int syntax, boolean withComments ) {
        this.basic = syntax == FormulaField.SYNTAX_BASIC;
        this.withComments = withComments;
    }

    /**
     * Returns the tokens read so far, also after an error.
     *
     * @return the tokens
     */
    public List<Token> getTokens() {
        return tokens;
    }

    /**
     * Split the formula into tokens. The last token has the type {@link Token#EOF}.
     *
     * @param text the formula
     * @return the tokens
     * @throws FormulaParserException if the text contains an invalid token, e.g. an unterminated string
     */
    public List<Token> tokenize( String text ) throws FormulaParserException {
        // Cleared first so that getTokens after an error holds only the tokens of this text, up to
        // the failing one.
        tokens.clear();
        // A null text yields a single EOF token at row 0, column 0.
        if( text == null ) {
            text = "";
        }
        int row = 0;
        int lineStart = 0;
        int i = 0;
        int len = text.length();
        while( i < len ) {
            char c = text.charAt( i );
            int start = i;
            // Column counts characters since the last line break and starts at 0; start is the
            // offset in the whole text.
            int column = i - lineStart;
            if( c == '\n' || c == '\r' ) {
                // A "\r\n" pair is one line break, so row grows by one and a NEWLINE token carries
                // both characters.
                if( c == '\r' && i + 1 < len && text.charAt( i + 1 ) == '\n' ) {
                    i++;
                }
                i++;
                // Only the Basic syntax gets NEWLINE tokens; in the Crystal syntax a line break
                // acts like whitespace.
                if( basic ) {
                    add( Token.NEWLINE, text.substring( start, i ), row, column, start );
                }
                row++;
                lineStart = i;
                continue;
            }
            if( Character.isWhitespace( c ) ) {
                i++;
                continue;
            }
            // Checked before identifiers because an underscore can also start a name.
            if( basic && c == '_' && isLineContinuation( text, i ) ) {
                // line continuation: skip up to and including the line break
                while( i < len && text.charAt( i ) != '\n' ) {
                    i++;
                }
                // Steps past the '\n' and counts the row, so later tokens keep correct positions
                // and no NEWLINE token is produced.
                i++;
                row++;
                lineStart = i;
                continue;
            }
            // Checked before strings because in the Basic syntax an apostrophe starts a comment,
            // while in the Crystal syntax it quotes a string. "rem" counts only as a whole word,
            // so "remainder" stays a name.
            if( (!basic && c == '/' && i + 1 < len && text.charAt( i + 1 ) == '/') || (basic && c == '\'')
                || (basic && isWord( text, i, "rem" )) ) {
                // Stops before the line break, so the break is still read and gives a NEWLINE
                // token in the Basic syntax.
                while( i < len && text.charAt( i ) != '\n' && text.charAt( i ) != '\r' ) {
                    i++;
                }
                if( withComments ) {
                    add( Token.COMMENT, text.substring( start, i ), row, column, start );
                }
                continue;
            }
            if( c == '"' || (c == '\'' && !basic) ) {
                StringBuilder value = new StringBuilder();
                i++;
                boolean closed = false;
                while( i < len ) {
                    char ch = text.charAt( i );
                    if( ch == c ) {
                        // A doubled quote character stays in the string and does not close it; the
                        // token text keeps the raw source including the quotes.
                        if( i + 1 < len && text.charAt( i + 1 ) == c ) {
                            value.append( c );
                            i += 2;
                            continue;
                        }
                        closed = true;
                        i++;
                        break;
                    }
                    // Strings may span lines; row and lineStart move along so later tokens get
                    // correct positions.
                    if( ch == '\n' ) {
                        row++;
                        lineStart = i + 1;
                    }
                    value.append( ch );
                    i++;
                }
                if( !closed ) {
                    throw error( text.substring( start ), row, column, start );
                }
                add( Token.STRING, text.substring( start, i ), row, column, start );
                continue;
            }
            // A date literal runs to the next '#' with no check of its content; the token text
            // keeps both '#'.
            if( c == '#' ) {
                int end = text.indexOf( '#', i + 1 );
                if( end < 0 ) {
                    throw error( text.substring( start ), row, column, start );
                }
                i = end + 1;
                add( Token.DATETIME, text.substring( start, i ), row, column, start );
                continue;
            }
            // A field reference runs to the first '}', braces included.
            if( c == '{' ) {
                int end = text.indexOf( '}', i + 1 );
                if( end < 0 ) {
                    throw error( text.substring( start ), row, column, start );
                }
                i = end + 1;
                add( Token.FIELD, text.substring( start, i ), row, column, start );
                continue;
            }
            // A leading dot followed by a digit, as in ".5", also starts a number.
            if( Character.isDigit( c ) || (c == '.' && i + 1 < len && Character.isDigit( text.charAt( i + 1 ) )) ) {
                i = scanNumber( text, i );
                add( Token.NUMBER, text.substring( start, i ), row, column, start );
                continue;
            }
            // The token text keeps the '$', e.g. "$12.50".
            if( c == '$' && i + 1 < len && (Character.isDigit( text.charAt( i + 1 ) ) || text.charAt( i + 1 ) == '.') ) {
                i = scanNumber( text, i + 1 );
                add( Token.CURRENCY, text.substring( start, i ), row, column, start );
                continue;
            }
            if( Character.isLetter( c ) || c == '_' ) {
                while( i < len && (Character.isLetterOrDigit( text.charAt( i ) ) || text.charAt( i ) == '_') ) {
                    i++;
                }
                // a trailing $ as in Left$ belongs to the name
                if( i < len && text.charAt( i ) == '$' ) {
                    i++;
                }
                String word = text.substring( start, i );
                // Locale.ROOT keeps the keyword match independent of the default locale, for
                // example the Turkish dotless i. The token keeps the original spelling.
                String lower = word.toLowerCase( java.util.Locale.ROOT );
                boolean keyword = KEYWORDS.contains( lower ) || (basic && BASIC_KEYWORDS.contains( lower ));
                add( keyword ? Token.KEYWORD : Token.IDENTIFIER, word, row, column, start );
                continue;
            }
            // Two-character operators are tried before single ones, so ":=" is not split into ':'
            // and '='. "=<" and "=>" give the same types as "<=" and ">=".
            if( i + 1 < len ) {
                String two = text.substring( i, i + 2 );
                int type = -1;
                switch( two ) {
                    case ":=":
                        type = Token.ASSIGN;
                        break;
                    case "<>":
                        type = Token.NOT_EQUAL;
                        break;
                    case "<=":
                    case "=<":
                        type = Token.LESS_EQUAL;
                        break;
                    case ">=":
                    case "=>":
                        type = Token.GREATER_EQUAL;
                        break;
                    default:
                }
                if( type >= 0 ) {
                    i += 2;
                    add( type, two, row, column, start );
                    continue;
                }
            }
            if( "+-*/\\^%&()[],;:=<>".indexOf( c ) >= 0 ) {
                i++;
                // The character itself is the token type, so '(' gives type 40.
                add( c, String.valueOf( c ), row, column, start );
                continue;
            }
            throw error( String.valueOf( c ), row, column, start );
        }
        // Always appended, also for an empty text. Its column counts from the start of the last
        // line.
        add( Token.EOF, "", row, len - lineStart, len );
        return tokens;
    }

    /**
     * True for an underscore that is at the start or after whitespace and is followed only by
     * spaces or tabs up to a line break or the end of the text.
     */
    private static boolean isLineContinuation( String text, int i ) {
        if( i > 0 && !Character.isWhitespace( text.charAt( i - 1 ) ) ) {
            return false;
        }
        int j = i + 1;
        while( j < text.length() && (text.charAt( j ) == ' ' || text.charAt( j ) == '\t') ) {
            j++;
        }
        return j >= text.length() || text.charAt( j ) == '\n' || text.charAt( j ) == '\r';
    }

    /**
     * Case-insensitive whole-word match: "Rem" and "REM" match, "remark" and "xrem" do not.
     */
    private static boolean isWord( String text, int i, String word ) {
        if( !text.regionMatches( true, i, word, 0, word.length() ) ) {
            return false;
        }
        if( i > 0 && (Character.isLetterOrDigit( text.charAt( i - 1 ) ) || text.charAt( i - 1 ) == '_') ) {
            return false;
        }
        int end = i + word.length();
        return end >= text.length() || !(Character.isLetterOrDigit( text.charAt( end ) ) || text.charAt( end ) == '_');
    }

    /**
     * Returns the end offset of the number. "12.5E+3" is read whole, and "7." keeps its dot. For
     * "7.x" only "7" is read, and for "2e" only "2", because an exponent needs a digit.
     */
    private static int scanNumber( String text, int i ) {
        int len = text.length();
        while( i < len && Character.isDigit( text.charAt( i ) ) ) {
            i++;
        }
        if( i + 1 < len && text.charAt( i ) == '.' && Character.isDigit( text.charAt( i + 1 ) ) ) {
            i++;
            while( i < len && Character.isDigit( text.charAt( i ) ) ) {
                i++;
            }
        } else if( i < len && text.charAt( i ) == '.' && (i + 1 >= len || !Character.isLetter( text.charAt( i + 1 ) )) ) {
            i++;
        }
        if( i + 1 < len && (text.charAt( i ) == 'e' || text.charAt( i ) == 'E')
            && (Character.isDigit( text.charAt( i + 1 ) ) || ((text.charAt( i + 1 ) == '-' || text.charAt( i + 1 ) == '+') && i + 2 < len && Character.isDigit( text.charAt( i + 2 ) ))) ) {
            i += 2;
            while( i < len && Character.isDigit( text.charAt( i ) ) ) {
                i++;
            }
        }
        return i;
    }

    private void add( int type, String text, int row, int column, int start ) {
        tokens.add( new Token( type, text, row, column, start ) );
    }

    /**
     * The token only carries the position into the exception. Lexer errors are never warnings.
     */
    private static FormulaParserException error( String text, int row, int column, int start ) {
        return FormulaParserException.create( ReportErrorCode.FormulaError, false, new Token( Token.IDENTIFIER, text, row, column, start ),
                                              new Object[] { text } );
    }
}
