package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentMetaData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes the document properties of the package: "docProps/core.xml" with title, author, subject,
 * keywords, comments and dates of the report, "docProps/app.xml" with the sheets, and the package
 * relationships "_rels/.rels" that lead to the workbook and to both property parts.
 */
class DocPropsPart
{
    private final XmlWriter writer;

    /**
     * @param writer the writer of the workbook
     */
    DocPropsPart( XmlWriter writer )
    {
        this.writer = writer;
    }

    /**
     * Writes the three parts.
     *
     * @throws ReportException if writing fails
     */
    void write() throws ReportException
    {
        writeCore();
        writeApp();
        writeRelations();
    }

    private void writeCore()
    {
        DocumentMetaData metaData = writer.getMetaData();
        // Every part goes through the same steps: beginPart, the declaration, one root element,
        // endElement, closePart and finishDocument.
        writer.beginPart( "docProps/core.xml" );
        writer.writeXmlDeclaration();
        writer.startElement( "cp:coreProperties" );
        writer.attribute( "xmlns:cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties" );
        writer.attribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        writer.attribute( "xmlns:dcterms", "http://purl.org/dc/terms/" );
        // The xsi namespace is needed for the xsi:type attribute of the date elements.
        writer.attribute( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
        writeText( "dc:title", metaData.getTitle() );
        writeText( "dc:subject", metaData.getSubject() );
        writeText( "dc:creator", metaData.getAuthor() );
        writeText( "cp:keywords", metaData.getKeyWords() );
        writeText( "dc:description", metaData.getComments() );
        // Without a print time, neither created nor modified is written.
        Date printTime = metaData.getPrintTime();
        if( printTime != null )
        {
            // The literal 'Z' is only correct because the format is set to UTC on the next line;
            // for example, 14:05:09 at UTC+2 is written as 12:05:09Z.
            SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
            format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
            String time = format.format( printTime );
            // Created and modified both get the print time.
            writer.startElement( "dcterms:created" );
            writer.attribute( "xsi:type", "dcterms:W3CDTF" );
            writer.writeText( time );
            writer.endElement();
            writer.startElement( "dcterms:modified" );
            writer.attribute( "xsi:type", "dcterms:W3CDTF" );
            writer.writeText( time );
            writer.endElement();
        }
        writer.endElement();
        writer.closePart();
        writer.finishDocument();
    }

    private void writeApp()
    {
        writer.beginPart( "docProps/app.xml" );
        writer.writeXmlDeclaration();
        writer.startElement( "Properties" );
        writer.attribute( "xmlns", "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties" );
        writer.attribute( "xmlns:vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes" );
        writer.startElement( "DocSecurity" );
        writer.writeText( "0" );
        writer.endElement();
        writer.startElement( "ScaleCrop" );
        writer.writeText( "false" );
        writer.endElement();
        writer.endElement();
        writer.closePart();
        writer.finishDocument();
    }

    private void writeRelations()
    {
        writer.beginPart( "_rels/.rels" );
        writer.writeXmlDeclaration();
        writer.startElement( "Relationships" );
        writer.attribute( "xmlns", "http://schemas.openxmlformats.org/package/2006/relationships" );
        // The ids only need to be unique within this relationships part; the targets are relative
        // to the package root.
        writeRelation( "rId1", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", "xl/workbook.xml" );
        writeRelation( "rId2", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties", "docProps/core.xml" );
        writeRelation( "rId3", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties", "docProps/app.xml" );
        writer.endElement();
        writer.closePart();
        writer.finishDocument();
    }

    private void writeRelation( String id, String type, String target )
    {
        writer.emptyElement( "Relationship" );
        writer.attribute( "Id", id );
        writer.attribute( "Type", type );
        writer.attribute( "Target", target );
    }

    /**
     * Writes an element with a text; an empty text writes nothing.
     */
    private void writeText( String element, String text )
    {
        // A null text is skipped as well, so missing metadata leaves no empty element.
        if( text == null || text.isEmpty() )
        {
            return;
        }
        writer.startElement( element );
        writer.writeText( text );
        writer.endElement();
    }
}
