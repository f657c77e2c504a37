/*
 * Serializes data source configurations to XML and reads them back.
 * saveDataSourceConfigurationToXML writes a UTF-8 header and a DataSourceConfigurations root. It
 * then hands each non-null configuration to saveToReportXMLFile, which writes one
 * DataSourceConfiguration element with a property child per entry. On reading,
 * readDataSourceConfigurationFromXML and readConfiguration parse the stream and pass each
 * DataSourceConfiguration element to parseConfiguration, which rebuilds the object. Names and
 * values go through xmlEncode on write and xmlDecode on read, and a property named "password" (any
 * case) is encrypted on write and decrypted on read.
 */
package com.inet.report.config.datasource;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.Encryption;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DataSourceConfigurationXMLFileStore
{

    private static final String DATASOURCECONFIGURATION_TAG = "DataSourceConfiguration";

    private static final String PROPERTY_TAG = "property";

    private static final String PROPERTY_NAME_TAG = "name";

    private static final String PROPERTY_VALUE_TAG = "value";

    private static final String PASSWORD = "password";

    private static final String DATASOURCECONFIGURATION_NAME_TAG = "name";

    private static final String DATASOURCECONFIGURATIONS_TAG = "DataSourceConfigurations";

    /**
     * XML conversion
     */
    public static void saveToReportXMLFile( DataSourceConfiguration dsc, Appendable fsb, int deepCount )
    {
        try
        {

            // XMl Node
            fsb.append( BaseUtils.getIndent( deepCount ) );
            fsb.append( '<' ).append( DATASOURCECONFIGURATION_TAG );
            // The configuration name becomes the name attribute; it is escaped so quotes or angle
            // brackets in it cannot break the attribute.
            fsb.append( ' ' ).append( DATASOURCECONFIGURATION_NAME_TAG ).append( '=' ).append( '"' );
            fsb.append( xmlEncode( dsc.getConfigurationName() ) ).append( '"' );
            fsb.append( '>' );
            fsb.append( '\n' );

            // DataSource Properties
            Properties props = dsc.getProperties();
            {
                // When passwords are not to be saved, the password property is left out entirely
                // rather than written empty.
                boolean writePwd = dsc.isSavePassword();

                // Keys are copied to an array first, so properties are written in the hash order
                // of the Properties object, not in insertion order.
                Object[] keys = props.keySet().toArray();
                String name;
                String value;
                // Property lines are indented one level deeper than their parent element and the
                // level is restored before the closing tag.
                deepCount += 1;
                for( int i = 0; i < keys.length; i++ )
                {
                    name = keys[i].toString();
                    value = props.getProperty( name );
                    // A key whose value is not a String yields null from getProperty and is
                    // written as an empty value.
                    if( value == null ) {
                        value = "";
                    }

                    // The match ignores case, so "Password" or "PASSWORD" is treated the same and
                    // parseConfiguration applies the same case-insensitive check when decrypting.
                    if( name.equalsIgnoreCase( DataSourceConfigurationXMLFileStore.PASSWORD ) )
                    {
                        if( writePwd == false )
                        {
                            continue;
                        }
                        // Encryption happens before escaping, so the encrypted text is what gets
                        // XML-escaped.
                        value = Encryption.encrypt( value );
                    }

                    name = xmlEncode( name );
                    value = xmlEncode( value );

                    fsb.append( BaseUtils.getIndent( deepCount ) );
                    fsb.append( '<' ).append( PROPERTY_TAG ).append( ' ' );
                    fsb.append( PROPERTY_NAME_TAG ).append( '=' ).append( '"' );
                    fsb.append( name ).append( '"' ).append( ' ' );
                    fsb.append( PROPERTY_VALUE_TAG ).append( '=' ).append( '"' );
                    fsb.append( value ).append( '"' ).append( '/' ).append( '>' );
                    fsb.append( '\n' );
                }
                deepCount -= 1;
            }

            // XMl Node
            fsb.append( BaseUtils.getIndent( deepCount ) );
            fsb.append( "</" ).append( DATASOURCECONFIGURATION_TAG ).append( '>' );
            fsb.append( '\n' );

        }
        catch( IOException ioex )
        {
            ErrorCode.throwAny( ioex );
        }
    }

    public void saveDataSourceConfigurationToXML( DataSourceConfiguration[] dscs, OutputStream os )
                                                                                                   throws ReportException
    {
        // The writer is closed when the block ends, including when writing fails.
        try( UTF8StreamWriter writer = new UTF8StreamWriter( os ) )
        {
            // Write header to File
            writer.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
            writer.append( "<" ).append( DATASOURCECONFIGURATIONS_TAG ).append( ">\n" );

            // Write DataSourceConfigurations to XML
            DataSourceConfiguration dsc;
            for( int i = 0; i < dscs.length; i++ )
            {
                dsc = dscs[i];
                if( dsc == null )
                {
                    continue;
                }
                // Depth 1 indents each configuration one level inside the root element.
                saveToReportXMLFile( dsc, writer, 1 );
            }
            writer.append( "</" ).append( DATASOURCECONFIGURATIONS_TAG ).append( ">" );
        }
        catch( Exception ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    public DataSourceConfiguration[] readDataSourceConfigurationFromXML( InputStream is, int scope )
                                                                                                    throws ReportException
    {
        try
        {
            XmlParser parser = new XmlParser();
            XmlElement root = parser.parse( is );
            // A missing root or any root other than DataSourceConfigurations is rejected as an
            // invalid data source file.
            if( root == null || !DataSourceConfigurationXMLFileStore.DATASOURCECONFIGURATIONS_TAG.equals( root.getName() ) )
            {
                // throw invalid file Exception
                throw ReportExceptionFactory.createReportException( ReportErrorCode.invalidDataSourceFile, "" );
            }
            XmlElementList list = root.getChildren();
            // One slot per child element; any child that is not a DataSourceConfiguration makes
            // parseConfiguration throw and the whole read fails.
            DataSourceConfiguration[] dscs = new DataSourceConfiguration[list.size()];
            for( int i = 0; i < dscs.length; i++ )
            {
                // Configurations read from a full file get no id.
                dscs[i] = parseConfiguration( list.get( i ), scope, null );
            }
            return dscs;
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.invalidDataSourceFile, "" );
        }
    }

    DataSourceConfiguration readConfiguration( InputStream is, int scope, @Nullable GUID id ) throws ReportException
    {
        try
        {
            final XmlParser parser = new XmlParser();
            XmlElement element = parser.parse( is );
            // Here the document root itself must be a single DataSourceConfiguration element,
            // which receives the given id.
            return parseConfiguration( element, scope, id );
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.invalidDataSourceFile, "" );
        }
    }

    @Nonnull
    private DataSourceConfiguration parseConfiguration( XmlElement element, int scope, @Nullable GUID id ) throws ReportException
    {
        if( element != null && DATASOURCECONFIGURATION_TAG.equals( element.getName() ) )
        {
            String name = element.getAttribute( DATASOURCECONFIGURATION_NAME_TAG );
            // Reverses the escaping done by xmlEncode when saving.
            name = xmlDecode( name );

            DataSourceConfiguration dsc = new DataSourceConfiguration( name, scope, id );

            XmlElementList propertyList = element.getChildren();
            String pName, pValue;
            for( int i = 0; i < propertyList.size(); i++ )
            {
                XmlElement propertyElement = propertyList.get( i );
                pName = propertyElement.getAttribute( PROPERTY_NAME_TAG );
                pValue = propertyElement.getAttribute( PROPERTY_VALUE_TAG );

                pName = xmlDecode( pName );
                pValue = xmlDecode( pValue );

                // Passwords are stored encrypted, so only this property is decrypted; all other
                // values are taken as decoded.
                if( pName.equalsIgnoreCase( DataSourceConfigurationXMLFileStore.PASSWORD ) )
                {
                    pValue = Encryption.decrypt( pValue );
                }
                dsc.addProperty( pName, pValue );
            }

            return dsc;
        }
        else
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.invalidDataSourceFile, "" );
        }
    }

    public static String xmlEncode( String value )
    {
        // The buffer starts at the input length and grows as entities expand, e.g. "a<b" becomes
        // "a&lt;b".
        StringBuffer buf = new StringBuffer( value.length() );
        char[] xml = value.toCharArray();
        for( int i = 0; i < xml.length; i++ )
        {
            char c = xml[i];
            switch( c )
            {
                case '<':
                    buf.append( "&lt;" );
                    break;
                case '>':
                    buf.append( "&gt;" );
                    break;
                case '"':
                    buf.append( "&quot;" );
                    break;
                case '&':
                    buf.append( "&amp;" );
                    break;
                default:
                    buf.append( c );
            }
        }
        value = buf.toString();
        return value;
    }

    /**
     * "&amp;" is replaced last so that an encoded "&lt;" ("&amp;lt;") becomes "&lt;" and not "<".
     */
    public static String xmlDecode( String value )
    {
        value = value.replace( "&quot;", "\"" );
        value = value.replace( "&gt;", ">" );
        value = value.replace( "&lt;", "<" );
        value = value.replace( "&amp;", "&" );
        return value;
    }

}
