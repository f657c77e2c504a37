package com.inet.report.renderer.csv;

/**
 * A column of the data export: the {@link CsvColumn} as the data renderers of the engine see it, with its name and
 * the value of the current row.
 */
public class c extends CsvColumn {

	/**
	 * Creates a column.
	 *
	 * @param name the name of the column
	 * @param type the type of the element the column is made of
	 * @param valueType the value type of the column
	 */
	public c( String name, int type, int valueType ) {
		super( name, type, valueType );
	}

	/**
	 * Returns the name of the column.
	 *
	 * @return the name
	 */
	public String yd() {
		return getName();
	}

	/**
	 * Returns the value of the current row as object of the value type.
	 *
	 * @return the value
	 */
	public Object ye() {
		return getData();
	}
}
