// Small working replacement for the utility library's Json: writes objects as JSON and reads JSON into objects.
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.annotations.JsonExcludeNull;

/**
 * Writes objects as JSON and reads JSON into objects. Strings, numbers, booleans, enums, arrays,
 * collections and maps map to their JSON forms; other objects are written and read field by field
 * (static and transient fields excluded, {@link JsonExcludeNull} fields left out while null).
 */
public class Json {

    /**
     * Returns the JSON form of a value.
     * @param value the value
     * @return the JSON text
     */
    public String toJson( Object value ) {
        StringBuilder sb = new StringBuilder();
        toJson( value, sb );
        return sb.toString();
    }

    /**
     * Appends the JSON form of a value.
     * @param value the value
     * @param out the target, e.g. a StringBuilder or a Writer
     */
    public void toJson( Object value, Appendable out ) {
        try {
            write( value, out );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Writes the JSON form of a value as UTF-8.
     * @param value the value
     * @param out the target stream; it is flushed but not closed
     * @throws IOException if writing fails
     */
    public void toJson( Object value, OutputStream out ) throws IOException {
        Writer writer = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
        write( value, writer );
        writer.flush();
    }

    private void write( Object value, Appendable out ) throws IOException {
        if( value == null ) {
            out.append( "null" );
        } else if( value instanceof CharSequence || value instanceof Character ) {
            writeString( value.toString(), out );
        } else if( value instanceof Number || value instanceof Boolean ) {
            String s = value.toString();
            out.append( s.equals( "NaN" ) || s.endsWith( "Infinity" ) ? "null" : s );
        } else if( value instanceof Enum ) {
            writeString( ( (Enum<?>)value ).name(), out );
        } else if( value instanceof Map ) {
            out.append( '{' );
            boolean first = true;
            for( Map.Entry<?, ?> e : ( (Map<?, ?>)value ).entrySet() ) {
                if( !first ) {
                    out.append( ',' );
                }
                first = false;
                writeString( String.valueOf( e.getKey() ), out );
                out.append( ':' );
                write( e.getValue(), out );
            }
            out.append( '}' );
        } else if( value instanceof Collection ) {
            out.append( '[' );
            boolean first = true;
            for( Object o : (Collection<?>)value ) {
                if( !first ) {
                    out.append( ',' );
                }
                first = false;
                write( o, out );
            }
            out.append( ']' );
        } else if( value.getClass().isArray() ) {
            out.append( '[' );
            int len = Array.getLength( value );
            for( int i = 0; i < len; i++ ) {
                if( i > 0 ) {
                    out.append( ',' );
                }
                write( Array.get( value, i ), out );
            }
            out.append( ']' );
        } else {
            out.append( '{' );
            boolean first = true;
            for( Field field : fields( value.getClass() ) ) {
                Object fieldValue;
                try {
                    fieldValue = field.get( value );
                } catch( IllegalAccessException e ) {
                    throw new IllegalStateException( e );
                }
                if( fieldValue == null && field.isAnnotationPresent( JsonExcludeNull.class ) ) {
                    continue;
                }
                if( !first ) {
                    out.append( ',' );
                }
                first = false;
                writeString( field.getName(), out );
                out.append( ':' );
                write( fieldValue, out );
            }
            out.append( '}' );
        }
    }

    private static void writeString( String s, Appendable out ) throws IOException {
        out.append( '"' );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch( c ) {
                case '"':
                    out.append( "\\\"" );
                    break;
                case '\\':
                    out.append( "\\\\" );
                    break;
                case '\n':
                    out.append( "\\n" );
                    break;
                case '\r':
                    out.append( "\\r" );
                    break;
                case '\t':
                    out.append( "\\t" );
                    break;
                case '\b':
                    out.append( "\\b" );
                    break;
                case '\f':
                    out.append( "\\f" );
                    break;
                default:
                    // also escape the characters that could end a script block in HTML
                    if( c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029' ) {
                        out.append( String.format( "\\u%04x", Integer.valueOf( c ) ) );
                    } else {
                        out.append( c );
                    }
            }
        }
        out.append( '"' );
    }

    private static List<Field> fields( Class<?> clazz ) {
        List<Field> list = new ArrayList<>();
        for( Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass() ) {
            for( Field f : c.getDeclaredFields() ) {
                int mod = f.getModifiers();
                if( Modifier.isStatic( mod ) || Modifier.isTransient( mod ) || f.isSynthetic() ) {
                    continue;
                }
                f.setAccessible( true );
                list.add( f );
            }
        }
        return list;
    }

    /**
     * Reads JSON text into an object of the given type.
     * @param json the JSON text
     * @param type the type
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( String json, Class<T> type ) {
        return type.cast( box( type ).cast( new Reading( json, null ).readValue( type ) ) );
    }

    /**
     * Reads JSON from a UTF-8 stream into a map or collection with the given key and value types.
     * @param in the stream
     * @param type the map or collection type
     * @param keyType the key type of a map, the element type of a collection
     * @param valueType the value type of a map
     * @param <T> the type
     * @return the value
     * @throws IOException if reading fails
     */
    public <T> T fromJson( InputStream in, Class<T> type, Class<?> keyType, Class<?> valueType ) throws IOException {
        Type generic = new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return Map.class.isAssignableFrom( type ) ? new Type[] { keyType, valueType } : new Type[] { keyType };
            }

            @Override
            public Type getRawType() {
                return type;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
        String text = readAll( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
        return type.cast( new Reading( text, null ).readValue( generic ) );
    }

    /**
     * Reads JSON into an object of the given type.
     * @param reader the JSON source
     * @param type the type
     * @param resolver resolves the concrete types of fields, may be null
     * @param <T> the type
     * @return the value
     * @throws IOException if reading fails
     */
    public <T> T fromJson( Reader reader, Class<T> type, JsonTypeResolver resolver ) throws IOException {
        return type.cast( new Reading( readAll( reader ), resolver ).readValue( type ) );
    }

    private static String readAll( Reader reader ) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        for( int n; ( n = reader.read( buf ) ) > 0; ) {
            sb.append( buf, 0, n );
        }
        return sb.toString();
    }

    private static Class<?> box( Class<?> c ) {
        if( !c.isPrimitive() ) {
            return c;
        }
        return Array.get( Array.newInstance( c, 1 ), 0 ).getClass();
    }

    /**
     * The state of one read.
     */
    private static class Reading {

        private final String           s;

        private final JsonTypeResolver resolver;

        private int                    pos;

        Reading( String s, JsonTypeResolver resolver ) {
            this.s = s;
            this.resolver = resolver;
        }

        private IllegalArgumentException error( String msg ) {
            return new IllegalArgumentException( msg + " at position " + pos + " of JSON" );
        }

        private char peek() {
            while( pos < s.length() && Character.isWhitespace( s.charAt( pos ) ) ) {
                pos++;
            }
            if( pos >= s.length() ) {
                throw error( "Unexpected end" );
            }
            return s.charAt( pos );
        }

        private void expect( char c ) {
            if( peek() != c ) {
                throw error( "Expected '" + c + "'" );
            }
            pos++;
        }

        Object readValue( Type type ) {
            Class<?> raw = rawClass( type );
            char c = peek();
            if( c == 'n' && s.startsWith( "null", pos ) ) {
                pos += 4;
                return raw.isPrimitive() ? Array.get( Array.newInstance( raw, 1 ), 0 ) : null;
            }
            if( c == '{' ) {
                if( raw == Object.class || Map.class.isAssignableFrom( raw ) ) {
                    return readMap( type, raw );
                }
                return readObject( raw );
            }
            if( c == '[' ) {
                return readArray( type, raw );
            }
            if( c == '"' ) {
                return convertString( readString(), raw );
            }
            if( s.startsWith( "true", pos ) ) {
                pos += 4;
                return Boolean.TRUE;
            }
            if( s.startsWith( "false", pos ) ) {
                pos += 5;
                return Boolean.FALSE;
            }
            return convertNumber( readNumber(), raw );
        }

        private Map<Object, Object> readMap( Type type, Class<?> raw ) {
            Type keyType = String.class;
            Type valueType = Object.class;
            if( type instanceof ParameterizedType ) {
                Type[] args = ( (ParameterizedType)type ).getActualTypeArguments();
                keyType = args[0];
                valueType = args[1];
            }
            Map<Object, Object> map = newMap( raw );
            expect( '{' );
            if( peek() == '}' ) {
                pos++;
                return map;
            }
            while( true ) {
                peek();
                Object key = convertString( readString(), rawClass( keyType ) );
                expect( ':' );
                map.put( key, readValue( valueType ) );
                char c = peek();
                pos++;
                if( c == '}' ) {
                    return map;
                }
                if( c != ',' ) {
                    throw error( "Expected ',' or '}'" );
                }
            }
        }

        @SuppressWarnings( "unchecked" )
        private Map<Object, Object> newMap( Class<?> raw ) {
            if( raw.isInterface() || raw == Object.class || Modifier.isAbstract( raw.getModifiers() ) ) {
                return raw == HashMap.class ? new HashMap<>() : new LinkedHashMap<>();
            }
            try {
                return (Map<Object, Object>)raw.getDeclaredConstructor().newInstance();
            } catch( ReflectiveOperationException e ) {
                throw new IllegalArgumentException( "Can't create " + raw.getName(), e );
            }
        }

        private Object readObject( Class<?> raw ) {
            Object obj;
            try {
                java.lang.reflect.Constructor<?> cons = raw.getDeclaredConstructor();
                cons.setAccessible( true );
                obj = cons.newInstance();
            } catch( ReflectiveOperationException e ) {
                throw new IllegalArgumentException( "Can't create " + raw.getName(), e );
            }
            Map<String, Field> byName = new HashMap<>();
            for( Field f : fields( raw ) ) {
                byName.putIfAbsent( f.getName(), f );
            }
            expect( '{' );
            if( peek() == '}' ) {
                pos++;
                return obj;
            }
            while( true ) {
                peek();
                String name = readString();
                expect( ':' );
                Field field = byName.get( name );
                if( field == null ) {
                    readValue( Object.class );
                } else {
                    Type fieldType = field.getGenericType();
                    if( resolver != null ) {
                        fieldType = resolver.resolve( raw, name, fieldType );
                    }
                    try {
                        field.set( obj, readValue( fieldType ) );
                    } catch( IllegalAccessException e ) {
                        throw new IllegalStateException( e );
                    }
                }
                char c = peek();
                pos++;
                if( c == '}' ) {
                    return obj;
                }
                if( c != ',' ) {
                    throw error( "Expected ',' or '}'" );
                }
            }
        }

        @SuppressWarnings( "unchecked" )
        private Object readArray( Type type, Class<?> raw ) {
            Type elementType = Object.class;
            if( raw.isArray() ) {
                elementType = type instanceof GenericArrayType ? ( (GenericArrayType)type ).getGenericComponentType() : raw.getComponentType();
            } else if( type instanceof ParameterizedType ) {
                elementType = ( (ParameterizedType)type ).getActualTypeArguments()[0];
            }
            List<Object> list = new ArrayList<>();
            expect( '[' );
            if( peek() == ']' ) {
                pos++;
            } else {
                while( true ) {
                    list.add( readValue( elementType ) );
                    char c = peek();
                    pos++;
                    if( c == ']' ) {
                        break;
                    }
                    if( c != ',' ) {
                        throw error( "Expected ',' or ']'" );
                    }
                }
            }
            if( raw.isArray() ) {
                Object array = Array.newInstance( raw.getComponentType(), list.size() );
                for( int i = 0; i < list.size(); i++ ) {
                    Array.set( array, i, list.get( i ) );
                }
                return array;
            }
            if( raw == Object.class || raw.isInterface() || Modifier.isAbstract( raw.getModifiers() ) ) {
                return list;
            }
            try {
                Collection<Object> coll = (Collection<Object>)raw.getDeclaredConstructor().newInstance();
                coll.addAll( list );
                return coll;
            } catch( ReflectiveOperationException e ) {
                throw new IllegalArgumentException( "Can't create " + raw.getName(), e );
            }
        }

        private String readString() {
            if( s.charAt( pos ) != '"' ) {
                throw error( "Expected a string" );
            }
            pos++;
            StringBuilder sb = new StringBuilder();
            while( true ) {
                if( pos >= s.length() ) {
                    throw error( "Unterminated string" );
                }
                char c = s.charAt( pos++ );
                if( c == '"' ) {
                    return sb.toString();
                }
                if( c != '\\' ) {
                    sb.append( c );
                    continue;
                }
                char e = s.charAt( pos++ );
                switch( e ) {
                    case 'n':
                        sb.append( '\n' );
                        break;
                    case 'r':
                        sb.append( '\r' );
                        break;
                    case 't':
                        sb.append( '\t' );
                        break;
                    case 'b':
                        sb.append( '\b' );
                        break;
                    case 'f':
                        sb.append( '\f' );
                        break;
                    case 'u':
                        sb.append( (char)Integer.parseInt( s.substring( pos, pos + 4 ), 16 ) );
                        pos += 4;
                        break;
                    default:
                        sb.append( e );
                }
            }
        }

        private String readNumber() {
            int start = pos;
            while( pos < s.length() && "+-0123456789.eE".indexOf( s.charAt( pos ) ) >= 0 ) {
                pos++;
            }
            if( start == pos ) {
                throw error( "Unexpected character '" + s.charAt( pos ) + "'" );
            }
            return s.substring( start, pos );
        }

        @SuppressWarnings( { "unchecked", "rawtypes" } )
        private Object convertString( String value, Class<?> raw ) {
            if( raw == Object.class || raw == String.class || raw == CharSequence.class ) {
                return value;
            }
            if( raw == char.class || raw == Character.class ) {
                return Character.valueOf( value.isEmpty() ? '\0' : value.charAt( 0 ) );
            }
            if( raw.isEnum() ) {
                return Enum.valueOf( (Class<? extends Enum>)raw, value );
            }
            if( raw == boolean.class || raw == Boolean.class ) {
                return Boolean.valueOf( value );
            }
            return convertNumber( value, raw );
        }

        private Object convertNumber( String value, Class<?> raw ) {
            if( raw == int.class || raw == Integer.class ) {
                return Integer.valueOf( (int)Double.parseDouble( value ) );
            }
            if( raw == long.class || raw == Long.class ) {
                return value.matches( "-?\\d+" ) ? Long.valueOf( value ) : Long.valueOf( (long)Double.parseDouble( value ) );
            }
            if( raw == short.class || raw == Short.class ) {
                return Short.valueOf( (short)Double.parseDouble( value ) );
            }
            if( raw == byte.class || raw == Byte.class ) {
                return Byte.valueOf( (byte)Double.parseDouble( value ) );
            }
            if( raw == float.class || raw == Float.class ) {
                return Float.valueOf( value );
            }
            if( raw == String.class ) {
                return value;
            }
            if( raw == Object.class || raw == Number.class ) {
                if( value.matches( "-?\\d+" ) ) {
                    long l = Long.parseLong( value );
                    return l == (int)l ? (Object)Integer.valueOf( (int)l ) : (Object)Long.valueOf( l );
                }
            }
            return Double.valueOf( value );
        }

        private static Class<?> rawClass( Type type ) {
            if( type instanceof Class ) {
                return (Class<?>)type;
            }
            if( type instanceof ParameterizedType ) {
                return rawClass( ( (ParameterizedType)type ).getRawType() );
            }
            if( type instanceof GenericArrayType ) {
                return Array.newInstance( rawClass( ( (GenericArrayType)type ).getGenericComponentType() ), 0 ).getClass();
            }
            return Object.class;
        }
    }
}
