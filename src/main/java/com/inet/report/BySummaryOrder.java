package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.formula.Collations;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.rowsource.ReportRequest;
import com.inet.report.rowsource.SummarySortKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * This class is used to say that we mean to order something by its Summary.
 */
@PublicApi
public class BySummaryOrder implements NodeParser, Serializable {
    /**
     * Name of others if there are no others assigned.
     */
    public static final String DEFAULT_OTHER_NAME = "Other"; //$NON-NLS-1$

    /**
     * Sort type for the summary order handling. When combined with SORT_ASCENDING_ORDER or SORT_DESCENDING_ORDER the
     * summary order then sorts all it's rows in the corresponding order.
     */
    public static final int GROUP_SORT_ALL = 51;
    /**
     * Sort type for the summary order handling.
     */
    public static final int GROUP_SORT_TOP_N = 52;
    /**
     * Sort type for the summary order handling.
     */
    public static final int GROUP_SORT_BOTTOM_N = 53;
    /**
     * Sort type for the summary order handling.
     */
    public static final int GROUP_SORT_TOP_N_PERCENTAGE = 54;
    /**
     * Sort type for the summary order handling.
     */
    public static final int GROUP_SORT_BOTTOM_N_PERCENTAGE = 55;
    private int sortType = GROUP_SORT_ALL;

    /**
     * Let the groups in this summary follow a ascending order.
     */
    public static final int SORT_ASCENDING_ORDER = 1;
    /**
     * Let the groups in this summary follow a descending order.
     */
    public static final int SORT_DESCENDING_ORDER = 2;
    private int sortDirection = SORT_ASCENDING_ORDER;

    /**
     * Group all Values in one.
     */
    public static final int OTHER_RECORDS_GROUP_TO_OTHERS = 0;
    /**
     * Discard all Value not shown.
     */
    public static final int OTHER_RECORDS_DISCARD = 1;
    private int other = OTHER_RECORDS_DISCARD;
    private String otherName = DEFAULT_OTHER_NAME;
    private int n = 5; //default is 5

    /**
     * List that holds all field references to the summary field we are going to be summerized after.
     */
    private List<Field> summaryFields;

    private boolean percentage = false;

    /**
     * Reference to the report source
     */
    private ReportRequest rowSource;

    /**
     * The group this order belongs to.
     */
    private Group group;

    private Object[] rowResults;

    /**
     * Default constructor.
     */
    public BySummaryOrder() {
        // Empty, so only Java default constructor.
    }

    /**
     * The values to sort by.
     *
     * @return the array
     */
    Object[] getRowResults() {
        return rowResults;
    }

    /**
     * Stores the values to sort by in the order to sort by.
     *
     * @param rowResults the values per row
     */
    void setRowResults(Object[] rowResults) {
        this.rowResults = rowResults;
    }

    /**
     * Set the report source.
     *
     * @param rowSource source
     */
    void setRowSource(ReportRequest rowSource) {
        this.rowSource = rowSource;
    }

    /**
     * Register Attribute keys for Parsing.
     *
     * @param keys map to register at
     */
    static void registerAttributeKeys(StringIntMap keys) {
        keys.put("FirstNElements", 374);
        keys.put("SortDirection", 375);
        keys.put("SumSortType", 376);
        keys.put("bysummary others group name", 372);
        keys.put("bysummary others", 373);
    }

    /**
     * Set the sorting type.
     *
     * @param sort the sorting type
     */
    public void setSortType(int sort) {
        // Top and bottom types fix the direction: top N sorts descending so the largest groups
        // come first, and bottom N sorts ascending. Any other value, including GROUP_SORT_ALL,
        // leaves the direction and percentage flag unchanged.
        sortType = sort;
        if (sort == GROUP_SORT_TOP_N) {
            sortDirection = SORT_DESCENDING_ORDER;
            percentage = false;
        }
        if (sort == GROUP_SORT_TOP_N_PERCENTAGE) {
            sortDirection = SORT_DESCENDING_ORDER;
            percentage = true;
        }

        if (sort == GROUP_SORT_BOTTOM_N) {
            sortDirection = SORT_ASCENDING_ORDER;
            percentage = false;
        }
        if (sort == GROUP_SORT_BOTTOM_N_PERCENTAGE) {
            sortDirection = SORT_ASCENDING_ORDER;
            percentage = true;
        }
    }

