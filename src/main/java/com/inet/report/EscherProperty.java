package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * A property of the OPT escher record of a shape. Simple properties hold their value in the
 * 6 byte entry; complex properties hold the length there and append their data after all entries.
 */
public class EscherProperty implements Serializable {

    /**
     * The property types with their id and flags (0x4000: the value is a blip id, 0x8000: complex).
     */
    public enum EscherPropertyType {
        /** The index of the picture in the blip store. */
        PIB( 0x0104, 0x4000 ),
        /** The name of the picture, UTF-16 with a terminating zero. */
        PIBNAME( 0x0105, 0x8000 );

        private final int id;

        private final int flags;

        private EscherPropertyType( int id, int flags ) {
            this.id = id;
            this.flags = flags;
        }
    }

    private final EscherPropertyType type;

    private final int value;

    @Nullable
    private final byte[] complexData;

    /**
     * Creates a property.
     * 
     * @param type the property type
     * @param value the value, for complex properties the length of the data
     * @param complexData the data of a complex property, null for simple properties
     */
    public EscherProperty( EscherPropertyType type, int value, @Nullable byte[] complexData ) {
        this.type = type;
        this.value = value;
        this.complexData = complexData;
    }

    /**
     * Returns the id of the property, the order of the properties in the record.
     * 
     * @return the id
     */
    int getPropertyId() {
        return type.id;
    }

    /**
     * Returns whether the property has data after the entries.
     * 
     * @return true for a complex property
     */
    boolean isComplex() {
        // Both the complex flag and the data are needed; a PIBNAME without data writes only its 6
        // byte entry.
        return ( type.flags & 0x8000 ) != 0 && complexData != null;
    }

    /**
     * Writes the entry to the buffer and the data of a complex property to the complex stream.
     * 
     * @param buffer the buffer of the entries
     * @param complex the stream of the complex data, may be null if the property is simple
     */
    void write( MemoryStream buffer, @Nullable MemoryStream complex ) {
        // Id and flags share the first 2 bytes, e.g. PIB gives 0x0104 | 0x4000 = 0x4104 and
        // PIBNAME 0x8105; the 4 byte value follows.
        buffer.writeInversShort( type.id | type.flags );
        buffer.writeInverseInt( value );
        if( isComplex() && complex != null ) {
            // The data goes to a separate stream, since complex data follows all entries of the
            // record.
            complex.write( complexData, 0, complexData.length );
        }
    }
}
