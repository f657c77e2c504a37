// Small working replacement for the font library's font collection: one TrueType or OpenType file (a single
// face or a .ttc collection) whose faces are read with TTFont; the file content is loaded again when needed.
package com.inet.font.truetype;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A font file with one or more faces.
 */
public class FontCollection {

    private final File file;

    private final boolean type1;

    private final List<TTFont> faces = new ArrayList<>();

    private SoftReference<byte[]> data = new SoftReference<>( null );

    /**
     * Reads the faces of a font file.
     * @param file the TrueType, OpenType or collection file
     * @throws IOException if the file can not be read or is no font
     */
    public FontCollection( @Nonnull File file ) throws IOException {
        this.file = file;
        byte[] bytes = getData();
        int tag = TTFont.readInt( bytes, 0 );
        if( tag == 0x74746366 ) { // 'ttcf'
            int count = TTFont.readInt( bytes, 8 );
            for( int i = 0; i < count; i++ ) {
                faces.add( new TTFont( this, bytes, TTFont.readInt( bytes, 12 + 4 * i ) ) );
            }
        } else if( tag == 0x00010000 || tag == 0x4F54544F || tag == 0x74727565 ) { // 1.0, 'OTTO', 'true'
            faces.add( new TTFont( this, bytes, 0 ) );
        } else {
            throw new IOException( "No TrueType font: " + file );
        }
        type1 = faces.size() > 0 && faces.get( 0 ).hasTable( "CFF " ) && !faces.get( 0 ).hasTable( "glyf" );
    }

    /**
     * Returns true if the outlines are Type 1 (CFF) outlines instead of TrueType outlines.
     * @return true for CFF based OpenType fonts
     */
    public boolean isType1() {
        return type1;
    }

    /**
     * Returns the faces of this file.
     * @return the faces
     */
    public List<TTFont> getFaces() {
        return Collections.unmodifiableList( faces );
    }

    /**
     * Returns the file.
     * @return the file
     */
    public File getFile() {
        return file;
    }

    /**
     * Returns the content of the file; it is held softly and read again after it was collected.
     * @return the bytes of the file
     * @throws IOException if reading fails
     */
    synchronized byte[] getData() throws IOException {
        byte[] bytes = data.get();
        if( bytes == null ) {
            bytes = Files.readAllBytes( file.toPath() );
            data = new SoftReference<>( bytes );
        }
        return bytes;
    }
}
