package com.inet.report.parser;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.SummaryInfo;
import com.inet.report.translation.Translations;
import com.inet.report.translation.TranslationExporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.SuppressFBWarnings;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class to read an RF output file
 */
public class RFReader
{

    /**
     * The pattern uses a 12-hour clock with an AM/PM marker. Locale.US makes that marker parse as
     * AM or PM whatever the default locale is. SimpleDateFormat is not thread-safe, so one reader
     * must not apply summary info from several threads at once.
     */
    private DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.US );

    /**
     * Keys are entry paths with '/' as separator for both zip and directory input. A repeated path
     * keeps the data read last.
     */
    private Hashtable<String, byte[]> entries = new Hashtable<>();

    /**
     * Only set by the URL constructor. It stays null for readers built from a stream or a
     * directory.
     */
    private URL url;

    /**
     * Only set while reading a zip. Directory reading never looks at CoreData.
     */
    private boolean containingCoreData;
    
    /**
     * Constructor
     *
     * @param url URL of RF file
     * @throws IOException
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "url is used to read a report file" )
    public RFReader( URL url ) throws IOException
    {
        // readEntries closes the opened stream. The URL is recorded only after all entries were
        // read.
        readEntries( url.openStream() );
        this.url = url;
    }

    /**
     * Constructor
     *
     * @param is InputStream of RF file
     * @throws IOException
     */
    public RFReader( InputStream is ) throws IOException
    {
        // The given stream is closed when reading ends, because closing the ZipInputStream also
        // closes the stream it wraps.
        readEntries( is );
    }

    /**
     * Constructor
     *
     * @param dir the directory containing the data
     * @throws IOException
     * @throws FileNotFoundException
     */
    public RFReader( File dir ) throws IOException
    {
        // Throws FileNotFoundException if the directory cannot be listed or has no top-level
        // content.xml.
        readDirectory( dir );
    }

    /**
     * Returns the URL of the RF file.
     *
     * @return URL
     */
    public URL getURL()
    {
        return url;
    }

    /**
     * Clear all contained data.
     */
    public void clear()
    {
        // Empties the same table that getNameToData returns.
        entries.clear();
    }

    /** Iterate over zip entries and store files.
     * 
     * @param is stream containing the rf file
     * @throws IOException
     */
    private void readEntries( InputStream is ) throws IOException
    {
        ZipInputStream zis = null;
        try
        {
            zis = new ZipInputStream( is );
            ZipEntry entry;
            while( (entry = zis.getNextEntry()) != null )
            {
                if( !entry.isDirectory() )
                {
                    // Backslashes become '/' so that archives written with Windows separators
                    // match the fixed lookup names.
                    String entryName = entry.getName().replace( '\\', '/' );
                    if( entryName.startsWith( "CoreData/" ) )
                    {
                        // Set for any CoreData entry, even one that is then skipped. Only
                        // .properties files under CoreData are stored.
                        containingCoreData = true;
                        if( !entryName.endsWith( ".properties" ) )
                        {
                            // no properties
                            continue;
                        }
                    }
                    else if( entryName.startsWith( "Pictures" )
                        || entryName.startsWith( "Resources" )
                        || entryName.startsWith( "Sub" ) )
                    {
                        // pictures, resources and subreports
                    }
                    else
                    {
                        // All other entries are judged by the name after the last '/'.
                        // META-INF/manifest.xml and Thumbnails/thumbnail.png are therefore kept
                        // under their full path, and any other file name is skipped.
                        String name = entryName.substring( entryName.lastIndexOf( '/' ) + 1 );
                        switch( name )
                        {
                            case "content.xml":
                            case "mimetype":
                            case "meta.xml":
                            case "metaproperties.xml":
                            case "manifest.xml":
                            case "thumbnail.png":
                                // main rpt content
                                break;
                            case "i-net mark":
                                // internal flag in zip, ignore without warning
                                continue;
                            default:
                                // maybe a mistake or an extension
                                BaseUtils.warning( "Unknown rpt content file is ignored: " + name );
                                continue;
                        }
                    }
                    // The stream must stay open, because closing it would end the loop over
                    // entries. ZipInputStream reports end of data at the end of the current entry,
                    // so this reads exactly one entry.
                    byte[] data = readStreamBytes( zis, false );
                    entries.put( entryName, data );
                }
            }
        }
        finally
        {
            if( zis != null )
            {
                zis.close();
            }
        }
    }

    /**
     * Puts all data from files in the directory to the RFReader.
     */
    private void readDirectory( File dir ) throws IOException, FileNotFoundException
    {
        // listFiles returns null when dir is not a directory or cannot be read. In that case no
        // content.xml is found and the method throws.
        File[] files = dir.listFiles( ReportSaver.FILE_FILTER );
        boolean contentExists = false;
        if( files != null )
        {
            for( File file : files )
            {
                String fileName = file.getName();
                if( file.isFile() )
                { // The main file
                    // Every top-level file is stored under its bare name, unlike zip input, where
                    // unknown names are skipped.
                    putFile( fileName, file );
                    if( "content.xml".equals( fileName ) )
                    {
                        contentExists = true;
                    }
                    continue;
                }
                if( !file.isDirectory() )
                {
                    continue;
                }

                // sub directories and subreports
                if( "Thumbnails".equals( fileName ) )
                {
                    // Only the one expected file is taken from this folder. Other files in it are
                    // ignored.
                    file = new File( file, "thumbnail.png" );
                    if( file.exists() )
                    {
                        putFile( "Thumbnails/thumbnail.png", file );
                    }
                }
                else if( "META-INF".equals( fileName ) )
                {
                    file = new File( file, "manifest.xml" );
                    if( file.exists() )
                    {
                        putFile( "META-INF/manifest.xml", file );
                    }
                }
                else if( fileName.startsWith( "Sub_" ) )
                {
                    file = new File( file, "content.xml" );
                    if( file.exists() )
                    {
                        putFile( fileName + "/content.xml", file );
                    }
                    // Each step goes back to the subreport folder through getParentFile, because
                    // file was reassigned to the previous child.
                    file = new File( file.getParentFile(), "meta.xml" );
                    if( file.exists() )
                    {
                        putFile( fileName + "/meta.xml", file );
                    }
                    file = new File( file.getParentFile(), "metaproperties.xml" );
                    if( file.exists() )
                    {
                        putFile( fileName + "/metaproperties.xml", file );
                    }
                    file = new File( file.getParentFile(), "Pictures" );
                    if( file.exists() )
                    {
                        File[] pictures = file.listFiles();
                        if( pictures != null )
                        {
                            for( File picture : pictures )
                            {
                                if( picture.isFile() )
                                {
                                    putFile( fileName + "/Pictures/" + picture.getName(), picture );
                                }
                            }
                        }
                    }
                }
                else if( fileName.startsWith( "Pictures" ) )
                {
                    // Every folder whose name starts with Pictures is flattened into "Pictures/",
                    // so equal file names in two such folders overwrite each other.
                    File[] pictures = file.listFiles();
                    if( pictures != null )
                    {
                        for( File picture : pictures )
                        {
                            if( picture.isFile() )
                            {
                                putFile( "Pictures/" + picture.getName(), picture );
                            }
                        }
                    }
                }
                else if( "Resources".equals( fileName ) )
                {
                    File options = new File( file, "options.xml" );
                    if( options.exists() )
                    {
                        putFile( "Resources/options.xml", options );
                    }
                    // options.xml fails the translation name test, so it is not stored twice.
                    // Other files and subfolders of Resources are skipped.
                    File[] translations = file.listFiles();
                    if( translations != null )
                    {
                        for( File translation : translations )
                        {
                            String name = translation.getName();
                            if( translation.isFile() && name.startsWith( "translation" ) && name.endsWith( ".properties" ) )
                            {
                                putFile( "Resources/" + name, translation );
                            }
                        }
                    }
                }
            }
        }
        // Only a top-level content.xml counts. A subreport's content.xml does not satisfy this
        // check.
        if( !contentExists )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "No content.xml file found in directory: " + dir.getAbsolutePath() );
            }
            throw new FileNotFoundException( dir.getAbsolutePath() + File.separator + "content.xml" );
        }
    }

    /**
     * Add a file into the data elements. The filename must be unified with the output in a zip by using '/' instead of
     * '\'.
     */
    private void putFile( String fileName, File file ) throws IOException
    {
        // toByteArray closes the file stream after reading. A missing file fails in the
        // FileInputStream constructor before anything is put.
        entries.put( fileName.replace( '\\', '/' ), toByteArray( new FileInputStream( file ) ) );
    }

    /**
     * Returns the buffer for an entry.
     *
     * @param name name of the entry
     * @return entry as byte[] or <code>null</code> if the entry does not exist.
     */
    public byte[] getEntryBuffer( String name )
    {
        // Names are case-sensitive and use '/' as separator. A missing entry gives null.
        return entries.get( name );
    }

    /**
     * Convenience for manifest.xml.
     */
    public byte[] getManifest()
    {
        return getEntryBuffer( "META-INF/manifest.xml" );
    }

    /**
     * Convenience for thumbnail.
     */
    public byte[] getThumbnail()
    {
        return getEntryBuffer( "Thumbnails/thumbnail.png" );
    }

    /**
     * Convenience for main content.
     */
    public byte[] getContent()
    {
        return getEntryBuffer( "content.xml" );
    }

    /**
     * Convenience for a subreport.
     *
     * @param sub_ID the subreport ID.
     */
    public byte[] getContent( int sub_ID )
    {
        // The ID is appended as it is. For example, 3 gives "Sub_3/content.xml".
        return getEntryBuffer( "Sub_" + sub_ID + "/content.xml" );
    }

    /**
     * Return the summary info as Hashtable.
     */
    public Hashtable<String, String> getSummaryMetaInfo() throws IOException
    {
        return parseSummaryMetaInfo( getEntryBuffer( "meta.xml" ) );
    }

    /**
     * Return the summary info of a subreport as Hashtable.
     */
    public Hashtable<String, String> getSummaryMetaInfo( int sub_ID ) throws IOException
    {
        return parseSummaryMetaInfo( getEntryBuffer( "Sub_" + sub_ID + "/meta.xml" ) );
    }

    /**
     * Convert the summary info data into a Hashtable.
     */
    @SuppressFBWarnings( value = "XXE_DOCUMENT", justification = "parse an internal stream" )
    private static Hashtable<String, String> parseSummaryMetaInfo( byte[] meta ) throws IOException
    {
        // A missing meta entry yields an empty table, not an exception.
        Hashtable<String, String> info = new Hashtable<>();
        if( meta != null )
        {
            InputStream in = null;
            try
            {
                in = new ByteArrayInputStream( meta );

                DocumentBuilderFactory newInstance = LoaderUtils.newDocumentBuilderFactory();
                DocumentBuilder newDocumentBuilder = newInstance.newDocumentBuilder();
                Document doc = newDocumentBuilder.parse( in );
                Element root = doc.getDocumentElement();

                // read manual entries
                NodeList childs = root.getChildNodes();
                StringBuilder keywords = new StringBuilder();
                // Only direct element children of the root are read. Each one becomes a key with
                // its text content, and for repeated names other than Keyword the last one wins.
                for( int i = 0; i < childs.getLength(); i++ )
                {
                    Node no = childs.item( i );
                    if( no.getNodeType() == Node.ELEMENT_NODE )
                    {
                        String nodeName = no.getNodeName();
                        String keyword = no.getTextContent();
                        if( "Keyword".equals( nodeName ) )
                        {
                            // multiple Keyword will be collected into one entry with ',' as separator
                            if( keywords.length() > 0 )
                            {
                                // Keywords are joined by ','. For example, "a" and "b" give "a,b".
                                // An empty first keyword adds no comma, so "" and "a" give "a".
                                keywords.append( "," );
                            }
                            keywords.append( keyword );
                        }
                        else
                        {
                            info.put( nodeName, keyword );
                        }
                    }
                }
                // now put keywords
                if( keywords.length() > 0 )
                {
                    info.put( "Keyword", keywords.toString() );
                }
                meta = null;
            }
            catch( ParserConfigurationException e )
            {
                // Parser setup and XML syntax errors are rethrown unchecked. Only I/O errors reach
                // the caller as IOException.
                throw new RuntimeException( e );
            }
            catch( SAXException e )
            {
                throw new RuntimeException( e );
            }
        }
        return info;
    }

    /**
     * Init the RFReader summary info.
     */
    public void initSummaryInfo( SummaryInfo info ) throws IOException
    {
        applySummaryInfo( getSummaryMetaInfo(), info );
    }

    /**
     * Init the RFReader summary info of a subreport.
     */
    public void initSummaryInfo( SummaryInfo info, int sub_ID ) throws IOException
    {
        applySummaryInfo( getSummaryMetaInfo( sub_ID ), info );
    }

    private void applySummaryInfo( Hashtable<String, String> values, SummaryInfo summaryInfo )
    {
        // A missing key passes null, which replaces any value already set in the SummaryInfo.
        summaryInfo.setAuthor( values.get( "Author" ) );
        summaryInfo.setKeywords( values.get( "Keyword" ) );
        summaryInfo.setComments( values.get( "Comments" ) );
        summaryInfo.setReportTitle( values.get( "Title" ) );
        summaryInfo.setSubject( values.get( "Subject" ) );
        summaryInfo.setTemplate( values.get( "Template" ) );
        Date date = null;
        String str = values.get( "Created" );
        // A date is only touched when its entry is present and non-empty. An unparsable value is
        // logged and sets the date to null.
        if( str != null && str.length() > 0 )
        {
            try
            {
                date = dateFormat.parse( str );
            }
            catch( ParseException e )
            {
                BaseUtils.printStackTrace( e );
            }
            summaryInfo.setCreated( date );
        }
        Date lastSaved = null;
        str = values.get( "LastSaved" );
        if( str != null && str.length() > 0 )
        {
            try
            {
                lastSaved = dateFormat.parse( str );
            }
            catch( ParseException e )
            {
                BaseUtils.printStackTrace( e );
            }
            summaryInfo.setLastSaved( lastSaved );
        }
    }

    /**
     * Return a picture.
     *
     * @param name a picture file name
     */
    public byte[] getImage( String name )
    {
        // The name is appended to "Pictures/" as it is and must match the stored file name
        // exactly.
        return getEntryBuffer( "Pictures/" + name );
    }

    /**
     * Return a picture in a subreport.
     *
     * @param name the picture file name
     * @param sub_ID the subreport ID
     */
    public byte[] getImage( String name, int sub_ID )
    {
        return getEntryBuffer( "Sub_" + sub_ID + "/Pictures/" + name );
    }

    /**
     * Returns a translation resource.
     *
     * @param language the language code, or "" for the default language.
     */
    public byte[] getTranslation( String language )
    {
        // The language is appended without a separator. "" gives
        // "Resources/translation.properties" and "_de" gives
        // "Resources/translation_de.properties".
        return getEntryBuffer( "Resources/translation" + language + ".properties" );
    }

    /**
     * Returns the options content.
     */
    public byte[] getTranslationOptions()
    {
        return getEntryBuffer( "Resources/options.xml" );
    }

    /**
     * Returns the content of the mimetype entry.
     */
    public String getMimetype()
    {
        byte[] buffer = getEntryBuffer( "mimetype" );
        // The bytes are decoded with the platform default charset.
        return buffer == null ? null : new String( buffer );
    }

    /**
     * Get all resources from the RPT.
     *
     * @return a Hashtable with the entry names as keys and the content as byte[].
     */
    public Hashtable<String, byte[]> getNameToData()
    {
        // This is the live table, not a copy, so changes made through it affect this reader.
        return entries;
    }

    /**
     * Read the bytes from a stream
     */
    private static byte[] readStreamBytes( InputStream is, boolean closeStream ) throws IOException
    {
        // A null stream gives null instead of an exception.
        if( is == null )
            return null;
        try
        {
            return IOFunctions.readBytes( is );
        }
        finally
        {
            // Zip reading passes false here so that the shared ZipInputStream stays usable for the
            // next entry.
            if( closeStream )
            {
                is.close();
            }
        }
    }

    /**
     * Read an InputStream as byte array and return it. The stream is closed after reading.
     *
     * @param is an Inputstream
     * @return a byte-Array
     */
    public static byte[] toByteArray( InputStream is ) throws IOException
    {
        return readStreamBytes( is, true );
    }

    /**
     * Return the metaproperties values.
     *
     * @return a Properties object containing the properties.
     */
    public Properties readMetaProperties() throws IOException
    {
        // An empty prefix addresses the main report's metaproperties.xml. A missing entry gives
        // empty Properties.
        return readMetaProperties( "" );
    }

    /**
     * Return the metaproperties values of a subreport.
     *
     * @param sub_ID the subreport ID.
     * @return a Properties object containing the properties.
     */
    public Properties readMetaProperties( int sub_ID ) throws IOException
    {
        return readMetaProperties( "Sub_" + sub_ID + "/" );
    }

    private Properties readMetaProperties( String prefix ) throws IOException
    {
        byte[] propertiesFile = getEntryBuffer( prefix + "metaproperties.xml" );
        Properties properties = new Properties();
        if( propertiesFile != null )
        {
            properties.loadFromXML( new ByteArrayInputStream( propertiesFile ) );
        }
        return properties;
    }

    /**
     * Read all translations.
     *
     * @return the translations.
     */
    public Translations getTranslations()
    {
        return TranslationExporter.readTranslations( this );
    }

    /**
     * true if this import file contains the content of "CoreData".
     *
     * @return true if the same RF file contains the object data of the CoreData
     */
    public boolean isContainingCoreData()
    {
        return containingCoreData;
    }
}
