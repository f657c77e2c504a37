/*
 * Presents report files with the rpt suffix in the drive: it accepts entries by suffix, supplies
 * metadata and search text for each one, and extracts preview images. For each entry,
 * getFileTypeHandler returns a handler that loads the report into an Engine on first use and
 * caches the resulting metadata map and search text for later calls. The metadata gathers summary
 * fields, enabled output formats, and the title, keywords and comments in every available
 * translation. The search text adds report labels, all translation values and the subject.
 * Thumbnails are read by opening the report content as a zip archive and taking its
 * Thumbnails/thumbnail.png entry.
 */
package com.inet.report.plugins.drive;

import com.inet.classloader.I18nMessages;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.metadata.LocalizedMetaKey;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.SummaryInfo;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.translation.Translations;
import com.inet.report.translation.Translator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class handle a report file as drive entry
 *
 */
public class ReportFileDriveHandler implements DriveFileTypeHandler
{
    /**
     * The labels of the format and comment metadata keys are looked up in this bundle.
     */
    static final I18nMessages messages = new I18nMessages( "com.inet.report.plugins.drive.i18n.DriveLabels", ReportFileDriveHandler.class );

    /**
     * Holds the output formats enabled in the report. formatValue joins them with commas, so {pdf,
     * xls} becomes "pdf,xls" and null becomes an empty string.
     */
    private static final MetaKey<@Nonnull String[]> formatsKey = new MetaKey<@Nonnull String[]>( "CRFORMATS", false, false )
    {

        @Override
        public @Nonnull String getLabel()
        {
            return messages.getMsg( "format" );
        }

        public @Nonnull String joinFormats( @Nullable String[] formats )
        {
            return formats != null ? Arrays.asList( formats ).stream().collect(Collectors.joining(",")) : "";
        }

        @Override
        public @Nonnull String formatValue( @Nullable Object value )
        {
            return joinFormats((String[])value);
        }
    };

    /**
     * Holds the comments as a map from locale string to text, filled by appendTranslations. Its
     * label is looked up in messages under the key name itself.
     */
    private static final MetaKey<@Nonnull Map<String, String>> commentKey = new LocalizedMetaKey<Map<String, String>>( "comment", true, true, true )
    {
        @Override
        public @Nonnull String getLabel()
        {
            return messages.getMsg( getKey() );
        }
    };

    /**
     * A null description is displayed as an empty string. The label comes from the reporting
     * server bundle, not from messages.
     */
    public static final MetaKey<@Nonnull String> descriptionKey = new MetaKey<@Nonnull String>( "CRDESCRIPTION", false, false )
    {
        @Override
        public @Nonnull String getLabel()
        {
            return ReportingServerPlugin.MSG.getMsg("drive.meta.description");
        }

        public @Nonnull String emptyIfNull( @Nullable String comment )
        {
            return comment != null ? comment : "";
        }

        @Override
        public @Nonnull String formatValue( @Nullable Object value )
        {
            return emptyIfNull( (String)value );
        }
    };

    @Override
    public @Nonnull String getExtensionName()
    {
        return "handler.reports";
    }

    @Override
    public @Nullable Object getFileSpecificDiff( @Nonnull DriveEntry oldEntry, @Nonnull DriveEntry newEntry )
    {
        // Returning null reports no file-specific difference between two versions of an entry.
        return null;
    }

    /**
     * Skips null and the empty string only. Other empty values, such as an empty array or map, are
     * still stored. Example: an author of "" adds nothing to the map.
     */
    private static void putIfNonEmpty( @Nonnull Map<MetaKey<?>, Object> metaData, @Nonnull MetaKey<?> key,
                                       @Nullable Object value )
    {
        if( value != null && !"".equals( value ) )
        {
            metaData.put( key, value );
        }
    }

    /**
     * Collects the labels of the report and all its translations in all available languages.
     */
    private StringBuilder collectSearchText( Engine engine )
    {
        // Labels come first, then the values of every translation for every locale, each followed
        // by a space. A ReportException is logged, and the text gathered up to that point is
        // returned.
        StringBuilder sbSearch = new StringBuilder();
        try
        {
            Translator t = new Translator( engine );
            String[] formulas = t.listLabels( false );
            for( String f : formulas )
            {
                sbSearch.append( f );
                sbSearch.append( ' ' );
            }
            Translations translations = engine.getTranslations();
            for( Locale locale : translations.getAvailableLocales() )
            {
                Properties translationsForLocale = translations.getTranslation( locale );
                for( Object translation : translationsForLocale.values() )
                {
                    sbSearch.append( translation );
                    sbSearch.append( ' ' );
                }
            }
        }
        catch( ReportException e )
        {
            BaseUtils.error( e );
        }
        return sbSearch;
    }

    @Override
    public boolean acceptFileTyp( @Nonnull DriveEntry entry )
    {
        // The switch compares the returned suffix exactly with rpt, and every other suffix is
        // rejected.
        String suffix = DriveFileTypeHandler.getSuffix( entry.getName() );
        switch( suffix )
        {
            case "rpt":
                return true;

            default:
                return false;
        }
    }

