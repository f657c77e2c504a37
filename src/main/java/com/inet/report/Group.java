package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A pair of a header and a footer area. The groups of a report are the page areas (type 24), the report areas (type
 * 27), the detail area (type 33) and the real groups (type 30) that split the rows by the value of a field.
 */
@PublicApi
public class Group implements ReferenceHolder, ReferencedObject, NodeParser, Serializable
{
    /** Sort the groups ascending by their value. */
    public static final int        SORT_ASCENDING_ORDER   = 0;

    /** Sort the groups descending by their value. */
    public static final int        SORT_DESCENDING_ORDER  = 1;

    /** Keep the groups in the order of the data. */
    public static final int        SORT_ORIGINAL_ORDER    = 2;

    /** Sort the groups in a specified order, see {@link #getSpecifiedOrder()}. */
    public static final int        SORT_SPECIFIED_ORDER   = 3;

    /** Sort the groups by a summary, see {@link #getBySummaryOrder()}. */
    public static final int        SORT_SUMMARY_ORDER     = 4;

    /** The component type of a real group. */
    static final int               TYPE_GROUP             = 30;

    ReportRenderer<?>              renderer;

    /** The object that owns this group, e.g. a chart; null for the groups of a report. */
    private final ReferenceHolder  owner;

    private int                    type                   = TYPE_GROUP;

    private int                    groupType              = TYPE_GROUP;

    private Field                  field;

    /** The field that shows the name of the group. */
    GroupField                     groupNameField;

    /** The header area. */
    Area                           headerArea;

    /** The footer area. */
    Area                           footerArea;

    private int                    sort;

    private FormulaField           groupDirectionFormula;

    private SpecifiedOrder         specifiedOrder;

    /** The order by summaries, used if the sort is {@link #SORT_SUMMARY_ORDER}. */
    BySummaryOrder                 bySummaryOrder;

    private int                    sectionWillBePrinted;

    private int                    interval;

    private boolean                hierarchicalGrouping;

    private Field                  parentField;

    private int                    indentation;

    /** The indentation of each row of a hierarchical group, in twips. */
    int[]                          indentations;

    /** The indentation of each row, summed over the hierarchy levels, in twips. */
    int[]                          indents;

    /** The level of this group in a hierarchy, 0 for the top. */
    int                            hierarchyLevel;

    /** Rows to keep together: 0 for none, -1 for the whole group. */
    int                            keepTogetherRows;

    /** Whether the header is printed again on each page. */
    boolean                        repeatHeader;

    /** Whether the footer is printed on each page. */
    boolean                        repeatFooter;

    private int                    customizeGroupNameField;

    private Field                  groupNameDbField;

    private FormulaField           groupNameFormula;

    /** Whether the group names are taken from the field value, resolved on first use. */
    Boolean                        groupNameFromField;

    /** The distinct values of the group found by the last data run, null if not known. */
    transient List<Object>         groupValues;

    /** The formula that sorts the group, if the group is sorted by a formula. */
    FormulaField                   sortReference;

    /** The summary that sorts the group, if the group is sorted by a summary. */
    SummaryField                   summaryReference;

    private final ReferenceObjectList referencedObjects = new ReferenceObjectList( this );

    private final ReferenceHolderList referenceHolders  = new ReferenceHolderList( this );

    /**
     * Creates an area pair of a report.
     *
     * @param renderer the report
     */
    Group( ReportRenderer<?> renderer )
    {
        // The cast makes the null select the owner constructor. A group built this way has no
        // owner, so ignoresAliasChanges() returns false.
        this( renderer, (ReferenceHolder)null );
    }

    /**
     * Creates a group that belongs to another object, e.g. a chart or a cross tab.
     *
     * @param renderer the report
     * @param owner the owner
     */
    Group( ReportRenderer<?> renderer, ReferenceHolder owner )
    {
        this.renderer = renderer;
        this.owner = owner;
    }

