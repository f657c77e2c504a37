/*
 * Parses the children of an area element by finding the group that matches this component and
 * returning that group, or its header or footer area, as the parser for nested elements. findGroup
 * walks the engine's groups and picks the first one whose component type equals this component's
 * type. For type 30 it instead counts the matches and picks the one whose count equals groupIndex.
 * When an Area element of a type 30 component closes, the group found this way must have a field.
 */
package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A Area waiting for a components parser.
 */
class AreaParser extends ReportComponent
{
    /** index, counted from 1, of the matching group among the groups of type 30; -1 if not set */
    private final int groupIndex;

    AreaParser( int report, ReportRenderer jr )
    {
        // With -1 no count can ever match, so for a type 30 component findGroup returns null and
        // no header or footer area is handed out.
        this( report, jr, -1 );
    }

    AreaParser( int report, ReportRenderer jr, int groupIndex )
    {
        super( report, jr );
        this.groupIndex = groupIndex;
    }

    @Override
    public NodeParser parseElement( XMLTag parentState, String localName, Attributes attrList, Map<String, Object> report )
            throws FatalParserException
    {
        Area parser = null;
        // the elements
        final XMLTag tag = XMLTag.getValueOf( localName );
        if( tag == XMLTag.Unknown )
        {
            return null; // ignore this tag
        }
        // The group is looked up again on every element and may be null when no group has this
        // component type.
        Group group = findGroup();
        switch( tag )
        {
            case AreaPairProperties :
                // Property elements of the pair are parsed by the group itself, which is null when
                // no group matched.
                return group;

            case Area :
                if( group != null )
                {
                    // type of Area
                    switch( com.inet.report.util.ReportSourceUtils.parseTypeAttribute( attrList ) )
                    {
                        case 25 :
                        case 28 :
                        case 31 :
                        case 34 :
                            parser = group.headerArea;
                            break;
                        case 26 :
                        case 29 :
                        case 32 :
                            parser = group.footerArea;
                            break;
                        default :
                            return null;
                    }
                }
                break;
            default :
                break;
        }
        return parser;
    }

    private Group findGroup()
    {
        Group group = null;
        int match = 0;
        Group[] groups = engine.getGroups();
        for( int i = 0; i < groups.length; i++ )
        {
            if( groups[i].getComponentType() == componentType )
            {
                // For any type other than 30 the first matching group wins, so groupIndex is not
                // used.
                if( groups[i].getComponentType() != 30 )
                {
                    group = groups[i];
                    break;
                }
                // here we have a area nest -> count it!
                match++;
                // Example: componentType 30, groupIndex 2, group types [30, 20, 30]. The counter
                // reaches 1 at index 0 and 2 at index 2, so groups[2] is returned.
                if( groupIndex == match )
                {
                    group = groups[i];
                    break;
                }
            }
        }
        return group;
    }

    @Override
    public void parseEndElement( XMLTag parentState, String localName, Map<String, Object> parseState )
            throws FatalParserException
    {
        XMLTag tag = XMLTag.getValueOf( localName );
        // The field check is made only for type 30 components and only when the Area element ends.
        if( tag == XMLTag.Area && componentType == 30 )
        {
            // check that we have a field!
            Group group = findGroup();
            if( group != null && group.getField() == null )
            {
                throw new IllegalStateException( "Warning: Group detected without a field!" );
            }
            // group can be null, if there is no group at all -> Nothing to do
        }
    }

    @Override
    public void parseText( String str, Map<String, Object> report )
    {
        // nothing
    }

    @Override
    public int indexOf() throws ReportException
    {
        return 0;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        return null;
    }

}
