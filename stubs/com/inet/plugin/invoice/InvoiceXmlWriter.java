// Stand-in for the invoice plug-in of the server platform: writes the invoice XML from the fields of the report.
package com.inet.plugin.invoice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;

/**
 * Collects the values of the mapped fields row by row and writes them as XML. Each mapping key is a model path of
 * element names separated by "/" (a "#n" suffix numbers repeated nodes); the first name is the root element. Every
 * row adds its values below the root, the elements of one row share their parents. The name prefixes are bound to
 * the namespaces of the cross industry invoice and of the universal business language.
 */
class InvoiceXmlWriter implements FacturWriter {

    /** the namespaces of the prefixes */
    private static final Map<String, String> NAMESPACES = Map.of( //
        "rsm", "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100", //
        "ram", "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100", //
        "udt", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100", //
        "qdt", "urn:un:unece:uncefact:data:standard:QualifiedDataType:100", //
        "cbc", "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2", //
        "cac", "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2" );

    /** the mapped fields by their model path, in path order */
    private final TreeMap<String, Field> fields;

    @Nonnull
    private final FieldManager fieldManager;

    /** the values of the rows by model path */
    private final List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * Creates the writer.
     * @param settings the mappings of the report
     * @param fieldManager the reader of the field values
     */
    InvoiceXmlWriter( @Nonnull FacturXSettings settings, @Nonnull FieldManager fieldManager ) {
        this.fields = new TreeMap<>( settings.getFields() );
        this.fieldManager = fieldManager;
    }

    @Override
    public void nextRow() throws ReportException {
        Map<String, Object> row = new TreeMap<>();
        for( Map.Entry<String, Field> entry : fields.entrySet() ) {
            row.put( entry.getKey(), fieldManager.getFieldValueByField( false, entry.getValue() ) );
        }
        rows.add( row );
    }

    @Override
    public byte @Nonnull [] build() throws ReportException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            for( Map<String, Object> row : rows ) {
                Map<String, Element> rowElements = new TreeMap<>();
                for( Map.Entry<String, Object> value : row.entrySet() ) {
                    String[] names = value.getKey().split( "/" );
                    Node parent = doc;
                    StringBuilder path = new StringBuilder();
                    for( int i = 0; i < names.length; i++ ) {
                        path.append( '/' ).append( names[i] );
                        Element element = i == 0 ? doc.getDocumentElement() : rowElements.get( path.toString() );
                        if( element == null ) {
                            element = createElement( doc, names[i].replaceAll( "#\\d+$", "" ) );
                            parent.appendChild( element );
                            if( i > 0 ) {
                                rowElements.put( path.toString(), element );
                            }
                        }
                        parent = element;
                    }
                    if( value.getValue() != null ) {
                        parent.appendChild( doc.createTextNode( value.getValue().toString() ) );
                    }
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty( OutputKeys.ENCODING, StandardCharsets.UTF_8.name() );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
            return out.toByteArray();
        } catch( ParserConfigurationException | TransformerException | RuntimeException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Creates an element; the root element declares the namespaces of the prefixes.
     * @param doc the document
     * @param name the name with its prefix
     * @return the element
     */
    private static Element createElement( @Nonnull Document doc, @Nonnull String name ) {
        int colon = name.indexOf( ':' );
        String namespace = colon > 0 ? NAMESPACES.get( name.substring( 0, colon ) ) : null;
        Element element = doc.createElementNS( namespace, name );
        if( doc.getDocumentElement() == null ) {
            for( Map.Entry<String, String> ns : NAMESPACES.entrySet() ) {
                element.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + ns.getKey(), ns.getValue() );
            }
        }
        return element;
    }

    @Override
    public int dataGroup() {
        // the values are taken on every row
        return 0;
    }
}
