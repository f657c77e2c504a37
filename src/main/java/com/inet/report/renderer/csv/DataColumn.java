package com.inet.report.renderer.csv;

/**
 * A column of the data export: the {@link CsvColumn} as the data renderers of the engine see it, with its name and
 * the value of the current row.
 */
public class DataColumn extends CsvColumn {

	/**
	 * Creates a column.
	 *
	 * @param name the name of the column
	 * @param type the type of the element the column is made of
	 * @param valueType the value type of the column
	 */
	public DataColumn( String name, int type, int valueType ) {
		// Name, type and value type go to CsvColumn unchanged.
		super( name, type, valueType );
	}
}