    @Override
    public @Nonnull FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry entry,
                                                                  @Nonnull DriveEntry driveEntry )
    {
        // A new handler is created per entry, so its cached metaData and searchText belong to that
        // one entry.
        return new FileTypeDriveEntryHandler()
        {
            private Map<MetaKey<?>, Object> metaData;

            private String searchText;

            // Builds a map with the original text under the empty key and each translation under
            // its locale string. A translation is the locale property whose key is the original
            // text. Example: original Sales with a German property Sales=Umsatz gives {""=Sales,
            // de=Umsatz} and returns " Sales Umsatz". An empty original stores nothing and returns
            // an empty builder.
            private StringBuilder appendTranslations( @Nonnull Map<MetaKey<?>, Object> metaData,
                                                      Translations translations, MetaKey<@Nonnull ?> metaKey,
                                                      String original )
            {
                StringBuilder translationsBuilder = new StringBuilder();
                if( !StringFunctions.isEmpty( original ) )
                {
                    Map<String, Object> languageLocales = new HashMap<>();
                    languageLocales.put( "", original );
                    translationsBuilder.append( ' ' ).append( original );
                    for( Locale locale : translations.getAvailableLocales() )
                    {
                        Properties translationsForLocale = translations.getTranslation( locale );
                        String localeString = translationsForLocale.getProperty( original );
                        if( localeString != null )
                        {
                            languageLocales.put( locale.toString(), localeString );
                            translationsBuilder.append( ' ' ).append( localeString );
                        }
                    }
                    // The map holds at least the original here, so it is always stored.
                    putIfNonEmpty( metaData, metaKey, languageLocales );
                }
                return translationsBuilder;
            }

            private boolean loadMetaData()
            {
                // Once metaData is set, later calls reuse it without reading the report again.
                if( metaData != null )
                {
                    return true;
                }
                // The report is read from the persistence entry passed to getFileTypeHandler, not
                // through the drive entry's Content feature.
                try( InputStream stream = entry.getInputStream() )
                {
                    Engine engine = RDC.loadEngine( null, stream, null, null );
                    SummaryInfo summaryInfo = engine.getSummaryInfo();

                    metaData = new HashMap<>();
                    putIfNonEmpty( metaData, MetaData.AUTHOR, summaryInfo.getAuthor() );
                    putIfNonEmpty( metaData, MetaData.MODIFIED, summaryInfo.getLastSaved().getTime() );
                    putIfNonEmpty( metaData, MetaData.CREATE, summaryInfo.getCreated().getTime() );
                    // The file type is fixed to rpt for every report loaded here.
                    putIfNonEmpty( metaData, MetaData.FILETYPE, "rpt" );

                    Translations translations = engine.getTranslations();

                    // Title and keywords go only into the metadata. Their returned text is
                    // discarded, unlike the comment text that is appended to the search text
                    // below.
                    appendTranslations( metaData, translations, MetaData.TITLE, summaryInfo.getReportTitle() );
                    appendTranslations( metaData, translations, MetaData.KEYWORDS, summaryInfo.getKeywords() );
                    String[] formats = engine.getReportProperties().getEnabledFormats();
                    // A report without enabled formats leaves the formats key out of the map.
                    if( formats != null )
                    {
                        putIfNonEmpty( metaData, formatsKey, formats );
                    }

                    StringBuilder searchBuilder = collectSearchText( engine );

                    StringBuilder bComments = appendTranslations( metaData, translations, commentKey,
                                                                  summaryInfo.getComments() );
                    searchBuilder.append( bComments );

                    // The subject is used for search only and is never stored in the metadata.
                    if( !StringFunctions.isEmpty( summaryInfo.getSubject() ) )
                    {
                        searchBuilder.append( ' ' ).append( summaryInfo.getSubject() );
                    }
                    searchText = searchBuilder.toString();
                    return true;
                }
                catch( Throwable ex )
                {
                    // Any failure, errors included, makes the load return false. The cause is
                    // logged only in debug mode.
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( ex );
                    }
                }
                return false;
            }

            @Override
            public @Nullable String getTextForSearch()
            {
                // Null is returned when the report cannot be loaded. The same rule holds for
                // getMetaData below.
                if( loadMetaData() )
                {
                    return searchText;
                }

                return null;
            }

            @Override
            public @Nullable Map<MetaKey<?>, Object> getMetaData()
            {
                if( loadMetaData() )
                {
                    return metaData;
                }
                return null;
            }
        };
    }

    @Override
    public PreviewGenerator.ImagePreview getThumbnail( @Nonnull DriveEntry entry,
                                                       @Nonnull Thumbnail.Size size, boolean requireExactSize ) throws IOException
    {
        // The supplier yields the thumbnail PNG bytes or null, and they are handed to
        // generatePreviewImage together with the png type and the requested size.
        return PreviewGenerator.generatePreviewImage( () -> {
            InputStream stream = readContent( entry );
            if( stream == null )
            {
                return null;
            }
            // The report content is opened as a zip archive and scanned entry by entry for
            // Thumbnails/thumbnail.png.
            try( ZipInputStream zipStream = new ZipInputStream( stream ) )
            {
                ZipEntry zEntry;
                while( (zEntry = zipStream.getNextEntry()) != null )
                {
                    if( "Thumbnails/thumbnail.png".equals( zEntry.getName() ) )
                    {
                        // The entry is copied into memory because the zip stream is closed as soon
                        // as the lambda returns.
                        byte[] data = IOFunctions.readBytes( zipStream );
                        return new FastByteArrayInputStream( data );
                    }
                }
            }
            catch( Throwable e )
            {
                // ignore
            }
            // Null is returned when no thumbnail entry exists or the archive cannot be read, since
            // every error is ignored.
            return null;
        }, "png", size.getSize(), true );
    }

    private InputStream readContent( DriveEntry driveEntry )
    {
        // Non-rpt entries, entries without Content, and read failures all give null.
        if( !acceptFileTyp( driveEntry ) )
        {
            return null;
        }
        Content content = driveEntry.getFeature( Content.class );
        if( content == null )
        {
            return null;
        }
        try( InputStream stream = content.getInputStream() )
        {
            // The whole content is buffered in memory, so the returned stream no longer depends on
            // the closed source stream.
            byte[] data = IOFunctions.readBytes( stream );
            return new FastByteArrayInputStream( data );
        }
        catch( Throwable ex )
        {
            return null;
        }
    }
}
