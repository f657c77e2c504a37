package com.inet.report.database.xml;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads JSON data as a stream of tree events. Objects are nodes; the elements of an array are nodes or leaves with the
 * name of the array; the root object is the node "root".
 */
class JsonEventReader extends TreeEventReader
{
    private final Reader        reader;

    /**
     * -2 means no character is buffered; -1 is the end of the input, as Reader.read returns it.
     */
    private int                 peek = -2;

    /** For each open object or array: the name of its elements, and whether it is an array. */
    private final Deque<Object[]> stack = new ArrayDeque<>();

    private String              name;

    private Object              value;

    private String              pendingName;

    private boolean             started;

    /**
     * Creates the reader.
     *
     * @param reader the JSON text
     */
    JsonEventReader( Reader reader )
    {
        this.reader = reader;
    }

    @Override
    String getName()
    {
        return name;
    }

    @Override
    Object getValue()
    {
        return value;
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }

    @Override
    int next() throws IOException
    {
        while( true ) {
            int ch = skipSpace();
            if( ch < 0 ) {
                return EOF;
            }
            if( !started ) {
                // Only the first value of the document gets the name "root", whether it is an
                // object, an array or a plain value.
                started = true;
                pendingName = "root";
            }
            switch( ch ) {
                case ',':
                    // A comma only separates elements; the next pass reads the following element.
                    read();
                    continue;
                case '}':
                case ']': {
                    read();
                    Object[] top = stack.pop();
                    if( Boolean.TRUE.equals( top[1] ) ) {
                        continue; // the end of an array is no node
                    }
                    // END carries the name of the object that closes, taken from the stack.
                    name = (String)top[0];
                    return END;
                }
                default:
            }
            String elementName = pendingName;
            pendingName = null;
            // pendingName is set only for the root. Inside an array, every element takes the
            // array's name, so "items": [{...},{...}] gives two nodes named "items".
            if( elementName == null && !stack.isEmpty() ) {
                Object[] top = stack.peek();
                if( Boolean.TRUE.equals( top[1] ) ) {
                    elementName = (String)top[0];
                } else {
                    // a member: "name" : value
                    elementName = readString();
                    if( skipSpace() != ':' ) {
                        throw new IOException( "':' expected after \"" + elementName + "\"" );
                    }
                    read();
                    // After the colon, ch is the first character of the member's value, which the
                    // switch below dispatches on.
                    ch = skipSpace();
                }
            }
            switch( ch ) {
                case '{':
                    read();
                    stack.push( new Object[] { elementName, Boolean.FALSE } );
                    name = elementName;
                    return START;
                case '[':
                    read();
                    stack.push( new Object[] { elementName, Boolean.TRUE } );
                    // An array gives no event of its own, only its elements do. So its closing
                    // bracket is skipped above.
                    continue;
                default:
                    name = elementName;
                    value = readValue();
                    return VALUE;
            }
        }
    }

    /**
     * Reads a string, a number, true, false or null.
     *
     * @return the value
     * @throws IOException if the value is not valid
     */
    private Object readValue() throws IOException
    {
        int ch = skipSpace();
        if( ch == '"' ) {
            return readString();
        }
        StringBuilder sb = new StringBuilder();
        // A bare token ends at a comma, a closing bracket, white space or the end of the input.
        while( ( ch = peek() ) >= 0 && ch != ',' && ch != '}' && ch != ']' && !Character.isWhitespace( ch ) ) {
            sb.append( (char)read() );
        }
        String token = sb.toString();
        switch( token ) {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "null":
                return null;
            default:
                try {
                    // "42" gives Long 42, and "1.5" or "1e3" gives a Double.
                    // "12345678901234567890" does not fit a long and becomes a BigDecimal.
                    if( token.indexOf( '.' ) < 0 && token.indexOf( 'e' ) < 0 && token.indexOf( 'E' ) < 0 ) {
                        try {
                            return Long.valueOf( token );
                        } catch( NumberFormatException e ) {
                            // a whole number beyond the range of a long is kept exactly
                            return new BigDecimal( token );
                        }
                    }
                    return Double.valueOf( token );
                } catch( NumberFormatException e ) {
                    throw new IOException( "Invalid JSON value: " + token, e );
                }
        }
    }

    /**
     * Reads a quoted string.
     *
     * @return the string
     * @throws IOException if the string is not valid
     */
    private String readString() throws IOException
    {
        if( skipSpace() != '"' ) {
            throw new IOException( "String expected" );
        }
        read();
        StringBuilder sb = new StringBuilder();
        while( true ) {
            int ch = read();
            if( ch < 0 ) {
                throw new IOException( "Unterminated string" );
            }
            if( ch == '"' ) {
                return sb.toString();
            }
            if( ch == '\\' ) {
                ch = read();
                switch( ch ) {
                    case 'n':
                        sb.append( '\n' );
                        break;
                    case 't':
                        sb.append( '\t' );
                        break;
                    case 'r':
                        sb.append( '\r' );
                        break;
                    case 'b':
                        sb.append( '\b' );
                        break;
                    case 'f':
                        sb.append( '\f' );
                        break;
                    case 'u':
                        char[] hex = new char[4];
                        for( int i = 0; i < 4; i++ ) {
                            hex[i] = (char)read();
                        }
                        sb.append( (char)Integer.parseInt( new String( hex ), 16 ) );
                        break;
                    default:
                        // Other escapes, such as \" \\ and \/, append the escaped character
                        // itself.
                        sb.append( (char)ch );
                }
            } else {
                sb.append( (char)ch );
            }
        }
    }

    /**
     * Skips white space.
     *
     * @return the next character, -1 at the end
     * @throws IOException if reading fails
     */
    private int skipSpace() throws IOException
    {
        int ch;
        while( ( ch = peek() ) >= 0 && Character.isWhitespace( ch ) ) {
            read();
        }
        return ch;
    }

    /**
     * Returns the next character without reading it.
     *
     * @return the character, -1 at the end
     * @throws IOException if reading fails
     */
    private int peek() throws IOException
    {
        // A one-character lookahead: the next character is read from the reader at most once until
        // read() consumes it.
        if( peek == -2 ) {
            peek = reader.read();
        }
        return peek;
    }

    /**
     * Reads the next character.
     *
     * @return the character, -1 at the end
     * @throws IOException if reading fails
     */
    private int read() throws IOException
    {
        int ch = peek();
        // Clears the buffer so that the next peek reads a new character.
        peek = -2;
        return ch;
    }
}
