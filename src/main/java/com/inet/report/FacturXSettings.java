package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.ProfileLevel;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Settings for a Factur-X export. Maps the nodes of the Factur-X model to fields of the report.
 */
@PublicApi
public class FacturXSettings implements ReferenceHolder, NodeParser, Serializable {

    /**
     * Keeps the objects this settings instance references; the reference holder methods below
     * delegate to it.
     */
    private final ReferenceObjectList referencedObjects = new ReferenceObjectList( this );
    /**
     * Keys are model node paths, with "#" and the node number appended when that number is above
     * 0, or the name read from XML. The key "data_group" is not stored here; that field lives in
     * dataGroup.
     */
    private final HashMap<String, Field> fieldMap = new HashMap<String, Field>();
    private ReportRenderer<?> renderer;
    private ProfileLevel profile = ProfileLevel.MINIMUM;
    /**
     * Holds the property formula being parsed until the next PropertyFormula element or the next
     * end element adds it to fieldMap.
     */
    private transient FormulaField prop;
    private GroupField dataGroup;
    /**
     * A non-null value containing '#' replaces the formula's own name as its map key.
     */
    private String property_type = null;// property type of the parsed formula; if it contains '#' it is used as map key

    /**
     * Create empty instance.
     *
     * @param renderer settings need to know renderer fields for linking information
     */
    FacturXSettings(ReportRenderer<?> renderer) {
        this.renderer = renderer;
    }

    /**
     * Set ZUGFeRD profile level.
     *
     * @param level profile conformance level
     */
    public void setProfile(@Nonnull ProfileLevel level ) {
        this.profile = Objects.requireNonNull( level );
    }

    /**
     * Returns current profile level.
     *
     * @return profile level
     */
    public @Nonnull ProfileLevel getProfile() {
        return this.profile;
    }

    /**
     * Sets the corresponding Field for the given model node. A null field removes the mapping.
     *
     * @param node model node
     * @param field the corresponding field from this document instance
     */
    public void put( FacturModelNode node, Field field ) {
        // Example: a node whose path prints as "a/b" with node number 2 gets the key "a/b#2".
        // Number 0 or below keeps the plain path, so repeated nodes must carry distinct numbers or
        // they overwrite each other.
        String key = node.getPath().toString();
        if ( node.getNodeNumber() > 0 ) {
            key += "#" + node.getNodeNumber();
        }
        mapField( key, field );
    }

    /**
     * Adds, replaces or removes a mapping and keeps back-references in step. The new field
     * registers this holder, and a replaced or removed field unregisters it. Putting the same
     * field again adds the holder and then removes it, so the field ends up without this holder.
     */
    private void mapField( String key, Field newField ) {
        Field oldField;
        if ( newField != null ) {
            oldField = fieldMap.put( key, newField );
            newField.addReferenceHolder( this );
        } else {
            // removal
            oldField = fieldMap.remove( key );
        }
        if ( oldField != null ) {
            oldField.removeReferenceHolder( this );
        }
    }

    /**
     * Returns a copy of the current mappings.
     * @return mapping from model to report data
     */
    public HashMap<String, Field> getFields(){
        // A copy is returned, so changes to the result do not update references. Use put or remove
        // for that.
        return new HashMap<String, Field>(fieldMap);
    }

    /**
     * Removes previous mapping.
     *
     * @param node model node
     */
    public void remove( FacturModelNode node ) {
        // Builds the key the same way as put, so the same node removes the entry that put added.
        String key = node.getPath().toString();
        if ( node.getNodeNumber() > 0 ) {
            key += "#" + node.getNodeNumber();
        }
        mapField( key, null );
    }

    /**
     * Removes all current mappings.
     */
    public void clearMappings() {
        // Copies the keys to an array first, because mapField removes entries while the loop runs
        // and iterating the live key set would throw ConcurrentModificationException.
        for( String key : fieldMap.keySet().toArray( new String[0] ) ) {
            mapField( key, null );
        }
    }

    /**
     * Sets the group field that is used as data group.
     *
     * @param dataGroup the data group, can be null
     */
    public void setDataGroup( @Nullable GroupField dataGroup ) {
        this.dataGroup = dataGroup;
    }
    public GroupField getDataGroup(){
        return this.dataGroup;
    }

