package com.inet.report.config.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The reader of the data source configuration files and driver style sheets.
 */
public class XmlParserTest {

    private static XmlElement parse( String xml ) throws IOException {
        // Bytes are UTF-8, which the umlaut in the test text depends on.
        return new XmlParser().parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    @Test
    public void keepsRawAttributesChildrenAndText() throws IOException {
        // The declaration and the comment before the root are skipped.
        XmlElement root = parse( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- stored -->\n<DataSourceConfigurations>\n"
            + "  <DataSourceConfiguration name=\"a&amp;lt;b\">\n    <Property name='url' value=\"jdbc:x\"/>\n"
            + "    <displayname>Über<en>Over</en></displayname>\n  </DataSourceConfiguration>\n</DataSourceConfigurations>" );
        assertEquals( "DataSourceConfigurations", root.getName() );
        XmlElement dsc = root.getChildren().get( 0 );
        // Attribute values stay raw: entities are not resolved.
        assertEquals( "a&amp;lt;b", dsc.getAttribute( "name" ) );
        assertEquals( 2, dsc.getChildren().size() );
        assertEquals( "jdbc:x", dsc.getChildren().get( 0 ).getAttribute( "value" ) );
        // A missing attribute gives the empty string, not null.
        assertEquals( "", dsc.getChildren().get( 0 ).getAttribute( "missing" ) );
        XmlElement displayName = dsc.getChildren().get( 1 );
        // The value is the element's own text, without the text of its children.
        assertEquals( "Über", displayName.getValue() );
        assertEquals( "Over", displayName.getChildren().get( 0 ).getValue() );
        // toString gives only the start tag, with attributes as they were read.
        assertEquals( "<DataSourceConfiguration name=\"a&amp;lt;b\">", dsc.toString() );
    }

    @Test
    public void rejectsBrokenDocuments() {
        // A mismatched end tag, an unquoted attribute value and an unclosed root are all errors.
        assertThrows( IOException.class, () -> parse( "<a><b></a>" ) );
        assertThrows( IOException.class, () -> parse( "<a name=x/>" ) );
        assertThrows( IOException.class, () -> parse( "<a>" ) );
    }
}
