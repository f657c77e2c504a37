package com.inet.report.parser;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportXmlWriter;
import com.inet.report.SummaryInfo;
import com.inet.report.formula.debug.GenericBreakPointProvider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.SuppressFBWarnings;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**    
 * Methods for saving a report as a zip archive or as a directory.
 */
public class ReportWriter implements ReportSaver
{

    /**
     * Maps System.identityHashCode of an engine to its temp directory. Entries live from the first
     * getTempDir call until the finally block of the save method that started them.
     */
    private static Hashtable<Integer, File> tempDirByEngine = new Hashtable<Integer, File>();

    /**
     * <p>Saves a report to a file at the given location.</p>
     * @param Engine engine
     * Engine to use for the save method.
     *
     * @param File saveFile
     * File to write data in remember that you had to have read/write privileges
     * to the directory associated with this file name.
     *
     * @throws ReportException
     * saved Exception.
     */
    public static void saveToFile( Engine engine, File saveFile ) throws ReportException, IOException
    {
        // Cleared only after writeReport returns. Any exception leaves it true, and the finally
        // block removes the partly written file.
        boolean deleteFileAfterFailure = true;
        FileOutputStream outputStream = new FileOutputStream( saveFile );
        try
        {
            writeReport( engine, outputStream, saveFile.toURI().toURL() );
            deleteFileAfterFailure = false;
        }
        finally
        {
            // Closed before the delete, since an open file can't be deleted on some platforms.
            outputStream.close();
            //ensure a corrupt esr report is deleted
            if( deleteFileAfterFailure && saveFile.exists() )
            {
                saveFile.delete();
            }
        }
    }

    /**
     * Write the report data into the given stream
     * @param engine
     * @param outputStream
     * @param reportUrl Source URL of the report file
     * @throws ReportException
     */
    public static void writeReport( Engine engine, OutputStream outputStream, URL reportUrl ) throws ReportException, IOException
    {
        File tempDir = null;
        try
        {
            // Fetched first so that the finally block can delete it. All the writers below reach
            // the same directory through the cache.
            tempDir = getTempDir( engine );
            writeContent( engine );
            writeMimetype( engine, "application/crystalclear.report" );
            // The manifest lists only what exists at this point. Thumbnails/, written next, and
            // META-INF itself are not listed in manifest.xml.
            writeManifest( engine );
            writeThumbnail( engine, engine.getSummaryInfo().getThumbnailData() );

            // The zip holds everything written above. relocateFile runs only after it succeeds.
            writeZip( tempDir, outputStream );

            // now all esr data are saved
            engine.relocateFile( reportUrl );
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
            throw e;
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
            throw e;
        }
        finally
        {
            // The cache entry must be removed as well as the directory deleted. Otherwise a later
            // save of the same engine would get the deleted directory back from getTempDir instead
            // of a fresh one.
            tempDirByEngine.remove( Integer.valueOf( System.identityHashCode( engine ) ) );
            IOFunctions.deleteDir( tempDir );
        }
    }

    /**
     * Write the "metaproperties.xml" into the temp directory of {@code engine}
     * @param engine
     * @throws IOException
     */
    private static void writeMetaProperties( Engine engine ) throws IOException
    {
        OutputStream outputStream = new FileOutputStream( new File( getTempDir( engine ), "metaproperties.xml" ) );
        Properties metaProperties = toSerializableProperties( engine.getMetaProperties() );
        // storeToXML writes UTF-8 when no encoding is given.
        metaProperties.storeToXML( outputStream, "Meta properties which are accessible via Engine.getMetaProperties()" );
        outputStream.close();
    }

