package com.inet.report.config.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the elements, attributes and text of a data source configuration or driver style sheet
 * file. The prolog and comments are skipped; attribute values are kept as written, the store decodes
 * them.
 */
public class XmlParser
{

    /**
     * The parse state lives in fields, so one instance must not run two parses at the same time.
     */
    private String text;

    private int    pos;

    /**
     * Parses a UTF-8 document.
     *
     * @param is the document
     * @return the root element, null if the document has none
     * @throws IOException if the document can't be read or is not well-formed
     */
    public XmlElement parse( InputStream is ) throws IOException
    {
        // The whole document is read into memory. A UTF-8 byte order mark becomes one character
        // before the first '<', and skipMisc steps over it.
        text = new String( is.readAllBytes(), StandardCharsets.UTF_8 );
        pos = 0;
        // Anything after the root element is never read or checked.
        skipMisc();
        if( pos >= text.length() )
        {
            return null;
        }
        return parseElement();
    }

    /**
     * Skips white space, text, the prolog, comments and doctype up to the next element or end tag.
     */
    private void skipMisc() throws IOException
    {
        while( pos < text.length() )
        {
            // The comment test must come before the plain "<!" test. Otherwise a comment would end
            // at its first '>' instead of at "-->".
            if( text.startsWith( "<?", pos ) )
            {
                pos = end( "?>" );
            }
            else if( text.startsWith( "<!--", pos ) )
            {
                pos = end( "-->" );
            }
            else if( text.startsWith( "<!", pos ) )
            {
                pos = end( ">" );
            }
            else if( text.charAt( pos ) == '<' )
            {
                return;
            }
            else
            {
                pos++;
            }
        }
    }

    /**
     * Returns the index just after the token, searching from pos. A missing token is a parse
     * error, not the end of the input.
     */
    private int end( String token ) throws IOException
    {
        int idx = text.indexOf( token, pos );
        if( idx < 0 )
        {
            throw new IOException( "Missing '" + token + "' for the markup at " + pos );
        }
        return idx + token.length();
    }

    private XmlElement parseElement() throws IOException
    {
        // The caller has positioned pos on the '<' of a start tag.
        pos++; // '<'
        XmlElement element = new XmlElement( name() );
        for( ;; )
        {
            skipSpace();
            if( text.startsWith( "/>", pos ) )
            {
                pos += 2;
                return element;
            }
            if( text.startsWith( ">", pos ) )
            {
                pos++;
                break;
            }
            // A name runs up to white space, '=', '/' or '>'.
            String attribute = name();
            skipSpace();
            expect( '=' );
            skipSpace();
            char quote = text.charAt( pos );
            if( quote != '"' && quote != '\'' )
            {
                throw new IOException( "Missing quote of attribute " + attribute + " at " + pos );
            }
            pos++;
            // The value ends at the next quote of the same kind, so the other quote kind may
            // appear inside. Entities are not decoded.
            int close = text.indexOf( quote, pos );
            if( close < 0 )
            {
                throw new IOException( "Unterminated value of attribute " + attribute );
            }
            element.setAttribute( attribute, text.substring( pos, close ) );
            pos = close + 1;
        }
        for( ;; )
        {
            // Text before the next tag is stored even when it is only white space. getValue trims
            // it later.
            int textStart = pos;
            int nextTag = text.indexOf( '<', pos );
            if( nextTag > textStart )
            {
                element.appendValue( text.substring( textStart, nextTag ) );
            }
            if( nextTag >= 0 )
            {
                pos = nextTag;
                // CDATA must be handled before skipMisc. That method would treat "<![CDATA[" as a
                // declaration and skip only to its first '>', losing the text.
                if( text.startsWith( "<![CDATA[", pos ) )
                {
                    int close = end( "]]>" );
                    // 9 is the length of "<![CDATA[" and 3 is the length of "]]>". For example,
                    // "<![CDATA[x]]>" adds "x".
                    element.appendValue( text.substring( pos + 9, close - 3 ) );
                    pos = close;
                    continue;
                }
                // A comment splits the text but adds nothing. The text on both sides is appended
                // as separate runs.
                if( text.startsWith( "<!--", pos ) )
                {
                    pos = end( "-->" );
                    continue;
                }
            }
            // This also skips processing instructions inside the content. If no '<' is left, it
            // runs to the end and the missing end tag is reported.
            skipMisc();
            if( pos >= text.length() )
            {
                throw new IOException( "Missing end tag of " + element.getName() );
            }
            if( text.startsWith( "</", pos ) )
            {
                pos += 2;
                String endName = name();
                // End tags must match the start tag exactly, including case.
                if( !endName.equals( element.getName() ) )
                {
                    throw new IOException( "End tag " + endName + " does not match " + element.getName() );
                }
                skipSpace();
                expect( '>' );
                return element;
            }
            // Each level of nesting adds one level of recursion.
            element.getChildren().add( parseElement() );
        }
    }

    private String name() throws IOException
    {
        int start = pos;
        while( pos < text.length() && !Character.isWhitespace( text.charAt( pos ) ) && "=/>".indexOf( text.charAt( pos ) ) < 0 )
        {
            pos++;
        }
        if( start == pos )
        {
            throw new IOException( "Missing name at " + pos );
        }
        return text.substring( start, pos );
    }

    private void skipSpace()
    {
        while( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) )
        {
            pos++;
        }
    }

    private void expect( char c ) throws IOException
    {
        if( pos >= text.length() || text.charAt( pos ) != c )
        {
            throw new IOException( "Expected '" + c + "' at " + pos );
        }
        pos++;
    }
}
