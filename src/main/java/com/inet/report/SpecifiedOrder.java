package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * The Class SpecifiedOrder.
 */
@PublicApi
public class SpecifiedOrder implements NodeParser, Serializable  {
    /**
     * The names.
     */
    private String[] names = new String[0];
    
    /**
     * The formulas.
     */
    private FormulaField[] formulas = new FormulaField[0];
    
    /** 
     * the following fields are valid:
     * OTHER_RECORDS_GROUP_TO_OTHERS = 0 
     * <br>OTHER_RECORDS_DISCARD = 1
     * <br>OTHER_RECORDS_LEAVE_IN_OWN_GROUP = 2
     */
    private int otherType = 0;

    /** 
     * If otherType <code>OTHER_RECORDS_GROUP_TO_OTHERS</code> you can set the group name in otherName
     * e.g. 'not specified'.
     * <p>
     * If no name is set the default name is Other.
     */
    private String otherName = "Other";

    /**
     * The condition text built on each appendCondition call from the current name/formula pairs.
     */
    private StringBuilder formulaText;

    /**
     * The owner.
     */
    private ReportBase owner;

    /**
     * OTHER_RECORDS_GROUP_TO_OTHERS = 0 .
     */
    public final static int OTHER_RECORDS_GROUP_TO_OTHERS = 0;
    
    /**
     * OTHER_RECORDS_DISCARD = 1
     */
    public final static int OTHER_RECORDS_DISCARD = 1;
    
    /**
     * OTHER_RECORDS_LEAVE_IN_OWN_GROUP = 2
     */
    public final static int OTHER_RECORDS_LEAVE_IN_OWN_GROUP = 2;

    /**
     * Sets the owner.
     *
     * @param owner the new owner
     */
    void setOwner( ReportBase owner )
    {
        this.owner = owner;
    }

    /**
     * <p>
     * getCount.
     * </p>
     *
     * @return a int.
     */
    public final int getCount()
    {
        // Arrays start empty; this guard only matters for a null array.
        if( names == null ) {
            return 0;
        }
        return names.length;
    }

    /**
     * <p>
     * getName.
     * </p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public String getName( int index )
    {
        // checkIndex rejects only negative indexes. An index at or past the count fails with
        // ArrayIndexOutOfBoundsException from the array access.
        checkIndex( index );
        return names[ index ];
    }
    
    /**
     * <p>
     * getFormula.
     * </p>
     *
     * @param index a int.
     * @return a {@link java.lang.String} object.
     */
    public String getFormula( int index )
    {
        checkIndex( index );
        return formulas[ index ].getFormula();
    }
    
