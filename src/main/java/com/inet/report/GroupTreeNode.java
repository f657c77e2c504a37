package com.inet.report;

import com.inet.lib.util.EncodingFunctions;

/**
 * A grouptree node contains the name and the reference to the first record.
 */
public class GroupTreeNode {

    /**
     * Creates a new insatnce of the GroupTreeNode.
     *
     * @param report the report.
     * @param name the node name.
     */
    GroupTreeNode( ReportRenderer report, String name ) {
        this.name = name;
        urlParameters = "";
        this.report = report;
    }

    /**
     * Creates a new node.
     *
     * @param report the report.
     * @param level the level for this node.
     * @param groupNumber the group number.
     * @param term the filter.
     * @param loadName The node name will be load with this creation.
     * @param value the group node column value
     */
    GroupTreeNode( ReportRenderer report, int level, int groupNumber, StringBuilder term, boolean loadName, Object value ) {
        this.report = report;
        // get name from intern group column value
        if( loadName ) {
            String text = report.getFormulaContext().getCollations().formatValue( value, true );
            name = text == null ? "" : String.valueOf( text );
            nameLoaded = true;
        }

        // set properties
        this.setLevel( (byte)level );
        // A first-level node in a drill-down engine gets no filter parameters; every other node
        // carries the encoded filter term and a group id shifted by the report offset.
        if( level == 1 && report.getEngine().isDrillDownEngine() ) {
            urlParameters = "";
        } else {
            urlParameters = "&sf=" + EncodingFunctions.encodeUrlParameter( term + report.filterSuffix ) + "&group=" + ( groupNumber + report.drillDownGroupOffset );
        }
    }

    /**
     * Assigns the name to the node if this is not already the case.
     *
     * @param always if <code>true</code>, the name is loaded in any case.
     */
    public void updateName( boolean always ) {
        // Levels start at 1, so level 1 uses group 0.
        Group group = report.getGroup( getLevel() - 1 );
        if( !nameLoaded || always ) {
            try {
                boolean isForceGroup = false;
                if( always ) {
                    isForceGroup = true;
                } else if( group.groupNameFromField == null ) {
                    isForceGroup = !ParameterApplier.containsFieldType( group.getGroupNameFormula(), SummaryField.class, true );
                    isForceGroup &= group.getSort() != 4 || group.getCustomizeGroupNameField() == 0;
                    group.groupNameFromField = isForceGroup;
                } else {
                    isForceGroup = group.groupNameFromField;
                }
                if( isForceGroup ) {
                    // get name from Field Value
                    Object value = report.getDataHandler().getFieldValueByField( true, group.getGroupNameField() );
                    String text = report.getFormulaContext().getCollations().formatValue( value, true );
                    name = text == null ? "" : String.valueOf( text );
                    nameLoaded = true;
                }
            } catch( Throwable e ) {
                BaseUtils.error( "problem in retrieving group value for tree node." );
                BaseUtils.printStackTrace( e );
                name = "";
            }
        }
    }

    /**
     * @param groupNumber The groupNumber to set, relative to the instance number of the report.
     */
    void setGroupNumber( int groupNumber ) {
        // The stored number is offset by the report instance number, and getGroupNumber returns it
        // with that offset.
        this.groupNumber = groupNumber + report.instanceNumber;
    }

    /**
     * @return the treeIndex
     */
    protected int getTreeIndex() {
        return treeIndex;
    }

    /**
     * Sets the treeindex.
     *
     * @param index the treeIndex to set
     */
    public void setTreeIndex( int index ) {
        this.treeIndex = index;
    }

    /**
     * Sets the flags.
     *
     * @param flags the flags
     */
    void setFlags( int flags ) {
        this.flags = (byte)flags;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param index the rowIndex to set
     */
    void setRowIndex( int index ) {
        this.rowIndex = index;
    }

    /**
     * Sets the level for the node.
     * 
     * @param level the level to set
     */
    void setLevel( byte level ) {
        this.level = level;
    }

    /**
     * Registers the row index and updates the minimum and maximum index.
     * 
     * @param index the row index
     */
    void registerRowIndex( int index ) {
        if( this.minValue > index ) {
            this.minValue = index;
            firstRow = rowIndex;
        }
        if( maxValue < index ) {
            maxValue = index;
            lastRow = rowIndex;
        }
    }

    /**
     * @return the level
     */
    public byte getLevel() {
        return level;
    }

    /**
     * @return the flags
     */
    public byte getFlags() {
        return flags;
    }

    /**
     * @return the urlParameters
     */
    public String getUrlParameters() {
        return urlParameters;
    }

    /**
     * Sets the last page on which the group of this node is printed.
     *
     * @param page the page
     */
    void setLastPage( int page ) {
        lastPage = page;
    }

    /**
     * @return the groupNumber
     */
    public int getGroupNumber() {
        return groupNumber;
    }

    private ReportRenderer report;

    /**
     * The name of the node.
     */
    private String name;

    private int treeIndex = -1;

    /**
     * The current row index.
     */
    private int rowIndex;

    private byte level;

    private byte flags;

    /**
     * The group number of this node. -1 is not set.
     */
    private int groupNumber = -1;

    private String urlParameters;

    /**
     * The last page on which the group of this node is printed, 0 if not known yet.
     */
    private int lastPage;

    /**
     * Tracks the first row that belongs to this node.
     */
    int firstRow = -1;

    /**
     * Tracks the last row that belongs to this node.
     */
    int lastRow = -1;

    /**
     * Indicates <code>true</code> if the name of the node has been loaded.
     */
    private boolean nameLoaded = false;

    /**
     * The minimum registered value for this node.
     */
    int minValue = -1;

    int maxValue = -1;
}
