// Small working replacement for the utility library's SqlFunctions: checks whether an SQL statement is a plain query.
package com.inet.lib.util;

import java.util.Locale;

/**
 * Checks SQL statements that come from outside.
 */
public class SqlFunctions {

    /**
     * Checks whether a statement is anything else than a single SELECT (or WITH ... SELECT), CALL or
     * EXEC statement. Comments and quoted text are ignored; a second statement after a ';' or a
     * SELECT ... INTO is flagged.
     * @param sql the statement
     * @return true if the statement is not a safe query
     */
    public static boolean isRedFlagSQL( String sql ) {
        if( sql == null ) {
            return false;
        }
        String code = stripCommentsAndLiterals( sql ).trim();
        while( code.endsWith( ";" ) ) {
            code = code.substring( 0, code.length() - 1 ).trim();
        }
        if( code.isEmpty() ) {
            return false;
        }
        if( code.indexOf( ';' ) >= 0 ) {
            return true;
        }
        String upper = code.toUpperCase( Locale.ROOT );
        if( upper.startsWith( "{" ) ) {
            upper = upper.substring( 1 ).trim();
            if( upper.startsWith( "?" ) ) {
                upper = upper.substring( 1 ).trim();
                if( upper.startsWith( "=" ) ) {
                    upper = upper.substring( 1 ).trim();
                }
            }
        }
        while( upper.startsWith( "(" ) ) {
            upper = upper.substring( 1 ).trim();
        }
        String first = upper.split( "[\\s(]", 2 )[0];
        switch( first ) {
            case "SELECT":
            case "WITH":
                return upper.matches( "(?s).*\\b(INTO|INSERT|UPDATE|DELETE|MERGE|DROP|ALTER|CREATE|TRUNCATE|GRANT|REVOKE)\\b.*" );
            case "CALL":
            case "EXEC":
            case "EXECUTE":
                return false;
            default:
                return true;
        }
    }

    private static String stripCommentsAndLiterals( String sql ) {
        StringBuilder sb = new StringBuilder( sql.length() );
        int i = 0;
        int n = sql.length();
        while( i < n ) {
            char c = sql.charAt( i );
            if( c == '-' && i + 1 < n && sql.charAt( i + 1 ) == '-' ) {
                while( i < n && sql.charAt( i ) != '\n' ) {
                    i++;
                }
                sb.append( ' ' );
            } else if( c == '/' && i + 1 < n && sql.charAt( i + 1 ) == '*' ) {
                int end = sql.indexOf( "*/", i + 2 );
                i = end < 0 ? n : end + 2;
                sb.append( ' ' );
            } else if( c == '\'' || c == '"' || c == '`' || c == '[' ) {
                char close = c == '[' ? ']' : c;
                i++;
                while( i < n ) {
                    if( sql.charAt( i ) == close ) {
                        if( i + 1 < n && sql.charAt( i + 1 ) == close && close != ']' ) {
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    i++;
                }
                i++;
                sb.append( " x " );
            } else {
                sb.append( c );
                i++;
            }
        }
        return sb.toString();
    }
}
