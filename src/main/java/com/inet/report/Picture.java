package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportWriter;
import com.inet.report.parser.XMLTag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * A picture that is embedded in the report. The data of the picture is held by the report under the key
 * "embedding " plus the embedding number, so pictures with the same data share it.
 */
@PublicApi
public class Picture extends AbstractPictureElement {

    private static final long serialVersionUID = 1L;

    /** the prefix of the keys of the embedded pictures */
    static final String EMBEDDING_PREFIX = "embedding ";

    /** the number of the embedded picture data, -1 for none */
    int embeddingNumber = -1;

    /** the image as data URL or Base64 text, null if the picture uses its embedded data */
    String imageData;

    /**
     * Creates a picture.
     * @param renderer the renderer of the report
     * @param section the section of the element
     */
    Picture( RendererBase renderer, Section section ) {
        super( PICTURE, renderer, section );
    }

    /**
     * Returns the key of the picture data in the report.
     * @return the key
     */
    String getEmbeddingKey() {
        return EMBEDDING_PREFIX + embeddingNumber;
    }

    /**
     * Returns the decoder of the picture data.
     * @return the decoder or null if the picture has no data
     */
    @Nullable
    Decoder getDecoder() {
        return report.getDecoders().get( getEmbeddingKey() );
    }

    @Override
    public PictureMetaData createPictureMetaData() {
        Decoder decoder = getDecoder();
        byte[] data = decoder == null && imageData != null ? PictureHelper.decodeImageData( imageData ) : null;
        if( data != null ) {
            decoder = DecoderFactory.getDecoder( data, 0, data.length );
        }
        if( decoder == null ) {
            return new ErrDecoder( "Picture not found: " + getEmbeddingKey() );
        }
        return decoder;
    }

    @Override
    void writeElement( PrintWriter writer, int indent ) {
        String tab = BaseUtils.getIndent( indent );
        writer.print( tab + "<" + XMLTag.Element.name() + ReportXmlWriter.attribute( "type", getTypeAsString() )
                      + ReportXmlWriter.attribute( "embedding", ReportXmlWriter.intToString( embeddingNumber ) )
                      + ( imageData == null ? "" : ReportXmlWriter.attribute( "imageData", imageData ) ) + getPositionAndSizeXml() + ">\n" );
        writeCommonProperties( writer, indent + 1, Element.defaultProperties );
        writeBorderProperties( writer, indent + 1, Element.defaultProperties );
        writePictureProperties( writer, indent + 1 );
        writeHyperlinkProperties( writer, indent + 1 );
        writer.print( tab + "</" + XMLTag.Element.name() + ">\n" );
        storePictureData();
    }

    /**
     * Stores the picture data in the report file, if it is not stored yet.
     * @throws IllegalStateException if the data can not be stored
     */
    private void storePictureData() {
        Decoder decoder = getDecoder();
        if( decoder == null || decoder.getBuffer() == null ) {
            return;
        }
        String key = getEmbeddingKey();
        try {
            if( report.isMainReport() ) {
                Engine engine = report.getEngine();
                if( !ReportWriter.hasPicture( engine, key ) ) {
                    ReportWriter.writePicture( engine, key, new ByteArrayInputStream( decoder.getBuffer() ) );
                }
            } else {
                ReportRenderer<?> root = report;
                while( root.getParentRenderer() != null ) {
                    root = root.getParentRenderer();
                }
                if( !ReportWriter.hasSubPicture( root.getEngine(), report.reportId, key ) ) {
                    ReportWriter.writeSubPicture( root.getEngine(), report.reportId, key, new ByteArrayInputStream( decoder.getBuffer() ) );
                }
            }
        } catch( IOException | ReportException e ) {
            // the save fails, so that no report is saved with an embedding whose data is missing
            throw new IllegalStateException( e );
        }
    }

    /**
     * Reads the embedding number and loads the picture data from the report file.
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        if( group == XMLTag.PictureProperties ) {
            String value = atts.getValue( "value" );
            if( value != null ) {
                applyPictureProperty( tag, value );
            } else if( XMLTag.getValueOf( tag ) == XMLTag.PropertyFormula ) {
                return super.parseElement( group, tag, atts, parserMap );
            }
            return null;
        }
        return super.parseElement( group, tag, atts, parserMap );
    }

    /**
     * Sets the embedding number from the attributes of the element and loads the picture data.
     * @param atts the attributes of the Element tag
     * @param parserMap the objects of the parser, with the reader of the report file
     */
    void readEmbedding( Attributes atts, Map<String, Object> parserMap ) {
        imageData = atts.getValue( "imageData" );
        String value = atts.getValue( "embedding" );
        if( value == null ) {
            return;
        }
        embeddingNumber = Integer.parseInt( value );
        String key = getEmbeddingKey();
        Map<String, Decoder> decoders = report.getDecoders();
        Object reader = parserMap == null ? null : parserMap.get( "KEY_RF_READER" );
        if( decoders.get( key ) == null && reader instanceof RFReader ) {
            byte[] data = report.isMainReport() ? ( (RFReader)reader ).getImage( key ) : ( (RFReader)reader ).getImage( key, report.reportId );
            if( data != null ) {
                decoders.put( key, DecoderFactory.getDecoder( data, 0, data.length ) );
            }
        }
    }
}
