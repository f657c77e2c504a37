package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * SubreportLink links a main report field to a subreport field
 */
@PublicApi
public class SubreportLink implements ReferenceHolder, NodeParser, Serializable
{

    /**
     * Main report field
     */
    Field mainField;

    /**
     * Sub report field
     */
    Field subField;

    /**
     * Id of the subfield used to find back subfield during parsing
     */
    private Integer subFieldId = null;

    /**
     * Name of the subfield used to find back subfield during parsing
     */
    private String subFieldRefName = null;

    /**
     * The type of the subfield for the backup field
     */
    private int subFieldType = -1;

    /**
     * Prompt field used inside subreport
     */
    PromptField promptField;

    /**
     * Prompt field used to find back prompt field during parsing
     */
    private Integer promptFieldId = null;

    /**
    * The associated Subreport
    */
    private final Subreport subreport;

    /**
     * The reference id to the subreport field.
     */
    public static final int SUBFIELD = 4127;

    /**
     * The reference symbol to the subreport field.
     */
    public static final String SUBFIELD_SYMBOL = "subreportField";

    /**
     * The reference id to the subreport field type.
     */
    public static final int SUBFIELD_TYPE = 41271;

    /**
     * The reference symbol to the subreport type.
     */
    public static final String SUBFIELD_TYPE_SYMBOL = "subreportFieldType";

    /**
     * Construct a new SubreportLink
     * 
     * @param subreport Subreport
     */
    SubreportLink( Subreport subreport )
    {
        // Every engine and renderer lookup below goes through this subreport, so it must not be
        // null.
        this.subreport = subreport;
    }

    /**
     * Returns the main engine for the link
     * 
     * @return the main engine
     */
    public Engine getMainEngine()
    {
        // Resolved through the subreport on each call rather than cached.
        return subreport.report.getEngine();
    }

    /**
     * Returns the subreport engine for the link
     * 
     * @return the subreport engine
     */
    public Engine getSubEngine()
    {
        // Any failure is printed and turned into null. Callers here read .renderer on the result
        // directly, so they need an engine to be available.
        try
        {
            return subreport.getEngine();
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            return null;
        }
    }

    /**
     * Get Main Field
     * 
     * @return a Field
     */
    public Field getMainField()
    {
        return mainField;
    }

    /**
     * Set MainField
     * 
     * @param field a Field
     * @param generatePrompt if true, a prompt field is generated when no prompt field exists yet for this link
     * @return the prompt field of this link
     * @throws ReportException if fails
     */
    public PromptField setMainField( Field field, boolean generatePrompt ) throws ReportException
    {
        // A field of value type 12 only goes through getFieldIndexOfField. Any other field must be
        // the very instance found by name in the main report, except value type 10, which passes
        // even when the lookup returns another instance. A rejected field throws before any state
        // of the link changes.
        RendererBase theRoot = getMainEngine().renderer;
        int valueType = field.getType();
        if( valueType == 12 )
        {
            theRoot.getFieldIndexOfField( true, field );
        }
        else
        {
            Field f = Fields.findReportFieldByType( field.getName(), valueType, -1, theRoot );
            if( f != field && valueType != 10 )
            {
                throw new IllegalArgumentException( "The parameter field doesnt exist in main report!" );
            }
        }
        // The old main field must drop this link as a holder before it is replaced, or it would
        // keep referencing a link that no longer uses it.
        if( mainField != null )
        {
            mainField.removeReferenceHolder( this );
        }
        mainField = field;
        // An existing prompt is kept even when the main field changes, so its "Pm-" name can stop
        // matching the main field; getSubField checks for that.
        if( generatePrompt && promptField == null )
        {
            setPromptField( createPromptField( mainField ) );
        }
        mainField.addReferenceHolder( this );
        // Null when generatePrompt is false and no prompt existed yet.
        return promptField;
    }

    /**
     * Set MainField
     *
     * @param field a Field
     * @throws ReportException if fails
     */
    public void setMainField( Field field ) throws ReportException
    {
        setMainField( field, true );
    }

