// Small working replacement for the utility library's MarkDownParser: splits Markdown text into a flat list of tokens.
package com.inet.lib.markdown.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.lib.markdown.LinkMarkDownToken;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;

/**
 * Parses Markdown into a flat list of tokens: blocks (paragraphs, headings, lists, quotes, code
 * blocks, rules) as open and close marks around their inline content (text, emphasis, code, links,
 * images).
 */
public class MarkDownParser {

    private static final Pattern       HEADING = Pattern.compile( "^ {0,3}(#{1,6})(?:[ \\t]+(.*?))?(?:[ \\t]+#+)?[ \\t]*$" );

    private static final Pattern       HR      = Pattern.compile( "^ {0,3}([-*_])(?:[ \\t]*\\1){2,}[ \\t]*$" );

    private static final Pattern       FENCE   = Pattern.compile( "^ {0,3}(`{3,}|~{3,}).*$" );

    private static final Pattern       QUOTE   = Pattern.compile( "^ {0,3}> ?(.*)$" );

    private static final Pattern       ITEM    = Pattern.compile( "^( *)([-*+]|\\d{1,9}[.)])([ \\t]+(.*))?$" );

    private static final Pattern       URL     = Pattern.compile( "(?:https?://|www\\.)[^\\s<>\"]*[^\\s<>\".,;:!?)\\]]" );

    private final String               text;

    private final MarkDownParserOptions options;

    private List<MarkDownToken>        tokens;

    /**
     * Creates the parser.
     * @param text the Markdown text
     * @param options the options
     */
    public MarkDownParser( String text, MarkDownParserOptions options ) {
        this.text = text == null ? "" : text;
        this.options = options == null ? new MarkDownParserOptions() : options;
    }

    /**
     * Parses the text.
     * @return the tokens, a list that may be changed
     */
    public List<MarkDownToken> tokenize() {
        tokens = new ArrayList<>();
        String[] lines = text.replace( "\r\n", "\n" ).replace( '\r', '\n' ).split( "\n", -1 );
        List<String> list = new ArrayList<>( lines.length );
        for( String line : lines ) {
            list.add( line );
        }
        parseBlocks( list, true );
        return tokens;
    }

    private void add( MarkDownToken token ) {
        tokens.add( token );
    }

    private static boolean isBlank( String line ) {
        return line.trim().isEmpty();
    }

    private static boolean startsBlock( String line ) {
        return HEADING.matcher( line ).matches() || HR.matcher( line ).matches() || FENCE.matcher( line ).matches()
                        || QUOTE.matcher( line ).matches() || ITEM.matcher( line ).matches();
    }

    /**
     * Parses lines into blocks.
     * @param lines the lines
     * @param top true at the top level, where empty lines before a block may give hard breaks
     */
    private void parseBlocks( List<String> lines, boolean top ) {
        int i = 0;
        int n = lines.size();
        int empty = 0;
        while( i < n ) {
            String line = lines.get( i );
            if( isBlank( line ) ) {
                empty++;
                i++;
                continue;
            }
            if( top && options.isEmptyLine() ) {
                for( int k = 0; k < empty; k++ ) {
                    add( MarkDownTokenType.HardBreak );
                }
            }
            empty = 0;

            Matcher m;
            if( ( m = FENCE.matcher( line ) ).matches() ) {
                String fence = m.group( 1 );
                List<String> code = new ArrayList<>();
                i++;
                while( i < n && !lines.get( i ).trim().startsWith( fence ) ) {
                    code.add( lines.get( i ) );
                    i++;
                }
                i++;
                addCode( code );
            } else if( ( m = HEADING.matcher( line ) ).matches() ) {
                int level = m.group( 1 ).length();
                add( MarkDownTokenType.valueOf( "Heading" + level ) );
                parseInline( m.group( 2 ) == null ? "" : m.group( 2 ) );
                add( MarkDownTokenType.valueOf( "Heading" + level + "Close" ) );
                i++;
            } else if( HR.matcher( line ).matches() ) {
                add( MarkDownTokenType.HR );
                i++;
            } else if( QUOTE.matcher( line ).matches() ) {
                List<String> inner = new ArrayList<>();
                while( i < n && !isBlank( lines.get( i ) ) ) {
                    Matcher q = QUOTE.matcher( lines.get( i ) );
                    if( q.matches() ) {
                        inner.add( q.group( 1 ) );
                    } else if( !startsBlock( lines.get( i ) ) ) {
                        inner.add( lines.get( i ) );
                    } else {
                        break;
                    }
                    i++;
                }
                add( MarkDownTokenType.Blockquote );
                parseBlocks( inner, false );
                add( MarkDownTokenType.BlockquoteClose );
            } else if( ITEM.matcher( line ).matches() ) {
                i = parseList( lines, i );
            } else if( line.startsWith( "    " ) || line.startsWith( "\t" ) ) {
                List<String> code = new ArrayList<>();
                while( i < n && ( lines.get( i ).startsWith( "    " ) || lines.get( i ).startsWith( "\t" ) || isBlank( lines.get( i ) ) ) ) {
                    String l = lines.get( i );
                    code.add( l.startsWith( "\t" ) ? l.substring( 1 ) : l.length() >= 4 ? l.substring( 4 ) : "" );
                    i++;
                }
                while( !code.isEmpty() && isBlank( code.get( code.size() - 1 ) ) ) {
                    code.remove( code.size() - 1 );
                }
                addCode( code );
            } else {
                List<String> para = new ArrayList<>();
                while( i < n && !isBlank( lines.get( i ) ) && ( para.isEmpty() || !startsBlock( lines.get( i ) ) ) ) {
                    para.add( lines.get( i ) );
                    i++;
                }
                add( MarkDownTokenType.Paragraph );
                parseParagraphLines( para );
                add( MarkDownTokenType.ParagraphClose );
            }
        }
    }