    /**
     * Get the sorting type.
     *
     * @return the sorting type
     */
    public int getSortType() {
        return sortType;
    }

    /**
     * Get the name of the group that holds all rows that are not in the set.
     *
     * @return the name of others
     */
    public String getOtherName() {
        return otherName;
    }

    /**
     * Set the maximal number of groups to show.
     *
     * @param newN number of group to show
     */
    public void setN(int newN) {
        // A value of 0 is allowed; with a top or bottom type it shows no groups and every row goes
        // to others.
        if ( newN < 0 ) {
            throw ValueExceptions.illegalNumber(newN, "N", null);
        }
        n = newN;
    }

    /**
     * Get the maximal number of groups to show.
     *
     * @return number of group to show
     */
    public int getN() {
        return n;
    }

    /**
     * Set the group name to handle all rows that are not in the set to show.
     *
     * @param otherName the group name for "others"
     */
    public void setOtherName(String otherName) {
        // An empty name is rejected here, although the parsers can still store one directly when
        // this throws.
        if ( otherName == null || otherName.length() == 0 ) {
            throw ValueExceptions.illegalValue(otherName, "otherName", null);
        }
        this.otherName = otherName;
    }

    /**
     * Get the flag telling how to handle groups that are not in set.
     *
     * @return the flag telling how to handle groups that are not in set
     */
    public int getOther() {
        return other;
    }

    /**
     * Set the flag how to handle groups that are not in set.
     *
     * @param other The flag how to handle groups that are not in set
     */
    public void setOther(int other) {
        this.other = other;
    }

    /**
     * Set the group we are in.
     *
     * @param group the group
     */
    void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Returns the Summary Field at the given index in the list.
     *
     * @param index The index where to read from.
     * @return The Summary Field or <code>null</code> if Summary Fields is not set or list is null.
     * @exception IndexOutOfBoundsException If the index is out of range
     */
    public SummaryField getSummaryField(final int index) {
        // A list that was never created returns null, but an index out of range on an existing
        // list throws.
        if (summaryFields == null) {
            return null;
        }
        if (index >= 0 && index < summaryFields.size()) {
            return (SummaryField) summaryFields.get(index);
        } else {
            throw new IndexOutOfBoundsException("getSummaryField(" + index + ")");
        }
    }

    /**
     * Returns the number of summary fields.
     *
     * @return The list size
     */
    public int getSummaryFieldCount() {
        return (summaryFields != null ? summaryFields.size() : 0);
    }

    /**
     * Adds the {@link com.inet.report.SummaryField} into referenced fields list.
     *
     * @param sField The {@link com.inet.report.SummaryField} to add
     */
    public void addSummaryField(final SummaryField sField) {
        // The list is created before the null check, so a rejected null argument still leaves an
        // empty, non-null list.
        if (summaryFields == null) {
            summaryFields = new ArrayList<>();
        }
        if (sField == null) {
            throw ValueExceptions.illegalValue(null, "summaryField", null);
        }
        summaryFields.add(sField);
        // Group references are rebuilt whenever the field list changes, so the group sees the
        // current summary fields.
        if (group != null) {
            group.resetReferences();
            group.setReferences();
        }
    }

    /**
     * Removes the Summary Field at the index in the list.
     *
     * @param index The index for the summary field.
     * @exception IndexOutOfBoundsException If the index is out of range
     */
    public void removeSummaryField(final int index) {
        if ((summaryFields != null) && (index < summaryFields.size()) && (index >= 0)) {
            summaryFields.remove(index);
            if (group != null) {
                group.resetReferences();
                group.setReferences();
            }
        } else {
            throw new IndexOutOfBoundsException("Index out of bounds or summary fields list is null");
        }
    }

    /**
     * Get the sorting direction.
     *
     * @return the sorting direction
     */
    public int getSortDirection() {
        return sortDirection;
    }

    /**
     * Set the sorting direction. Different direction allowed only if the sort type is GROUP_SORT_ALL.
     *
     * @param direction sort direction
     */
    public void setSortDirection(int direction) {
        // When the type is top or bottom, the direction is fixed by setSortType and this call is
        // ignored.
        if (sortType == GROUP_SORT_ALL) {
            sortDirection = direction;
        }
    }