    /**
     * Parses the children of the FacturX element. A "Reference" with the name "data_group" sets
     * the data group, and any other name becomes a map entry. Entries made while parsing do not
     * register this holder; setReferences does that afterwards.
     */
    @Override
    public com.inet.report.parser.NodeParser parseElement( XMLTag ref, String key, Attributes attrs, Map<String, Object> data ) throws FatalParserException {
        switch( key ) {
            case "Reference":
                Field field = Fields.readField( attrs, renderer );
                String name = attrs.getValue( "name" );
                if( "data_group".equals( name ) ) {
                    setDataGroup( (GroupField)field );
                } else {
                    fieldMap.put( name, field );
                }
                break;
            case "PropertyFormula": //a new property formula
                // A PropertyFormula that is still pending must be stored before prop is replaced,
                // or it is lost.
                flushPendingFormula();
                prop = new FormulaField( renderer );
                // Type 3 marks a property formula. writeXml relies on this value to write the
                // formula in full rather than as a reference.
                prop.setFormulaType( 3 ); // property formula
                property_type = attrs.getValue( "propertyType" );
                // Returning the formula lets it parse its own child elements.
                return prop;
        }
        return null;
    }

    /**
     * Moves the pending formula into the map and clears it, so calling this twice stores it only
     * once.
     */
    private void flushPendingFormula() {
        if (prop != null) {
            //add the formula to the map
            String name = prop.getName();
            if (property_type != null && property_type.contains( "#" )) name = property_type;

            fieldMap.put( name, prop );
            prop = null;
        }
    }

    @Override
    public void parseText( String text, Map<String, Object> data ) {
        // no text expected
    }

    @Override
    public void parseEndElement( XMLTag ref, String key, Map<String, Object> data ) throws FatalParserException {
        // Runs at every end element, so a pending formula is stored by the time its element
        // closes.
        flushPendingFormula();
    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM( Node nd, Map<String, Object> data ) throws FatalParserException {
        // is not DOM parser, see above
    }

    void writeXml( PrintWriter pw, int level ) {
        // Writes nothing when there are no mappings, even if a data group is set, so a data group
        // alone is not saved.
        if( this.fieldMap.isEmpty() ) {
            return;
        }
        String tempIndent = BaseUtils.getIndent( level );
        level++;
        pw.print( tempIndent + "<FacturX"
                +   ReportXmlWriter.attribute( "profile", profile.toString() )
                +   ">\n"
        );

        StringBuilder body = new StringBuilder();
        // Entry order follows HashMap iteration, so the element order in the output is not stable.
        for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
            Field f = entry.getValue();
            String key = entry.getKey();
            // property formulas are written completely, all other fields as reference
            if (f.type == Field.FORMULA_FIELD && ((FormulaField) f).getFormulaType() == 3) {
                ((FormulaField) f).writePropertyFormula( body, level, key );
            }
            else {
                ReportXmlWriter.appendFieldReference( body, level, f, key );
            }
        }

        if( dataGroup != null ) {
            // The data group is written last under the fixed key "data_group", which parseElement
            // recognizes when reading it back.
            ReportXmlWriter.appendFieldReference( body, level, dataGroup, "data_group" );
        }

        pw.print( body );
        
        pw.print( tempIndent + "</FacturX>\n" );
    }

    @Override
    public void addReferencedObject( ReferencedObject o ) {
        this.referencedObjects.addReferencedObject( o );
    }

    @Override
    public void removeReferencedObject( ReferencedObject o ) {
        this.referencedObjects.removeReferencedObject( o );
    }

    @Override
    public int getReferencedObjectCount() {
        return this.referencedObjects.getReferencedObjectCount();
    }

    @Override
    public ReferencedObject[] getReferencedObjects() {
        return this.referencedObjects.getReferencedObjects();
    }

    @Override
    public void setReferences() {
        // Registers this holder on every mapped field and on the data group. This is needed after
        // parsing, because parseElement fills the map directly.
        for(Field f : fieldMap.values()) {
            f.addReferenceHolder( this );
        }
        if( dataGroup != null ) {
            dataGroup.addReferenceHolder( this );
        }
    }

    @Override
    public void resetReferences() {
        this.referencedObjects.resetReferences();
    }

    @Override
    public int getRealReferencedObjectCount() {
        return this.referencedObjects.getRealReferencedObjectCount();
    }

}