    private void addCode( List<String> code ) {
        add( MarkDownTokenType.PreCode );
        for( int k = 0; k < code.size(); k++ ) {
            if( k > 0 ) {
                add( MarkDownTokenType.HardBreak );
            }
            if( !code.get( k ).isEmpty() ) {
                add( new ValueToken( MarkDownTokenType.Text, code.get( k ), code.get( k ) ) );
            }
        }
        add( MarkDownTokenType.PreCodeClose );
    }

    /**
     * Parses the lines of a paragraph: a line end is a soft break, or a hard break after two spaces or a backslash.
     * @param para the lines
     */
    private void parseParagraphLines( List<String> para ) {
        for( int k = 0; k < para.size(); k++ ) {
            String line = para.get( k );
            boolean hard = line.endsWith( "  " ) || line.endsWith( "\\" );
            String content = line.trim();
            if( content.endsWith( "\\" ) ) {
                content = content.substring( 0, content.length() - 1 );
            }
            parseInline( content );
            if( k < para.size() - 1 ) {
                add( hard ? MarkDownTokenType.HardBreak : MarkDownTokenType.SoftBreak );
            }
        }
    }

    /**
     * Parses a list that starts at the given line.
     * @param lines the lines
     * @param start the first line of the list
     * @return the index of the first line after the list
     */
    private int parseList( List<String> lines, int start ) {
        Matcher first = ITEM.matcher( lines.get( start ) );
        first.matches();
        int indent = first.group( 1 ).length();
        boolean ordered = Character.isDigit( first.group( 2 ).charAt( 0 ) );
        MarkDownTokenType open = ordered ? MarkDownTokenType.OrderedList : MarkDownTokenType.BulletList;
        add( new ValueToken( open, "", first.group( 2 ) + " " ) );
        int n = lines.size();
        int i = start;
        while( i < n ) {
            Matcher m = ITEM.matcher( lines.get( i ) );
            if( !m.matches() || m.group( 1 ).length() != indent || Character.isDigit( m.group( 2 ).charAt( 0 ) ) != ordered ) {
                break;
            }
            int contentIndent = indent + m.group( 2 ).length() + 1;
            List<String> item = new ArrayList<>();
            item.add( m.group( 4 ) == null ? "" : m.group( 4 ) );
            i++;
            while( i < n ) {
                String line = lines.get( i );
                if( isBlank( line ) ) {
                    // a blank line continues the item only if indented content follows
                    int next = i + 1;
                    while( next < n && isBlank( lines.get( next ) ) ) {
                        next++;
                    }
                    if( next < n && leadingSpaces( lines.get( next ) ) >= contentIndent ) {
                        item.add( "" );
                        i++;
                        continue;
                    }
                    break;
                }
                int lead = leadingSpaces( line );
                if( lead >= contentIndent ) {
                    item.add( line.substring( contentIndent ) );
                } else if( lead > indent && ITEM.matcher( line ).matches() ) {
                    item.add( line.substring( lead ) );
                } else if( !startsBlock( line ) ) {
                    item.add( line.trim() );
                } else {
                    break;
                }
                i++;
            }
            add( MarkDownTokenType.ListItem );
            parseItem( item );
            add( MarkDownTokenType.ListItemClose );
            // blank lines between items of the same list
            int next = i;
            while( next < n && isBlank( lines.get( next ) ) ) {
                next++;
            }
            if( next > i && next < n ) {
                Matcher nm = ITEM.matcher( lines.get( next ) );
                if( nm.matches() && nm.group( 1 ).length() == indent && Character.isDigit( nm.group( 2 ).charAt( 0 ) ) == ordered ) {
                    i = next;
                }
            }
        }
        add( ordered ? MarkDownTokenType.OrderedListClose : MarkDownTokenType.BulletListClose );
        return i;
    }