    /**
     * Write the "metaproperties.xml" into the directory of the sub report, with index {@code index}
     * @param engine sub report engine
     * @param index Index of the sub-report
     * @throws IOException
     * @throws ReportException
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    private static void writeSubMetaProperties( Engine engine, int index ) throws IOException, ReportException
    {
        // Shares Sub_<index> with the sub report's content.xml and pictures. mkdir returning false
        // for an existing directory is fine here.
        File distDir = getTempDir( engine.getParent() );
        File sourceFile = new File( distDir, "Sub_" + index );
        sourceFile.mkdir();
        File mpFile = new File( sourceFile, "metaproperties.xml" );
        OutputStream outputStream = new FileOutputStream( mpFile );
        Properties metaProperties = toSerializableProperties( engine.getMetaProperties() );
        metaProperties.storeToXML( outputStream, "Meta properties which are accessible via Engine.getMetaProperties()" );
        outputStream.close();
    }

    /**
     * storeToXML throws ClassCastException on non-String keys or values, so only String pairs are
     * copied. A GenericBreakPointProvider value is stored as JSON under the fixed key
     * "BreakPointData" whatever its own key was. Every other value is dropped.
     */
    private static Properties toSerializableProperties( Properties orgProperties )
    {
        Properties outputProperties = new Properties();
        for( Map.Entry<Object, Object> entry : orgProperties.entrySet() )
        {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if( key instanceof String )
            {
                if( value instanceof String )
                {
                    outputProperties.put( key, value );
                }
                if( value instanceof GenericBreakPointProvider )
                {
                    // Limitation: the key will be overwritten on multiple instances
                    outputProperties.put( "BreakPointData", ((GenericBreakPointProvider)value).toJson() );
                }
            }
        }
        return outputProperties;
    }

    /**
     * Writes the report data into the folder {@code targetDirectory}
     * @param engine Engine which will written into the folder
     * @param targetDirectory Folder in which the report will written
     * @throws ReportException
     */
    public static void saveToDirectory( Engine engine, File targetDirectory ) throws ReportException, IOException
    {
        File tempDir = null;
        try
        {
            tempDir = getTempDir( engine );
            writeContent( engine );
            writeMimetype( engine, "application/crystalclear.report" );
            writeManifest( engine );
            writeThumbnail( engine, engine.getSummaryInfo().getThumbnailData() );

            if( targetDirectory.exists() )
            {
                // delete all unwanted content of the directory 
                Set<String> directories = collectDirectories( "", tempDir, new HashSet<String>() );
                // Plain files are all removed, because copyDirectory writes the current set
                // afresh. Directories survive only if the new content also has them.
                deleteUnlistedFiles( targetDirectory, "", directories );
            }
            IOFunctions.copyDirectory( tempDir, targetDirectory );
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
            throw e;
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
            throw e;
        }
        finally
        {
            tempDirByEngine.remove( Integer.valueOf( System.identityHashCode( engine ) ) );
            IOFunctions.deleteDir( tempDir );
        }
    }

    /**
     * Collect all Directories in the Directory {@code directory}. If a Directory contain subdirectories
     * this Directories will added too (recursive)
     * @param path Path starting from the root directory
     * @param directory Current directory
     * @param targetSet Result set storing the Directories
     * @return Returns a Set of Strings wich contains the path to the directories starting from the root directory
     */
    private static Set<String> collectDirectories( String path, File directory, Set<String> targetSet )
    {
        File[] files = directory.listFiles();
        if( files != null )
        {
            for( File file : files )
            {
                if( file.isDirectory() )
                {
                    // A top-level directory gives "Pictures". A directory one level down gives "/"
                    // plus only its own name, e.g. "/Pictures" under Sub_1.
                    String currentPath = path.length() == 0 ? file.getName() : "/" + file.getName();
                    targetSet.add( currentPath );
                    collectDirectories( currentPath, file, targetSet );
                }
            }
        }
        return targetSet;
    }

    /**
     * Deletes all files, and all directories which are not listed in {@code directories}.
     * @param directory Root directory
     * @param path Current path (starting from the root)
     * @param directories List of directories which must be exists (contains the path)
     */
    private static void deleteUnlistedFiles( File directory, String path, Set<String> directories )
    {
        File[] files = directory.listFiles( FILE_FILTER );
        if( files != null )
        {
            for( File file : files )
            {
                if( file.isDirectory() )
                {
                    String currentPath = path.length() == 0 ? file.getName() : "/" + file.getName();
                    if( !directories.contains( currentPath ) )
                    {
                        // directory completly not listed, delete complete directory
                        IOFunctions.deleteDir( file );
                    }
                    else
                    {
                        deleteUnlistedFiles( file, currentPath, directories );
                    }
                }
                else
                {
                    // Every plain file goes, listed or not.
                    file.delete();
                }
            }
        }
    }