    /**
     * Creates a group of a report by a field.
     *
     * @param field the field to group by
     * @param renderer the report
     */
    Group( Field field, ReportRenderer<?> renderer )
    {
        // The field must be set before setReferences, or the new group would not register itself
        // with it.
        this( renderer );
        this.field = field;
        setReferences();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // type

    /**
     * Sets the component type: 24 page, 27 report, 30 group or 33 detail.
     *
     * @param type the type
     */
    void setType( int type )
    {
        this.type = type;
        // groupType follows type until setGroupType or a GroupType property overrides it. Calling
        // setType afterwards resets that override.
        this.groupType = type;
    }

    /**
     * Returns the component type: 24 page, 27 report, 30 group or 33 detail.
     *
     * @return the type
     */
    public int getComponentType()
    {
        return type;
    }

    /**
     * Returns the component type.
     *
     * @return the type
     */
    public int getElementType()
    {
        return type;
    }

    /**
     * Returns the area type of this pair.
     *
     * @return the type
     */
    public int getAreaType()
    {
        return type;
    }

    /**
     * Returns the kind of group: 30 for a group of a report, 1 for a chart group, 2 for a cross tab group.
     *
     * @return the kind
     */
    public int getGroupType()
    {
        return groupType;
    }

    /**
     * Sets the kind of group.
     *
     * @param groupType the kind, see {@link #getGroupType()}
     */
    public void setGroupType( int groupType )
    {
        this.groupType = groupType;
    }

    /**
     * Returns the position of this group among the groups of the report, starting at 1.
     *
     * @return the position, -1 if this is not a group of the report
     */
    public int indexOf()
    {
        // The count starts at 0 and is raised before the compare, so positions start at 1. Null
        // entries and the page, report and detail pairs are skipped. For example, in [page,
        // report, group A, detail, group B], B is 2. A group that is not in the renderer's list
        // gets -1.
        int index = 0;
        for( Group group : renderer.getGroups() ) {
            if( group != null && group.type == TYPE_GROUP ) {
                index++;
                if( group == this ) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Reads the group number of a field reference.
     *
     * @param atts the attributes of the reference
     * @return the value of the id attribute, -1 if none
     */
    static int readGroupNumber( Attributes atts )
    {
        // A missing or empty id, or one that is not a number, gives -1. Surrounding spaces are
        // allowed, so " 3 " gives 3.
        String id = atts.getValue( "id" );
        if( id == null || id.length() == 0 ) {
            return -1;
        }
        try {
            return Integer.parseInt( id.trim() );
        } catch( NumberFormatException e ) {
            return -1;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // areas

    /**
     * Returns the header area.
     *
     * @return the area
     */
    public Area getHeader()
    {
        return headerArea;
    }

    /**
     * Returns the footer area.
     *
     * @return the area, null for the detail area pair
     */
    public Area getFooter()
    {
        return footerArea;
    }

    /**
     * Sets how many rows are kept together on a page.
     *
     * @param rows 0 for none, -1 for the whole group
     */
    public void setKeepTogether( int rows )
    {
        keepTogetherRows = rows;
    }

    /**
     * Sets whether the header is printed again on each page.
     *
     * @param repeat true to repeat
     */
    public void setRepeatGroupHeader( boolean repeat )
    {
        repeatHeader = repeat;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // field

    /**
     * Returns the field by which the rows are grouped.
     *
     * @return the field
     */
    public Field getField()
    {
        return field;
    }

    /**
     * Sets the field by which the rows are grouped.
     *
     * @param field the field
     */
    public void setField( Field field )
    {
        // The old references are dropped while field still names the old field, so the old field
        // releases this holder before the new one is registered.
        resetReferences();
        this.field = field;
        // The cached name source is cleared because it depends on the field, and it is resolved
        // again on next use.
        groupNameFromField = null;
        // A null field leaves the group name field on its old field.
        if( groupNameField != null && field != null ) {
            groupNameField.setField( field );
        }
        setReferences();
    }

    /**
     * Returns the field that shows the name of the group.
     *
     * @return the group name field
     */
    public GroupField getGroupNameField()
    {
        return groupNameField;
    }

    /**
     * Returns whether the group field is a date or date time, so the rows are grouped by periods.
     *
     * @return true for dates
     */
    public boolean isDate()
    {
        int vt = field == null ? Field.UNKNOWN : field.getValueType();
        return vt == Field.DATE || vt == Field.DATETIME;
    }

    /**
     * Returns the period for date groups or the condition for other groups, e.g. 0 for each value.
     *
     * @return the condition
     */
    public int getSectionWillBePrinted()
    {
        return sectionWillBePrinted;
    }

    /**
     * Sets the period for date groups or the condition for other groups.
     *
     * @param value the condition
     */
    public void setSectionWillBePrinted( int value )
    {
        sectionWillBePrinted = value;
        // The period changes the group names, so the cached name source is cleared.
        groupNameFromField = null;
    }

    /**
     * Sets the interval of a numeric group, 0 for each value.
     *
     * @param interval the interval
     */
    void setGroupInterval( int interval )
    {
        this.interval = interval;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // sort

    /**
     * Returns the sort of the groups.
     *
     * @return one of the SORT_ constants
     */
    public int getSort()
    {
        return sort;
    }

    /**
     * Returns the sort of the groups.
     *
     * @return one of the SORT_ constants
     */
    public int getSortDirection()
    {
        return sort;
    }

    /**
     * Sets the sort of the groups. A specified or summary order is created when needed.
     *
     * @param sort one of the SORT_ constants
     */
    public void setSort( int sort )
    {
        // The check relies on the SORT_ constants being contiguous from 0 to 4.
        if( sort < SORT_ASCENDING_ORDER || sort > SORT_SUMMARY_ORDER ) {
            throw ValueExceptions.illegalValue( sort, "sort", null );
        }
        setSortInternal( sort );
        // Order objects are created only once and kept when the sort changes, so switching back
        // restores the previous order.
        if( sort == SORT_SPECIFIED_ORDER && specifiedOrder == null ) {
            specifiedOrder = new SpecifiedOrder();
        }
        if( sort == SORT_SUMMARY_ORDER && bySummaryOrder == null ) {
            bySummaryOrder = new BySummaryOrder();
            bySummaryOrder.setGroup( this );
            bySummaryOrder.setRowSource( renderer.getDataHandler() );
        }
        groupNameFromField = null;
    }

    /**
     * Sets the sort without creating the order objects.
     *
     * @param sort one of the SORT_ constants
     */
    void setSortInternal( int sort )
    {
        this.sort = sort;
    }

    /**
     * Returns the formula that decides the sort direction at run time.
     *
     * @return the formula or null
     */
    public FormulaField getGroupDirectionFormula()
    {
        return groupDirectionFormula;
    }

    /**
     * Sets the formula that decides the sort direction at run time.
     *
     * @param formula the formula or null
     */
    public void setGroupDirectionFormula( @Nullable FormulaField formula )
    {
        if( formula != null ) {
            // The formula is marked as type 3 before it is stored. Passing null clears both the
            // direction formula and sortReference.
            formula.setFormulaType( 3 );
        }
        groupDirectionFormula = formula;
        // sortReference always mirrors the direction formula.
        sortReference = formula;
    }

    /**
     * Returns the specified order.
     *
     * @return the order or null
     */
    public SpecifiedOrder getSpecifiedOrder()
    {
        return specifiedOrder;
    }

    /**
     * Returns the order by summaries.
     *
     * @return the order or null
     */
    public BySummaryOrder getBySummaryOrder()
    {
        return bySummaryOrder;
    }

    /**
     * Attaches a property formula that was read for this group.
     *
     * @param formula the formula
     */
    void attachFormula( FormulaField formula )
    {
        // Every property formula read for a group is taken as the direction formula.
        setGroupDirectionFormula( formula );
    }

    // ---------------------------------------------------------------------------------------------------------------
    // hierarchy and names

    /**
     * Returns whether the group is a hierarchical group.
     *
     * @return true if hierarchical
     */
    public boolean getHierarchicalGrouping()
    {
        return hierarchicalGrouping;
    }

    /**
     * Sets whether the group is a hierarchical group.
     *
     * @param hierarchical true if hierarchical
     */
    public void setHierarchicalGrouping( boolean hierarchical )
    {
        hierarchicalGrouping = hierarchical;
    }

    /**
     * Returns the field that holds the parent value of a hierarchical group.
     *
     * @return the field or null
     */
    public Field getParentField()
    {
        return parentField;
    }

    /**
     * Returns the indentation for each level of a hierarchical group.
     *
     * @return the indentation in twips
     */
    public int getIndentation()
    {
        return indentation;
    }

    /**
     * Sets the indentation for each level of a hierarchical group.
     *
     * @param indentation the indentation in twips
     */
    public void setIndentation( int indentation )
    {
        this.indentation = indentation;
    }

    /**
     * Returns how the group name is built: 0 from the value, 1 from a database field, 2 from a formula.
     *
     * @return the kind
     */
    public int getCustomizeGroupNameField()
    {
        return customizeGroupNameField;
    }

    /**
     * Returns the database field that gives the group name.
     *
     * @return the field or null
     */
    public Field getGroupNameDbField()
    {
        return groupNameDbField;
    }

    /**
     * Returns the formula that gives the group name.
     *
     * @return the formula or null
     */
    public FormulaField getGroupNameFormula()
    {
        return groupNameFormula;
    }

    /**
     * Returns the first group of a chain of groups of an owner.
     *
     * @return the primary group, this group if it has no owner
     */
    public Group getPrimaryGroup()
    {
        return this;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // formula terms

    /**
     * Returns a formula term that is true for the rows of the group with the given value.
     *
     * @param equal true for the rows of the group, false for all other rows
     * @param value the group value
     * @return the term
     */
    public String toFormulaTerm( boolean equal, Object value )
    {
        return getValueCondition( equal, value );
    }

    /**
     * Returns a formula condition for the group value: true for the rows of the group, or with equal false for all
     * other rows. Date groups with a period compare with the range of the period.
     *
     * @param equal true for the rows of the group, false for all other rows
     * @param value the group value
     * @return the condition in formula syntax
     */
    public String getValueCondition( boolean equal, Object value )
    {
        // field must be set; the condition always references it.
        String ref = "{" + field.getRefName() + "}";
        if( value == null ) {
            // A null value matches only null rows; with equal false it matches all non-null rows.
            return equal ? "IsNull(" + ref + ")" : "Not IsNull(" + ref + ")";
        }
        if( value instanceof Date ) {
            Date start = (Date)value;
            Date end = start;
            // With a period, the date is widened to the range of its period. If no range is found,
            // the single date is compared.
            if( sectionWillBePrinted > 0 && renderer != null ) {
                Date[] range = renderer.getFormulaContext().getCollations().getDateRange( sectionWillBePrinted, value );
                if( range[0] != null ) {
                    start = range[0];
                    end = range[1];
                }
            }
            // A period of one instant is compared with = or <> instead of a range.
            if( start.equals( end ) ) {
                return ref + ( equal ? " = " : " <> " ) + toDateTime( start );
            }
            // Bounds are inclusive. The negated form is the exact complement, using strict
            // comparisons joined by OR.
            return equal ? "(" + ref + " >= " + toDateTime( start ) + " AND " + ref + " <= " + toDateTime( end ) + ")"
                            : "(" + ref + " < " + toDateTime( start ) + " OR " + ref + " > " + toDateTime( end ) + ")";
        }
        String literal;
        // Numbers and booleans are written bare, relying on toString giving formula syntax.
        if( value instanceof Number || value instanceof Boolean ) {
            literal = value.toString();
        } else {
            // Inner quotes are doubled. For example, He said "hi" becomes "He said ""hi""".
            literal = "\"" + value.toString().replace( "\"", "\"\"" ) + "\"";
        }
        return ref + ( equal ? " = " : " <> " ) + literal;
    }

    /**
     * Returns a DateTime formula for a date.
     *
     * @param date the date
     * @return the formula
     */
    private static String toDateTime( Date date )
    {
        // This uses the default time zone and locale of the JVM. Milliseconds are dropped.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime( date );
        // Calendar months start at 0, hence the +1. For example, 5 March 2024 14:07:09 gives
        // DateTime(2024,3,5,14,7,9).
        return "DateTime(" + cal.get( java.util.Calendar.YEAR ) + "," + ( cal.get( java.util.Calendar.MONTH ) + 1 ) + ","
            + cal.get( java.util.Calendar.DAY_OF_MONTH ) + "," + cal.get( java.util.Calendar.HOUR_OF_DAY ) + ","
            + cal.get( java.util.Calendar.MINUTE ) + "," + cal.get( java.util.Calendar.SECOND ) + ")";
    }

    /**
     * Returns the name of the date group that contains a value, e.g. "Q1 2024" for a quarterly group.
     *
     * @param value the date value of a row
     * @param properties the locale and time zone
     * @param collations computes the date range of the group
     * @param error true to throw an exception if the value is not a date, false to return its text
     * @return the name of the group
     * @throws ReportException if the value is not a date and error is true
     */
    Object formatGroupValue( Object value, com.inet.report.chart.format.FormatingProperties properties,
                             com.inet.report.formula.Collations collations, boolean error ) throws ReportException
    {
        // A null start marks a value that is not a date for this period.
        Date[] range = collations.getDateRange( sectionWillBePrinted, value );
        if( range[0] == null ) {
            // A null value never throws, even with error true; it returns null.
            if( error && value != null ) {
                throw ReportExceptionFactory.createReportException( com.inet.report.i18n.ReportErrorCode.InvalidDataType, value );
            }
            return value == null ? null : value.toString();
        }
        com.inet.report.rowsource.ValueFormatter formatter = new com.inet.report.rowsource.ValueFormatter( properties );
        String date = formatter.format( sectionWillBePrinted, 0, true, range[0] );
        // Periods from 9 up, and DATETIME fields grouped by each value (0), also show the time of
        // the start of the range.
        if( sectionWillBePrinted >= 9 || ( sectionWillBePrinted == 0 && field != null && field.getValueType() == Field.DATETIME ) ) {
            return date + " " + formatter.format( sectionWillBePrinted, 0, false, range[0] );
        }
        return date;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // references

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences()
    {
        // Each link is registered in both directions, so the field knows its holder and the group
        // lists the field.
        if( field != null ) {
            field.addReferenceHolder( this );
            addReferencedObject( field );
        }
        if( parentField != null ) {
            parentField.addReferenceHolder( this );
            addReferencedObject( parentField );
        }
        if( groupNameFormula != null ) {
            groupNameFormula.addReferenceHolder( this );
            addReferencedObject( groupNameFormula );
        }
        if( groupNameDbField != null ) {
            groupNameDbField.addReferenceHolder( this );
            addReferencedObject( groupNameDbField );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences()
    {
        // Every referenced object is unlinked on both sides, including any added from outside
        // setReferences.
        for( ReferencedObject ro : getReferencedObjects() ) {
            ro.removeReferenceHolder( this );
            removeReferencedObject( ro );
        }
    }

    /**
     * Releases the objects that this group holds, before the group is removed.
     */
    void detach()
    {
        // The summary order is detached so it no longer points at this group. The cached values
        // and name source are cleared so nothing stale is read later.
        if( bySummaryOrder != null ) {
            bySummaryOrder.setGroup( null );
        }
        groupValues = null;
        groupNameFromField = null;
    }

    /**
     * Changes the alias of a table in the formulas of this group.
     *
     * @param oldAlias the old alias
     * @param newAlias the new alias
     * @param dc the data source of the table
     * @throws ReportException if a formula can not be changed
     */
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException
    {
        // Only the specified order holds formulas that name table aliases.
        if( specifiedOrder != null ) {
            specifiedOrder.changeAllAliases( oldAlias, newAlias, dc );
        }
    }

    /**
     * Returns whether the fields of the group ignore alias changes of tables. Groups of other owners, e.g. charts,
     * follow their owner.
     *
     * @return true if the group ignores them
     */
    boolean ignoresAliasChanges()
    {
        // Groups with an owner, such as chart or cross tab groups, leave alias changes to their
        // owner.
        return owner != null;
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

    @Override
    public void addReferenceHolder( ReferenceHolder holder )
    {
        referenceHolders.addReferenceHolder( holder );
    }

    @Override
    public void removeReferenceHolder( ReferenceHolder holder )
    {
        referenceHolders.removeReferenceHolder( holder );
    }

    @Override
    public ReferenceHolder[] getReferenceHolders()
    {
        return referenceHolders.getReferenceHolders();
    }

    @Override
    public int getReferenceHolderCount()
    {
        return referenceHolders.getReferenceHolderCount();
    }

    @Override
    public int getRealReferenceCount()
    {
        return referenceHolders.getRealReferenceCount();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // XML

    /**
     * The properties of a group in the report file.
     */
    private enum GroupAttribute
    {
        GroupField, SortDirection, GroupDirectionFormula, PrintSection, GroupInterval, Hierarchical, ParentField, Indentation,
        KeepTogether, RepeatHeader, RepeatFooter, CustomizeGroupName, GroupNameField, GroupNameFormula, GroupType
    }

    /**
     * Registers the tag codes of the group properties.
     *
     * @param tagCodes the map of the tag codes
     */
    static void registerTagCodes( StringIntMap tagCodes )
    {
        for( GroupAttribute attribute : GroupAttribute.values() ) {
            // The tag code is 100500 plus the position in GroupAttribute, so GroupField is 100500
            // and SortDirection is 100501. Inserting or reordering constants shifts every later
            // code, so new properties belong at the end. The constant names are also the XML
            // element names that parseElement matches, so renaming one breaks reading saved
            // reports.
            tagCodes.put( attribute.name(), 100500 + attribute.ordinal() );
        }
    }

    /**
     * Writes the field and the properties that are saved with the group name field of this group.
     *
     * @param out the target
     * @param indent the indent level
     * @param withAreas true to also write the sort of the group
     */
    void save( PrintWriter out, int indent, boolean withAreas )
    {
        StringBuilder sb = new StringBuilder();
        if( field != null ) {
            ReportXmlWriter.appendFieldReference( sb, indent, field, GroupAttribute.GroupField.name() );
        }
        // PrintSection is always written, while the sort is written only together with the areas.
        ReportXmlWriter.appendValueElement( sb, indent, GroupAttribute.PrintSection.name(), ReportXmlWriter.intToString( sectionWillBePrinted ) );
        if( withAreas ) {
            ReportXmlWriter.appendValueElement( sb, indent, GroupAttribute.SortDirection.name(), ReportXmlWriter.intToString( sort ) );
        }
        out.print( sb );
    }

    /**
     * Writes the area pair with its properties and areas.
     *
     * @param pw the target
     * @param depth the indent level
     * @param withAreas true to write the areas too
     */
    void writeXml( PrintWriter pw, int depth, boolean withAreas )
    {
        String indent = BaseUtils.getIndent( depth );
        String typeName;
        // Any type other than 24, 27 or 33 is written as a group pair, including 30.
        switch( type ) {
            case 24:
                typeName = "PageAreaPair";
                break;
            case 27:
                typeName = "ReportAreaPair";
                break;
            case 33:
                typeName = "DetailArea";
                break;
            default:
                typeName = "GroupAreaPair";
        }
        // Only real groups carry an id, taken from indexOf(), so it is the 1-based position and
        // not a stored number. A group that is not yet in the renderer's list writes -1.
        pw.print( indent + "<AreaPair" + ReportXmlWriter.attribute( "type", typeName )
            + ( type == TYPE_GROUP ? ReportXmlWriter.attribute( "id", ReportXmlWriter.intToString( indexOf() ) ) : "" ) + ">\n" );
        // Only real groups have a properties block; the page, report and detail pairs write just
        // their areas.
        if( type == TYPE_GROUP ) {
            // The properties are buffered so the enclosing AreaPairProperties tags can be written
            // around them in one go.
            StringBuilder sb = new StringBuilder();
            int level = depth + 2;
            if( field != null ) {
                ReportXmlWriter.appendFieldReference( sb, level, field, GroupAttribute.GroupField.name() );
            }
            ReportXmlWriter.appendValueElement( sb, level, GroupAttribute.SortDirection.name(), ReportXmlWriter.intToString( sort ) );
            ReportXmlWriter.appendValueElement( sb, level, GroupAttribute.PrintSection.name(), ReportXmlWriter.intToString( sectionWillBePrinted ) );
            ReportXmlWriter.appendValueElement( sb, level, GroupAttribute.GroupInterval.name(), ReportXmlWriter.intToString( interval ) );
            ReportXmlWriter.appendValueElement( sb, level, GroupAttribute.KeepTogether.name(), ReportXmlWriter.intToString( keepTogetherRows ) );
            ReportXmlWriter.appendValueElement( sb, level, GroupAttribute.RepeatHeader.name(), Boolean.toString( repeatHeader ) );
            ReportXmlWriter.appendValueElement( sb, level, GroupAttribute.RepeatFooter.name(), Boolean.toString( repeatFooter ) );
            // Indentation and the parent field are saved only for hierarchical groups.
            if( hierarchicalGrouping ) {
                ReportXmlWriter.appendValueElement( sb, level, GroupAttribute.Hierarchical.name(), "true" );
                ReportXmlWriter.appendValueElement( sb, level, GroupAttribute.Indentation.name(), ReportXmlWriter.intToString( indentation ) );
                if( parentField != null ) {
                    ReportXmlWriter.appendFieldReference( sb, level, parentField, GroupAttribute.ParentField.name() );
                }
            }
            ReportXmlWriter.appendValueElement( sb, level, GroupAttribute.CustomizeGroupName.name(), ReportXmlWriter.intToString( customizeGroupNameField ) );
            if( groupNameDbField != null ) {
                ReportXmlWriter.appendFieldReference( sb, level, groupNameDbField, GroupAttribute.GroupNameField.name() );
            }
            // An order object is kept after the sort changes away from it, but it is only written
            // while it is the active sort. Saving and reloading therefore drops an inactive order.
            if( specifiedOrder != null && sort == SORT_SPECIFIED_ORDER ) {
                specifiedOrder.writeXml( sb, level );
            }
            if( bySummaryOrder != null && sort == SORT_SUMMARY_ORDER ) {
                bySummaryOrder.writeXml( sb, level );
            }
            pw.print( BaseUtils.getIndent( depth + 1 ) + "<AreaPairProperties>\n" );
            pw.print( sb );
            pw.print( BaseUtils.getIndent( depth + 1 ) + "</AreaPairProperties>\n" );
        }
        if( withAreas ) {
            if( headerArea != null ) {
                headerArea.writeArea( pw, depth + 1 );
            }
            if( footerArea != null ) {
                footerArea.writeArea( pw, depth + 1 );
            }
        }
        pw.print( indent + "</AreaPair>\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String qName, Attributes atts, Map<String, Object> options ) throws FatalParserException
    {
        // Nested order elements get a fresh object and its parser, replacing any order the group
        // held. The summary order needs the group and row source before it reads its content.
        if( XMLTag.ValueRangeList.name().equals( qName ) ) {
            specifiedOrder = new SpecifiedOrder();
            return specifiedOrder;
        }
        if( XMLTag.GroupBySummary.name().equals( qName ) ) {
            bySummaryOrder = new BySummaryOrder();
            bySummaryOrder.setGroup( this );
            bySummaryOrder.setRowSource( renderer.getDataHandler() );
            return bySummaryOrder;
        }
        // The value attribute is read before dispatch because the property elements below all
        // carry it. A Reference element uses the name attribute instead.
        String value = atts.getValue( "value" );
        if( "Reference".equals( qName ) ) {
            Field ref = Fields.readFieldRef( atts, renderer );
            String name = atts.getValue( "name" );
            if( GroupAttribute.ParentField.name().equals( name ) ) {
                parentField = ref;
            } else if( GroupAttribute.GroupNameField.name().equals( name ) ) {
                groupNameDbField = ref;
            } else {
                field = ref;
            }
            return null;
        }
        // An element name that is not a GroupAttribute constant is skipped, so unknown properties
        // do not stop loading.
        GroupAttribute attribute;
        try {
            attribute = GroupAttribute.valueOf( qName );
        } catch( IllegalArgumentException e ) {
            // unknown property of a newer version
            return null;
        }
        // A property without a value attribute is skipped, and the field keeps its current value.
        if( value == null ) {
            return null;
        }
        try {
            switch( attribute ) {
                case SortDirection:
                    // Values read here bypass setSort, so a sort from the file is not range
                    // checked and no order object is created. The specified or summary order
                    // arrives as its own nested element.
                    sort = Integer.parseInt( value );
                    break;
                case PrintSection:
                    sectionWillBePrinted = Integer.parseInt( value );
                    break;
                case GroupInterval:
                    interval = Integer.parseInt( value );
                    break;
                case KeepTogether:
                    keepTogetherRows = Integer.parseInt( value );
                    break;
                case RepeatHeader:
                    repeatHeader = Boolean.parseBoolean( value );
                    break;
                case RepeatFooter:
                    repeatFooter = Boolean.parseBoolean( value );
                    break;
                case Hierarchical:
                    hierarchicalGrouping = Boolean.parseBoolean( value );
                    break;
                case Indentation:
                    indentation = Integer.parseInt( value );
                    break;
                case CustomizeGroupName:
                    customizeGroupNameField = Integer.parseInt( value );
                    break;
                case GroupType:
                    // This overrides the groupType that setType copied from type, so it must be
                    // read after setType runs.
                    groupType = Integer.parseInt( value );
                    break;
                // GroupField, GroupDirectionFormula, ParentField, GroupNameField and
                // GroupNameFormula are not read as value elements here. Field references come
                // through the Reference branch above.
                default:
                    break;
            }
        } catch( NumberFormatException e ) {
            // A malformed number keeps the previous value and lets the remaining properties load.
            BaseUtils.warning( "Invalid group property " + qName + "=" + value );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> options )
    {
        // a group has no text content
        if( text != null && text.trim().length() > 0 && BaseUtils.isDebug() ) {
            BaseUtils.debug( "Text in group ignored: " + text.trim() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag tag, String qName, Map<String, Object> options ) throws FatalParserException
    {
        // References are registered only after the properties or field element ends, once the
        // Reference elements have set field, parentField and groupNameDbField.
        if( "AreaPairProperties".equals( qName ) || XMLTag.Field.name().equals( qName ) ) {
            setReferences();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node ele, Map<String, Object> options ) throws FatalParserException
    {
        // Groups are read only through the SAX callbacks, as isDOMParser returns false.
        throw new FatalParserException( "Group", null, "A group is not read as DOM", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Only the field name is shown, and null when no field is set.
        return "Group[type=" + type + ", field=" + ( field == null ? null : field.getName() ) + "]";
    }
}