    /**
     * Do the actual ordering from temporary rowIndex values.
     *
     * @param level the group level to order
     * @throws ReportException if no summary fields are set or comparing the rows fails
     */
    void orderGroups(int level) throws ReportException {
        // orderGroups needs setRowSource and at least one summary field before it runs.
        if (summaryFields == null) {
            throw ValueExceptions.missingValue("BySummaryOrder: list of SummaryFields", null);
        }

        // Group-change marks count levels from 1, so the 0-based level is shifted before comparing
        // with marks; a mark of 0 means the row does not start a group.
        level++; //Actually for Groups 0 is not a number
        rowResults = new Object[rowSource.getRowCount()];

        // Get the number of elements that are in the specific group level
        int markLength = rowSource.getRowSource().getGroupChangeMarksLength();
        int t = 0;
        // Counts the rows that start a group at this level or an outer one, which is the total
        // group count used as the base for percentage limits.
        for (int i = 0; i < markLength;) {
            int mk = rowSource.getRowSource().getGroupChangeMarksElement(i++);
            if (mk != 0 && mk <= level) {
                t++;
            }
        }

        int lastPos = 0;
        while (lastPos < markLength) { //Order rows of every single Group
            int nextPos = lastPos + 1;

            if (nextPos < markLength) {
                int mk = rowSource.getRowSource().getGroupChangeMarksElement(nextPos);
                // Extends the range until a row starts a group of an outer level, so each pass
                // sorts only the subgroups that share one parent; at the top level nothing is
                // outer and the whole row set is one range.
                while (!(mk != 0 && mk < level) && ++nextPos < markLength) {
                    mk = rowSource.getRowSource().getGroupChangeMarksElement(nextPos);
                }

            }
            // Every range is at least one row long, so the loop always advances and ends once
            // lastPos reaches markLength.
            sortGroupRows(lastPos, nextPos, level, t);
            lastPos = nextPos; //set Position to new Group
        }
    }

    /**
     * Sorts a subset of the rows. This is the subset that belongs to a specific group. lastPos is the first row in this
     * group nextPosition the first row of the next group.
     *
     * @param lastPos     Position of the first row.
     * @param nextPos     Position of the next group
     * @param level       group level
     * @param numberLevel number of groups to look at
     * @throws ReportException on some problem occurs
     */
    private void sortGroupRows(int lastPos, int nextPos, int level, int numberLevel) throws ReportException {
        // Lists that hold the snapshot, the row indexes from null to <whatever>
        int size = (nextPos - lastPos);
        IntList rowLine = new IntList(size);
        for (int i = lastPos; i < nextPos; i++) {
            rowLine.addElement(i);
        }
        if (size > 1) {
            // The clone is the scratch source for the merge sort; rowLine itself receives the
            // sorted row indexes.
            this.mergeSortRows(rowLine.clone(), rowLine, 0, rowLine.size(), 0);
        }
        int actPos = 0;

        //How many elements do we show?
        int nrOfElementsToMeasure;
        // The n >= 0 test always holds because setN rejects negatives and the parsers skip them.
        if (sortType != GROUP_SORT_ALL && n >= 0) {
            if (percentage) {
                // Percentage limits use the total group count, not this range's size, and round
                // down with integer division. Example: 7 groups with n = 30 gives 7 * 30 / 100 = 2
                // shown groups; n = 10 gives 0, so every row goes to others.
                nrOfElementsToMeasure = (numberLevel * n / 100);
            } else {
                nrOfElementsToMeasure = (n > size ? size : n);
            }
        } else {
            // With GROUP_SORT_ALL the limit is the full row count, which can never run out before
            // the rows do.
            nrOfElementsToMeasure = rowSource.getRowCount();
        }
        StringBuilder others = new StringBuilder();

        int orgPos = rowSource.getRowPosition();

        int groupEnd;
        while ((nrOfElementsToMeasure > 0) && (actPos < rowLine.size())) {
            //Set the found rows to current group!
            rowResults[rowLine.elementAt(actPos)] = Integer.valueOf(actPos);
            // A row belongs to the current group while its mark is 0 or belongs to a deeper level;
            // the next row that starts a group at this level or an outer one ends it.
            for (groupEnd = actPos + 1; //
            groupEnd < rowLine.size() && (rowSource.getRowSource().getGroupChangeMarksElement(rowLine.elementAt(groupEnd)) == 0 //
            || rowSource.getRowSource().getGroupChangeMarksElement(rowLine.elementAt(groupEnd)) > level);
            groupEnd++) {
                rowResults[rowLine.elementAt(groupEnd)] = Integer.valueOf(actPos);
            }
            nrOfElementsToMeasure--;

            // Builds one condition from the shown groups, joined with AND, and stores it as the
            // sort key for every row that falls into others.
            if (sortType != GROUP_SORT_ALL) {
                if (others.length() > 0) {
                    others.append(" AND "); //$NON-NLS-1$
                }
                Field f = group.getField();
                // Row positions in the row source are one higher than the row indexes used here.
                rowSource.setRowPosition(rowLine.elementAt(actPos) + 1);
                Object groupName = rowSource.getFieldValueByField(false, f);

                // A null group value gets a null test in place of getValueCondition.
                if (groupName == null) { //If the value is null we use a other formula don't touch!
                    others.append("Not IsNull({"); //$NON-NLS-1$
                    others.append(group.getField().getRefName());
                    others.append("})"); //$NON-NLS-1$
                } else {
                    others.append(group.getValueCondition(false, groupName));
                }
            }

            // continue with the first row after the rows of this group
            actPos = groupEnd;
        }

        if (sortType != GROUP_SORT_ALL) {
            // The row source position moved while reading group values, so it is restored before
            // returning.
            rowSource.setRowPosition(orgPos);
            // this are all others
            String othersString = others.toString();
            // Rows past the last shown group, including those never reached once the limit ran
            // out, all get the same others condition string as their key.
            for (int i = actPos; i < size; i++) {
                rowResults[rowLine.elementAt(i)] = othersString;
            }
        }
    }