    /**
     * Write the manifest.xml into "META-INF" of the temp directory of {@code engine}.
     * The manifest.xml define all files and the position in the report
     * @param engine
     * @throws IOException
     */
    private static void writeManifest( Engine engine ) throws IOException
    {
        File tempDir = getTempDir( engine );
        ArrayList<String> entries = new ArrayList<String>();
        // The listing is taken before META-INF is created, so the manifest has no entry for it.
        for( File f : tempDir.listFiles() )
        {
            collectManifestEntries( f, "", entries );
        }

        File metaInf = new File( tempDir, "META-INF" );
        metaInf.mkdir();
        PrintWriter pw = openWriter( new File( metaInf, "manifest.xml" ) );
        int indent = 0;
        writeIndentedLine( pw, "<?xml version=\"1.0\" encoding=\"utf-8\"?>", indent );
        // Post-increment: the opening tag is written at depth 0 and the entries at depth 1; the
        // pre-decrement below returns to 0 for the closing tag.
        writeIndentedLine( pw, "<manifest xmlns=\"https://www.inetsoftware.de:manifest:1.0\">", indent++ );
        for( String entry : entries )
        {
            writeIndentedLine( pw, entry, indent );
        }
        writeIndented( pw, "</manifest>", --indent );
        pw.flush();
        pw.close();
    }

    /**
     * Prepare a new entry for the manifest.xml element list and add it to {@code entries}
     * @param f Current path
     * @param path Parent folder
     * @param entries List of all {@literal <file-entry>} Elements
     */
    private static void collectManifestEntries( File f, String path, ArrayList<String> entries )
    {
        String mimeType = "";
        String fullPath = "";
        if( f.isDirectory() )
        {
            // Directory entries end in "/" and carry an empty media type. Their children follow
            // with this prefix, e.g. "Pictures/logo.png".
            fullPath = path + f.getName() + "/";
            entries.add( manifestEntry( mimeType, fullPath ) );
            for( File f2 : f.listFiles() )
            {
                collectManifestEntries( f2, fullPath, entries );
            }
        }
        else
        {
            String fileName = f.getName();
            if( fileName.equals( "mimetype" ) )
            {
                // content of mimetype
                entries.add( 0, manifestEntry( "application/crystalclear.report", "/" ) );
                return;
            }

            if( fileName.endsWith( ".xml" ) )
            {
                mimeType = "text/xml";
            }
            else
            {
                // Every file that doesn't end in .xml is typed as an image by its text after the
                // last dot. "pic.jpg" and "pic.jpe" give image/jpeg and "logo.png" gives
                // image/png. A name with no dot gives the whole name, so "logo" gives image/logo.
                String extension = fileName.substring( fileName.lastIndexOf( '.' ) + 1 );
                // image types can have many extensions
                if( extension.equals( "jpg" ) || extension.equals( "jpe" ) )
                {
                    extension = "jpeg";
                }
                mimeType = "image/" + extension;
            }
            fullPath = path + fileName;
            entries.add( manifestEntry( mimeType, fullPath ) );
        }
    }

    /**
     * Generate a element in the manifest.xml
     * @param mimeType Type to use
     * @param path Position in the report, starting at the root (without the leading root)
     * @return Returns a string containing the element 
     */
    private static String manifestEntry( String mimeType, String path )
    {
        // path is relative to the archive root with no leading slash, except the "/" root entry.
        return "<file-entry media-type=\"" + mimeType + "\" full-path=\"" + path + "\"/>";
    }

    /**
     * Writes the mimetype into the file "mimetype" of the temp directory of {@code engine}.
     * @param engine
     * @param mimeType Content of the file
     * @throws IOException
     */
    private static void writeMimetype( Engine engine, String mimeType ) throws IOException
    {
        PrintWriter pw = openWriter( new File( getTempDir( engine ), "mimetype" ) );
        pw.print( mimeType );
        pw.close();
    }