    /**
     * Append condition.
     *
     * @param buf the buf
     */
    void appendCondition( StringBuilder buf )
    {
        // Builds one conjunction that excludes every listed group, e.g. formulas A and B give "
        // NOT (A) AND  NOT (B)". An empty list appends nothing.
        {
            formulaText = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                formulaText.append( " NOT (" );
                formulaText.append( formulas[ i ].getFormula() );
                formulaText.append( ")" );
                if( i < names.length - 1 ) {
                    formulaText.append( " AND " );
                }
            }
        }
        buf.append(formulaText);
    }

    /**
     * Return the formula used to identify a record in the group.
     *
     * @param index Index of the name/formula pair.
     * @return a {@link com.inet.report.FormulaField} object.
     */
    public FormulaField getFormulaField( int index )
    {
        checkIndex( index );
        FormulaField formula = formulas[ index ];
        // if this is bound to property
        return PropertyConstants.setPropertyDefault(formula, null, 8);
    }

    /**
     * Adds the a name/formula pair to this <code>SpecifiedGrouping</code>.
     *
     * @param name    Name of the group.
     * @param formula Formula used to identify a record to be in the group.
     * @return the int
     */
    public int add( String name, FormulaField formula )
    {
        if( name == null ) {
            throw new IllegalArgumentException( "Parameter 'name' is null." );
        }
        if( formula == null ) {
            throw new IllegalArgumentException( "Parameter 'formula' is null." );
        }
        // Only formula type 3, which the message calls a property formula field, is accepted; the
        // message names the type that was found.
        if( formula.getFormulaType() != 3 ) {
            throw new IllegalArgumentException(
                "A property formula field is required here"
                    + ", but "
                    + FormulaField.formulaTypeName( formula.getFormulaType() )
                    + " found." );
        }
        // Names are kept unique, so findName identifies exactly one pair.
        if( findName( name ) >= 0 ) {
            throw ValueExceptions.duplicateName( "SpecifiedOrder", name, null );
        }
        // Both branches of the condition give names.length, so the pair is always appended at the
        // end.
        return insert( names.length == 0 ? 0 : names.length, name, formula );
    }
    
    /**
     * Adds the.
     *
     * @param name the name
     * @param formula the formula
     * @return the int
     * @throws ReportException the report exception
     */
    public int add( String name, String formula ) throws ReportException {
        // The duplicate check runs before the formula field is created, so a rejected name adds
        // nothing to the owner's fields. The owner must be set first, or a NullPointerException
        // follows.
        if( findName( name ) >= 0 ) {
            throw ValueExceptions.duplicateName( "SpecifiedOrder", name, null );
        }
        // Created as type 3 so the type check in the overload passes.
        return add( name, owner.getFields().addFormulaField( name, formula, 3 ));
    }

    /**
     * Inserts a name/formula pair to this <code>SpecifiedGrouping</code>.
     *
     * @param index Index of the pair.
     * @param name  Name of the group.
     * @param formula Formula used to identify a record to be in the group.
     * @return index of the inserted name.
     */
    private int insert( int index, String name, FormulaField formula )
    {
        // index may equal the current count to append; a larger index is rejected below.
        checkIndex( index );

        if( name == null ) {
            throw ValueExceptions.invalidValue( index, "Name is null", null );
        }

        if( index > names.length ) {
            throw ValueExceptions.invalidValue( index, "Index", null );
        }

        if( findName( name ) >= 0 ) {
            throw ValueExceptions.duplicateName( "SpecifiedOrder", name, null );
        }

        // Both arrays grow by one in the same way, keeping names[i] paired with formulas[i]. E.g.
        // inserting x at 1 into [a,b] gives [a,x,b].
        String[] tmpNames = new String[ names.length + 1 ];
        FormulaField[] tmpFormulas = new FormulaField[ formulas.length + 1 ];
        System.arraycopy( names, 0, tmpNames, 0, index );
        System.arraycopy( formulas, 0, tmpFormulas, 0, index );
        System.arraycopy( names, index, tmpNames, 1 + index, names.length - index );
        System.arraycopy( formulas, index, tmpFormulas, 1 +index, formulas.length - index );
        tmpNames[ index ] = name;
        tmpFormulas[ index ] = formula;
        names = tmpNames;
        formulas = tmpFormulas;
        return index;
    }

    /*******************************************************************************
     * Finds a name in the SpecifiedOrder.
     * @param name    Name to find.
     * @return Index of first occurency, -1 if nameis not found.
     ******************************************************************************/
    public int findName( String name )
    {
        // Exact, case-sensitive match; a null name throws NullPointerException.
        for( int i = 0; i < getCount(); i++ ) {
            if( name.equals( names[ i ] ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of name.
     *
     * @param name the name
     * @return the int
     */
    private int indexOfName( String name )
    {
        int index = findName( name );
        if( index < 0 ) {
            throw ValueExceptions.missingValue( name, null );
        }
        return index;
    }
    /**
     * Check index.
     *
     * @param index the index
     */
    private void checkIndex( int index )
    {
        // Only the lower bound is checked; callers or the array access enforce the upper bound.
        if( index < 0 ) {
           throw ValueExceptions.invalidValue( "index", index, null );
        }
    }

    /**
     * Removes the value-range at <code>index</code>.
     *
     * @param index Index of the name to remove.
     */
    public void remove( int index )
    {
        checkIndex( index );
        // The removed formula's references are reset before it is dropped. An index past the end
        // fails here with ArrayIndexOutOfBoundsException before any array is built.
        getFormulaField( index ).resetReferences();
        String[] tmpNames = new String[ names.length - 1 ];
        FormulaField[] tmpFormulas = new FormulaField[ formulas.length - 1 ];
        System.arraycopy( names, 0, tmpNames, 0, index );
        System.arraycopy( formulas, 0, tmpFormulas, 0, index );
        System.arraycopy( names, index + 1, tmpNames, index, names.length - index - 1 );
        System.arraycopy( formulas, index + 1, tmpFormulas, index, formulas.length - index - 1 );
        names = tmpNames;
        formulas = tmpFormulas;
    }
    /**
     * Removes the value-range with the given name. Name and formula are deleted!
     *
     * @param name name to delete.
     */
    public void remove( String name ) throws ReportException
    {
        remove( indexOfName( name ) );
    }

    /**
     * Moves the field at the specified position by a given range.
     * <p>
     * Moves the SpecifiedRange at <code>index</code> by <code>offset</code><br>
     * If offset > 0 move down (index++) in the list.<br>
     * If offset < 0 move up (index--) in the list.<br>
     * If index + offset is outside of the list an error is thrown.<br>
     *
     * @param index index to set.
     * @param offset offset to move.
     */
    public void move( int index, int offset )
    {
        checkIndex( index );
        
        if( offset == 0 ) {
            return;
        }
        // The target index must lie in 0..count-1, e.g. with 3 pairs, index 2 and offset 1 is
        // rejected.
        if( offset + index < 0 ) {
            throw ValueExceptions.invalidValue( offset, "Offset", null );
        }
        if( offset + index >= names.length ) {
            throw ValueExceptions.invalidValue( offset, "Offset", null );
        }

        // Moves by remove then insert. The target stays within the shrunken list, e.g. move(0,2)
        // on [a,b,c] gives [b,c] and then [b,c,a].
        String name = getName( index );
        FormulaField formula = getFormulaField( index );
        remove( index );
        insert( index + offset, name, formula );
    }

    /**
     * Moves the field at the specified position by a given range.
     * <p>
     * Moves the SpecifiedRange with <code>name</code>
     * by <code>offset</code><br>
     * If offset > 0 move down (index++) in the list.<br>
     * If offset < 0 move up (index--) in the list.<br>
     * If index + offset is outside of the list an error is thrown.<br>
     *
     * @param name name to set.
     * @param offset offset to move.
     */
    public void move( String name, int offset ) throws ReportException
    {
        move( indexOfName( name ), offset );
    }

    /**
     * Sets the formel at the specified position in the given
     * <code>SpecifiedOrder</code>. The name of the SpecifiedRangeItem is
     * unchanged. The index must be in the range between 0 and
     * the current size.
     *
     * @param index index to set.
     * @param formula formel to set.
     */
    public void setFormula( int index, FormulaField formula )
    {
        if( formula == null ) {
            throw new IllegalArgumentException( "Parameter 'formula' is null." );
        }
        if( formula.getFormulaType() != 3 ) {
            throw new IllegalArgumentException(
                "A property formula field is required here"
                    + ", but "
                    + FormulaField.formulaTypeName( formula.getFormulaType() )
                    + " found." );
        }
        // Null and type errors are reported before index errors.
        checkIndex( index );
        if( index >= formulas.length ) {
            throw ValueExceptions.invalidValue( index, "Index", null );
        }
        formulas[ index ] = formula;
    }
    /**
     * Sets the name at the specified position in the given
     * <code>SpecifiedOrder</code>. The name of the formula is changed too.
     * The index must be in the range between 0 and the current size.
     *
     * @param index index to set.
     * @param name name to set.
     */
    public void setName( int index, String name )
    {
        if( name == null ) {
            throw new IllegalArgumentException( "Parmeter 'name' is null." );
        }
        checkIndex( index );
        int ind = findName( name );
        // Renaming a pair to its own current name is allowed; only a clash with another index is
        // rejected.
        if( ( ind >= 0 ) && ( ind != index ) ) {
            throw ValueExceptions.duplicateName( "SpecifiedOrder", name, null );
        }
        if( index >= names.length ) {
            throw ValueExceptions.invalidValue( index, "Index", null );
        }
        names[ index ] = name;
        // Keeps the formula's name in step with the group name.
        formulas[ index ].setName( name );
    }
    
    /**
     * <p>
     * Returns the name used for all records not specified in the other ranges.
     * <p>
     * <i>Note: This name is only used if the <code>getOtherType</code> methode
     * returns <code>OTHER_RECORDS_GROUP_TO_OTHERS</code>.</i>
     * </p>
     * @return the other group name
     */
    public String getOtherName()
    {
        return otherName;
    }

    /**
     * <p>
     * Sets the name used for all records not specified in the other ranges.
     * The name must not be null or empty.
     * <p>
     * <i>Note: This name is only used if the <code>getOtherType</code> 
     * methodreturns <code>OTHER_RECORDS_GROUP_TO_OTHERS</code>.</i>
     * </p>
     * @param otherName
     */
    public void setOtherName( String otherName )
    {
        // Null and empty names are rejected, so otherName is never empty once set here.
        if( ( otherName == null ) || otherName.length() == 0 ) {
            throw ValueExceptions.missingValue( "OtherName", null );
        }
        this.otherName = otherName;
    }

    /**
     * <p>
     * Returns how to use the records outside the ranges defined by this
     * <code>SpecifiedOrder</code>.
     * </p>
     * <p>
     * Possible options are: <code>OTHER_RECORDS_GROUP_TO_OTHERS</code>,
     * <code>OTHER_RECORDS_DISCARD</code> or 
     * <code>OTHER_RECORDS_LEAVE_IN_OWN_GROUP</code>.
     * </p>
     * <p>
     * The default option is: <code>OTHER_RECORDS_GROUP_TO_OTHERS</code>.
     * </p>
     * @return the others type
     */
    public int getOtherType()
    {
        return otherType;
    }

    /**
     * <p>
     * Sets how to use the records outside the ranges defined by this
     * <code>SpecifiedOrder</code>.
     * </p>
     * <p>
     * Possible options are: <code>OTHER_RECORDS_GROUP_TO_OTHERS</code>,
     * <code>OTHER_RECORDS_DISCARD</code> or 
     * <code>OTHER_RECORDS_LEAVE_IN_OWN_GROUP</code>.
     * </p>
     * <p>
     * The default option is: <code>OTHER_RECORDS_GROUP_TO_OTHERS</code>.
     * </p>
     * @param options <code>OTHER_RECORDS_DISCARD</code> or 
     * <code>OTHER_RECORDS_LEAVE_IN_OWN_GROUP</code> 
     * or <code>OTHER_RECORDS_GROUP_TO_OTHERS</code>
     */
    public void setOtherType( int options )
    {
        // Any int is stored; no range check against the three constants.
        otherType = options;
    }
    
    /**
     * Param string.
     *
     * @return the string
     */
    public String paramString()
    {
        // Format, e.g. 63:{{"a","f"},{"b","g"}}Other. Each formula is added through its toString.
        // The trailing part is otherName only for OTHER_RECORDS_GROUP_TO_OTHERS and the text
        // "null" otherwise.
        String result = Integer.toString( 63 ) + ":";
        int count = names.length;
        result += "{"; //n params
        for( int i = 0; i < count; i++ ) {
            result += "{" + '"' + names[ i ] + '"' + "," + '"' + formulas[ i ] + '"' + "}";
            if( i < count - 1 ) {
                result += ",";
            }
        }
        result += "}" + ( otherType == OTHER_RECORDS_GROUP_TO_OTHERS ? otherName : null );
        return result;
    }
    
    /**
     * Register attributes.
     *
     * @param attributes the attributes
     */
    static void registerTagCodes( StringIntMap attributes )
    {
        // Maps the attribute names to property numbers 272 and 273.
        attributes.put( "others group name", 272 );
        attributes.put( "others", 273 );
    }


    /**
     * read the attributes and parse the dom
     * @param parent a org.w3c.dom.Element 
     */
    void readProperties( org.w3c.dom.Element parent )
    {
        String countText = parent.getAttribute( "count" );
        if(countText.length()>0) {
            int count = Integer.parseInt(countText);
        }
        NodeList list = parent.getChildNodes();
        org.w3c.dom.Element node;
        for( int i = 0; i<list.getLength(); i++ ) {
            if( list.item(i) instanceof org.w3c.dom.Element ) {
                node = (org.w3c.dom.Element)list.item(i);
                if(node.getNodeName().equals("ValueRange")) {
                    String name = node.getAttribute("name");
                    String formula = node.getAttribute("formula");
                    try {
                        // Goes through add(String,String), so duplicates and invalid formulas end
                        // in the catch.
                        add(name, formula); 
                    } catch( Exception ex ) {
                        // invalid value ranges are skipped
                    }
                } else if(node.getNodeName().equals("Attribute")) {
                    // Two property forms are read: generic Attribute elements with name and value,
                    // and elements named after the Attribute enum constants.
                    String name = node.getAttribute("name");
                    if( name.length() > 0 ) { 
                        if(name.equals("others")) {
                            String valueText = node.getAttribute("value");
                            if( valueText.length() > 0 ) { 
                                // Non-numeric text throws NumberFormatException, which is not
                                // caught here.
                                setOtherType(Integer.parseInt(valueText));
                            }
                        } else if(name.equals("others group name")) {
                            String valueText = node.getAttribute("value");
                            if( valueText != null && valueText.length() > 0 ) { 
                                try {
                                    setOtherName(valueText);
                                } catch( Exception ex ) {
                                    otherName = "Other";
                                }
                            }
                        }
                    }   
                } else if(node.getNodeName().equals( Attribute.Others.name()) ) {
                    String valueText = node.getAttribute("value");
                    if( valueText.length() > 0 ) { 
                        setOtherType(Integer.parseInt(valueText));
                    }                    
                } else if(node.getNodeName().equals( Attribute.OthersGroupName.name()) ) {
                    String valueText = node.getAttribute("value");
                    if( valueText.length() > 0 ) { 
                        // Unlike the generic form, a rejected name is not caught here.
                        setOtherName(valueText);
                    }                    
                }
            }
        }
    }
    
    /** the attributes */
    public enum Attribute {
        /** the attribute used for all own properties */
        DefaultAttribute,
        /** how the records outside the ranges are used */
        Others,
        /** the others group name */
        OthersGroupName,
    }

    
    /**
     * write as XML to out
     * @param out a {@link java.lang.StringBuilder} object.
     * @param indent
     */
    void writeXml(StringBuilder out, int indent) {
        String indention = BaseUtils.getIndent(indent);
        // Writes the count and one ValueRange per pair, then Others and OthersGroupName as
        // properties. readProperties and parseElement read these same names back.
        out.append( indention + '<' + XMLTag.ValueRangeList.name() + ReportXmlWriter.attribute("count",ReportXmlWriter.intToString( names.length))+">\n\n");
        for( int i = 0; i<names.length; i++ ) {
            out.append( indention + "  <" + XMLTag.ValueRange.name() + ReportXmlWriter.attribute("name",names[i])+ReportXmlWriter.attribute("formula",formulas[ i ].getFormula())+"/>\n\n");
        }
        
        indention = BaseUtils.getIndent(indent+1);
        // the others settings are written as properties
        ReportXmlWriter.appendValueElement(out, indent+1, Attribute.Others.name(),ReportXmlWriter.intToString( otherType));
        ReportXmlWriter.appendValueElement(out, indent+1, Attribute.OthersGroupName.name(),otherName);
        out.append( BaseUtils.getIndent(indent) + "</" + XMLTag.ValueRangeList.name() + ">\n\n");
    }


    /**
     * Change all aliases.
     *
     * @param oldAlias the old alias
     * @param newAlias the new alias
     * @param dc the dc
     * @throws ReportException the report exception
     */
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException
    {
        if (formulas != null && formulas.length > 0 ) {
            for( int i = 0; i<formulas.length; i++ ) {
                formulas[i].applyAliasChange(oldAlias, newAlias, dc);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Order matters, and formulas are compared by their text, not by object.
        if( !( obj instanceof SpecifiedOrder )) {
            return false;
        }
        SpecifiedOrder other = (SpecifiedOrder)obj ;
        if( names.length != other.names.length ) {
            return false;
        }
        for( int i = 0; i<names.length; i++ ) {
            if( !names[i].equals(other.names[i]) ) {
                return false;
            }
            if( !formulas[i].getFormula().equals(other.formulas[i].getFormula()) ) {
                return false;
            }
        }
        if( otherType != other.otherType ) {
            return false;
        }
        if( !otherName.equals(other.otherName) ) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
       // Reading is done in parseElement; parseDOM is left empty.
       return false;
    }

    @Override
    public void parseDOM(Node node, Map<String, Object> ctx) throws FatalParserException {
        
    }
    
    /**
     * this enumerates the tags allowed in the {@link #parseElement(com.inet.report.parser.XMLTag, java.lang.String, org.xml.sax.Attributes, java.util.Map)  }
     * 
     */
    private static enum Tag {
        /**
         * Constant names equal the XML element names, so Tag.valueOf maps element names directly.
         */
        ValueRange, Others, OthersGroupName,
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement(XMLTag xmlTag, String tagName, Attributes attributes, Map<String, Object> ctx) throws FatalParserException {
        try {
            // Names without a constant throw IllegalArgumentException; it is caught below and
            // logged as an unknown tag.
            Tag tag = Tag.valueOf(tagName);
            switch( tag ) {
                case ValueRange: {
                    String name = attributes.getValue("name");
                    String formula = attributes.getValue("formula");
                    // An entry missing its name or formula is logged and skipped.
                    if( name != null && formula != null ) {
                        try {
                            add(name, formula);
                        } catch( ReportException e ) {
                            BaseUtils.error("problem with ValueRange tag: ["
                                    + "name='" + name + "', formula='" + formula + "']");
                            BaseUtils.printStackTrace(e);
                        }
                    } else {
                        BaseUtils.error("problem with ValueRange tag: ["
                                + "name='" + name + "', formula='" + formula + "']");
                    }
                } break;
                case Others:
                    // A missing value makes Integer.valueOf throw NumberFormatException, which is
                    // caught below.
                    setOtherType(Integer.valueOf(attributes.getValue("value")));
                    break;
                case OthersGroupName: 
                    // A null or empty value is rejected by setOtherName. The catch below logs it
                    // and the previous name stays.
                    setOtherName(attributes.getValue("value"));
                    break;
                default:
                    break;
            }
        } catch( RuntimeException e ) {
            BaseUtils.printStackTrace(e);
            BaseUtils.error("unknown tag: " + tagName);
        } catch( Exception e ) {
            BaseUtils.error("unknown tag: " + tagName);
        }
        // No child parser is returned; nested elements are handled here.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement(XMLTag xmlTag, String tag, Map<String, Object> ctx) throws FatalParserException {
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText(String text, Map<String, Object> ctx) {
        
    }
}
