package com.inet.report.renderer.java;

import com.inet.report.Engine;
import com.inet.report.PromptRequestWarning;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.prompt.Prompt;
import com.inet.report.util.ClearReportsUtils;
import com.inet.shared.utils.MemoryStream;
import com.inet.viewer.ViewerHeaders;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;
import java.util.zip.Adler32;

/**
 * Writes the various types of report extract document data.
 */
public class ReportEnvelopeWriter
{
    /**
     * Returns an error report as binary document.
     * 
     * @param e the exception cause on the error to write.
     * @param props additional properties to write.
     * @return the binary document.
     */
    public static final byte[] toErrorBytes( Throwable e, Properties props )
    {
        // Special treatment for prompt requests:
        if( e instanceof PromptRequestWarning )
        {
            // Prompt requests produce a prompt document instead of an error document.
            return promptBytes( (PromptRequestWarning)e );
        }
        MemoryStream os = new MemoryStream();
        writeHeader( os );

        // Write "Header" of document
        os.writeUTF8Int( 0 );
        int idx = os.size();

        os.writeStringJava2( Engine.getVersion() );
        os.writeStringJava2( "2.1" );

        os.insertUTF8Int( idx, os.size() - idx );

        // Write error tags
        os.writeUTF8Int( 1 );
        idx = os.size();
        int errorType;
        String errorMessage;
        if( e instanceof ReportException )
        {
            // The code is written as a fixed int, while the other numbers use the UTF-8 int
            // encoding.
            os.writeInt( ((ReportException)e).getErrorCode() );
            os.writeStringJava2( e.getMessage() );
        }
        else
        {
            os.writeInt( 0 );
            errorMessage = e.getMessage();
            // Short or missing messages are prefixed with the simple class name so the error can
            // still be identified; an empty message becomes "Name: ".
            if( errorMessage == null || errorMessage.length() < 20 )
            {
                String className = e.getClass().getName();
                className = className.substring( className.lastIndexOf( '.' ) + 1 );
                if( errorMessage != null )
                {
                    errorMessage = className + ": " + errorMessage;
                }
                else
                {
                    errorMessage = className;
                }
            }
            os.writeStringJava2( errorMessage );
        }
        // Falls back to the "init" property and then to an empty string when "export_fmt" is
        // absent.
        os.writeStringJava2( props.getProperty( "export_fmt", props.getProperty( "init", "" ) ) ); //$NON-NLS-1$
        os.writeStringJava2( Engine.getVersion() );

        String javaProperties;
        // System.getProperty can throw a SecurityException; in that case an empty string is
        // written instead.
        try
        {
            javaProperties = System.getProperty( "java.version", "" ) + "; " + System.getProperty( "java.vm.name", "" )
                             + "; " + System.getProperty( "java.vendor" );
        }
        catch( Throwable ex )
        {
            javaProperties = "";
        }
        os.writeStringJava2( javaProperties );
        try
        {
            javaProperties = System.getProperty( "os.name", "" ) + ' ' + System.getProperty( "os.version", "" );
        }
        catch( Throwable ex )
        {
            javaProperties = "";
        }
        os.writeStringJava2( javaProperties );
        Cache cache = Cache.getCache();
        if( cache != null )
        {
            errorType = cache.getType();
        }
        else
        {
            errorType = -1;
        }
        // Writes -1 when no cache is available.
        os.writeUTF8Int( errorType );

        StringWriter sw = new StringWriter();
        e.printStackTrace( new PrintWriter( sw ) );
        errorMessage = sw.toString();
        os.writeStringJava2( errorMessage );
        os.writeStringJava2( ClearReportsUtils.getSupportEmail() );
        os.insertUTF8Int( idx, os.size() - idx );

        writeChecksum( os );

        return os.toByteArray();
    }