    /**
     * Writes the thumbnailData into tempDir/Thumbnails/thumbnail.png
     * @param engine Engine whose temp directory is used
     * @param thumbnailData Image which used as thumbnail. If null no picture will written
     * @throws IOException
     */
    public static void writeThumbnail( Engine engine, byte[] thumbnailData ) throws IOException
    {
        // null writes nothing; an empty array writes an empty thumbnail.png.
        if( thumbnailData != null )
        {
            File thumbnailDir = new File( getTempDir( engine ), "Thumbnails" );
            thumbnailDir.mkdir();
            File file = new File( thumbnailDir, "thumbnail.png" );
            FileOutputStream fos = new FileOutputStream( file );
            fos.write( thumbnailData );
            fos.close();
        }
    }

    /**
     * Write the content.xml and metadata into the directory of {@code engine}
     * @param engine
     * @throws ReportException
     * @throws IOException
     */
    private static void writeContent( Engine engine ) throws ReportException, IOException
    {
        // content.xml first, then meta.xml, then metaproperties.xml, all into the engine's own
        // temp directory.
        ReportXmlWriter.writeReport( contentWriter( engine ), engine );
        writeMetaXml( engine );
        writeMetaProperties( engine );
    }

    /**
     * Extract the sub report with the id {@code subId} of the Engine {@code engine} and 
     * write it into a new directory.<br>
     * The directory contains the report content, the meta.xml and the metaproperties.xml
     * @param engine Sub report to extract
     * @param subId Number of the sub report
     * @throws ReportException
     * @throws IOException
     */
    public static void saveSubEngine( Engine engine, int subId ) throws ReportException, IOException
    {
        // A sub report writes into Sub_<subId> inside its parent's temp directory, not a directory
        // of its own.
        ReportXmlWriter.writeReport( subContentWriter( engine.getParent(), subId ), engine );
        writeSubMetaXml( engine, subId );
        writeSubMetaProperties( engine, subId );
    }

    /**
     * Writes the Inputstream {@code source} into the Report "Pictures" folder
     * @param engine
     * @param pictureKey Filename which used for this picture
     * @param source Stream which used for the export
     * @throws IOException
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "saves to the file")
    public static void writePicture( Engine engine, String pictureKey, InputStream source ) throws IOException
    {
        File tempDir = new File( getTempDir( engine ), "Pictures" );
        // mkdir returns false if Pictures already exists, which is expected after the first
        // picture.
        tempDir.mkdir();
        // pictureKey is used directly as the file name. The annotation records that checking it is
        // the caller's job.
        File file = new File( tempDir, pictureKey );
        copyStream( source, new FileOutputStream( file ) );
    }

    /**
     * Extract the sub report index {@code subId} and write the Inputstream {@code source} into the 
     * Report "Pictures" folder
     * @param engine
     * @param subId Index of the sub report
     * @param pictureKey Filename which used for this picture
     * @param source Stream with the picture
     * @throws IOException
     * @throws ReportException
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "saves to the file")
    public static void writeSubPicture( Engine engine, int subId, String pictureKey, InputStream source ) throws IOException, ReportException
    {
        File tempDir = getTempDir( engine.getParent() );
        File subDir = new File( tempDir, "Sub_" + subId );
        subDir.mkdir();
        File picturesDir = new File( subDir, "Pictures" );
        picturesDir.mkdir();
        File file = new File( picturesDir, pictureKey );
        copyStream( source, new FileOutputStream( file ) );
    }

    /**
     * Writes the translation data into the Report Resources
     * @param engine
     * @param number 
     * @param data
     * @throws IOException
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "saves to the file")
    public static void writeTranslation( Engine engine, String number, byte[] data ) throws IOException
    {
        File tempDir = getTempDir( engine );
        File resources = new File( tempDir, "Resources" );
        resources.mkdir();
        // For example, number "1" gives Resources/translation1.properties.
        File outFile = new File( resources, "translation" + number + ".properties" );
        FileOutputStream fos = new FileOutputStream( outFile );
        fos.write( data );
        fos.close();
    }

    /**
     * Writes the option data into the Report Resources
     * @param engine
     * @param data
     * @throws IOException
     */
    public static void writeOptions( Engine engine, byte[] data ) throws IOException
    {
        File tempDir = getTempDir( engine );
        File resources = new File( tempDir, "Resources" );
        resources.mkdir();
        File outFile = new File( resources, "options.xml" );
        FileOutputStream fos = new FileOutputStream( outFile );
        fos.write( data );
        fos.close();
    }

