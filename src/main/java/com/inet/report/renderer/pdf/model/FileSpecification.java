package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Specifies an embedded file stream.
 */
public class FileSpecification extends PdfStructure implements NameTree.NameEntry
{
    /**
     * Standard: <code>Alternative</code>
     */
    public enum AFRelationship
    {
        /**
         * Data relationship
         */
        Data,
        /**
         * Alternative relationship
         */
        Alternative
    }

    @Nonnull
    private String filename;

    private String description;

    private EmbeddedFileStream embeddedFile;

    /**
     * Stays Alternative when null is passed to the constructor.
     */
    private AFRelationship relationship = AFRelationship.Alternative;

    @Override
    public @Nonnull String getName()
    {
        return filename;
    }

    /**
     * @param embeddedFile embedded file
     * @param filename filename
     * @param description optional description
     * @param relationship optional relationship (standard: {@link AFRelationship#Alternative})
     */
    public FileSpecification( PdfContext context, @Nonnull EmbeddedFileStream embeddedFile, @Nonnull String filename,
            @Nullable String description, @Nullable AFRelationship relationship )
    {
        super( context, StorageType.INDIRECT );
        this.embeddedFile = embeddedFile;
        this.filename = filename;
        this.description = description;
        if( relationship != null )
            this.relationship = relationship;
    }

    @Override
    public void writeValue( MemoryStream os )
    {
        // As a name-tree value this object is written as an indirect reference.
        os.write( getReferenceBytes() );
    }

    @Override
    protected void writeDictBody( MemoryStream os )
    {
        os.writeASCII( "\n/Type /Filespec" ); //$NON-NLS-1$
        os.writeASCII( "\n/F " ); //$NON-NLS-1$
        // Written as PDF text strings (ASCII or UTF-16BE with BOM). /F and /UF get the same bytes.
        StreamWriter.writeString( toTextString( filename ), os, getObjectNumber(), getDocument() );
        os.writeASCII( "\n/UF " ); //$NON-NLS-1$
        StreamWriter.writeString( toTextString( filename ), os, getObjectNumber(), getDocument() );
        // A null or empty description leaves out /Desc.
        if( description != null && !description.isEmpty() )
        {
            os.writeASCII( "\n/Desc " );
            StreamWriter.writeString( toTextString( description ), os, getObjectNumber(), getDocument() );
        }
        // The enum constant's name is written as the PDF name, so renaming a constant changes the
        // output.
        os.writeASCII( "\n/AFRelationship /" + relationship + " " ); //$NON-NLS-1$
        os.writeASCII( "\n/EF <<" ); //$NON-NLS-1$
        os.writeASCII( "\n/F " ); //$NON-NLS-1$
        // /EF /F points to the embedded file stream.
        os.write( embeddedFile.getReferenceBytes() );
        os.writeASCII( ">> " ); //$NON-NLS-1$
    }

    /**
     * Encodes the text as a PDF text string: ASCII if possible, else UTF-16BE with byte order mark.
     * @param text the text
     * @return the bytes of the text string
     */
    private static byte[] toTextString( String text )
    {
        for( int i = 0; i < text.length(); i++ )
        {
            if( text.charAt( i ) > 0x7E )
            {
                return text.getBytes( StandardCharsets.UTF_16 );
            }
        }
        return text.getBytes( StandardCharsets.US_ASCII );
    }

}
