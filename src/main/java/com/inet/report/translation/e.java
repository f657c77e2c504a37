package com.inet.report.translation;

import com.inet.report.parser.RFReader;

/**
 * Reads translations, under the short name that the reader of report files uses.
 */
public class e {

    /**
     * Reads the translations from a report file.
     * @param reader the reader of the report file
     * @return the translations
     */
    public static Translations b( RFReader reader ) {
        return TranslationExporter.readTranslations( reader );
    }
}