    /**
     * Parses the content of a list item: its leading text lines inline, the rest as blocks.
     * @param item the lines of the item
     */
    private void parseItem( List<String> item ) {
        List<String> textLines = new ArrayList<>();
        int k = 0;
        while( k < item.size() && !isBlank( item.get( k ) ) && ( k == 0 || !startsBlock( item.get( k ) ) ) ) {
            textLines.add( item.get( k ) );
            k++;
        }
        if( textLines.size() == 1 && startsBlock( textLines.get( 0 ) ) ) {
            parseBlocks( item, false );
            return;
        }
        parseParagraphLines( textLines );
        if( k < item.size() ) {
            parseBlocks( item.subList( k, item.size() ), false );
        }
    }

    private static int leadingSpaces( String line ) {
        int count = 0;
        for( int i = 0; i < line.length(); i++ ) {
            char c = line.charAt( i );
            if( c == ' ' ) {
                count++;
            } else if( c == '\t' ) {
                count += 4;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Parses inline content: emphasis, code, links, images and text.
     * @param s the text
     */
    private void parseInline( String s ) {
        StringBuilder buf = new StringBuilder();
        List<String> open = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while( i < n ) {
            char c = s.charAt( i );
            if( c == '\\' && i + 1 < n && isPunctuation( s.charAt( i + 1 ) ) ) {
                buf.append( s.charAt( i + 1 ) );
                i += 2;
                continue;
            }
            if( c == '`' ) {
                int ticks = run( s, i, '`' );
                String fence = s.substring( i, i + ticks );
                int end = s.indexOf( fence, i + ticks );
                if( end > 0 ) {
                    flush( buf );
                    add( MarkDownTokenType.Code );
                    String code = s.substring( i + ticks, end ).trim();
                    add( new ValueToken( MarkDownTokenType.Text, code, code ) );
                    add( MarkDownTokenType.CodeClose );
                    i = end + ticks;
                    continue;
                }
                buf.append( fence );
                i += ticks;
                continue;
            }
            if( c == '!' && i + 1 < n && s.charAt( i + 1 ) == '[' ) {
                int[] link = findLink( s, i + 1 );
                if( link != null ) {
                    flush( buf );
                    String url = linkTarget( s.substring( link[1] + 2, link[2] ) );
                    add( new LinkMarkDownToken( MarkDownTokenType.Image, url, s.substring( i, link[2] + 1 ) ) );
                    i = link[2] + 1;
                    continue;
                }
            }
            if( c == '[' ) {
                int[] link = findLink( s, i );
                if( link != null ) {
                    flush( buf );
                    String url = linkTarget( s.substring( link[1] + 2, link[2] ) );
                    add( new LinkMarkDownToken( MarkDownTokenType.Hyperlink, url, s.substring( i, link[2] + 1 ) ) );
                    parseInline( s.substring( i + 1, link[1] ) );
                    add( MarkDownTokenType.HyperlinkClose );
                    i = link[2] + 1;
                    continue;
                }
            }
            if( c == '<' ) {
                int end = s.indexOf( '>', i );
                if( end > 0 ) {
                    String inner = s.substring( i + 1, end );
                    if( inner.matches( "(?i)(https?|ftp|mailto):[^\\s]+" ) ) {
                        flush( buf );
                        addAutoLink( inner );
                        i = end + 1;
                        continue;
                    }
                }
            }
            if( options.isScanForHyperlinks() && ( c == 'h' || c == 'w' ) && ( i == 0 || !Character.isLetterOrDigit( s.charAt( i - 1 ) ) ) ) {
                Matcher m = URL.matcher( s );
                if( m.find( i ) && m.start() == i ) {
                    flush( buf );
                    String url = m.group();
                    addAutoLink( url.startsWith( "www." ) ? "http://" + url : url );
                    i = m.end();
                    continue;
                }
            }
            String mark = null;
            MarkDownTokenType type = null;
            if( ( c == '*' || c == '_' ) && i + 1 < n && s.charAt( i + 1 ) == c ) {
                mark = s.substring( i, i + 2 );
                type = MarkDownTokenType.Bold;
            } else if( c == '~' && i + 1 < n && s.charAt( i + 1 ) == '~' ) {
                mark = "~~";
                type = MarkDownTokenType.Strikethrough;
            } else if( c == '+' && i + 1 < n && s.charAt( i + 1 ) == '+' ) {
                mark = "++";
                type = MarkDownTokenType.Underline;
            } else if( c == '*' || ( c == '_' && ( i == 0 || !Character.isLetterOrDigit( s.charAt( i - 1 ) ) || open.contains( "_" ) ) ) ) {
                mark = String.valueOf( c );
                type = MarkDownTokenType.Italic;
            }
            if( mark != null ) {
                if( !open.isEmpty() && open.get( open.size() - 1 ).equals( mark ) ) {
                    flush( buf );
                    open.remove( open.size() - 1 );
                    add( MarkDownTokenType.valueOf( type.name() + "Close" ) );
                    i += mark.length();
                    continue;
                }
                int close = s.indexOf( mark, i + mark.length() );
                boolean followedBySpace = i + mark.length() >= n || Character.isWhitespace( s.charAt( i + mark.length() ) );
                if( close > i + mark.length() && !followedBySpace && !open.contains( mark ) ) {
                    flush( buf );
                    open.add( mark );
                    add( type );
                    i += mark.length();
                    continue;
                }
                buf.append( mark );
                i += mark.length();
                continue;
            }
            buf.append( c );
            i++;
        }
        flush( buf );
        for( int k = open.size() - 1; k >= 0; k-- ) {
            String mark = open.get( k );
            add( closeOf( mark ) );
        }
    }

    private static MarkDownTokenType closeOf( String mark ) {
        switch( mark ) {
            case "**":
            case "__":
                return MarkDownTokenType.BoldClose;
            case "~~":
                return MarkDownTokenType.StrikethroughClose;
            case "++":
                return MarkDownTokenType.UnderlineClose;
            default:
                return MarkDownTokenType.ItalicClose;
        }
    }

    private void addAutoLink( String url ) {
        add( new LinkMarkDownToken( MarkDownTokenType.Hyperlink, url, url ) );
        add( new ValueToken( MarkDownTokenType.Text, url, url ) );
        add( MarkDownTokenType.HyperlinkClose );
    }

    private void flush( StringBuilder buf ) {
        if( buf.length() > 0 ) {
            String t = buf.toString();
            add( new ValueToken( MarkDownTokenType.Text, t, t ) );
            buf.setLength( 0 );
        }
    }

    private static int run( String s, int i, char c ) {
        int k = i;
        while( k < s.length() && s.charAt( k ) == c ) {
            k++;
        }
        return k - i;
    }

    /**
     * Finds a link "[label](target)".
     * @param s the text
     * @param start the position of '['
     * @return the positions of '[', ']' and ')', or null
     */
    private static int[] findLink( String s, int start ) {
        int depth = 0;
        for( int k = start; k < s.length(); k++ ) {
            char c = s.charAt( k );
            if( c == '\\' ) {
                k++;
            } else if( c == '[' ) {
                depth++;
            } else if( c == ']' ) {
                depth--;
                if( depth == 0 ) {
                    if( k + 1 < s.length() && s.charAt( k + 1 ) == '(' ) {
                        int close = s.indexOf( ')', k + 2 );
                        return close < 0 ? null : new int[] { start, k, close };
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the URL of a link target, without a title in quotes and without angle brackets.
     * @param target the text between the parentheses
     * @return the URL
     */
    private static String linkTarget( String target ) {
        String t = target.trim();
        int space = t.indexOf( ' ' );
        if( space > 0 ) {
            t = t.substring( 0, space );
        }
        if( t.startsWith( "<" ) && t.endsWith( ">" ) ) {
            t = t.substring( 1, t.length() - 1 );
        }
        return t;
    }

    private static boolean isPunctuation( char c ) {
        return "\\`*_{}[]()#+-.!~<>|\"'".indexOf( c ) >= 0;
    }

    /**
     * A token with a text: a text token, or a list start with its marker.
     */
    private static class ValueToken implements MarkDownToken {

        private final MarkDownTokenType type;

        private final String            value;

        private final String            replaceText;

        ValueToken( MarkDownTokenType type, String value, String replaceText ) {
            this.type = type;
            this.value = value;
            this.replaceText = replaceText;
        }

        @Override
        public MarkDownTokenType getType() {
            return type;
        }

        @Override
        public String getReplaceText() {
            return replaceText;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
