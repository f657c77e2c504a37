package com.inet.report.renderer.csv;

/**
 * Position information of a field element in the CSV output.
 */
public class CsvCellInfo {

	private int column;

	private boolean compact;

	private int order;

	/**
	 * Column is the index into the builder's column list. Order is used by CsvColumn to sort its
	 * elements.
	 */
	public CsvCellInfo( int column, int order ) {
		this.column = column;
		this.order = order;
	}

	public int getColumn() {
		return column;
	}

	/**
	 *  @return the compact flag, which is never set and therefore always <code>false</code>
	 */
	public boolean isCompact() {
		return compact;
	}

	public int getOrder() {
		return order;
	}
}
