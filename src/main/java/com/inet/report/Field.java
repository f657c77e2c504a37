package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Base class of all field types.
 *
 */
@PublicApi
public abstract class Field implements ReferencedObject, NodeParser, Serializable {

    /**
     * Renderer
     */
    ReportRenderer renderer;

    /**
     * The field type, one of the *_FIELD constants.
     */
    int type;

    /**
     * The name.
     */
    String name;

    /*
     * The position of the field, -1 if not set.
     */
    private int position = -1;

    /**
     * the value type
     */
    int valueType = Field.UNKNOWN;

    /**
     * -1 means no index has been cached.
     */
    int cachedIndex = -1;

    /**
     * The group number type.
     */
    int groupNumberType;

    /**
     * The Group of this field.
     */
    private Group group;

    /**
     * The parent field of this field.
     */
    private Field parentField;

    /**
     * true if this field is written as group tree and not referenced by id
     **/
    boolean groupTree;

    /**
     * VALUE TYPE
     */
    public final static int NUMBER = 6;

    /**
     * VALUE TYPE
     * 
     */
    public final static int CURRENCY = 7;

    /**
     * VALUE TYPE
     * 
     */
    public final static int BOOLEAN = 8;

    /**
     * VALUE TYPE
     * 
     */
    public final static int DATE = 9;

    /**
     * VALUE TYPE
     * 
     */
    public final static int TIME = 10;

    /**
     * VALUE TYPE
     * 
     */
    public final static int STRING = 11;

    /**
     * VALUE TYPE
     * 
     */
    public final static int BINARY = 14;

    /**
     * VALUE TYPE
     * 
     */
    public final static int DATETIME = 15;

    /**
     * VALUE TYPE
     * 
     */
    public final static int CURSOR = -10;

    /**
     * VALUE TYPE
     * 
     */
    public final static int UNKNOWN = -1;

    /**
     * Identifies a Database field.
     * 
     */
    public final static int DATABASE_FIELD = 14;

    /**
     * Identifies a Formula field.
     * 
     */
    public final static int FORMULA_FIELD = 13;

    /**
     * Identifies a Summary field.
     * 
     */
    public final static int SUMMARY_FIELD = 11;

    /**
     * Identifies a Special field.
     * 
     */
    public final static int SPECIAL_FIELD = 10;

    /**
     * Identifies a GroupName field.
     * 
     */
    public final static int GROUP_NAME_FIELD = 12;

    /**
     * Identifies a Parameter field.
     * 
     */
    public final static int PARAMETER_FIELD = 16;

    /**
     * Identifies a Sort field.
     * 
     */
    public final static int SORT_FIELD = 15;

    /**
     * Identifies a Sql field.
     * 
     */
    public final static int SQL_FIELD = 17;

    /**
     * Tracks the holders that reference this field. isUsed and rename read it.
     */
    private ReferenceHolderList referenceSupport = new ReferenceHolderList( this );

    Field() {
    }

    /**
     * Register the types of the fields, that use names.
     * 
     * @param hash
     *            the map
     */
    static void registerTypeNames(StringIntMap hash) {
        // These values must match the *_FIELD constants. For example, "FormulaField" maps to 13,
        // which is FORMULA_FIELD.
        hash.put( "SpecialVarField", 10 );
        hash.put( "SummaryField", 11 );
        hash.put( "GroupNameField", 12 );
        hash.put( "FormulaField", 13 );
        hash.put( "DatabaseField", 14 );
        hash.put( "SortField", 15 );
        hash.put( "PromptVarField", 16 );
        hash.put( "SqlExprField", 17 );
    }

    /**
     * Returns sub-fields of this field.
     * 
     * @param level
     *            level
     * @return sub-fields
     */
    abstract Field[] getSubFields(int level);

    /**
     * Builds a String describing this Object in detail
     * 
     * @return a String describing this object
     */
    public String paramString() {
        // The name is quoted as it is, so a field without a name shows 'null'.
        return getTypeAsString() + Msg.getMsg( "withName", "'" + name + "'" );
    }

