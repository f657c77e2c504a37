/*
 * Writes the meta.xml entry of the archive from a DocumentMetaData. XmlPart.write opens the entry
 * and the office:document-meta root element, then calls writeContent, which adds the namespace
 * attributes and one office:meta element. Title, subject, description, author and keyword elements
 * are written only when their value is present. The two date elements and the generator element
 * are written unconditionally.
 */
package com.inet.report.renderer.od.base;

import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.opendocument.ColorBlend;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Create the tiny meta.xml with document information (title, creator, ect.)
 */
public class MetaPart extends XmlPart {

    /**
     * Source of every value written; assigned only in the constructor and read on each write.
     */
    @Nonnull
    private DocumentMetaData metaData;

    public MetaPart(@Nonnull ZipArchiveOutput archive, @Nonnull DocumentMetaData metaData) {
        // XmlPart.write uses the entry name and root element given here and wraps the output of
        // writeContent in that root.
        super(archive, "meta.xml", "office:document-meta");
        this.metaData = metaData;
    }

    @Override
    protected void writeContent(@Nonnull FastXmlUtf8Writer xmlWriter, @Nonnull DiskBufferedOutputStream out)
            throws ReportException, IOException {
        // Root node attributes
        xmlWriter.writeAttribute("xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
        // These attributes go onto the root start tag that XmlPart.write has just opened, so they
        // must come before office:meta is started.
        xmlWriter.writeAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
        xmlWriter.writeAttribute("xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0");
        xmlWriter.writeAttribute("office:version", "1.4");

        // Meta node
        xmlWriter.writeStartElement("office:meta");

        // Title
        String title = metaData.getTitle();
        if (title != null) {
            xmlWriter.writeStartElement("dc:title");
            xmlWriter.writeCharacters(title);
            xmlWriter.writeEndElement();
        }

        // Subject
        String subject = metaData.getSubject();
        if (subject != null) {
            xmlWriter.writeStartElement("dc:subject");
            xmlWriter.writeCharacters(subject);
            xmlWriter.writeEndElement();
        }

        // Description
        String comments = metaData.getComments();
        if (comments != null) {
            xmlWriter.writeStartElement("dc:description");
            xmlWriter.writeCharacters(comments);
            xmlWriter.writeEndElement();
        }

        // Initial creator
        String author = metaData.getAuthor();
        // One author value fills both meta:initial-creator and dc:creator.
        if (author != null) {
            xmlWriter.writeStartElement("meta:initial-creator");
            xmlWriter.writeCharacters(author);
            xmlWriter.writeEndElement();

            xmlWriter.writeStartElement("dc:creator");
            xmlWriter.writeCharacters(author);
            xmlWriter.writeEndElement();
        }

        // Date
        String date = ColorBlend.formatIsoDate(metaData.getPrintTime());
        xmlWriter.writeStartElement("meta:creation-date");
        xmlWriter.writeCharacters(date);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("dc:date");
        xmlWriter.writeCharacters(date);
        xmlWriter.writeEndElement();

        // Keywords
        String keyWords = metaData.getKeyWords();
        // A comma list is split, trimmed and stripped of empty items, so " a, ,b" yields the
        // keywords "a" and "b".
        if (keyWords != null && !keyWords.isBlank()) {
            String[] keywordArray = keyWords.split(",");
            for (String kwd : keywordArray) {
                String keyword = kwd.trim();
                if (!keyword.isEmpty()) {
                    xmlWriter.writeStartElement("meta:keyword");
                    xmlWriter.writeCharacters(keyword);
                    xmlWriter.writeEndElement();
                }
            }
        }

        // Software generator
        String creator = metaData.getCreator();
        xmlWriter.writeStartElement("meta:generator");
        xmlWriter.writeCharacters(creator);
        xmlWriter.writeEndElement();

        // Closes office:meta; the root element is closed by XmlPart.write.
        xmlWriter.writeEndElement();
    }
}
