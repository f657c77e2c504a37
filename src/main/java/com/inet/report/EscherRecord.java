package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;

/**
 * The header of an escher record in the MsoDrawing records of the Excel export: version and
 * instance, record type and length of the data that follows.
 */
class EscherRecord implements Serializable {

    /**
     * The escher record types with their record id and version.
     */
    enum EscherRecordType {
        /**
         * Containers use version 0xF; the other records use their own version.
         */
        DgContainer( 0xF002, 0xF ), Dg( 0xF008, 0 ), SpGrContainer( 0xF003, 0xF ), SpContainer( 0xF004, 0xF ), SpGr( 0xF009, 1 ),
        Sp( 0xF00A, 2 ), OPT( 0xF00B, 3 ), ClientAnchor( 0xF010, 0 ), ClientData( 0xF011, 0 );

        private final int id;

        private final int version;

        private EscherRecordType( int id, int version ) {
            this.id = id;
            this.version = version;
        }
    }

    private final EscherRecordType type;

    private final int instance;

    private final int length;

    /**
     * Creates a record with instance 0.
     * 
     * @param type the record type
     * @param length the length of the data following the header; containers are patched later
     */
    EscherRecord( EscherRecordType type, int length ) {
        this( type, 0, length );
    }

    /**
     * Creates a record.
     * 
     * @param type the record type
     * @param instance the instance value, e.g. the drawing id, the shape type or the property count
     * @param length the length of the data following the header
     */
    EscherRecord( EscherRecordType type, int instance, int length ) {
        this.type = type;
        this.instance = instance;
        this.length = length;
    }

    /**
     * Writes the 8 byte header, little endian.
     * 
     * @param buffer the buffer to write to
     */
    void write( MemoryStream buffer ) {
        // Version takes the low 4 bits and instance the upper 12, so instance must stay below
        // 0x1000; e.g. OPT with 2 properties gives (2 << 4) | 3 = 0x23.
        buffer.writeInversShort( ( instance << 4 ) | type.version );
        buffer.writeInversShort( type.id );
        // The length counts only the data after this 8 byte header.
        buffer.writeInverseInt( length );
    }
}