    /**
     * Compares two Fields of the same class by comparing their names, ignoring case. Two fields without name are equal.
     * 
     * @param o
     *            being compared
     * @return boolean the compare result
     */
    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so subclass instances never equal the base type. Names
        // are compared ignoring case.
        if( o == null || o.getClass() != this.getClass() ) {
            return false;
        }
        Field f = (Field)o;
        if( this.name == null ) {
            return f.name == null;
        } else {
            return this.name.equalsIgnoreCase( f.name );
        }
    }

    /**
     * Helper for internal usage to get a name with a prefix depending on the field type. This name
     * usually is the real database or report field name and can be used in messages or formulas to show to a user.
     * 
     * @return Formula name ( used in messages, formulas, ... )
     */
    String getPrefixedName() {
        // Example: a formula named "sum" becomes "@sum". Database and group name fields get no
        // prefix.
        return withTypePrefix( type, getName() );
    }

    /**
     * Helper for internal usage to get a name with a prefix and surrounded with curly brackets depending on the
     * field type. This name usually is the real database or report field name and can be used in messages or
     * formulas to show to a user.
     * 
     * @return name (used in messages, formulas, ...)
     */
    public String getPlaceholderName() {
        return "{" + withTypePrefix( type, getName() ) + "}";
    }

    /**
     * Returns the place holder name for a field with a given name of a given type.
     *
     * @param type of the field
     * @param name of the field
     * @return the prefixed field name
     */
    private static String withTypePrefix( int type, String name ) {
        // Prefixes per type: formula '@', parameter '?', summary '#', SQL '%'. Any other type
        // returns the name unchanged.
        switch( type ) {
            case Field.DATABASE_FIELD:
                // no prefix here
                break;
            case Field.FORMULA_FIELD:
                name = '@' + name;
                break;
            case Field.GROUP_NAME_FIELD:
                break;
            case Field.PARAMETER_FIELD:
                name = '?' + name;
                break;
            case Field.SUMMARY_FIELD:
                name = '#' + name;
                break;
            case Field.SQL_FIELD:
                name = '%' + name;
                break;
        }

        return name;
    }

    /**
     * Returns the name of a field as defined by user that can be used in ShowText('name')
     * 
     * @return the name of a field
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set the name of the field.
     * @param newName the new name
     * @throws ReportException the name of the field can not be changed
     */
    public abstract void setName(String newName) throws ReportException;

    /**
     * internal method to get the reference name used for internal references like direct from/to String conversion,
     * and in xml.<br>
     * different from {@link #getName()} especially for Groupname and SummaryFields
     * @return the reference name
     */
    public String getRefName() {
        // Same prefixes as withTypePrefix, except for group name fields. Those use the parent's
        // reference name, so getField() must not be null for them.
        switch( type ) {
            case Field.DATABASE_FIELD:
                return name;
            case Field.FORMULA_FIELD:
                return '@' + name;
            case Field.GROUP_NAME_FIELD:
                return "Groupname:" + getField().getRefName();
            case Field.PARAMETER_FIELD:
                return '?' + name;
            case Field.SUMMARY_FIELD:
                return '#' + name;
            case Field.SQL_FIELD:
                return '%' + name;
        }
        return name;
    }

    /**
     * Used only for "special" Fields, otherwise null
     * 
     * @return the parent field in which this object is located
     */
    public Field getField() {
        return parentField;
    }

    /**
     * Used only for "special" Fields
     * 
     * @param field
     *            parent field in which this object is located.
     */
    public void setField(Field field) {
        this.parentField = field;
    }

    /**
     * Returns the type
     * 
     * @return the type
     */
    public int getType() {
        return this.type;
    }

    /**
     * Returns the Group
     * 
     * @return the group
     */
    public Group getGroup() {
        return group;
    }

    /**
     * Sets the Group
     * 
     * @param group
     *            the group to set
     */
    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Returns the value type.
     * 
     * @return the value type
     */
    public int getValueType() {
        return this.valueType;
    }

    /**
     * Returns the value type as string.
     * 
     * @return the vale type as string
     */
    String getValueTypeString() {
        switch( valueType ) {
            case Field.NUMBER:
                return "NUMBER";
            case Field.CURRENCY:
                return "CURRENCY";
            case Field.BOOLEAN:
                return "BOOLEAN";
            case Field.DATE:
                return "DATE";
            case Field.TIME:
                return "TIME";
            case Field.STRING:
                return "STRING";
            case Field.BINARY:
                return "BINARY";
            case Field.DATETIME:
                return "DATETIME";
            case Field.CURSOR:
                return "CURSOR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Sets the value type.
     * 
     * @param value
     *            Valuetype of field.
     */

    public void setValueType(int value) {
        // Accepts the listed value type constants plus 1024 and 2048. Any other value throws.
        switch( value ) {
            case Field.BOOLEAN:
            case Field.BINARY:
            case Field.CURSOR:
            case Field.CURRENCY:
            case Field.DATETIME:
            case Field.DATE:
            case Field.NUMBER:
            case Field.STRING:
            case Field.TIME:
            case Field.UNKNOWN:
            case 1024:
            case 2048:
                this.valueType = value;
                break;
            default:
                throw new IllegalArgumentException( "Illegal argument for value type " + value
                    + ". Expected NUMBER,CURRENCY,BOOLEAN,DATE,TIME,STRING,BINARY,DATETIME or CURSOR" );
        }
    }

    /**
     * @param pw
     *            to write into.
     * @param indent
     *            for pretty printing
     */
    void writeXml(PrintWriter pw, int indent) {
        final String spaceString = BaseUtils.getIndent( indent );
        indent++;

        StringBuilder buffer = new StringBuilder();
        if( name != null ) {
            // fields without a name omit the output
            ReportXmlWriter.appendValueElement( buffer, indent, FieldAttribute.Name.name(), name );
        }
        // Write the reference to this Fields parent
        if( this.parentField != null && !this.groupTree ) {
            ReportXmlWriter.appendFieldReference( buffer, indent, this.parentField, "id" );
        }

        // Prompt fields keep their stored value type. For other types the value type is
        // re-evaluated and may throw.
        if( !( this instanceof PromptField ) ) {
            try {
                valueType = getValueType();
            } catch( Exception e ) {
                // the value type can fail, write UNKNOWN and report the error
                valueType = UNKNOWN;
                // The error is reported to the renderer rather than thrown, so writing continues
                // with UNKNOWN.
                renderer.addError( e );
            }
        }

        String typeName = getTypeAsString();
        // Identity checks against the renderer's two reserved fields override the XML type name.
        // This call comes before the null check on renderer below, so renderer must not be null
        // here.
        if( renderer.getReservedFieldA() == this ) {
            typeName = "RecordSelection";
        } else if( renderer.getReservedFieldB() == this ) {
            typeName = "GroupSelection";
        }
        // The id attribute is written only when indexOf() is below 0.
        pw.print( spaceString + "<Field" + ReportXmlWriter.attribute( "type", typeName )
            + ( ( this.renderer != null && indexOf() < 0 ) ? ReportXmlWriter.attribute( "id", ReportXmlWriter.intToString( indexOf() ) ) : "" )
            + ReportXmlWriter.attribute( "valueType", ReportXmlWriter.intToString( valueType ) ) + ">\n" );
        if( buffer.length() > 0 ) {
            pw.print( buffer.toString() );
        }
        // A group field flagged as a group tree writes its tree in place of the body. This pairs
        // with the missing id reference above.
        if( this instanceof GroupField && this.groupTree ) {
            ( (GroupField)this ).writeGroupTree( pw, indent );
        } else {
            // write the body of the concrete field
            writeBody( pw, indent );
        }

        pw.print( spaceString + "</Field>\n" );
    }

    /**
     * Write my body data to given stream.
     *
     * @param pw to append to
     * @param indent for pretty printing
     */
    protected abstract void writeBody( PrintWriter pw, int indent );

    /**
     * Returns the type as string that is used during XML serialization see {@link #getType()}.
     *
     * @return readable type string
     */
    String getTypeAsString() {
        return Field.typeNameOf( type );
    }

    /**
     * Returns the type as string for the be given type.
     *
     * @param type to lookup
     * @return the type string used in XML structure or "unknown"
     */
    static String typeNameOf(int type) {
        // Values without a case, such as UNKNOWN, give "unknown".
        String typeName = "unknown";
        switch( type ) {
            case Field.DATABASE_FIELD:
                typeName = "DatabaseField";
                break;
            case Field.FORMULA_FIELD:
                typeName = "FormulaField";
                break;
            case Field.SUMMARY_FIELD:
                typeName = "SummaryField";
                break;
            case Field.GROUP_NAME_FIELD:
                typeName = "GroupNameField";
                break;
            case Field.PARAMETER_FIELD:
                typeName = "PromptVarField";
                break;
            case Field.SPECIAL_FIELD:
                typeName = "SpecialVarField";
                break;
            case Field.SORT_FIELD:
                typeName = "SortField";
                break;
            case Field.SQL_FIELD:
                typeName = "SqlExprField";
                break;
        }
        return typeName;
    }

    /**
     * Apply current report attribute to this object
     *
     * @param intKey for attribute_type - RPT attribute identifier
     * @param name of the entry
     * @param context current parse context with some more optional detail information
     */
    void applyAttribute(int intKey, String name, ParseContext context) {
        // 173 sets the name and 204 the group number type. All other keys are ignored.
        switch( intKey ) {
            case 173: // field name
                try {
                    // If setName rejects the name, the raw value is still stored, so loading keeps
                    // going.
                    setName( name );
                } catch( ReportException rde ) {
                    this.name = name;
                } catch( IllegalArgumentException iae ) {
                    this.name = name;
                }
                // Adds a database field to the renderer's list only when no entry with its name
                // exists yet, to avoid duplicates.
                if( this instanceof DatabaseField ) {
                    if( renderer.getDatabaseFieldList().indexOf( this.name ) == -1 ) {
                        renderer.getDatabaseFieldList().addElement( (DatabaseField)this );
                    }
                }
                if( this.type == DATABASE_FIELD ) {
                    // connect table with field
                    DatabaseFieldLinker.link( renderer.getDatabaseTables(), (DatabaseField)this );
                }
                break;
            case 204: // group number type
                // A value that is not a number throws NumberFormatException.
                this.groupNumberType = Integer.parseInt( name );
                break;
            default:
                break;
        }
    }

    /**
     * Attribute types that are related to fields.
     *
     */
    public enum FieldAttribute {
        /** Used for unknown attribute names */
        DefaultAttribute,
        /** name of the field */
        Name,
        /** the group number type */
        GroupNumberType,
        /** valid PromptValues */
        PromptValue,
        /** Description of the field */
        Description
    }

    /**
     * Reads an attribute intended for Fields.
     * 
     * @param attrName
     *            Name of the Attribute as String
     * @param attrs
     *            AttributeList with a value of 'value'
     * @throws ReportException
     *             if there are some problems
     */
    void parseAttribute(String attrName, Attributes attrs) throws ReportException {
        String value = attrs.getValue( "value" );
        if( value == null ) {
            return; // no value is found like in <Text />
        }

        FieldAttribute attribute = FieldAttribute.DefaultAttribute;

        try {
            // valueOf throws for unknown names, which keeps DefaultAttribute and so ignores the
            // attribute.
            attribute = FieldAttribute.valueOf( attrName );
        } catch( IllegalArgumentException e ) {
            // an unknown attribute is ignored
        }

        switch( attribute ) {
            case Name:
                try {
                    setName( value );
                } catch( ReportException rdge ) {
                    this.name = value;
                } catch( IllegalArgumentException iae ) {
                    this.name = value;
                }
                if( this instanceof DatabaseField ) {
                    if( renderer.getDatabaseFieldList().indexOf( this.name ) == -1 ) {
                        renderer.getDatabaseFieldList().addElement( (DatabaseField)this );
                    }
                }
                if( this.type == DATABASE_FIELD ) {
                    // connect table with field
                    DatabaseFieldLinker.link( renderer.getDatabaseTables(), (DatabaseField)this );
                }
                break;
            case GroupNumberType:
                this.groupNumberType = Integer.parseInt( value );
                break;
            default:
        }
    }

    /**
     * Get the index of the field in the report.
     *
     * @return the index of the field, -1 if it could not be determined
     */
    public int indexOf() {
        try {
            // Failures are logged and turned into -1.
            return renderer.getFieldIndex( false, this );
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        }
        return -1;
    }

    /**
     * This method replaces all occurrences of oldAlias in this Field by newAlias. That means the alias of a table.
     * @param oldAlias - the alias to replace
     * @param newAlias - the alias with which the occurrences of oldAlias are replaced
     * @param dc - the data source
     * @throws ReportException -
     */
    void changeAllAliases(String oldAlias, String newAlias, Datasource dc) throws ReportException {
        if( this.parentField != null ) {
            // Alias changes go to the parent field and to the group first, unless the group
            // ignores alias changes.
            this.parentField.changeAllAliases( oldAlias, newAlias, dc );
        }
        if( this.getGroup() != null && !this.getGroup().ignoresAliasChanges() ) {
            this.getGroup().changeAllAliases( oldAlias, newAlias, dc );
        }
    }

    /**
     * Check if this field is used in report.
     * 
     * @return true if this field is used in report
     */
    public boolean isUsed() {
        // A field counts as used when some holder would use it. Joins do not count, a formula of
        // type 0 or a summary or SQL field counts only if it is used itself, and a sort field
        // counts when getSort() is 16 or more. Any other holder that is not a field counts. Field
        // holders of other types do not count.
        if( getReferenceHolderCount() == 0 ) {
            // no reference, mark as not used
            return false;
        }
        ReferenceHolder[] holders = getReferenceHolders();
        for( int i = 0; i < holders.length; i++ ) {
            if( holders[i] instanceof Field ) {
                Field field = (Field)holders[i];
                int type = field.getType();
                if( type == Field.FORMULA_FIELD ) {
                    FormulaField f = (FormulaField)holders[i];
                    if( f.getFormulaType() == 0 ) {
                        if( f.isUsed() ) {
                            return true;
                        }
                        // continue: only if the formula is used this field is marked as used
                    } else if( f.getFormulaType() == 3 ) {
                        return true;
                    } else if( f.getFormulaType() == 2
                        || f.getFormulaType() == 1 ) {
                        return true;
                    }
                } else if( type == Field.SUMMARY_FIELD || type == Field.SQL_FIELD ) {
                    if( field.isUsed() ) {
                        return true;
                    }
                } else if( type == Field.SORT_FIELD ) {
                    SortField f = (SortField)holders[i];
                    if( f.getSort() >= 16 ) {
                        return true;
                    }
                }
            } else if( !( holders[i] instanceof Join ) ) {
                return true;
            }// else: Join
        }
        return false;
    }

    /**
     * returns true if the Field has the given name, ignoring case.
     * @param name to check
     * @return true if the name matches
     */
    public boolean checkNameExists(String name) {
        if( this.name == null ) {
            return false;
        }
        return this.name.equalsIgnoreCase( name );
    }

    /**
     * Adds a ReferenceHolder to the assigned Reference Holder set.
     * 
     * @param holder
     *            Object that is holding this ReferenceObject.
     */
    @Override
    public void addReferenceHolder(ReferenceHolder holder) {
        referenceSupport.addReferenceHolder( holder );
    }

    /**
     * Returns a list of ReferenceHolder objects assigned to this Object.
     * 
     * @return List of Objects holding this object as an array
     */
    @Override
    public ReferenceHolder[] getReferenceHolders() {
        return referenceSupport.getReferenceHolders();
    }

    /**
     * Returns the count of ReferenceHolder objects assigned to this Object.
     * 
     * @return Count of Objects holding this object.
     */
    @Override
    public int getReferenceHolderCount() {
        return referenceSupport.getReferenceHolderCount();
    }

    /**
     * Returns the count of real references holding this Object.
     *
     * @return Count of Objects holding this object.
     */
    @Override
    public int getRealReferenceCount(){
        return referenceSupport.getRealReferenceCount();
    }

    /**
     * Removes a ReferenceHolder from the assigned Reference Holder set.
     * 
     * @param holder
     *            Object that had been holding this ReferenceObject so its reference can be destroyed.
     */
    @Override
    public void removeReferenceHolder(ReferenceHolder holder) {
        referenceSupport.removeReferenceHolder( holder );
    }

    /**
     * This method renames the alias
     * 
     * @param newAliasName
     *            - the new aliasstring
     * @throws ReportException
     *             - thrown if there already is a field of the same kind with the new aliasstring
     */
    public void rename(String newAliasName) throws ReportException {
        // Only summary, formula, prompt and SQL fields are checked against same-type names,
        // ignoring case. Other types skip the duplicate check.
        Fields fields = this.renderer.getFields();

        switch( this.getType() ) {
            case SUMMARY_FIELD:
                for( int i = 0; i < fields.getSummaryFieldsCount(); i++ ) {
                    Field f = fields.getSummaryField( i );
                    if( f != this ) {
                        if( f.getName().equalsIgnoreCase( newAliasName ) ) {
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.fieldWithNameAlreadyExists, "SummaryField", newAliasName );
                        }
                    }
                }
                break;
            case FORMULA_FIELD:
                for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
                    Field ff = fields.getFormulaField( i );
                    if( ff != this ) {
                        if( ff.getName().equalsIgnoreCase( newAliasName ) ) {
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.fieldWithNameAlreadyExists, "FormulaField", newAliasName );
                        }
                    }
                }
                break;

            case PARAMETER_FIELD:
                for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
                    fields.getPromptField( i );
                    Field ff = fields.getPromptField( i );
                    if( ff != this ) {
                        if( ff.getName().equalsIgnoreCase( newAliasName ) ) {
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.fieldWithNameAlreadyExists, "PromptVarField", newAliasName );
                        }
                    }
                }
                break;

            case SQL_FIELD:
                for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ ) {
                    Field ff = fields.getSQLExpressionField( i );
                    if( ff != this ) {
                        if( ff.getName().equalsIgnoreCase( newAliasName ) ) {
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.fieldWithNameAlreadyExists, "SqlExprField", newAliasName );
                        }
                    }
                }
                break;
            default:
                // no name check for other field types
                break;
        }
        // Throws when the name contains '}', before any holder is changed.
        checkAliasName( newAliasName );
        // notify all formulas
        ReferenceHolder[] holders = this.getReferenceHolders();
        // Formula and SQL holders are rewritten from the old prefixed name to the new one. This
        // uses getPrefixedName() before name is assigned below, so it must run first.
        if( this.name != null ) {
            for( ReferenceHolder holder : holders ) {
                if( holder instanceof FormulaField ) {
                    FormulaField ff = (FormulaField)holder;
                    ff.renameReference( getPrefixedName(), withTypePrefix( type, newAliasName ), null );
                } else if( holder instanceof SQLField ) {
                    SQLField sf = (SQLField)holder;
                    sf.changeAliasName( getPrefixedName(), withTypePrefix( type, newAliasName ) );
                }
            }
        }
        this.name = newAliasName;
        // Each holder rebuilds its references so it picks up the renamed field.
        for( ReferenceHolder holder : holders ) {
            holder.resetReferences();
            holder.setReferences();
        }
        fields.fireFieldRefresh( this, 3 );
    }

    /**
     * Checks a new alias string for illegal characters.
     * 
     * @param newAliasName
     *            - The New Alias String
     * @throws ReportException
     *             - Thrown If Illegal Character Is Found
     */
    private void checkAliasName(String newAliasName) throws ReportException {
        for( int i = 0; i < newAliasName.length(); i++ ) {
            if( newAliasName.charAt( i ) == '}' ) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.illegalCharInAliasname, "}" );
            }
        }
    }

    /**
     * Reads a reference attribute intended for Fields.
     * 
     * @param attrs
     *            Anything is parameterized by the Attribute Value "name".
     * @throws ReportException
     *             if there are some problems
     */
    protected void parseReference(Attributes attrs) throws ReportException {
        String name = attrs.getValue( "name" );
        String value = attrs.getValue( "value" );
        if( value == null ) {
            throw new ReportException( "Reference: value is empty ", 0 );
        }

        // Example: "{@total}" becomes "@total".
        value = stripBraces( value );

        // The value of a reference is the name of another object.
        if( name.equals( "id" ) ) {
            // Only references named "id" are resolved, and they set the parent field. name must
            // not be null here.
            Field field = renderer.findField( false, value );
            setField( field );
        }
    }

    /**
     * remove braces
     * @param value the value that may start with a curly brace
     * @return the value without the surrounding braces
     */
    protected String stripBraces(String value) {
        // check the first character for a curly brace
        if( value.charAt( 0 ) == '{' ) {
            // strip the value of this brace pair
            value = value.substring( 1, value.length() - 1 );
        }
        return value;
    }

    @Override
    public NodeParser parseElement(XMLTag ref, String key, Attributes attrs, Map<String, Object> data) throws FatalParserException {
        return null; // return null for sub handler
    }

    @Override
    public void parseText(String text, Map<String, Object> data) {
        // only whitespaces are expected in fields not pretty printed
    }

    @Override
    public void parseEndElement( XMLTag ref, String key, Map<String, Object> data ) throws FatalParserException {
        // currently no extra work is needed
    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM( Node nd, Map<String, Object> data ) throws FatalParserException {
        // is not DOM parser, see above
    }

    /**
     *
     * @param contextField the name for the duplicate
     * @return a new duplicate of this field
     * @throws UnsupportedOperationException only works for FormulaField, PromptField, SQLFields, SummaryFields
     */
    public Field duplicate( String contextField ) {
        // should be overwritten by some children like FormulaField
       throw new UnsupportedOperationException( "duplicating only works for FormulaFields, PromptFields, SQLFields, and SummaryFields." );
    }

    /**
     * -1 means no position has been set.
     */
    void setPosition(int position) {
        this.position = position;
    }
    int getPosition() {
        return this.position;
    }

    /**
     * Returns the value of the field.
     * 
     * @return the value of the field
     * @throws ReportException
     *             if there are some problems
     */
    abstract Object getValue() throws ReportException;
}
