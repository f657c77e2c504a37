package com.inet.report.config.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element of a data source configuration or driver style sheet file: its name, its attributes
 * with their values as written in the file (entities are not decoded), its text and its child
 * elements.
 */
public class XmlElement
{

    private final String              name;

    /**
     * Keeps the order of the attributes in the file for toString. If a name appears twice, the
     * later value wins and the first position is kept.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    private final XmlElementList      children   = new XmlElementList();

    /**
     * Gathers every text and CDATA run between the child elements. For example, "a<b/>c" gives
     * "ac".
     */
    private final StringBuilder       value      = new StringBuilder();

    /**
     * @param name the tag name
     */
    XmlElement( String name )
    {
        this.name = name;
    }

    /**
     * @return the tag name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param attributeName the name of the attribute
     * @return the value as written in the file, an empty string if the attribute is missing
     */
    public String getAttribute( String attributeName )
    {
        String value = attributes.get( attributeName );
        // A missing attribute and an empty attribute both give "", so callers cannot tell them
        // apart.
        return value == null ? "" : value;
    }

    /**
     * @return the child elements in document order
     */
    public XmlElementList getChildren()
    {
        return children;
    }

    /**
     * @return the text of the element without the text of its children, trimmed
     */
    public String getValue()
    {
        return value.toString().trim();
    }

    /**
     * @return the start tag with the attributes, e.g. <code>&lt;Driver name="x"&gt;</code>
     */
    @Override
    public String toString()
    {
        StringBuilder tag = new StringBuilder( "<" ).append( name );
        for( Map.Entry<String, String> attribute : attributes.entrySet() )
        {
            // Values are written back exactly as stored. Nothing is escaped, so quotes or entities
            // inside a value appear unchanged.
            tag.append( ' ' ).append( attribute.getKey() ).append( "=\"" ).append( attribute.getValue() ).append( '"' );
        }
        return tag.append( '>' ).toString();
    }

    /**
     * Adds text of the element while parsing.
     */
    void appendValue( String text )
    {
        // Called once for each text run. Runs are joined without a separator, and trimming only
        // happens in getValue.
        value.append( text );
    }

    /**
     * Sets an attribute while parsing.
     */
    void setAttribute( String attributeName, String value )
    {
        attributes.put( attributeName, value );
    }
}
