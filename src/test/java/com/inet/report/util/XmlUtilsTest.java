package com.inet.report.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The attribute escaping that the report file writer uses.
 */
public class XmlUtilsTest {

    @Test
    public void escapesMarkupQuotesAndLineBreaks() {
        // Markup, both quotes, CR and LF all become decimal character references, so line breaks
        // survive in attribute values.
        assertEquals( "a&#60;b&#62;&#38;&#34;c&#39;&#13;&#10;", XmlUtils.escapeXml( "a<b>&\"c'\r\n" ) );
        assertNull( XmlUtils.escapeXml( null ) );
    }
}
