package com.inet.report.renderer.json;

import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.JsonRendererDocument;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class collect the sections that should be exported to json.<br/>
 * Suppressed sections and sections that are empty after cleaning for data export are not collected.<br/>
 * Additionally it collect all fields that are in the collected sections of the report based on the group structure of the report.
 */
public class SectionCollector {

    private Group[] groups;
    private List<Section> sections = new ArrayList<>();

    private JsonRendererDocument report;
    /**
     * Save all found and distinct fields from the report based on the group structure.
     */
    private List<FieldData> fieldDataList;
    /**
     * Maps a field name to its position in fieldDataList; both must grow together.
     */
    private HashMap<String, Integer> fieldIndexByName = new HashMap<>();
    private HashMap<Section, Integer> sectionEndIndex = new HashMap<>();

    /**
     * Create a new SectionCollector that collect the sections and the fields of the report.
     *
     * @param report The report that should be exported to json.
     * @param fields A list where all fields of the report will be saved.
     * @param groups All groups of the report based on the group structure.
     */
    public SectionCollector(JsonRendererDocument report, List<FieldData> fields, Group[] groups) {
        this.groups = groups;
        this.report = report;
        this.fieldDataList = fields;
    }

    /**
     * Identifies all sections of the report that can be used in the json renderer.<br/>
     * It also find all fields of the report based on the group structure.<br/>
     *
     * @return the collected sections that can be used in the json renderer.
     */
    public List<Section> getSectionsForExport() {
        // Sections must be collected first, because collectFields only takes fields from sections
        // already in the list.
        collectSectionsFromGroups();
        collectFields(groups);
        return sections;
    }

    /**
     * Identify all sections related to the groups of the report.
     */
    void collectSectionsFromGroups() {
        for( int i = 0, size = groups.length; i < size; i++ ) {
            Group group = groups[i];
            // groups without field or header are skipped, except the first two and the last one
            if( i > 1 && i < size-1 && (group.getField() == null || group.getHeader() == null) ) {
                continue;
            }
            addVisibleSections( group.getHeader());
        }

        // Footers are visited in reverse order, innermost first, so the section order follows
        // report nesting.
        for( int i = groups.length-2; i >= 0; i-- ) { // do not use the last group
            Group group = groups[i];
            // Unlike the header loop, this condition has no upper bound check; the start at
            // length-2 already excludes the last group.
            if( i > 1 && (group.getField() == null || group.getFooter() == null) ) {
                continue;
            }
            addVisibleSections( group.getFooter());
        }
    }

    /**
     * Add all section from one area (group header or group footer) of the report to the report data. Sections that are empty
     * after cleaning for data export and suppressed sections are not added.
     *
     * @param area One area that consist of more than one section.
     */
    private void addVisibleSections( Area area ) {
        // a suppressed area without suppress formula is skipped entirely
        if( area.isSuppress() && area.getSuppressFormula() == null ) {
            return;
        }
        for( int i = 0; i < area.getSectionCount(); i++ ) {
            Section section = area.getSection( i );
            // check if the section is suppressed by formula that depends on runtime / data
            boolean isVisible = true;
            FormulaField formula = section.getSuppressFormula();
            if( formula == null ) {
                isVisible = !section.isSuppress();
            } else {
                try {
                    // Only formulas with evaluate time 0 are checked here. A formula that is not
                    // evaluated, that gives a non-Boolean value or that fails leaves the section
                    // visible.
                    if( formula.getEvaluateTimeReal() == 0 ) {
                        Field field = formula.getField();
                        Object value = report.getFieldValueProvider().getFieldValueByField( false, field );
                        if( value instanceof Boolean ) {
                            isVisible = !(Boolean)value; // field value is false so it should be exported
                        }
                    }
                } catch( ReportException e ) {
                    BaseUtils.error( e );
                }
            }
            // Also skips a section that has no content left after cleaning for data export; the
            // call itself changes the section.
            if( isVisible && section.cleanForDataExport() == 0 ) {
                isVisible = false;
            }
            if( isVisible ) {
                sections.add(section);
            }
        }
    }

