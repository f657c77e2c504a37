package com.inet.report.renderer.csv;

import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.FieldTypeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is to collect all relevant objects in order to get the required row/column alignment.
 *
 */
public class CsvLayoutBuilder {

	private Group[] groups;

	private List<Section> sections = new ArrayList<>();

	private List<Integer> valueTypes;

	private FieldTypeMapper renderData;

	private List<CsvColumn> columns;

	private HashMap<String, Integer> columnIndexByName = new HashMap<>();

	private HashMap<Section, Integer> sectionEndIndex = new HashMap<>();

	/**
	 * Creates a new instance of <code>CsvLayoutBuilder</code>.
	 *
	 * @param renderData to get data from
	 * @param columns the column definitions that should be filled
	 * @param groups the group tree
	 * @param valueTypes target list that will be filled with element value types
	 */
	public CsvLayoutBuilder( FieldTypeMapper renderData, List<CsvColumn> columns, Group[] groups, List<Integer> valueTypes ) {
		this.groups = groups;
		this.valueTypes = valueTypes;
		this.renderData = renderData;
		this.columns = columns;
	}

	/**
	 * Order matters. collectColumns only takes sections collected by collectHeaderSections, and
	 * fillValueTypes needs the finished column list.
	 */
	public List<Section> build() {
		// This is the very first step where we rearrange the child sections of the groups into a list
		collectHeaderSections();
		collectColumns( groups );
		fillValueTypes();
		return sections;
	}

	/**
	 * Collects the visible header and footer sections of all relevant groups.
	 */
	void collectHeaderSections() {
		// Headers run from the first group on. Groups 0, 1 and the last are always taken; the
		// others need a field and a header. Footers run backwards from the second last group, so
		// the last group's footer is never collected.
		for( int i = 0; i < groups.length; i++ ) {
			Group group = groups[i];
			if( i > 1 && i < groups.length - 1 ) {
				// skip groups without field or header
				if( group.getField() == null || group.getHeader() == null ) {
					continue;
				}
			}
			collectSections( group.getHeader() );
		}
		for( int i = groups.length - 2; i >= 0; i-- ) {
			Group group = groups[i];
			if( i > 1 ) {
				// skip groups without field or footer
				if( group.getField() == null || group.getFooter() == null ) {
					continue;
				}
			}
			collectSections( group.getFooter() );
		}
	}

	private void collectSections( Area area ) {
		if( area.isSuppress() && area.getSuppressFormula() == null ) {
			// This is a constant suppress and the area can be skipped
			return;
		}
		int sectionCount = area.getSectionCount();
		for( int j = 0; j < sectionCount; j++ ) {
			Section section = area.getSection( j );
			boolean add = true;
			FormulaField suppressFormula = section.getSuppressFormula();
			if( suppressFormula == null ) {
				if( section.isSuppress() ) {
					add = false;
				}
			} else {
				try {
					// Only suppress formulas with evaluate time 0 are evaluated here. Other
					// formulas leave the section included. A ReportException is logged and the
					// section is kept.
					if( suppressFormula.getEvaluateTimeReal() == 0 ) {
						Field field = suppressFormula.getField();
						Object value = renderData.getDataSource().getFieldValueByField( false, field );
						if( value instanceof Boolean ) {
							if( ((Boolean)value).booleanValue() ) {
								add = false;
							}
						}
					}
				} catch( ReportException e ) {
					BaseUtils.error( e );
				}
			}
			// Sections where cleanForDataExport returns 0 are left out.
			if( add && section.cleanForDataExport() == 0 ) {
				add = false;
			}

			if( add ) {
				sections.add( section );
			}
		}
	}