    /**
     * @param eval is the set or range for a section
     * @param start first row to fill
     * @param end row after the last row to fill
     */
    void fillRowResults(SummarySortKey eval, int start, int end) {
        Object set;
        // A section for others is keyed by its label, and any other section by its order number,
        // the same key types sortGroupRows writes.
        if (eval.isOther()) {
            set = eval.getLabel();
        } else {
            set = Integer.valueOf(eval.getOrder());
        }
        for (int i = start; i < end; i++) {
            rowResults[i] = set;
        }
    }

    /**
     * Sorts the specified range of row indexes with a stable merge sort. Ranges shorter than seven elements are
     * sorted by insertion sort. Otherwise the halves are sorted recursively and then merged into dest; if the halves
     * are already in order they are simply copied.
     *
     * @param src  The source array.
     * @param dest The destination array for the sorted array.
     * @param low  Start of the range to sort.
     * @param high End of the range to sort.
     * @param off  Offset to start working at src.
     */
    private void mergeSortRows(final IntList src, final IntList dest, final int low, final int high, //
                               final int off) throws ReportException {
        // The insertion sort works inside dest, which holds the same elements as src for this
        // range at every depth of the recursion.
        if (high - low < 7) {
            for (int i = low; i < high; i++) {
                for (int j = i; j > low && (compareRows(dest.elementAt(j - 1), dest.elementAt(j)) > 0); j--) {
                    int t = dest.elementAt(j);
                    dest.setElementAt(dest.elementAt(j - 1), j);
                    dest.setElementAt(t, j - 1);
                }
            }
            return;
        }

        //Otherwise, recursively sort the halves of the list to dest
        int destLow = low;
        int destHigh = high;
        int srcLow = low + off;
        int srcHigh = high + off;
        // The halves are sorted into src by swapping the roles of src and dest, so each merge
        // reads from src and writes to dest.
        int mid = (srcLow + srcHigh) >> 1;
        this.mergeSortRows(dest, src, srcLow, mid, -off);
        this.mergeSortRows(dest, src, mid, srcHigh, -off);

        //If list is already sorted, just copy from src to dest. This is optional,
        //but it can dramatically speed up cases when the list is already sorted.
        int result = compareRows(src.elementAt(mid - 1), src.elementAt(mid));
        // If the last element of the left half is not greater than the first of the right half,
        // the two halves are already in order and are copied without merging.
        if (result <= 0) {
            int L = srcLow;
            for (int i = destLow; i < destHigh; i++) {
                dest.setElementAt(src.elementAt(L++), i);
            }
            return;
        }

        //Merge sorted halves (now in src) into dest
        int L = srcLow;
        int R = mid;
        for (int i = destLow; i < destHigh; i++) {
            if (R >= srcHigh) {
                dest.setElementAt(src.elementAt(L++), i);
            } else if ((L < mid) && (compareRows(src.elementAt(L), src.elementAt(R)) <= 0)) {
                dest.setElementAt(src.elementAt(L++), i);
            } else {
                dest.setElementAt(src.elementAt(R++), i);
            }
        }
    }

