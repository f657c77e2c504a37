/*
 * Holds one CSV column: its name, its type codes, the field elements that feed it, and a row
 * number, value and data that callers set. addElement keeps the elements without duplicates,
 * sorted by descending CsvCellInfo order.
 */
package com.inet.report.renderer.csv;

import com.inet.report.FieldElement;

import java.util.ArrayList;
import java.util.List;

/**
 * CsvColumn represents a column in the CSV output.
 *
 */
public class CsvColumn {

	private String name;

	private List<FieldElement> elements;

	private int row;

	private int valueType;

	private String value;

	private Object data;

	private int type;

	CsvColumn( String name, int type, int valueType ) {
		this.elements = new ArrayList<FieldElement>();
		// For type 12 a leading "GROUPNAME:" is cut off, so "GROUPNAME:Region" becomes "Region".
		if( type == 12 && name.startsWith( "GROUPNAME:" ) ) {
			name = name.substring( "GROUPNAME:".length() );
		}
		this.name = name;
		this.type = type;
		this.valueType = valueType;
	}

	public void setRow( int row ) {
		this.row = row;
	}

	public int getRow() {
		return row;
	}

	public int getValueType() {
		return valueType;
	}

	public String getName() {
		return name;
	}

	public void setValueWithData( String value, Object data ) {
		this.value = value;
		this.data = data;
	}

	public String getValue() {
		return value;
	}

	public Object getData() {
		return data;
	}

	void addElement( FieldElement e ) {
		if( this.elements.contains( e ) ) {
			return;
		}
		if( elements.size() != 0 ) {
			// Every element added to a non-empty list must already carry a CsvCellInfo as custom
			// data, or the cast fails.
			CsvCellInfo options = (CsvCellInfo)e.getCustomData();
			int order = options.getOrder();
			for( int i = 0; i < elements.size(); i++ ) {
				FieldElement current = elements.get( i );
				CsvCellInfo currentOptions = (CsvCellInfo)current.getCustomData();
				int currentOrder = currentOptions.getOrder();
				// Inserts before the first element with a lower order: orders [5,2] plus 3 give
				// [5,3,2]; an equal order goes after the existing ones.
				if( order > currentOrder ) {
					elements.add( i, e );
					return;
				}
			}
		}
		elements.add( e );
	}

	/**
	 * Returns the elements which are represented by this column.
	 *
	 * @return the elements.
	 */
	public List<FieldElement> getElements() {
		return elements;
	}
}
