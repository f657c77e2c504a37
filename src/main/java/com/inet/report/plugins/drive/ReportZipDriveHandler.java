/*
 * Presents zipped HTML exports of reports in the drive, accepting entries whose whole name matches
 * FormulaUtils.FILE_NAME_PATTERN. A per-entry handler reads the first archive entry ending in
 * /0.json as a JSON map, turns its fields into metadata and search text, and caches them after a
 * successful load. From the report name it derives a base name, which serves as the folder prefix
 * for checking for base/0.json and for finding the base/thumbnail.png preview. findEntryStream and
 * readContent do the archive reading shared by the metadata and thumbnail paths.
 */
package com.inet.report.plugins.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.metadata.DefaultMetaKey;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ReportZipDriveHandler implements DriveFileTypeHandler
{
    /**
     * Report name taken from the report field of 0.json, or null when that field is missing.
     */
    protected static final MetaKey<String> reportNameKey = new DefaultMetaKey<String>( "REPORTNAME", false, false, true );

    /**
     * Report name without its .rpt ending or its .htm/.html ... .zip ending, used as the folder
     * prefix inside the archive.
     */
    protected static final MetaKey<String> reportNameBaseKey = new DefaultMetaKey<String>( "REPORTNAMEBASE", false, false, true );

    /**
     * Holds "true" when the archive contains a 0.json directly under the base-name folder, and
     * "false" otherwise.
     */
    protected static final MetaKey<String> validHtmlKey = new DefaultMetaKey<String>( "REPORTISVALIDHTML", false, false, true );

    @Override
    public @Nonnull String getExtensionName()
    {
        return "handler.reports.html.zip";
    }

    @Override
    public @Nullable Object getFileSpecificDiff( @Nonnull DriveEntry oldEntry, @Nonnull DriveEntry newEntry )
    {
        return null;
    }

    @Override
    public boolean acceptFileTyp( @Nonnull DriveEntry entry )
    {
        return isReportFileName( entry.getName() );
    }

    /**
     * Return if the file name may be a report zip file name
     * 
     * @param name file name
     * @return true if the file name may be a report zip file name
     */
    static public boolean isReportFileName( @Nonnull String name )
    {
        // matches requires the whole name to fit the pattern, not just a part of it.
        return FormulaUtils.FILE_NAME_PATTERN.matcher( name ).matches();
    }

    @Override
    public @Nonnull FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry entry,
                                                                  @Nonnull DriveEntry driveEntry )
    {
        return new FileTypeDriveEntryHandler()
        {
            private Map<MetaKey<?>, Object> metaData;

            private String searchText;

            /**
             * Initialize the meta data and search text
             * 
             * @return true if we have found additional data
             */
            private boolean loadMetaData()
            {
                // metaData is set only by a successful load, so after a failure every call tries
                // again.
                if( metaData != null )
                {
                    return true;
                }
                
                // The first entry whose name ends in /0.json, at any folder depth, supplies the
                // main information.
                try( InputStream stream = findEntryStream( driveEntry, (String s) -> {return s.endsWith("/0.json");}) )
                {
                    if( stream == null )
                    {
                        // An archive without such an entry yields no metadata.
                        return false;
                    }   
                    
                    //main info - we have json 
                    Map<String, Object> map = (HashMap<String, Object>)new Json().fromJson( stream, HashMap.class, String.class, Object.class );
                    
                    Map<MetaKey<?>, Object> localMetaData = new HashMap<>();
                    localMetaData.put( reportNameKey, (String)map.getOrDefault( "report", null ) );
                    // Without a report field, the drive entry name is used. The regex keeps the
                    // part before .htm or .html (followed later by .zip) or before .rpt. Example:
                    // Sales.html.zip and Sales.rpt both give Sales, and a name fitting neither
                    // form is kept unchanged.
                    localMetaData.put( reportNameBaseKey, ((String)map.getOrDefault( "report", driveEntry.getName() )).replaceAll( "^((.*?)\\.html?.*?\\.zip|(.*?)\\.rpt)$", "$2$3" ) );
                    localMetaData.put( MetaData.TITLE, (String)map.getOrDefault( "title", null ) );
                    localMetaData.put( MetaData.AUTHOR, (String)map.getOrDefault( "author", null ) );
                    localMetaData.put( MetaData.KEYWORDS, (String)map.getOrDefault( "keywords", null ) );
                    // created must be a string of digits. A missing value gives 0, while a
                    // non-numeric or non-string value fails the whole load through the catch
                    // below.
                    localMetaData.put( MetaData.CREATE, Long.valueOf( (String)map.getOrDefault( "created", "0" ) ) );
                    localMetaData.put( MetaData.FILETYPE, "rpt" );
                    
                    //check for real report
                    String prefix = (String)localMetaData.get( reportNameBaseKey );
                    // Unlike the first search, this one needs the exact path base/0.json, for
                    // example Sales/0.json.
                    InputStream stream2 = findEntryStream( driveEntry, (String s) -> {
                        return s.equals( prefix + "/0.json");
                    });
                    localMetaData.put( validHtmlKey, Boolean.valueOf( stream2 != null ).toString() );
                    
                    //search -> all the texts provided
                    StringBuilder sb = new StringBuilder();
                    // Comments and subject each get a leading space, and a missing value adds only
                    // that space. Example: comments Q1 with no subject give " Q1 ".
                    sb.append( ' ' ).append( (String)map.getOrDefault( "comments", "" ) );
                    sb.append( ' ' ).append( (String)map.getOrDefault( "subject", "" ) );
                    
                    // trimToSize only shrinks the buffer capacity, so the spaces stay. The builder
                    // itself, not a string, is stored as the text metadata.
                    sb.trimToSize();
                    localMetaData.put( MetaData.TEXT, sb );
                    
                    searchText = sb.toString();
                    // metaData is assigned last, so a failure midway leaves nothing cached.
                    metaData = localMetaData;

                    return true;
                }
                catch( Throwable ex )
                {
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
                                                       Thumbnail.Size size, boolean requireExactSize ) throws IOException
    {
        return PreviewGenerator.generatePreviewImage( () -> {
            // prefix is the original report name without extension
            return findEntryStream( entry,
                    (String s) -> {
                        // The thumbnail is the entry at base/thumbnail.png, where base is read
                        // from the entry's REPORTNAMEBASE metadata.
                        return s.equals(entry.getMetaData( reportNameBaseKey ) + "/thumbnail.png");
                    });
        }, "png", size.getSize(), true );
    }
    
    /**
     * Reads the whole archive, then returns the first entry whose name acceptEntry accepts, copied
     * into memory so it stays readable after the zip stream closes. Returns null when nothing
     * matches or anything fails.
     */
    protected static InputStream findEntryStream( @Nonnull DriveEntry driveEntry,
            Function<String, Boolean> acceptEntry)
    {
        final InputStream content = readContent( driveEntry );
        if( content == null )
        {
            return null;
        }

        try( ZipInputStream zipStream = new ZipInputStream( content ) )
        {
            ZipEntry entry;
            while( (entry = zipStream.getNextEntry() ) != null )
            {
                if( acceptEntry.apply(entry.getName()) )
                {
                    byte[] data = IOFunctions.readBytes( zipStream );
                    return new FastByteArrayInputStream( data );
                }
            }
        }
        catch( Throwable e )
        {
            //ignore
        }
        
        return null;
    }

    private static InputStream readContent( DriveEntry driveEntry )
    {
        // Entries whose name does not fit the report zip pattern, entries without Content, and
        // read failures all give null.
        if( !isReportFileName( driveEntry.getName() ) )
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
            // Buffering the whole content lets the archive be scanned after the source stream is
            // closed.
            byte[] data = IOFunctions.readBytes( stream );
            return new FastByteArrayInputStream( data );
        }
        catch( Throwable ex )
        {
            return null;
        }
    }

    @Override
    public @Nonnull List<MetaKey<?>> getAdditionalMetaKeyForFiletype()
    {
        // Declares the three extra keys this file type adds to the drive metadata.
        return List.of( reportNameKey, reportNameBaseKey, validHtmlKey );
    }
}