    /**
     * Compares two rows stored in the rowIndex column. It uses the value of rowIndex to compare that row and returns
     * a negative value, zero or a positive value like all compare functions.
     *
     * @param r0 row index of the first row to compare
     * @param r1 row index of the second row to compare
     * @return 0 if the two rows are equal, else a negative or positive value
     */
    private int compareRows(int r0, int r1) throws ReportException {
        // Reading a summary value moves the shared row position, so it is saved and put back on
        // every return path.
        int tmp = rowSource.getRowPosition();
        // Descending order negates each comparison result, so both directions share the one merge
        // sort.
        int dir = sortDirection == SORT_DESCENDING_ORDER ? -1 : 1;
        int c = 0;
        // Summary fields are compared in list order; a later field only breaks ties of the earlier
        // ones, and rows equal on all fields return 0.
        for (int i = 0; i < summaryFields.size(); i++) {

            rowSource.setRowPosition(r0 + 1);
            Object a = rowSource.getFieldValueByField(false, summaryFields.get(i));
            rowSource.setRowPosition(r1 + 1);
            Object b = rowSource.getFieldValueByField(false, summaryFields.get(i));
            c = dir * Collations.compare(a, b);
            if (c != 0) {
                rowSource.setRowPosition(tmp);
                return c;
            }
        }
        rowSource.setRowPosition(tmp);
        return c;
    }

    /**
     * Parse xml coming from children.
     *
     * @param o the XML element
     * @return the reference name
     */
    String parseXmlChildren(final org.w3c.dom.Element o) {
        NodeList extags = o.getChildNodes();
        String refName = ""; //$NON-NLS-1$
        for (int i = 0; i < extags.getLength(); i++) {
            if (extags.item(i) instanceof org.w3c.dom.Element) {
                org.w3c.dom.Element tag = (org.w3c.dom.Element) extags.item(i);
                if (tag.getNodeName().equals("Reference")) { //$NON-NLS-1$
                    String newRef = tag.getAttribute("refname"); //$NON-NLS-1$
                    if (newRef.length() == 0) { // special coding for field references
                        newRef = tag.getAttribute("value"); //$NON-NLS-1$
                    }
                    if (newRef.length() > 0) {
                        refName = newRef;
                    }
                } else if (tag.getNodeName().equals("Attribute")) {
                    String attr = tag.getAttribute("name"); //$NON-NLS-1$
                    if (attr.length() > 0) {
                        if (attr.equals("FirstNElements")) { //$NON-NLS-1$
                            attr = tag.getAttribute("value"); //$NON-NLS-1$
                            if (attr.length() > 0) {
                                // A value that is not a number throws NumberFormatException out of
                                // this method, and negative values are skipped so the old n stays.
                                int aa = Integer.parseInt(attr);
                                if (aa >= 0) {
                                    try {
                                        setN(aa);
                                    } catch (Exception e) {
                                        n = 0;
                                    }
                                }
                            }
                        } else if (attr.equals("SortDirection")) { //$NON-NLS-1$
                            attr = tag.getAttribute("value"); //$NON-NLS-1$
                            if (attr.length() > 0) {
                                int sortDir = Integer.parseInt(attr);
                                // The type is reset to GROUP_SORT_ALL first, because
                                // setSortDirection only takes effect for that type, so a stored
                                // direction turns the order back into sort-all.
                                setSortType(GROUP_SORT_ALL);
                                setSortDirection(sortDir);
                            }
                        } else if (attr.equals("SumSortType")) { //$NON-NLS-1$
                            attr = tag.getAttribute("value"); //$NON-NLS-1$
                            if (attr.length() > 0) {
                                setSortType(Integer.parseInt(attr));
                            }
                        } else if (attr.equals("bysummary others")) { //$NON-NLS-1$
                            attr = tag.getAttribute("value"); //$NON-NLS-1$
                            if (attr.length() > 0) {
                                setOther(Integer.parseInt(attr));
                            }
                        } else if (attr.equals("bysummary others group name")) { //$NON-NLS-1$
                            attr = tag.getAttribute("value"); //$NON-NLS-1$
                            if (attr != null && attr.length() != 0) {
                                try {
                                    setOtherName(attr);
                                } catch (Exception e) {
                                    // A name rejected by setOtherName is stored as an empty string
                                    // rather than being dropped.
                                    otherName = ""; //$NON-NLS-1$
                                }
                            }
                        }
                    }
                } else {
                    // Other child tags are handled by their own name, using the same rules as the
                    // SAX parser.
                    String attr = tag.getAttribute("value"); //$NON-NLS-1$
                    applyAttribute(tag.getNodeName(), attr);
                }
            }
        }
        return refName;
    }

