package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The data of a chart: the data fields (summaries of report fields) and, depending on the kind of
 * dataset, the groups that make the categories and series, or the label field of the records.
 */
@PublicApi
public abstract class BaseDataset implements Serializable {

    /** The data is one summary over all records. */
    static final int MODE_ALL_RECORDS = 0;

    /** The data has one item per record. */
    static final int MODE_EACH_RECORD = 1;

    /** The data has one item per group. */
    static final int MODE_GROUPS = 2;

    private final Chart2 chart;

    /**
     * Kept in the order of adding, which is also the order of saving. Indexes of later fields
     * shift on removal.
     */
    private final List<SummaryField> dataFields = new ArrayList<SummaryField>();

    private Group categoryGroup;

    private Group seriesGroup;

    private Field labelField;

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    protected BaseDataset( Chart2 chart ) {
        this.chart = chart;
    }

    /**
     * @return the chart the dataset belongs to
     */
    public Chart2 getChart() {
        return chart;
    }

    /**
     * Returns how the records are summarized: over all records, per record or per group.
     *
     * @return one of the MODE constants
     */
    abstract int getMode();

    /**
     * Returns the number of groups this kind of dataset has.
     *
     * @return 0, 1 or 2
     */
    abstract int getGroupCount();

    /**
     * Returns the largest number of data fields this kind of dataset takes.
     *
     * @return the number, {@link Integer#MAX_VALUE} for any number
     */
    int getMaxDataFields() {
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the number of data fields this kind of dataset needs at least.
     *
     * @return the number
     */
    int getMinDataFields() {
        return 1;
    }

    /**
     * Adds a data field: a summary of a report field.
     *
     * @param summaryOperation the summary operation, a constant of {@link SummaryField}
     * @param field the field to summarize
     * @param secondField the second field of operations that need one, else null
     * @param nth the n of operations that need one, else -1
     * @param showPercent whether the values are shown as percent of the total
     * @return the new data field
     */
    public SummaryField addDataField( int summaryOperation, Field field, @Nullable Field secondField, int nth, boolean showPercent ) {
        // The limit is checked before the summary field is created, so nothing is created when the
        // dataset is full. The default limit is Integer.MAX_VALUE.
        if( dataFields.size() >= getMaxDataFields() ) {
            throw new IllegalStateException( "This dataset takes at most " + getMaxDataFields() + " data fields." );
        }
        // The last argument is true only for Gantt datasets.
        SummaryField sum = ChartUtils.createSummaryField( this, summaryOperation, field, secondField, nth, this instanceof GanttDataset );
        sum.setShowPercentVal( showPercent );
        // The localized name is assigned first; readProperties overrides it with a stored name.
        ChartUtils.assignLocalizedName( this, sum );
        dataFields.add( sum );
        return sum;
    }

    /**
     * Removes a data field.
     *
     * @param index the index
     */
    public void removeDataField( int index ) {
        dataFields.remove( index );
    }

    /**
     * Returns a data field.
     *
     * @param index the index
     * @return the data field
     */
    public SummaryField getDataField( int index ) {
        return dataFields.get( index );
    }

    /**
     * Returns the data field with the given name.
     *
     * @param name the name
     * @return the data field or null if there is none with this name
     */
    @Nullable
    public SummaryField getDataField( String name ) {
        for( SummaryField sum : dataFields ) {
            // Fields without a name are skipped. With duplicate names the first match wins, and a
            // null name finds nothing.
            if( sum.getName() != null && sum.getName().equals( name ) ) {
                return sum;
            }
        }
        return null;
    }

    /**
     * @return the number of data fields
     */
    public int getDataFieldsCount() {
        return dataFields.size();
    }

    /**
     * Returns the group of the categories.
     *
     * @return the group or null
     */
    @Nullable
    Group getCategoryGroupInternal() {
        return categoryGroup;
    }

    /**
     * Sets the group of the categories.
     *
     * @param field the field to group by
     */
    void setCategoryGroupInternal( @Nonnull Field field ) {
        // This replaces any earlier category group and moves all data fields onto the innermost
        // group.
        categoryGroup = ChartUtils.createGroup( field, chart );
        updateDataFieldGroups();
    }

    /**
     * Returns the group of the series.
     *
     * @return the group or null
     */
    @Nullable
    Group getSeriesGroupInternal() {
        return seriesGroup;
    }

    /**
     * Sets the group of the series.
     *
     * @param field the field to group by
     */
    void setSeriesGroupInternal( @Nonnull Field field ) {
        seriesGroup = ChartUtils.createGroup( field, chart );
        updateDataFieldGroups();
    }

    /**
     * The data fields summarize per innermost group.
     */
    private void updateDataFieldGroups() {
        // The series group is the inner one when set. With only a category group, the fields
        // summarize per category; with neither, their group is set to null.
        Group inner = seriesGroup != null ? seriesGroup : categoryGroup;
        for( SummaryField sum : dataFields ) {
            sum.setGroup( inner );
        }
    }

    /**
     * @return the field whose values label the records, or null
     */
    @Nullable
    Field getLabelFieldInternal() {
        return labelField;
    }

    /**
     * @param field the field whose values label the records, or null
     */
    void setLabelFieldInternal( @Nullable Field field ) {
        labelField = field;
    }

    /**
     * Returns the data fields.
     *
     * @return the data fields in order
     */
    @Nonnull
    SummaryField[] getDataFields() {
        // Returns a copy; changing the array does not change the dataset.
        return dataFields.toArray( new SummaryField[dataFields.size()] );
    }

    /**
     * Returns the groups, outer group first.
     *
     * @return the groups that are set
     */
    @Nonnull
    Group[] getGroups() {
        List<Group> groups = new ArrayList<Group>();
        // The category group comes first, so a dataset with only a series group returns it at
        // index 0.
        if( categoryGroup != null ) {
            groups.add( categoryGroup );
        }
        if( seriesGroup != null ) {
            groups.add( seriesGroup );
        }
        return groups.toArray( new Group[groups.size()] );
    }

    /**
     * Checks whether the dataset can be drawn in the given style.
     *
     * @param style the style of the plot
     * @return an empty string if the dataset fits, else the reason why not
     */
    @Nonnull
    public String verify( @Nonnull ChartStyle style ) {
        boolean allowed = false;
        // The class must match exactly; subclasses of an allowed dataset are not accepted.
        for( Object dataset : style.getAllowedDatasets( chart ) ) {
            if( dataset.getClass() == getClass() ) {
                allowed = true;
            }
        }
        if( !allowed ) {
            return "The chart style " + style + " does not support the dataset " + getClass().getSimpleName() + ".";
        }
        // The checks run in order: style, then data fields, then groups. Only the first failure is
        // returned.
        if( dataFields.size() < getMinDataFields() ) {
            return "The dataset " + getClass().getSimpleName() + " needs at least " + getMinDataFields() + " data fields.";
        }
        // Only the number of set groups is counted, not which of the two are set.
        if( getGroups().length < getGroupCount() ) {
            return "The dataset " + getClass().getSimpleName() + " needs " + getGroupCount() + " groups.";
        }
        return "";
    }

    /**
     * Returns the fields and groups the dataset refers to.
     *
     * @return a mutable list
     */
    @Nonnull
    public List<Object> getReferencedObjects() {
        // Order: data fields, then groups with the outer one first, then the label field.
        List<Object> list = new ArrayList<Object>( dataFields );
        for( Group group : getGroups() ) {
            list.add( group );
        }
        if( labelField != null ) {
            list.add( labelField );
        }
        return list;
    }

    /**
     * Writes the dataset as Dataset element.
     *
     * @param pw the writer
     * @param indent indentation level
     */
    public void saveProperties( PrintWriter pw, int indent ) {
        String spaces = BaseUtils.getIndent( indent );
        String inner = BaseUtils.getIndent( indent + 1 );
        StringBuilder attributes = new StringBuilder();
        // The simple class name is the type key that read() switches on. A renamed subclass, or a
        // new one without a case there, makes saved charts unreadable.
        ChartXmlUtils.appendAttribute( attributes, "type", getClass().getSimpleName() );
        ChartXmlUtils.writeTag( pw, spaces, "Dataset", attributes, false );
        // Groups are written before data fields. On reading, the data fields then find their
        // groups already set.
        for( Group group : getGroups() ) {
            StringBuilder sb = new StringBuilder( inner ).append( "<Group " );
            ChartXmlUtils.appendAttribute( sb, "field", group.getField().getRefName() );
            ChartXmlUtils.appendAttribute( sb, "sort", String.valueOf( group.getSortDirection() ) );
            pw.print( sb.append( "/>\n" ) );
        }
        for( SummaryField sum : dataFields ) {
            StringBuilder sb = new StringBuilder( inner ).append( "<DataField " );
            ChartXmlUtils.appendAttribute( sb, "name", sum.getName() );
            ChartXmlUtils.appendAttribute( sb, "operation", String.valueOf( sum.getSummaryOperation() ) );
            ChartXmlUtils.appendAttribute( sb, "field", sum.getField() == null ? "" : sum.getField().getRefName() );
            if( sum.getField2nd() != null ) {
                ChartXmlUtils.appendAttribute( sb, "field2", sum.getField2nd().getRefName() );
            }
            // nth is always written, as -1 for operations without one.
            ChartXmlUtils.appendAttribute( sb, "nth", String.valueOf( sum.getSummaryNth() ) );
            ChartXmlUtils.appendAttribute( sb, "percent", String.valueOf( sum.getShowPercentVal() ) );
            pw.print( sb.append( "/>\n" ) );
        }
        if( labelField != null ) {
            StringBuilder sb = new StringBuilder( inner ).append( "<LabelField " );
            ChartXmlUtils.appendAttribute( sb, "field", labelField.getRefName() );
            pw.print( sb.append( "/>\n" ) );
        }
        ChartXmlUtils.writeTag( pw, spaces, "Dataset", null, true );
    }

    /**
     * Creates a dataset from an element written by {@link #saveProperties(PrintWriter, int)}.
     *
     * @param element the Dataset element
     * @param chart the chart
     * @return the dataset
     */
    @Nonnull
    public static BaseDataset read( @Nonnull Element element, Chart2 chart ) {
        BaseDataset dataset;
        switch( element.getAttribute( "type" ) ) {
            case "ForAllRecordsDataset":
                dataset = new ForAllRecordsDataset( chart );
                break;
            case "ForEachRecordDataset":
                dataset = new ForEachRecordDataset( chart );
                break;
            case "OneGroupDataset":
                dataset = new OneGroupDataset( chart );
                break;
            case "TwoGroupsDataset":
                dataset = new TwoGroupsDataset( chart );
                break;
            case "GanttForEachRecordDataset":
                dataset = new GanttForEachRecordDataset( chart );
                break;
            case "GanttOneGroupDataset":
                dataset = new GanttOneGroupDataset( chart );
                break;
            case "GanttTwoGroupsDataset":
                dataset = new GanttTwoGroupsDataset( chart );
                break;
            case "StockForAllRecordsDataset":
                dataset = new StockForAllRecordsDataset( chart );
                break;
            case "StockForEachRecordDataset":
                dataset = new StockForEachRecordDataset( chart );
                break;
            case "StockOneGroupDataset":
                dataset = new StockOneGroupDataset( chart );
                break;
            case "XYForAllRecordsDataset":
                dataset = new XYForAllRecordsDataset( chart );
                break;
            case "XYForEachRecordDataset":
                dataset = new XYForEachRecordDataset( chart );
                break;
            case "XYOneGroupDataset":
                dataset = new XYOneGroupDataset( chart );
                break;
            // An unknown type throws here and is not caught by this method.
            default:
                throw new IllegalArgumentException( "Unknown chart dataset: " + element.getAttribute( "type" ) );
        }
        dataset.readProperties( element );
        return dataset;
    }

    /**
     * Reads the groups, data fields and label field.
     *
     * @param element the Dataset element
     */
    void readProperties( @Nonnull Element element ) {
        NodeList nodes = element.getChildNodes();
        // Counts Group elements whose field was found; the first becomes the category group.
        int groups = 0;
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( !( nodes.item( i ) instanceof Element ) ) {
                continue;
            }
            Element child = (Element)nodes.item( i );
            try {
                switch( child.getNodeName() ) {
                    case "Group": {
                        // The field is looked up before counting, so a Group with an unknown field
                        // throws without moving the counter. The next Group still becomes the
                        // category group.
                        Field field = findField( child.getAttribute( "field" ) );
                        // Every Group after the first is set as the series group, so a third one
                        // replaces the second.
                        if( groups++ == 0 ) {
                            setCategoryGroupInternal( field );
                        } else {
                            setSeriesGroupInternal( field );
                        }
                        String sort = child.getAttribute( "sort" );
                        if( sort.length() > 0 ) {
                            // The last group returned is the one just set: the category group
                            // after the first Group, the series group after any later one.
                            Group[] all = getGroups();
                            all[all.length - 1].setSort( Integer.parseInt( sort ) );
                        }
                        break;
                    }
                    case "DataField": {
                        String field2 = child.getAttribute( "field2" );
                        // A missing operation or nth is an empty string, and parseInt throws
                        // NumberFormatException on it. The catch below then skips this data field.
                        SummaryField sum = addDataField( Integer.parseInt( child.getAttribute( "operation" ) ), findField( child.getAttribute( "field" ) ),
                                                         field2.length() > 0 ? findField( field2 ) : null, Integer.parseInt( child.getAttribute( "nth" ) ),
                                                         Boolean.parseBoolean( child.getAttribute( "percent" ) ) );
                        String name = child.getAttribute( "name" );
                        // An empty name keeps the localized name given by addDataField.
                        if( name.length() > 0 ) {
                            sum.setName( name );
                        }
                        // Puts every data field, including the new one, on the innermost group
                        // read so far.
                        updateDataFieldGroups();
                        break;
                    }
                    case "LabelField":
                        setLabelFieldInternal( findField( child.getAttribute( "field" ) ) );
                        break;
                    default:
                }
            } catch( RuntimeException | ReportException e ) {
                BaseUtils.error( "Reading the chart data failed: " + e.getMessage() );
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * Returns the report field with the given reference name.
     *
     * @param refName the reference name
     * @return the field
     * @throws ReportException if the fields of the report can not be read
     */
    @Nonnull
    private Field findField( String refName ) throws ReportException {
        // A ReportException propagates, and an unknown name throws IllegalArgumentException.
        // readProperties catches both.
        Field field = chart.getEngine().getFields().getField( refName );
        if( field == null ) {
            throw new IllegalArgumentException( "Unknown field in chart data: " + refName );
        }
        return field;
    }
}
