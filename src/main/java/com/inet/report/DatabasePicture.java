/*
 * Report element whose picture bytes come from a field, usually a database column. getImage
 * decodes bytes that are passed in, or else the field's current value, through DecoderFactory, and
 * scales the result, falling back to an error image or null. createPictureMetaData gets its bytes
 * from loadImageBytes; for a DatabaseField that method queries the first non-null value of the
 * column through the first datasource, and for any other field it uses the field value.
 * writeElement writes the property blocks and the field reference as XML, and parseElement reads
 * the same tags back.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.awt.Image;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

import org.xml.sax.Attributes;

/**
 * A database picture is a blob field.
 * 
 */
@PublicApi
public class DatabasePicture extends AbstractPictureElement
{
    DatabasePicture( RendererBase report, Section section )
    {
        super( 48, report, section );
    }


    /**
     * Any throwable while reading the field value, such as a missing field or a value that is not
     * a byte array, counts as no data and leads to the fallback below.
     */
    public Image getImage( byte[] encodedPictureData, boolean createImage )
    {
        if( encodedPictureData == null )
        {
            try
            {
                encodedPictureData = (byte[])getField().getValue();
            }
            catch( Throwable t )
            {
                // nothing
            }
        }
        if( encodedPictureData != null )
        {
            // The decoder is chosen from the bytes themselves; null means the format is not
            // recognised and also leads to the fallback.
            com.inet.report.encode.Decoder picDecoder = com.inet.report.encode.DecoderFactory.getDecoder( encodedPictureData, 0,
                                                                             encodedPictureData.length );
            if( picDecoder != null )
            {
                try
                {
                    // An exception while scaling is printed and the method falls through to the
                    // fallback.
                    return getScaledImage( picDecoder );
                }
                catch( Exception e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        // The error image size is a fifteenth of the element size, e.g. width 1500 and height 900
        // give 100 and 60.
        return createImage ? DecoderFactory.getErrorImage( "", getWidth() / 15, getHeight() / 15 ) : null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public double getWidthRenderingFactor()
    {
        return getWidthScalingFactor();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public double getHeightRenderingFactor()
    {
        return getHeightScalingFactor();
    }

    /**
     * Writes Element attributes.
     * 
     * @param writer writer to write on
     * @param ident identation
     */
    @Override
    void writeElement( PrintWriter writer, int ident )
    {
        String tab = BaseUtils.getIndent( ident );
        ident++;
        writer.print( tab + "<Element" + ReportXmlWriter.attribute( "type", getTypeAsString() ) + getPositionAndSizeXml() + ">\n" );
        if( getField() != null )
        {
            // Writing the element changes the field's groupTree flag as a side effect.
            getField().groupTree = false;

        }
        // The blocks are written in this order, and parseElement accepts each of these tags.
        writeCommonProperties( writer, ident, Element.defaultProperties );
        writeBorderProperties( writer, ident, Element.defaultProperties );
        writePictureProperties( writer, ident );
        writeHyperlinkProperties( writer, ident );
        if( getField() != null )
        {
            StringBuilder sb = new StringBuilder();
            // The field reference goes last and is read back through the Reference case of
            // parseElement.
            ReportXmlWriter.appendFieldReference( sb, ident, getField(), "field" );
            writer.print( sb );
        }
        writer.print( tab + "</Element>\n" );
    }

    /**
     * Parse a subelement for a picture element.
     * 
     * @param tag the tag element of the sub element
     * @param tagName the name of the sub element
     * @param attributes the attributes of the subelement
     * @return The newly created element
     * @throws FatalParserException if there is a parsing error with this elemnt
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String tagName, Attributes attributes,
                                    Map<String, Object> currentObjects ) throws FatalParserException
    {
        // A known tag marks a property block: common, border and hyperlink blocks go to the base
        // class. A picture property with a value attribute is applied directly; otherwise a
        // PropertyFormula tag is parsed as a formula, set on the element and returned as the
        // parser for its content.
        if( tag != null )
        {
            switch( tag )
            {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( tag, tagName, attributes, currentObjects );
                case PictureProperties:
                    String value = attributes.getValue( "value" );
                    if( value != null )
                    {
                        applyPictureProperty( tagName, value );
                    }
                    else if( XMLTag.PropertyFormula.name().equals( tagName ) )
                    {
                        FormulaField ff = (FormulaField)super.parseElement( tag, tagName, attributes, null );
                        if( ff != null )
                        {
                            setFormulaField( ff );
                            return ff;
                        }
                    }
                    return null;
            }
        }
        // Without a tag, the tag name decides: only Reference tags whose type maps to code 13, 14
        // or 17 set the field, and all other tags are ignored.
        XMLTag t = XMLTag.getValueOf( tagName );
        switch( t )
        {
            case Reference:
                String type = attributes.getValue( "type" );
                switch( ReportXmlWriter.tagCodes.get( type ) )
                {
                    case 13:
                    case 14:
                    case 17:
                    {
                        String attVal = attributes.getValue( "value" );
                        if( attVal == null )
                        {
                            // A missing value attribute stops parsing, whereas a failure inside
                            // readFieldRef is only logged and leaves the field unchanged.
                            throw new FatalParserException( tagName, attributes, "Reference: value is empty ", 0 );
                        }
                        try
                        {
                            Field ref = Fields.readFieldRef( attributes, report );
                            if( ref != null )
                            {
                                setField( ref );
                            }
                        }
                        catch( Exception e )
                        {
                            BaseUtils.error( e );
                        }
                        break;
                    }
                }
                break;
        }
        return null;
    }

    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "query is generated from code" )
    private byte @Nullable [] loadImageBytes() throws Exception
    {
        Engine engine = getEngine();
        ResultSet rs = null;
        Statement stmt = null;
        Field field = getField();
        if( !(field instanceof DatabaseField) )
        {
            // A value that is not a byte array throws here; createPictureMetaData turns that
            // exception into an error decoder.
            return (byte[])getField().getValue();
        }
        DatabaseTables tabs = engine.getDatabaseTables();
        // The first datasource is always used, whatever table the field belongs to.
        Datasource ds = tabs.getDatasource( 0 );
        try (Connection con = ds.getConnection())
        {
            if( con == null )
            {
                return null;
            }
            String fullcolumnname = field.getName();
            // The name is split at its first dot, e.g. "Pics.Photo" gives table "Pics" and column
            // "Photo"; a name without a dot throws here and becomes an error decoder.
            String table = fullcolumnname.substring( 0, fullcolumnname.indexOf( '.' ) );
            String column = fullcolumnname.substring( fullcolumnname.indexOf( '.' ) + 1 );
            DatabaseMetaData metaData = con.getMetaData();
            String q = metaData.getIdentifierQuoteString();
            // With the quote string ", this builds SELECT "Photo" FROM "Pics" WHERE "Photo" IS NOT
            // NULL; no row filter is added, so the first non-null value of the whole column is
            // used.
            String sqlStr = "SELECT " + q + column + q + " FROM " + q + table + q + " WHERE " + q + column + q + " IS NOT NULL"; 
            // only the first value is needed
            stmt = con.createStatement();
            try
            {
                // The fetch size is only a hint; a driver that rejects it merely causes a warning.
                stmt.setFetchSize( 1 );
            }
            catch( SQLException e )
            {
                // ignore
                BaseUtils.warning( e );
            }
            rs = stmt.executeQuery( sqlStr );
            ResultSetMetaData rsMetaData = rs.getMetaData();

            while( rs.next() )
            {
                // BLOB columns are read through Blob.getBytes from position 1, since JDBC blob
                // positions start at 1, with the length cast to int. A null blob moves to the next
                // row, and a failure retries the same row with getBytes.
                switch( rsMetaData.getColumnType( 1 ) )
                {
                    case java.sql.Types.BLOB:
                    {
                        try
                        {
                            Blob blob = rs.getBlob( 1 );
                            if( blob != null )
                            {
                                return blob.getBytes( 1, (int)blob.length() );
                            }
                            continue;
                        }
                        catch( Throwable ex )
                        {
                            // assume its not a real blob
                            byte[] data = rs.getBytes( 1 );
                            if( data != null )
                            {
                                return data;
                            }
                            continue;
                        }
                    }
                    default:
                        // For any other column type the first row's bytes are returned directly,
                        // even if they are null.
                        return rs.getBytes( 1 );
                }
            }
        }
        finally
        {
            if( rs != null )
            {
                try
                {
                    // Close errors are ignored so they cannot replace the result or an earlier
                    // exception; the connection itself is closed by try-with-resources.
                    rs.close();
                }
                catch( Exception e )
                {
                    // ignore
                }
            }
        }
        // Reached when no usable row exists; the caller reports this as "Picture not found".
        return null;
    }

    /**
     * Loads the database picture and creates its meta data.
     *
     * @return the picture meta data, or an error decoder if the picture could not be loaded
     */
    @Override
    public PictureMetaData createPictureMetaData()
    {
        byte[] buff = null;
        try
        {
            buff = loadImageBytes();
        }
        catch( Exception e )
        {
            // The exception message, which may be null, becomes the text of the error decoder.
            return new ErrDecoder( e.getMessage() );
        }
        if( buff == null )
        {
            return new ErrDecoder( "Picture not found" ); 
        }
        return DecoderFactory.getDecoder( buff, 0, buff.length );
    }

    /**
     * Has no sub components.
     * 
     * @return null
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        return null;
    }
}