    /**
     * Save all found fields to the report data instance.
     * <p>
     * Fields will be sorted and distinct.<br/>
     * The field name & the field value type will be saved.
     * </p>
     * @param groups the group structure of the report
     */
    private void collectFields( Group[] groups ) {
        int groupCount = groups.length;
        for( int i = 0; i < groupCount; i++ ) {
            Group group = groups[i];
            // groups without field or header are skipped, except the first two and the last one
            if( i > 1 && i < groups.length-1 && (group.getField() == null || group.getHeader() == null) ) {
                continue;
            }
            // Headers use the odd positions (2i+1) and footers the even ones (2i), so every area
            // gets its own sort position.
            addFieldsFromArea( group.getHeader(), group, i * 2 + 1);
        }

        for( int i = groupCount-2; i >= 0; i-- ) { // do not use the last group
            Group group = groups[i];
            if( i > 1 && i < groups.length-1 && (group.getField() == null || group.getFooter() == null) ) {
                continue;
            }
            addFieldsFromArea( group.getFooter(), group, i * 2 );
        }
    }

    /**
     * Save all fields from all exportable sections of a group area to the report data.
     *
     * @param area the current area
     * @param group the group to that the area belongs to
     * @param index the index according to the group structure
     */
    private void addFieldsFromArea(Area area, Group group, int index) {
        for( int i = 0; i < area.getSectionCount(); i++ ) {
            Section section = area.getSection( i );
            if( sections.contains( section ) ) {
                addFieldsFromSection( section, group, index );
            }
        }
    }

    /**
     * Save all fields of one section that are contained in the {@link #sections} to the report data.
     * <p>
     * Fields will be sorted and distinct.<br/>
     * The field name & the field value type will be saved.
     * </p>
     * @param section One section of an group header or group footer.
     * @param currentGroup the group to that the area belongs to
     * @param currentIndex the index according to the group structure
     */
    private void addFieldsFromSection(Section section, Group currentGroup, int currentIndex) {
        Element[] elements = section.getElements();
        for( int i = 0; i < elements.length; i++ ) {
            Element element = elements[i];
            if( element.isSuppress() && element.getSuppressFormula() == null ) {
                continue;
            }
            if( element.getType() == 36 && element.getField() != null ) {
                FieldElement fieldElement = (FieldElement)element;
                Field field = fieldElement.getField();
                if( field != null ) {
                    int type = field.getType();
                    int valueType = field.getValueType();

                    // Value types 6 and 7 are chosen by the number format: 6 always gives 7, 2
                    // gives 7 only with a currency symbol, and anything else gives 6.
                    if( valueType == 6 || valueType == 7 ) {
                        int num = fieldElement.getNumberFormatType();

                        if( num == 6 ) {
                            valueType = 7;
                        } else if( num == 2 ) {
                            if( fieldElement.getCurrencySymbolType() != 0 ) {
                                valueType = 7;
                            }
                        } else {
                            valueType = 6;
                        }
                    }

                    String name = field.getName();
                    // The "Groupname:" prefix is removed, so group name fields merge with the
                    // plain field of the same name.
                    if( type == 12 && name.startsWith( "Groupname:" ) ) {
                        name = name.substring( "Groupname:".length() );
                    }
                    Integer index = fieldIndexByName.get( name );
                    int fieldIndex;
                    FieldData data;
                    if( index == null ) {
                        fieldIndex = fieldIndexByName.size();
                        // Stores the value type adjusted above.
                        data = new FieldData( name, valueType );
                        // fields from these section types are not visible
                        if( section.getType() == 2 || section.getType() == 6
                            || section.getType() == 5 ) {
                            data.setVisible( false );
                        }
                        fieldIndexByName.put(name, fieldIndex);
                        fieldDataList.add( data );
                    } else {
                        fieldIndex = index.intValue();
                        data = fieldDataList.get( fieldIndex );
                    }
                    // The first sort key wins; an element that is met again keeps its original
                    // field index and position.
                    if( fieldElement.getCustomData() == null ) {
                        fieldElement.setCustomData( new SortKey( fieldIndex, currentIndex ) );
                    }
                    data.addElement( fieldElement );
                }
            }
        }
        // Records the field count after this section, so its fields lie before that index.
        sectionEndIndex.put( section, fieldDataList.size() );
    }

    /**
     * Get the Sections that can be exported to json.
     *
     * @return the sections
     */
    public List<Section> getSections() {
        return sections;
    }


    /**
     * Get the index from the total list of fields from where the FieldData of the section belongs to.
     *
     * @param section the last section where the field may stems from
     * @return the end index or -1 if the section was not registered as end point
     */
    public int getSectionEndIndex( Section section ) {
        Integer integer = sectionEndIndex.get( section );
        return integer == null ? -1 : integer.intValue();
    }
}
