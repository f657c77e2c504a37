/*
 * Writes the PDF document information dictionary from report meta data. Each text field (author,
 * creator, title, subject, keywords) is emitted only when it is non-null and non-empty. The print
 * time is written under both date keys. Every value passes through PdfStringWriter together with
 * this object's number and owning document, and each key token carries its own surrounding spaces
 * so the entries can simply be concatenated. The dictionary is stored as a direct object, not as a
 * separately numbered indirect one.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.Date;

/**
 * This class represents the PDF info dictionary.
 */
public class DocumentInfo extends PdfStructure
{

    /**
     * The document meta data.
     */
    private DocumentMetaData metaData;

    /**
     * Instantiates a new document info dictionary.
     *
     * @param context the context instance containing common data structures.
     * @param metaData the meta data for this document
     */
    protected DocumentInfo( PdfContext context, DocumentMetaData metaData ) {
        super( context, ObjectType.StorageType.DIRECT );
        this.metaData = metaData;
    }

    @Override
    protected void writeDictBody( MemoryStream os ) {
        String value;
        value = metaData.getAuthor();
        // An empty author is treated like a missing one, so no /Author key is written at all.
        if( value != null && value.length() > 0 ) {
            os.write( PdfTokens.authorKey );
            PdfStringWriter.writeString( FontUtils.getBytes( value ), os, getObjectNumber(), getDocument() );
        }
        value = metaData.getCreator();
        if( value != null && value.length() > 0 ) {
            // The creator value goes under /Producer, not /Creator.
            os.write( PdfTokens.producerKey );
            PdfStringWriter.writeString( FontUtils.getBytes( value ), os, getObjectNumber(), getDocument() );
        }
        Date date = metaData.getPrintTime(); // creation and modification date are the same
        // Unlike the text fields, both dates are written without any null or empty check.
        os.write( PdfTokens.creationDateKey );
        PdfStringWriter.writeDate( date, os, getObjectNumber(), getDocument() );
        os.write( PdfTokens.modDateKey );
        PdfStringWriter.writeDate( date, os, getObjectNumber(), getDocument() );

        value = metaData.getTitle();
        if( value != null && value.length() > 0 ) {
            os.write( PdfTokens.titleInfoKey );
            PdfStringWriter.writeString( FontUtils.getBytes( value ), os, getObjectNumber(), getDocument() );
        }
        value = metaData.getSubject();
        if( value != null && value.length() != 0 ) {
            os.write( PdfTokens.subjectKey );
            PdfStringWriter.writeString( FontUtils.getBytes( value ), os, getObjectNumber(), getDocument() );
        }
        // Same non-empty rule as the other text fields: an empty keyword string writes no
        // /Keywords entry.
        if( metaData.getKeyWords() != null && metaData.getKeyWords().length() > 0 ) {
            os.write( PdfTokens.keywordsKey );
            PdfStringWriter.writeString( FontUtils.getBytes( metaData.getKeyWords() ), os, getObjectNumber(), getDocument() );
        }
    }
}
