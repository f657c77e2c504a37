package com.inet.report.translation;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Paragraph;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextPart;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translates the texts of a report. The fixed texts of the text elements are the keys of the translations: a text
 * part, or with the option "use paragraph" a whole paragraph, that has a translation is replaced by it.
 */
public class Translator {

    private final Engine engine;

    /**
     * Creates a translator for a report.
     * @param engine the engine of the report
     */
    public Translator( Engine engine ) {
        this.engine = engine;
    }

    /**
     * Returns the texts of the report that can be translated.
     * @param useParagraph true for the texts of whole paragraphs, false for the texts of the text parts
     * @return the texts, each once
     * @throws ReportException if the report can not be read
     */
    public String[] listLabels( boolean useParagraph ) throws ReportException {
        // The linked set drops repeated texts but keeps the order in which they are first found.
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        for( Paragraph paragraph : paragraphs() ) {
            if( useParagraph ) {
                String text = paragraphText( paragraph );
                // Paragraphs with only blanks are never offered as keys; lookup skips them in the
                // same way.
                if( !text.trim().isEmpty() ) {
                    labels.add( text );
                }
            } else {
                for( int j = 0; j < paragraph.getPartCount(); j++ ) {
                    Element part = paragraph.getPart( j );
                    if( part instanceof TextPart ) {
                        String text = ( (TextPart)part ).getText();
                        if( text != null && !text.trim().isEmpty() ) {
                            labels.add( text );
                        }
                    }
                }
            }
        }
        return labels.toArray( new String[labels.size()] );
    }

    /**
     * Replaces the texts of the report that have a translation.
     * @param bundle the translations
     * @param useParagraph true to translate whole paragraphs, false to translate the text parts
     * @throws ReportException if the report can not be changed
     */
    public void translate( ResourceBundle bundle, boolean useParagraph ) throws ReportException {
        for( Paragraph paragraph : paragraphs() ) {
            if( useParagraph ) {
                // The key is the concatenation of all text parts, built the same way as in
                // listLabels(true), so labels listed there match here.
                String translation = lookup( bundle, paragraphText( paragraph ) );
                if( translation != null ) {
                    // The whole translation goes into the first text part, and the other text
                    // parts are emptied. The paragraph text then equals the translation, and the
                    // first part's formatting applies to all of it. Parts that are not text stay.
                    boolean first = true;
                    for( int j = 0; j < paragraph.getPartCount(); j++ ) {
                        Element part = paragraph.getPart( j );
                        if( part instanceof TextPart ) {
                            ( (TextPart)part ).setText( first ? translation : "" );
                            first = false;
                        }
                    }
                }
            } else {
                for( int j = 0; j < paragraph.getPartCount(); j++ ) {
                    Element part = paragraph.getPart( j );
                    if( part instanceof TextPart ) {
                        // The part's text is used as it stands, untrimmed, so keys must match the
                        // labels of listLabels(false) exactly.
                        String translation = lookup( bundle, ( (TextPart)part ).getText() );
                        if( translation != null ) {
                            ( (TextPart)part ).setText( translation );
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the translation of a text.
     * @param bundle the translations
     * @param key the text
     * @return the translation or null if the text has none
     */
    private static String lookup( ResourceBundle bundle, String key ) {
        // containsKey is checked first so that a missing key does not cost an exception. The catch
        // still covers a bundle that reports a key but then can't deliver it.
        if( key == null || key.trim().isEmpty() || !bundle.containsKey( key ) ) {
            return null;
        }
        try {
            return bundle.getString( key );
        } catch( MissingResourceException e ) {
            return null;
        }
    }

    /**
     * Returns the text of the text parts of a paragraph.
     * @param paragraph the paragraph
     * @return the text
     */
    private static String paragraphText( Paragraph paragraph ) {
        StringBuilder sb = new StringBuilder();
        for( int j = 0; j < paragraph.getPartCount(); j++ ) {
            Element part = paragraph.getPart( j );
            // Text parts without text add nothing and do not add the string "null".
            if( part instanceof TextPart && ( (TextPart)part ).getText() != null ) {
                sb.append( ( (TextPart)part ).getText() );
            }
        }
        return sb.toString();
    }

    /**
     * Returns the paragraphs of all text elements of the report.
     * @return the paragraphs
     * @throws ReportException if the report can not be read
     */
    private List<Paragraph> paragraphs() throws ReportException {
        List<Paragraph> list = new ArrayList<>();
        for( Section section : engine.getSections() ) {
            for( Element element : section.getElements() ) {
                if( element instanceof Text ) {
                    Text text = (Text)element;
                    for( int i = 0; i < text.getParagraphCount(); i++ ) {
                        list.add( text.getParagraph( i ) );
                    }
                }
            }
        }
        return list;
    }
}
