// Stand-in for the platform's store maps: the conversion of values to bytes for the swapping stores.
package com.inet.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

import com.inet.classloader.ObjectStreams;

/**
 * Converts values of swapping stores to bytes and back; byte arrays are kept as they are.
 */
final class Serialization {

    private Serialization() {
        throw new IllegalStateException();
    }

    static byte[] toBytes( Object value ) {
        if( value instanceof byte[] ) {
            byte[] data = (byte[])value;
            byte[] result = new byte[data.length + 1];
            result[0] = 0;
            System.arraycopy( data, 0, result, 1, data.length );
            return result;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write( 1 );
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
            out.writeObject( value );
        } catch( IOException e ) {
            throw new UncheckedIOException( "Value can't be stored: " + e, e );
        }
        return bytes.toByteArray();
    }

    static Object fromBytes( byte[] data ) {
        if( data[0] == 0 ) {
            byte[] result = new byte[data.length - 1];
            System.arraycopy( data, 1, result, 0, result.length );
            return result;
        }
        try( ObjectStreams.CacheObjectInputStream in = new ObjectStreams.CacheObjectInputStream( new ByteArrayInputStream( data, 1, data.length - 1 ) ) ) {
            return in.readObject();
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        } catch( ClassNotFoundException e ) {
            throw new IllegalStateException( e );
        }
    }
}
