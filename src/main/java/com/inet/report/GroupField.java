package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

/**
 * The field that shows the name of a group: the value of the group field, or the customized name of the group.
 */
@PublicApi
public class GroupField extends Field implements ReferenceHolder
{
    private final ReferenceObjectList referencedObjects = new ReferenceObjectList( this );

    /** 0 for the group name field of a group of the report, 1 for a group of a chart or cross tab; such fields are
     * not written with the fields of the report. */
    int groupIndex;

    /**
     * Creates a group name field that is read from a report file; its group is resolved from the group number.
     *
     * @param renderer the report
     */
    GroupField( ReportRenderer<?> renderer )
    {
        this.renderer = renderer;
        type = Field.GROUP_NAME_FIELD;
        // -1 means no group number is waiting to be resolved. Parsing sets a number through
        // setGroupNumber, and the group is found from it later.
        groupNumberType = -1;
    }

    /**
     * Creates the group name field of a group.
     *
     * @param renderer the report
     * @param group the group
     */
    GroupField( ReportRenderer<?> renderer, Group group )
    {
        this( renderer );
        setGroup( group );
        // The group refers back to this field as its name field. A later field created for the
        // same group replaces that link.
        group.groupNameField = this;
        // Only groups of type TYPE_GROUP get 0. Every other type gets 1, and such a field is not
        // written with the fields of the report.
        groupIndex = group.getGroupType() == Group.TYPE_GROUP ? 0 : 1;
        // A group without a field leaves the field and the value type unset, and getName then
        // returns the stored name.
        if( group.getField() != null ) {
            setField( group.getField() );
            valueType = group.getField().getValueType();
        }
    }

    /**
     * Returns the number of the group that was read from the report file.
     *
     * @return the number, -1 if the group is known
     */
    int getGroupNumber()
    {
        return groupNumberType;
    }

    /**
     * Sets the number of the group that is still to be resolved.
     *
     * @param number the number
     */
    void setGroupNumber( int number )
    {
        groupNumberType = number;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        Group group = getGroup();
        if( group != null && group.getField() != null ) {
            // For a group field with the reference name X the name is "Groupname:X". While such a
            // group is set, setName has no visible effect.
            return "Groupname:" + group.getField().getRefName();
        }
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName( String newName )
    {
        name = newName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Field[] getSubFields( int level )
    {
        return new GroupField[level];
    }

    /**
     * Returns the name of the current group.
     *
     * @return the name
     * @throws ReportException if the value can not be read
     */
    @Override
    Object getValue() throws ReportException
    {
        Group group = getGroup();
        if( group == null ) {
            return null;
        }
        int index = group.indexOf();
        // For an index above 0 the name comes from the data handler's group names at index - 1,
        // e.g. index 2 reads entry 1. Otherwise the current value of the group field is returned.
        if( index > 0 ) {
            return renderer.getDataHandler().getGroupNameValue( false, index - 1 );
        }
        return renderer.getDataHandler().getFieldValueByField( false, group.getField() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBody( PrintWriter pw, int indent )
    {
        // Without a group nothing is written, so the field is read back with group number -1.
        if( getGroup() != null ) {
            StringBuilder sb = new StringBuilder();
            // the number counts the groups with a field from 0, see the resolution in Fields
            ReportXmlWriter.appendValueElement( sb, indent, FieldAttribute.GroupNumberType.name(), ReportXmlWriter.intToString( getGroup().indexOf() - 1 ) );
            pw.print( sb );
        }
    }

    /**
     * Writes the properties of the group of a cross tab group field.
     *
     * @param pw the target
     * @param indent the indent level
     */
    void writeGroupTree( PrintWriter pw, int indent )
    {
        if( getGroup() != null ) {
            getGroup().save( pw, indent, true );
        }
    }

    /**
     * Reads the field and the group number of the group name field from the report file.
     */
    @Override
    public NodeParser parseElement( XMLTag ref, String key, Attributes attrs, Map<String, Object> data ) throws FatalParserException
    {
        // Errors in a single element are only logged, so parsing of the report goes on.
        try {
            if( "Reference".equals( key ) ) {
                parseReference( attrs );
            } else {
                parseAttribute( key, attrs );
            }
        } catch( ReportException | NumberFormatException e ) {
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    @Override
    public void setReferences()
    {
        Group group = getGroup();
        if( group != null ) {
            // The link is registered in both directions, and resetReferences removes both.
            group.addReferenceHolder( this );
            addReferencedObject( group );
        }
    }

    @Override
    public void resetReferences()
    {
        // Each object is unlinked from this field and also dropped from the list of this field.
        for( ReferencedObject ro : getReferencedObjects() ) {
            ro.removeReferenceHolder( this );
            removeReferencedObject( ro );
        }
    }

    @Override
    public void addReferencedObject( ReferencedObject reference )
    {
        referencedObjects.addReferencedObject( reference );
    }

    @Override
    public void removeReferencedObject( ReferencedObject reference )
    {
        referencedObjects.removeReferencedObject( reference );
    }

    @Override
    public ReferencedObject[] getReferencedObjects()
    {
        return referencedObjects.getReferencedObjects();
    }

    @Override
    public int getReferencedObjectCount()
    {
        return referencedObjects.getReferencedObjectCount();
    }

    @Override
    public int getRealReferencedObjectCount()
    {
        return referencedObjects.getRealReferencedObjectCount();
    }
}