    /**
     * Test if the engine {@code engine} aleady contains a picture with the key {@code key}
     * @param engine
     * @param key Filename to test
     * @return Returns true if engine contains the picture
     * @throws IOException
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "checks only file")
    public static boolean hasPicture( Engine engine, String key ) throws IOException
    {
        File tempDir = new File( getTempDir( engine ), "Pictures" );
        File file = new File( tempDir, key );
        return file.exists();
    }

    /**
     * Test if the engine {@code engine} aleady contains sub report with index {@code subId} which 
     * has a picture with the key {@code picKey}
     * @param engine
     * @param subId Index of the sub report
     * @param picKey Filename to test
     * @return Returns true if the sub report with the id {@code subId} contains the picture
     * @throws IOException
     * @throws ReportException
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "checks only file")
    public static boolean hasSubPicture( Engine engine, int subId, String picKey ) throws IOException, ReportException
    {
        File tempDir = getTempDir( engine.getParent() );
        File subDir = new File( tempDir, "Sub_" + subId );
        File picturesDir = new File( subDir, "Pictures" );
        File file = new File( picturesDir, picKey );
        return file.exists();
    }

    /**
     * Write the Inputstream source to the OutputStream destination.<br>
     * Both streams will be closed before exit this method
     * @param source Source stream
     * @param destination Target stream
     * @throws IOException
     */
    public final static void copyStream( InputStream source, OutputStream destination ) throws IOException
    {
        // Copies until read returns -1. Both streams are closed only on normal return.
        // writePicture and writeSubPicture pass a fresh FileOutputStream and rely on this to close
        // it.
        byte[] bytes = new byte[2048];
        int read;
        while( ( read = source.read( bytes ) ) >= 0 )
        {
            destination.write( bytes, 0, read );
        }
        source.close();
        destination.close();
    }

    /**
     * Writes the meta.xml of the Engine {@code engine} into its directory
     * @param engine
     * @throws IOException
     * @throws ReportException
     */
    private static void writeMetaXml( Engine engine ) throws IOException, ReportException
    {
        PrintWriter pw = openWriter( new File( getTempDir( engine ), "meta.xml" ) );
        writeSummaryInfo( engine.getSummaryInfo(), pw );
    }