    /**
     * Set SubField
     * 
     * @param field a Field
     */
    public void setSubField( Field field )
    {
        // The old field is released before the new one is registered, so a field is never held
        // twice.
        if( subField != null )
        {
            // Remove prompt usage
            Fields.notifyFieldRefresh( getSubEngine().renderer, subField, 2 );
            // Remove reference usage
            subField.removeReferenceHolder( this );
        }
        subField = field;
        // Clearing the parsed id and type stops getSubField from replacing an explicitly set field
        // by a search.
        subFieldId = null;
        subFieldType = -1;
        if( subField != null )
        {
            // Set prompt usage
            Fields.notifyFieldRefresh( getSubEngine().renderer, subField, 2 );
            // Set reference usage
            subField.addReferenceHolder( this );
        }
    }

    /**
     * Get subField
     * 
     * @return a Field
     * @throws ReportException if fails
     */
    public Field getSubField() throws ReportException
    {
        // Resolves a pending prompt id first, so the check below sees the parsed prompt.
        getPromptField();
        // A link without a main field or without a prompt is broken. This getter then removes the
        // link from the subreport and throws.
        if( mainField != null && promptField != null )
        {
            // Check whether the prompt field was generated for the main field
            if( !promptField.name.startsWith( "Pm-" ) || !promptField.name.endsWith( mainField.getName() ) )
            {
                //for CC format we will do the "smart" search
                if( !mainField.renderer.getEngine().getReportProperties().isCCFormat() )
                {
                    return subField;
                }
                else
                {
                    //CC format need to do the "smart" search if there is no field specified
                    if( subField != null )
                    {
                        return subField;
                    }
                }
            }
            // The search needs a pending id or ref name plus a type of 0 or more. The parser
            // setters leave subField null, so this only runs after loading.
            if( subField == null && (subFieldId != null || subFieldRefName != null) && subFieldType >= 0 )
            {
                // OK do "smart" search
                Field[] restoreFields = null;
                // An unknown type returns null and keeps the pending values, so every call tries
                // again.
                switch( subFieldType )
                {
                    case 13: //SecondaryTable
                        restoreFields = subreport.getEngine().renderer.formulaFields;
                        break;
                    case 12: //Table
                        restoreFields = subreport.getEngine().renderer.groupFields;
                        break;
                    case 11: //FormulaField
                        restoreFields = subreport.getEngine().renderer.summaryFields;
                        break;
                    case 17: //Parameters
                        restoreFields = subreport.getEngine().renderer.sqlFields;
                        break;
                    case 14: //Table of the Datasource
                        restoreFields = subreport.getEngine().renderer.getDatabaseFieldList().toArray();
                        break;
                    default:
                        return null;
                }
                // A ref name wins over an id. The loop does not stop, so the last field with that
                // name wins. Pending values are cleared even without a match, so later calls
                // return null without searching.
                if( subFieldRefName != null )
                {
                    Field found = null;
                    for( int i = 0; i < restoreFields.length; i++ )
                    {
                        if( restoreFields[i].getRefName().equals( subFieldRefName ) )
                        {
                            found = restoreFields[i];
                        }
                    }
                    subFieldRefName = null;
                    setSubField( found );
                    return subField;
                }
                // ensure we do not run into index out of bounds
                if( subFieldId.intValue() < 0 || (!containsId( restoreFields, subFieldId.intValue() ) && subFieldId.intValue() >= restoreFields.length) )
                {
                    subreport.removeSubreportLink( indexOf() );
                    // throw a BrokenSubrepLink exception
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.BrokenSubrepLink );
                }
                int intField = subFieldId.intValue();
                Field found = null;
                for( int i = 0; i < restoreFields.length; i++ )
                {
                    if( restoreFields[i].cachedIndex == intField )
                    {
                        found = restoreFields[i];
                        break;
                    }
                }
                // Only reached when no qn matched. The check above guarantees the index is in
                // range.
                if( found == null ) //no field with this id, so the id is the index of the field
                {
                    found = restoreFields[intField];
                }
                setSubField( found );
                return subField;
            }
        }
        else
        {
            // Same broken-link handling as above: the link is removed and an exception is thrown.
            subreport.removeSubreportLink( indexOf() );
            // throw a BrokenSubrepLink exception
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BrokenSubrepLink );
        }
        return subField;
    }

    /**
     * Checks whether one of the fields has the given id.
     * 
     * @param fields the fields to search
     * @param id the field id
     * @return true if a field with this id exists
     */
    private static boolean containsId( Field[] fields, int id )
    {
        // Linear scan. An empty array yields false.
        for( int i = 0; i < fields.length; i++ )
        {
            if( fields[i].cachedIndex == id )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Load after parsed the subFieldRefSettings to restore subField.
     * 
     * @param id the field id
     */
    void setSubFieldId( Integer id )
    {
        // Clearing subField makes the next getSubField resolve the field from the parsed value.
        subFieldId = id;
        subField = null;
    }

    /**
     * Load after parsed the subFieldRefSettings to restore subField.
     * 
     * @param name The refName of the field.
     */
    void setSubFieldRefName( String name )
    {
        subFieldRefName = name;
        subField = null;
    }

    /**
     * Load after parsed the subFieldRefSettings to restore subField.
     * 
     * @param type the type of the subField
     */
    void setSubFieldType( int type )
    {
        subFieldType = type;
        subField = null;
    }

    /**
     * Sets the prompt field used inside the subreport.
     * 
     * @param prompt The new Prompt for link
     */
    public void setPromptField( PromptField prompt )
    {
        // zi is decremented on the old prompt and incremented on the new one, so setting the same
        // prompt again leaves its count unchanged. Null only detaches.
        if( promptField != null )
        {
            // Remove prompt usage
            promptField.removeReferenceHolder( this );
            promptField.zi--;
            Fields.notifyFieldRefresh( getSubEngine().renderer, promptField, 2 );
        }
        promptField = prompt;
        // Dropping the pending id keeps getPromptField from replacing an explicitly set prompt.
        promptFieldId = null;
        if( promptField != null )
        {
            // Set prompt usage
            Fields.notifyFieldRefresh( getSubEngine().renderer, prompt, 2 );
            promptField.addReferenceHolder( this );
            promptField.zi++;
        }
    }

    /**
     * Sets the index of the prompt of this link in the report file, that the link writes as its id.
     * 
     * @param index the index of the prompt
     */
    void setPromptIndex( int index )
    {
        PromptField field = getPromptField();
        if( field != null )
        {
            field.promptIndex = Integer.valueOf( index );
        }
    }

    /**
     * Load after parsed the promptFieldRefSettings to restore promptField.
     * 
     * @param id the fieldID
     */
    void setPromptFieldId( int id )
    {
        promptFieldId = id;
        promptField = null;
    }

    /**
     * Takes the first prompt whose promptIndex equals the id. Without a match promptFieldId stays set, so
     * each getPromptField call searches again.
     */
    void findPromptField( int id, PromptField[] prompts )
    {
        for( int i = 0; i < prompts.length; i++ )
        {
            if( prompts[i].promptIndex != null && prompts[i].promptIndex.intValue() == id )
            {
                setPromptField( prompts[i] );
                break;
            }
        }
    }

    /**
     * get a Prompt Field if there isn't one get one.
     * 
     * @return PromptField
     */
    public PromptField getPromptField()
    {
        // Lazy resolution of a prompt id read while parsing.
        if( promptField == null && promptFieldId != null )
        {
            findPromptField( promptFieldId.intValue(), subreport.getEngine().renderer.getPromptFields() );
        }
        return promptField;
    }

    /**
     * Create a new prompt field
     * 
     * @param field Field link to prompt field
     * @return PromptField
     * @throws ReportException if fails
     */
    PromptField createPromptField( Field field ) throws ReportException
    {
        // This assigns promptField directly and increments zi. setMainField then passes the result
        // to setPromptField, whose decrement and increment on the same object cancel out, so the
        // net change is this single increment.
        RendererBase theRoot = subreport.getEngine().renderer;
        Fields fields = theRoot.getFields();
        // first remove an existing Prompt for Link
        if( promptField != null )
        {
            fields.removePromptField( promptField.indexOf() );
        }
        // now add a new prompt Field into list or reuse the existing one with this name
        String nm = "Pm-" + field.getName();
        // The name is "Pm-" plus the field name, for example "Pm-Amount". An existing prompt with
        // that name is reused instead of adding a second one.
        if( !Fields.isPromptNameInUse( theRoot.getPromptFields(), nm ) )
        {
            promptField = fields.addPromptField( nm, nm, field.valueType );
        }
        else
        {
            promptField = (PromptField)theRoot.getFieldByType( false, 16, nm );
        }

        // Settings are copied only when the main field is itself a prompt.
        if( field instanceof PromptField )
        {
            PromptField fromField = (PromptField)field;
            promptField.setAllowMultipleValues( fromField.getAllowMultipleValues() );
            promptField.setDefaultValues( fromField.getDefaultValues() );
            promptField.setDescriptionOnly( fromField.isDescriptionOnly() );
            promptField.setDiscreteOrRangeType( fromField.getDiscreteOrRangeType() );
            promptField.setEditable( fromField.isEditable() );
            // Min and max range values are copied only for the listed value types, while
            // setUseRange below is copied for every type.
            if( fromField.getUseRange()
                && (fromField.getValueType() == 6 || fromField.getValueType() == 10
                    || fromField.getValueType() == 7 || fromField.getValueType() == 11
                    || fromField.getValueType() == 9 || fromField.getValueType() == 15) )
            {
                promptField.setMinMaxRangeValues( fromField.getMinRangeValue(), fromField.getMaxRangeValue() );
            }
            promptField.setPasswordField( fromField.isPasswordField() );
            promptField.setPromptText( fromField.getPromptText() );
            promptField.setPromptValueDescriptions( fromField.getPromptValueDescriptions() );
            promptField.setUseRange( fromField.getUseRange() );
        }
        promptField.zi++;

        return promptField;
    }

    /**
     * is this Link equal to a other
     * 
     * @param obj other Link
     */
    @Override
    public boolean equals( Object obj )
    {
        // Compares subreport and fields by identity, as currently stored. Pending parsed ids are
        // not resolved, so two unresolved links can compare equal.
        if( !(obj instanceof SubreportLink) )
        {
            return false;
        }
        SubreportLink sl = (SubreportLink)obj;
        if( subreport != sl.subreport )
        {
            return false;
        }
        if( mainField != sl.mainField )
        {
            return false;
        }
        if( subField != sl.subField )
        {
            return false;
        }
        if( promptField != sl.promptField )
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the index for a given SubreportLink
     * 
     * @return index of a SubreportLink
     */
    public int indexOf()
    {
        // Identity search in the subreport's link array. Returns -1 if this link is not in it.
        for( int i = 0; i < subreport.links.length; i++ )
        {
            if( subreport.links[i] == this )
            {
                return i;
            }
        }
        return -1;

    }

    /**
     * writes this in the xml format on the writer out.
     * 
     * @param out the writer
     * @param indent the number of the indents
     */
    void write( PrintWriter out, int indent )
    {
        String ident = BaseUtils.getIndent( indent );
        indent++;
        StringBuilder b = new StringBuilder();
        out.print( ident + "<SubreportLink>\n" );
        if( mainField != null )
        {
            ReportXmlWriter.appendFieldReference( b, indent, mainField, "id" );
        }
        // The Id element is always written. It is 0 when no prompt exists or its promptIndex is null; a
        // missing prompt ends in the catch below with id still 0.
        int id = 0;
        try
        {
            if( getPromptField().promptIndex != null )
            {
                id = getPromptField().promptIndex.intValue();
            }
        }
        catch( Exception ex )
        {
            BaseUtils.printStackTrace( ex );
        }
        ReportXmlWriter.appendValueElement( b, indent, LinkTag.Id.name(), ReportXmlWriter.intToString( id ) );
        // Only a resolved subField is written. Its ref name and type are what the parser reads
        // back through SubreportField and SubreportFieldType.
        if( subField != null )
        {
            ReportXmlWriter.appendValueElement( b, indent, LinkTag.SubreportField.name(), subField.getRefName() );
            ReportXmlWriter.appendValueElement( b, indent, LinkTag.SubreportFieldType.name(), ReportXmlWriter.intToString( subField.type ) );
        }
        if( b.length() > 0 )
        {
            out.print( b );
        }
        out.print( ident + "</SubreportLink>\n" );
    }

    /**
     * Set a property depend on a XMLTag
     * 
     * @param type a XMLTag de fining a property
     * @param value the value as a string
     * @param factory the ReportFactory to find certain parts
     */
    void parseAttribute( int type, String value, ReportReadState factory )
    {
        // Parse errors go to factory.addError instead of being thrown, so loading continues.
        switch( type )
        {
            case 214:
                try
                {
                    setPromptFieldId( Integer.parseInt( value ) );
                }
                catch( Exception e )
                {
                    factory.addError( e );
                }
                break;
            case SUBFIELD:
                try
                {
                    // When factory.fileVersion is below 6 the value is read as a numeric id, otherwise as a
                    // ref name.
                    if( factory.fileVersion < 6 )
                    {
                        setSubFieldId( Integer.valueOf( value ) );
                    }
                    else
                    {
                        setSubFieldRefName( value );
                    }
                }
                catch( Exception e )
                {
                    factory.addError( e );
                }
                break;
            case SUBFIELD_TYPE:
                try
                {
                    setSubFieldType( Integer.parseInt( value ) );
                }
                catch( Exception e )
                {
                    factory.addError( e );
                }
                break;
        }
    }

    /**
     * Change all Aliases depend on a old and new Datasource.
     * 
     * @param oldName the old Name
     * @param newName the new Name
     * @param dataSource the Datasource using the new Aliases
     * @throws ReportException if the Datasource missuse
     */
    void changeAliases( String oldName, String newName, Datasource dataSource ) throws ReportException
    {
        try
        {
            // Resolves a pending subField first. Any exception, including a broken link that has
            // just been removed, is only printed.
            getSubField();
            if( subField != null )
            {
                subField.changeAllAliases( oldName, newName, dataSource );
            }
        }
        catch( Exception ex )
        {
            BaseUtils.printStackTrace( ex );
        }
    }

    private ReferenceObjectList refs = new ReferenceObjectList( this );

    /**
     * @see com.inet.report.ReferenceHolder#addReferencedObject(com.inet.report.ReferencedObject)
     */
    public final void addReferencedObject( ReferencedObject value )
    {
        refs.addReferencedObject( value );
    }

    /**
     * @see com.inet.report.ReferenceHolder#removeReferencedObject(com.inet.report.ReferencedObject)
     */
    public final void removeReferencedObject( ReferencedObject value )
    {
        refs.removeReferencedObject( value );
    }

    /**
     * @see com.inet.report.ReferenceHolder#getRealReferencedObjectCount()
     */
    public final int getRealReferencedObjectCount()
    {
        return refs.getRealReferencedObjectCount();
    }

    /**
     * @see com.inet.report.ReferenceHolder#getReferencedObjectCount()
     */
    public final int getReferencedObjectCount()
    {
        return refs.getReferencedObjectCount();
    }

    /**
     * @see com.inet.report.ReferenceHolder#getReferencedObjects()
     */
    public final ReferencedObject[] getReferencedObjects()
    {
        return refs.getReferencedObjects();
    }

    /**
     * @see com.inet.report.ReferenceHolder#resetReferences()
     */
    public final void resetReferences()
    {
        refs.resetReferences();
    }

    /**
     * @see com.inet.report.ReferenceHolder#setReferences()
     */
    public final void setReferences()
    {
        // Re-registers this link with every field it currently uses. getSubField may remove a
        // broken link and throw; that is printed here.
        if( mainField != null )
        {
            mainField.addReferenceHolder( this );
        }
        try
        {
            getSubField();
            if( subField != null )
            {
                subField.addReferenceHolder( this );
            }
            getPromptField();
            if( promptField != null )
            {
                promptField.addReferenceHolder( this );
            }
        }
        catch( Exception ex )
        {
            BaseUtils.printStackTrace( ex );
        }
    }

    //************************************************
    // methods and classes for the parsing for RPTX-Format-Reading
    //************************************************
    /**
     * All XMLTags of the SubReportLink
     */
    enum LinkTag
    {
        
        Reference, Id, SubreportField, SubreportFieldType, Unknown;

        /**
         * Unknown is not in the map; forName falls back to it for any unmapped name.
         */
        private static HashMap<String, LinkTag> tagsByName = new HashMap<String, LinkTag>();
        static
        {
            tagsByName.put( "Reference", LinkTag.Reference );
            tagsByName.put( "Id", LinkTag.Id );
            tagsByName.put( "SubreportField", LinkTag.SubreportField );
            tagsByName.put( "SubreportFieldType", LinkTag.SubreportFieldType );
        }

        /**
         * Searching the relating LinkTag Object to the String
         * 
         * @param name the name of the Tag
         * @return the returned object Unknown if the is not existing
         */
        private static LinkTag forName( String name )
        {
            LinkTag tag = tagsByName.get( name );
            if( tag == null )
            {
                tag = Unknown;
            }
            return tag;
        }
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseDOM(org.w3c.dom.Node, java.util.Map)
     */
    public void parseDOM( Node node, Map<String, Object> recoverMap ) throws FatalParserException
    {
        //not used yet
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseElement(XMLTag, java.lang.String, org.xml.sax.Attributes, Map)
     */
    public NodeParser parseElement( XMLTag tag, String uri, Attributes attributes, Map<String, Object> recoverMap )
            throws FatalParserException
    {
        // The tag is chosen by the element name passed as uri.
        LinkTag linkTag = LinkTag.forName( uri );
        switch( linkTag )
        {
            case Reference:
                String ref = attributes.getValue( "value" );
                try
                {
                    // Strips surrounding braces, for example "{Pm-Amount}" becomes "Pm-Amount".
                    if( ref != null && (ref.charAt( 0 ) == '{') )
                    {
                        ref = ref.substring( 1, ref.length() - 1 );
                    }

                    String name = attributes.getValue( "name" );
                    if( "SubreportParam".equals( name ) )
                    {
                        setPromptField( (PromptField)subreport.getEngine().renderer.getFieldByRefName( false, ref ) );
                    }
                    else if( "id".equals( name ) )
                    {
                        // Passes false so loading a main field never generates a prompt; the
                        // prompt is read separately.
                        setMainField( Fields.readFieldRef( attributes, subreport.report ), false );
                    }
                }
                catch( ReportException e )
                {
                    throw new FatalParserException( uri, attributes, e.getMessage(), e.getErrorCode() );
                }
                break;

            case SubreportField:
                // the parser only sets the reference name, the field is resolved in getSubField
                setSubFieldRefName( attributes.getValue( "value" ) );
                break;
            case SubreportFieldType:
                // A non-numeric value throws NumberFormatException out of the parser.
                setSubFieldType( Integer.valueOf( attributes.getValue( "value" ) ) );
                break;
            case Id:
                setPromptFieldId( Integer.valueOf( attributes.getValue( "value" ) ) );
                break;
            case Unknown:
            default:
        }
        // A link has no child parser.
        return null;
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseEndElement(XMLTag, java.lang.String, java.util.Map)
     */
    public void parseEndElement( XMLTag tag, String uri, Map<String, Object> recoverMap ) throws FatalParserException
    {
        //nothing to do
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseText(java.lang.String, Map)
     */
    public void parseText( String text, Map<String, Object> recoverMap )
    {
        //nothing to do
    }

    /**
     * @see com.inet.report.parser.NodeParser#isDOMParser()
     */
    public boolean isDOMParser()
    {
        return false;
    }

}