	private void collectColumns( Group[] gr ) {
		int length = gr.length;
		for( int i = 0; i < length; i++ ) {
			Group group = gr[i];
			if( i > 1 && i < gr.length - 1 ) {
				// skip groups without field or header
				if( group.getField() == null || group.getHeader() == null ) {
					continue;
				}
			}
			// Find element that are displayed in the specified Area
			collectAreaColumns( group.getHeader(), group, i * 2 + 1 );
		}
		for( int i = length - 2; i >= 0; i-- ) {
			Group group = gr[i];
			if( i > 1 && i < gr.length - 1 ) {
				// skip groups without field or footer
				if( group.getField() == null || group.getFooter() == null ) {
					continue;
				}
			}
			// Find element that are displayed in the specified Area
			collectAreaColumns( group.getFooter(), group, i * 2 );
		}
	}

	private void collectAreaColumns( Area area, Group group, int order ) {
		int sectionCount = area.getSectionCount();
		for( int j = 0; j < sectionCount; j++ ) {
			Section section = area.getSection( j );
			if( !sections.contains( section ) ) {
				// this section is not exported
				continue;
			}
			collectSectionColumns( section, group, order );
		}
	}

	private void collectSectionColumns( Section section, Group group, int order ) {
		Element[] elements = section.getElements();
		for( int i = 0; i < elements.length; i++ ) {
			Element element = elements[i];
			if( element.isSuppress() && element.getSuppressFormula() == null ) {
				// This is a fixed suppress
				continue;
			}
			// Only elements of type 36 with a field become columns.
			if( element.getType() != 36 || element.getField() == null ) {
				continue;
			}
			FieldElement fe = (FieldElement)element;
			Field field = fe.getField();
			if( field == null ) {
				continue;
			}
			int t = field.getType();

			// numeric value types are mapped by the number format of the element
			int vt = field.getValueType();
			// Value types 6 and 7 are decided by the number format. Format 6 gives 7; format 2
			// gives 7 only with a currency symbol type other than 0; any other format gives 6.
			if( vt == 6 || vt == 7 ) {
				int fm = fe.getNumberFormatType();
				if( fm == 6 ) {
					vt = 7;
				} else if( fm == 2 ) {
					if( fe.getCurrencySymbolType() != 0 ) {
						vt = 7;
					}
				} else {
					vt = 6;
				}
			}

			String colName = field.getName();
			// Stripping the "Groupname:" prefix lets such a field share a column with a field
			// named like the rest.
			if( t == 12 && colName.startsWith( "Groupname:" ) ) {
				colName = colName.substring( "Groupname:".length() );
			}
			// use this field element as column definition
			Integer index = this.columnIndexByName.get( colName );
			CsvColumn column;
			int col;
			if( index == null ) {
				col = this.columnIndexByName.size();
				column = new CsvColumn( colName, t, vt );
				this.columnIndexByName.put( colName, col );
				this.columns.add( column );
			} else {
				col = index.intValue();
				column = this.columns.get( col );
			}
			// Existing custom data is kept, so an element seen again keeps its first column and
			// order.
			if( fe.getCustomData() == null ) {
				fe.setCustomData( new CsvCellInfo( col, order ) );
			}
			column.addElement( fe );
		}
		// Records the column count after this section. Sections without field elements still get
		// an entry.
		sectionEndIndex.put( section, Integer.valueOf( columns.size() ) );
	}

	/**
	 * Fills the <code>valueTypes</code>.
	 */
	private void fillValueTypes() {
		// A null valueTypes list skips the filling.
		if( valueTypes != null ) {
			for( int i = 0; i < columns.size(); i++ ) {
				int localValueType = columns.get( i ).getValueType();
				int rasmaType = FieldTypeMapper.mapValueType( localValueType );
				valueTypes.add( Integer.valueOf( rasmaType ) );
			}
		}
	}

	/**
	 * Returns the collected sections.
	 * 
	 * @return the sections
	 */
	public List<Section> getSections() {
		return sections;
	}

	/**
	 * @param section the section to query
	 * @return the index in the column list of the column right after the given <code>section</code> end, or -1.
	 */
	public int getSectionEndIndex( Section section ) {
		Integer index = sectionEndIndex.get( section );
		return index == null ? -1 : index.intValue();
	}

	/**
	 * Returns the number of levels used to align the content of this exporter
	 * 
	 * @return the number of levels
	 */
	public int getLevelCount() {
		return groups.length * 2 - 1;
	}
}