    /**
     * Returns the object parameters as a String
     *
     * @return String
     */
    public String paramString() {
        StringBuilder params = new StringBuilder(100);
        params.append("SummaryField: ");
        for (int i = 0; summaryFields != null && i < summaryFields.size(); i++) {
            params.append(summaryFields.get(i));
            params.append(" | ");
        }

        switch(sortType) {
        case GROUP_SORT_ALL:
            params.append("All");
            break;
        case GROUP_SORT_TOP_N:
            params.append("Top_N: " + n);
            break;
        case GROUP_SORT_BOTTOM_N:
            params.append("Bottom_N: " + n);
            break;
        case GROUP_SORT_TOP_N_PERCENTAGE:
            params.append("Top_N_Percentage: " + n);
            break;
        case GROUP_SORT_BOTTOM_N_PERCENTAGE:
            params.append("Bottom_N_Percentage: " + n);
            break;
        default:
            params.append(sortType);
        }
        params.append(" | ");

        switch(sortDirection) {
        case SORT_ASCENDING_ORDER:
            params.append("asc");
            break;
        case SORT_DESCENDING_ORDER:
            params.append("desc");
            break;
        default:
            params.append(sortDirection);
            break;
        }
        params.append(" | ");

        // The others name appears only when leftover rows are grouped; otherwise the text "null"
        // is appended.
        params.append(other == OTHER_RECORDS_GROUP_TO_OTHERS ? otherName : null);

        return params.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BySummaryOrder)) {
            return false;
        }
        BySummaryOrder configSO = (BySummaryOrder) obj;
        if (getSortType() != configSO.getSortType()) {
            return false;
        }
        if (getSortDirection() != configSO.getSortDirection()) {
            return false;
        }
        // Only the first summary field is compared, and both orders must have at least one, since
        // getSummaryField throws on an empty list.
        if (!ChartUtils.isSameSummaryBase(getSummaryField(0), configSO.getSummaryField(0))) {
            return false;
        }
        if (getN() != configSO.getN()) {
            return false;
        }
        if (getOther() != configSO.getOther()) {
            return false;
        }
        // The others name is compared only when others are grouped, because it is not used when
        // they are discarded.
        if (getOther() == OTHER_RECORDS_GROUP_TO_OTHERS && !getOtherName().equals(configSO.getOtherName())) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement(XMLTag namespace, String name, Attributes attrs, Map<String, Object> objectMap)
            throws FatalParserException {
        NodeParser ret = null;
        AttributeName attr = AttributeName.DefaultAttribute;
        try {
            // Element names with no matching constant fall back to DefaultAttribute and go through
            // applyAttribute, where unknown names do nothing.
            attr = AttributeName.valueOf(name);
        } catch (IllegalArgumentException e) {
            // go on
        }

        switch (attr) {
        case Reference:
            String value = attrs.getValue("value");
            if (value == null) {
                throw new FatalParserException(name, attrs, "Reference: value is empty ", 0);
            }
            if (value.length() > 0) {
                try {
                    // Reading the reference needs the row source to be set, since it supplies the
                    // report. Any failure, including a field that is not a SummaryField, is
                    // printed and the reference is skipped.
                    Field f = Fields.readFieldRef(attrs, rowSource.getReport());
                    if (f != null) {
                        addSummaryField((SummaryField) f);
                    }
                } catch (Exception e) {
                    BaseUtils.printStackTrace(e);
                }
            }
            break;
        default:
            try {
                // Malformed values throw here and are ignored, so a damaged attribute keeps the
                // current setting.
                applyAttribute(name, attrs.getValue("value"));
            } catch (Exception e) {
                // ignore - corrupt report
            }
            break;
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText(String text, Map<String, Object> objectMap) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement(XMLTag namespace, String name, Map<String, Object> objectMap)
            throws FatalParserException {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM(Node node, Map<String, Object> objectMap) throws FatalParserException {
        // ignore

    }

    private static enum AttributeName {

        /**
         * Default attribute.
         */
        DefaultAttribute,

        /**
         * A reference to a summary field.
         */
        Reference,

        /**
         * The number of groups that will be displayed at first.
         */
        FirstNElements,

        /**
         * Specify the sort direction.
         */
        SortDirection,

        /**
         * Specify the sort type.
         */
        SumSortType,

        /**
         * Attribute that specifies how groups following the first n should be handled.
         */
        BySummaryOthers,

        /**
         * Attributes value might take the name for the Others Group
         */
        BySummaryOthersGroupName
    }

    /**
     * Write the XML stream representing this order.
     *
     * @param buf Output stream writer.
     * @param indent indent prefix.
     */
    void writeXml(StringBuilder buf, int indent) {
        String indString = BaseUtils.getIndent(indent);
        buf.append(indString + "<" + XMLTag.GroupBySummary.name() + ">\n\n");

        indent++;

        for (int x = 0; summaryFields != null && x < summaryFields.size(); x++) {
            ReportXmlWriter.appendFieldReference(buf, indent, summaryFields.get(x), "id");
        }

        // The element names written here are the AttributeName constants, so they can be read back
        // by parseElement and applyAttribute.
        ReportXmlWriter.appendValueElement(buf, indent, AttributeName.FirstNElements.name(), ReportXmlWriter.intToString(n));
        ReportXmlWriter.appendValueElement(buf, indent, AttributeName.SortDirection.name(), ReportXmlWriter.intToString(sortDirection));
        ReportXmlWriter.appendValueElement(buf, indent, AttributeName.SumSortType.name(), ReportXmlWriter.intToString(sortType));
        ReportXmlWriter.appendValueElement(buf, indent, AttributeName.BySummaryOthers.name(), ReportXmlWriter.intToString(other));
        ReportXmlWriter.appendValueElement(buf, indent, AttributeName.BySummaryOthersGroupName.name(), otherName);

        indent--;

        buf.append(indString + "</" + XMLTag.GroupBySummary.name() + ">\n\n");
    }

    /**
     * Applies the value to the specific attribute.
     *
     * @param name Name of the attribute.
     * @param value Value of the attribute.
     */
    private void applyAttribute(String name, String value) {
        // A missing value attribute leaves the setting unchanged.
        if (value == null) {
            return;
        }

        AttributeName attr = AttributeName.DefaultAttribute;
        try {
            attr = AttributeName.valueOf(name);
        } catch (IllegalArgumentException e) {
            // go on
        }

        switch (attr) {
        case FirstNElements:
            int aa = Integer.parseInt(value);
            if (aa >= 0) {
                try {
                    setN(aa);
                } catch (Exception e) {
                    n = 0;
                }
            }
            break;
        case SortDirection:
            int sortDir = Integer.parseInt(value);
            setSortType(GROUP_SORT_ALL);
            setSortDirection(sortDir);
            break;
        case SumSortType:
            setSortType(Integer.parseInt(value));
            break;
        case BySummaryOthers:
            setOther(Integer.parseInt(value));
            break;
        case BySummaryOthersGroupName:
            try {
                setOtherName(value);
            } catch (Exception e) {
                otherName = "";
            }
            break;
        default:
            break;
        }
    }

    /**
     * Copy this object.
     *
     * @return the copy.
     */
    public BySummaryOrder copy() {
        BySummaryOrder ret = new BySummaryOrder();

        // The copy shares the group, row source and field objects; only the list of summary fields
        // is new, and rowResults is not copied.
        ret.group = group;
        ret.percentage = percentage;
        ret.n = n;
        ret.other = other;
        ret.otherName = otherName;
        ret.rowSource = rowSource;
        ret.sortDirection = sortDirection;
        ret.sortType = sortType;
        ret.summaryFields = summaryFields != null ? new ArrayList<>(summaryFields) : null;

        return ret;
    }

}
