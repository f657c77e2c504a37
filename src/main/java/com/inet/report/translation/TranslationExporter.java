package com.inet.report.translation;

import com.inet.report.Engine;
import com.inet.report.parser.RFReader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the translations of a report from its report file and writes them back.
 */
public class TranslationExporter {

    /**
     * Creates empty translations for a new report.
     * @return the translations
     */
    @Nonnull
    public static Translations createTranslations() {
        // Without a reader there is nothing to read, so the translations start empty.
        return new Translations( null );
    }

    /**
     * Reads the translations from a report file.
     * @param reader the reader of the report file, can be null
     * @return the translations, empty if the file has none
     */
    @Nonnull
    public static Translations readTranslations( @Nullable RFReader reader ) {
        return new Translations( reader );
    }

    /**
     * Reads the translations from a report file, the same as {@link #readTranslations(RFReader)}.
     * @param reader the reader of the report file, can be null
     * @return the translations, empty if the file has none
     */
    @Nonnull
    public static Translations loadTranslations( @Nullable RFReader reader ) {
        // This delegates, so both methods always return the same result.
        return readTranslations( reader );
    }

    /**
     * Writes the translations of a report into its report file.
     * @param engine the engine of the report that is saved
     * @param translations the translations, nothing is written for null
     */
    public static void exportTranslations( Engine engine, @Nullable Translations translations ) {
        // Null writes nothing and leaves the engine unchanged; any other value saves to the engine
        // of the report being saved.
        if( translations != null ) {
            translations.saveTo( engine );
        }
    }
}