    /**
     * Writes the meta.xml of the SubReport index {@code subId} within the engine {@code engine}
     * @param engine
     * @param subId
     * @throws IOException
     * @throws ReportException
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    private static void writeSubMetaXml( Engine engine, int subId ) throws IOException, ReportException
    {
        File distDir = getTempDir( engine.getParent() );
        File sourceFile = new File( distDir, "Sub_" + subId );
        sourceFile.mkdir();

        PrintWriter pw = openWriter( new File( sourceFile, "meta.xml" ) );
        writeSummaryInfo( engine.getSummaryInfo(), pw );
    }

    /**
     * Generate the meta.xml into the stream {@code pw}.<br>
     * If some errors occured, the stream {@code pw} will unmodified 
     * @param summaryInfo
     * @param pw
     */
    static void writeSummaryInfo( SummaryInfo summaryInfo, PrintWriter pw ) throws ReportException
    {
        // If the parser can't be set up, this returns before anything is written to pw and without
        // closing it.
        DocumentBuilder builder = null;
        try
        {
            DocumentBuilderFactory dbf = LoaderUtils.newDocumentBuilderFactory();
            builder = dbf.newDocumentBuilder();
        }
        catch( ParserConfigurationException e )
        {
            BaseUtils.printStackTrace( e );
            return;
        }
        Document document = builder.newDocument();
        Element el = document.createElement( "Meta" );
        document.appendChild( el );
        el.setAttribute( "xmlns", "https://www.inetsoftware.de:meta:1.0" );
        String author = summaryInfo.getAuthor();
        if( author != null )
        {
            el.appendChild( createTextElement( document, "Author", author ) );
        }
        String keywords = summaryInfo.getKeywords();
        if( keywords != null )
        {
            // Keywords are comma-separated and each is trimmed. "a, b" gives two Keyword elements,
            // "a" and "b". StringTokenizer yields no empty token for adjacent commas, so "a,,b"
            // also gives two.
            StringTokenizer it = new StringTokenizer( keywords, "," );
            while( it.hasMoreTokens() )
            {
                el.appendChild( createTextElement( document, "Keyword", it.nextToken().trim() ) );
            }
        }
        String comments = summaryInfo.getComments();
        if( comments != null )
        {
            el.appendChild( createTextElement( document, "Comments", comments ) );
        }
        String title = summaryInfo.getReportTitle();
        if( title != null )
        {
            el.appendChild( createTextElement( document, "Title", title ) );
        }

        String subject = summaryInfo.getSubject();
        if( subject != null )
        {
            el.appendChild( createTextElement( document, "Subject", subject ) );
        }
        String template = summaryInfo.getTemplate();
        if( template != null )
        {
            el.appendChild( createTextElement( document, "Template", template ) );
        }
        Date date;
        // hh with a is a 12-hour clock plus marker. Locale.US keeps the marker as AM/PM under any
        // default locale, e.g. 14:05 is written as "02:05:00 PM".
        DateFormat format = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.US );
        date = summaryInfo.getCreated();
        if( date != null )
        {
            el.appendChild( createTextElement( document, "Created", format.format( date ) ) );
        }
        // Writing meta.xml also updates the summary info's last-saved time, even if the transform
        // below fails.
        date = new Date();
        summaryInfo.setLastSaved( date );
        // always set last saved to the current time
        el.appendChild( createTextElement( document, "LastSaved", format.format( date ) ) );
        Transformer trans;
        TransformerFactory tfactory = LoaderUtils.newTransformerFactory();
        try
        {
            trans = tfactory.newTransformer();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The XML is first built in memory and decoded as UTF-8. pw then encodes the string
            // again through its own UTF-8 writer.
            UTF8StreamWriter osw = new UTF8StreamWriter( baos );
            trans.transform( new DOMSource( document ), new StreamResult( osw ) );
            String xmlResult = baos.toString( "UTF8" );
            pw.write( xmlResult );
        }
        catch( TransformerConfigurationException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( TransformerException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( UnsupportedEncodingException e )
        {
            BaseUtils.printStackTrace( e );
        }
        // Runs after a failed transform too, leaving meta.xml empty but closed.
        pw.flush();
        pw.close();
    }

    /**
     * Generate a new element 
     * @param doc Document of the element
     * @param name Element type
     * @param value Element value
     * @return Element created with values
     */
    private static Element createTextElement( Document doc, String name, String value )
    {
        Element el = doc.createElement( name );
        el.setTextContent( value );
        return el;
    }

    /**
     * Generate an element tag like {@code <name>}
     * @param name Element to wrap
     * @return Output {@code <name>}
     */
    public static String wrapInTags( String name )
    {
        return "<" + name + ">";
    }

    /**
     * Write empty space to align the text with the "depth"
     * @param out Stream to write
     * @param text Text to write
     * @param depth Text indent (*2 spaces)
     */
    private static void writeIndented( PrintWriter out, String text, int depth )
    {
        // Two spaces per level, e.g. depth 2 gives four spaces.
        for( int i = 0; i < depth; i++ )
        {
            out.print( "  " );
        }
        out.print( text );
    }

    /**
     * Write empty space to align the text with the "depth" and write \n after this
     * @param out Stream to write
     * @param text Text to write
     * @param depth Text indent (*2 spaces)
     */
    private static void writeIndentedLine( PrintWriter out, String text, int depth )
    {
        writeIndented( out, text, depth );
        out.println();
    }

    /**
     * Add the file or directory (including subentries and subdirectories) to the ZipOutputStream
     * @param sourceDir
     * @param outputStream
     * @throws IOException
     */
    private static void writeZip( File sourceDir, OutputStream outputStream ) throws IOException
    {
        // Closing this stream also closes outputStream. saveToFile closes it again, which a
        // FileOutputStream allows.
        ZipOutputStream zippedOutputStream = new ZipOutputStream( outputStream );
        File[] files = sourceDir.listFiles();
        // Puts "mimetype" first so that, with the STORED entry below, its bytes sit uncompressed
        // right after the archive's first local header. Arrays.sort on objects is stable, so every
        // other file keeps the order listFiles returned.
        Arrays.sort( files, new Comparator<Object>()
        {
            // mimetype first
            public int compare( Object o1, Object o2 )
            {
                File f1 = (File)o1;
                File f2 = (File)o2;
                if( "mimetype".equals( f1.getName() ) )
                {
                    return -1;
                }
                else if( "mimetype".equals( f2.getName() ) )
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        } );

        for( File file : files )
        {
            addToZip( file, zippedOutputStream, "" );
        }
        zippedOutputStream.close();
    }

    /**
     * Add the file or the files under the directory to the ZipOutputStream.
     * Called recursivly if sourceFile is an directory
     * @param sourceFile Entry to add
     * @param zipOut Stream to write
     * @param path current path (without the root)
     * @throws IOException
     */
    private static void addToZip( File sourceFile, ZipOutputStream zipOut, String path ) throws IOException
    {
        if( sourceFile.isDirectory() )
        {
            File[] files = sourceFile.listFiles();
            String subPath = path + sourceFile.getName() + "/";
            for( File subFile : files )
            {
                addToZip( subFile, zipOut, subPath );
            }
        }
        else
        {
            byte[] buffer = new byte[2048];
            String fileName = sourceFile.getName();
            FileInputStream fis = new FileInputStream( sourceFile );

            ZipEntry zipEntry = new ZipEntry( path + fileName );
            // The entry name includes the path, so only the top-level "mimetype" file gets this
            // treatment; a file of that name inside a subdirectory is compressed normally.
            if( "mimetype".equals( zipEntry.getName() ) )
            {
                // A STORED entry needs its size, compressed size and CRC set before putNextEntry,
                // or ZipOutputStream throws ZipException. The CRC is computed over the literal
                // string rather than the file, so it only matches while writeMimetype is given
                // that same string; any difference makes closeEntry fail.
                zipEntry.setMethod( ZipEntry.STORED );
                zipEntry.setCompressedSize( sourceFile.length() );
                zipEntry.setSize( sourceFile.length() );
                CRC32 crc = new CRC32();
                crc.update( "application/crystalclear.report".getBytes() );
                zipEntry.setCrc( crc.getValue() );
            }
            zipOut.putNextEntry( zipEntry );

            int bytesRead;
            // For a FileInputStream and a non-empty buffer, 0 is not returned before end of file,
            // so this stops only at -1.
            while( ( bytesRead = fis.read( buffer ) ) > 0 )
            {
                zipOut.write( buffer, 0, bytesRead );
            }
            zipOut.closeEntry();
            fis.close();
        }
    }

    /**
     * Creates a PrintWriter as content.xml for the Engine {@code engine}
     * @param engine
     * @return PrintWriter for the content.xml
     * @throws IOException
     */
    private static PrintWriter contentWriter( Engine engine ) throws IOException
    {
        File distDir = getTempDir( engine );
        return openWriter( new File( distDir, "content.xml" ) );
    }

     /**
      * Creates a PrintWriter as content.xml for the SubReport index {@code subId} within the Engine {@code engine}
      * @param engine
      * @param subId index of the subrport
      * @return PrintWriter for the sub report content.xml
      * @throws IOException
      */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    private static PrintWriter subContentWriter( Engine engine, int subId ) throws IOException
    {
        File distDir = getTempDir( engine );
        File subDir = new File( distDir, "Sub_" + subId );
        subDir.mkdir();
        return openWriter( new File( subDir, "content.xml" ) );
    }

    /**
     * Generate a tempdir for the Engine {@code engine}. The generated folder
     * is cached into {@link #tempDirByEngine} 
     * @param engine base engine
     * @return File for the temp directory
     * @throws IOException
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    private static File getTempDir( Engine engine ) throws IOException
    {
        // A name that already exists gets a counter suffix, so leftovers from earlier runs are
        // never reused. For example, if rep_12345 exists the next tried is rep_12345_1, then
        // rep_12345_2.
        Integer key = Integer.valueOf( System.identityHashCode( engine ) );
        File tempDir = tempDirByEngine.get( key );
        if( tempDir == null )
        {
            String tmpdir = System.getProperty( "java.io.tmpdir" );
            tempDir = new File( new File( tmpdir ), "rep_" + key );
            int i = 1;
            while( tempDir.exists() )
            {
                tempDir = new File( new File( tmpdir ), "rep_" + key + "_" + i++ );
            }
            tempDir.mkdir();
            tempDirByEngine.put( key, tempDir );
        }

        return tempDir;
    }

    /**
     * Open a new PrintWriter which can write the a new "outputFile" to the disk with the encoding UTF-8
     * @param outputFile Target file
     * @return Returns a new PrintWriter which streams into the "outputFile"
     * @throws IOException
     */
    private static PrintWriter openWriter( File outputFile ) throws IOException
    {
        // Buffered, so nothing reaches the file until the writer is flushed or closed.
        BufferedOutputStream bfs = new BufferedOutputStream( new FileOutputStream( outputFile ) );
        return new PrintWriter( new UTF8StreamWriter( bfs ) );
    }

    /**
     * Get a new Directory in the Systemtemp with the number {@code i}
     * @param i Sub number
     * @return Returns a File pointing to a new (exisiting or not) directory.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public static File getSubTempDir( int i )
    {
        String tmpdir = System.getProperty( "java.io.tmpdir" );
        // Builds the path only and creates nothing. For example, i = 42 gives
        // <java.io.tmpdir>/sub_42.
        return new File( new File( tmpdir ), "sub_" + i );
    }

    /**
     * Returns the temp directory for the object {@code o}
     * @param o
     * @return Return the temp directory for the object {@code o}
     */
    public static File getSubTempDirFor( Object o )
    {
        // identityHashCode(null) returns 0, so without this check every null would map to sub_0.
        if( o == null )
        {
            throw new NullPointerException();
        }
        return getSubTempDir( System.identityHashCode( o ) );
    }

    /**
     * Extract the Metadata and content of the sub report into a new temp directory.
     * The report "Sub#" will created as zip to the TempDirectory ({@link #getSubTempDirFor(Object)})
     * @param engine Engine of the sub report
     * @param subId Number of the sub report
     * @throws ReportException
     * @throws IOException
     */
    public static void packSubEngine( Engine engine, int subId ) throws ReportException, IOException
    {
        File subTempDir = getSubTempDirFor( engine );
        // The zip file written below is removed at normal JVM exit.
        subTempDir.deleteOnExit();
        Engine parentEngine = engine.getParent();
        File tempDir = null;
        try
        {
            tempDir = getTempDir( parentEngine );
            saveSubEngine( engine, subId );
            // The whole parent temp directory is zipped, which includes the Sub_<subId> folder
            // just written, and is stored as the single file subTempDir.
            writeZip( tempDir, new FileOutputStream( subTempDir ) );
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
            throw e;
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
            throw e;
        }
        finally
        {
            // The key removed is the parent's, because that is the directory getTempDir created
            // for this call.
            tempDirByEngine.remove( Integer.valueOf( System.identityHashCode( parentEngine ) ) );
            IOFunctions.deleteDir( tempDir );
        }
    }
}