    /**
     * Returns a prompt as binary document.
     * 
     * @param e the prompt to write.
     * @return the binary document.
     */
    private static final byte[] promptBytes( PromptRequestWarning e )
    {
        MemoryStream os = new MemoryStream();

        writeHeader( os );

        // Write prompt tags (80)
        os.writeUTF8Int( 80 );
        int idx = os.size();

        Prompt[] prompts = e.getPrompts();

        os.writeUTF8Int( prompts.length );

        for( int i = 0; i < prompts.length; i++ )
        {
            Prompt prompt = prompts[i];

            // Unused prompts write only the marker 0, so the prompt count still matches the number
            // of entries.
            if( prompt.isNotUsed() )
            {
                os.writeUTF8Int( 0 );
            }
            else
            {
                os.writeUTF8Int( 1 );

                os.writeStringJava2( prompt.getName() );
                os.writeStringJava2( prompt.getSubreportName() );
                os.writeStringJava2( prompt.getPromptText() );
                writeStringArray( os, prompt.getDefaultValues() );
                writeStringArray( os, prompt.getDescs() );

                os.writeUTF8Int( prompt.getValueTypeNewProt() );

                os.writeUTF8Int( prompt.isDiscrete() ? 1 : 0 );
                os.writeUTF8Int( prompt.isRange() ? 1 : 0 );
                os.writeUTF8Int( prompt.isMulti() ? 1 : 0 );
                os.writeUTF8Int( prompt.isEditable() ? 1 : 0 );
                os.writeUTF8Int( prompt.isOnlyDescs() ? 1 : 0 );
                os.writeUTF8Int( prompt.isInformixPrompt() ? 1 : 0 );
                os.writeStringJava2( prompt.getEditMask() );

                os.writeStringJava2( prompt.getMinValue() );
                os.writeStringJava2( prompt.getMaxValue() );

                os.writeStringJava2( prompt.getCascadingParent() );
                os.writeStringJava2( prompt.getDisplayName() );
            }
        }
        os.insertUTF8Int( idx, os.size() - idx );

        writeChecksum( os );

        return os.toByteArray();
    }

    /**
     * Write utility for prompt: Writes string array.
     * 
     * @param os the memory stream to write to.
     * @param strings the string array.
     */
    private static final void writeStringArray( MemoryStream os, String[] strings )
    {
        // Throws on a null array.
        os.writeUTF8Int( strings.length );
        for( int i = 0; i < strings.length; i++ )
        {
            os.writeStringJava2( strings[i] );
        }
    }

    /**
     * Returns all group informations as binary data.
     * 
     * @param groups the group informations.
     * @return the group informations.
     */
    static byte[] groupsBytes( List<JavaLayoutPainter.GroupEntry> groups )
    {
        MemoryStream os = new MemoryStream();

        writeHeader( os );

        // Write "Header" of document
        os.writeUTF8Int( 0 );
        int idx = os.size();

        os.writeStringJava2( Engine.getVersion() );
        os.writeStringJava2( "2.1" );

        os.insertUTF8Int( idx, os.size() - idx );

        // Write group data
        os.writeUTF8Int( 90 );
        idx = os.size();

        os.writeUTF8Int( groups.size() );
        int c = 0;
        for( JavaLayoutPainter.GroupEntry entry : groups )
        {
            entry.writeTo( os, c++ );
        }
        os.insertUTF8Int( idx, os.size() - idx );

        writeChecksum( os );

        return os.toByteArray();
    }

    /**
     * Writes document header to output stream.
     * 
     * @param out the data output stream to write to.
     */
    public static void writeHeader( MemoryStream out )
    {
        out.write( ViewerHeaders.MAGIC_HEADER );
        // Reserves four bytes for the total length; writeChecksum fills them in.
        out.skipInt();
    }

    /**
     * Writes document checksum at end of document.
     * 
     * @param out the data output stream to write to.
     */
    public static void writeChecksum( MemoryStream out )
    {
        // The stored length includes the four checksum bytes that follow, and it is written before
        // the checksum is computed so that it is covered by the checksum.
        out.replaceInt( out.size() + 4, 4 );
        // Calculate checksum for document data
        Adler32 inc = new Adler32();
        // Adler32 covers everything written so far, including the magic header and the length; the
        // 32-bit value is stored as an int.
        inc.update( out.getBuffer(), 0, out.size() );
        long checksum = inc.getValue();

        out.writeInt( (int)checksum );
    }
}
