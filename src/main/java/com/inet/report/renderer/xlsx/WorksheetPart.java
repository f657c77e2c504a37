/*
 * Writes one worksheet part: sheet properties, the selected tab, column widths, then rows and
 * cells from the sheet's table, merge cells, hyperlinks, print setup and drawing references.
 * Everything after sheetFormatPr is written only when the writer has column widths, and that
 * column count also limits which cells are read from each row. The relationship ids rId2 and rId4
 * used here have to match those written by the sheet's relationships part.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;

import java.util.ArrayList;

class WorksheetPart extends XmlPartWriter {

	private int sheetIndex;

	/**
	 * When true, sheet 1 gets the tab selection, and when false, sheet 2 gets it instead.
	 */
	private boolean selectedTab = true; // by default select only the first sheet

	WorksheetPart( XmlWriter writer, int sheetIndex ) {
		super( writer, "xl/worksheets/sheet" + sheetIndex + ".xml", "worksheet" );
		this.sheetIndex = sheetIndex;

		// With sheet layouts present, the choice comes from the layout in the writer's current
		// page settings, read when this object is constructed.
		if( writer.hasSheetLayouts() && !writer.getSheetNames().isEmpty() ) {
			XlsxStyledLayout layout = (XlsxStyledLayout)writer.getPageSettings().getLayout();
			selectedTab = layout.isActiveSheet();
		}
	}

	@Override
	protected void writeContent() throws ReportException {
		XmlWriter writer = getWriter();
		writer.attribute( "xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );
		writer.attribute( "xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
		writer.attribute( "xmlns:mc", "http://schemas.openxmlformats.org/markup-compatibility/2006" );

		writer.startElement( "sheetPr" );
		writer.emptyElement( "pageSetUpPr" );
		writer.attribute( "fitToPage", "1" ); // "1" means fit one page
		writer.endElement();//sheetPr

		writer.emptyElement( "dimension" );
		writer.attribute( "ref", "A1" );

		writer.startElement( "sheetViews" );
		writer.emptyElement( "sheetView" );
		writer.attribute( "workbookViewId", "0" );
		// Only sheet 1 or sheet 2 can be marked selected, and no other sheet ever gets
		// tabSelected.
		if( sheetIndex == 1 && selectedTab ) {
			writer.attribute( "tabSelected", "1" );
		} else if( sheetIndex == 2 && !selectedTab ) {
			writer.attribute( "tabSelected", "1" );
		}
		writer.endElement();//sheetViews

		writer.emptyElement( "sheetFormatPr" );
		writer.attribute( "defaultRowHeight", "15" );
		writer.attribute( "baseColWidth", "10" );

		int[] columnWidths = writer.getColumnWidths();
		if( columnWidths != null && columnWidths.length > 0 ) {

			// Runs of equal widths are merged into one col element. Example: widths 100, 100, 200
			// give min 1 max 2 with width 100, then min 3 max 3 with width 200.
			writer.startElement( "cols" );
			int first = 1;
			int last = 0;
			int lastWidth = columnWidths[0];
			for( int i = 0; i < columnWidths.length; i++ )
			{
				int width = columnWidths[i];
				// last counts the columns covered so far, and while a run continues with more
				// widths to follow, nothing is written yet.
				if( width == lastWidth ) {
					last++;

					if( i + 1 < columnWidths.length ) {
						continue;
					}
				}

				writer.emptyElement( "col" );
				// The width is divided by 15 and then by 7, e.g. 1050 gives 10.0, and anything
				// under 0.01 is raised to 0.01.
				double excelWidth = (lastWidth / 15.0) / 7.0;
				if( excelWidth < 0.01 ) {
					excelWidth = 0.01;
				}

				writer.attribute( "min", String.valueOf( first ) );
				writer.attribute( "max", String.valueOf( last ) );
				writer.doubleAttribute( "width", excelWidth );
				writer.attribute( "customWidth", "1" );

				lastWidth = columnWidths[i];
				first = last + 1;
				// Stepping i back makes the loop read the same width again as the first column of
				// the next run. After the final run, last equals the width count and the loop
				// ends.
				if( i + 1 < columnWidths.length || last < columnWidths.length ) {
					i--; //next loop repeat for next width. 
				}
			}
			writer.endElement();  //cols

			// sheet data
			boolean empty = true;
			ArrayList<Row> rows = null;
			XlsxTable xlsxTable = writer.getTable( sheetIndex - 1 );
			if( xlsxTable != null ) {
				rows = xlsxTable.getBlocks();
				// Without a table, or with no rows, an empty sheetData is written.
				empty = rows.isEmpty();
			}
			if( empty ) {
				writer.emptyElement( "sheetData" );
			} else {
				writer.startElement( "sheetData" );

				int firstVisibleRow = 0;
				for( Row row : rows ) {
					// Row numbers are the 1-based positions in the row list, not values stored in
					// the rows.
					firstVisibleRow++;
					writer.startElement( "row" );
					if( row.getOutlineLevel() > 0 ) {
						writer.attribute( "outlineLevel", String.valueOf( row.getOutlineLevel() ) );
					}
					writer.attribute( "spans", "1:" + columnWidths.length );
					writer.heightAttribute( "ht", row.getHeight() );
					writer.attribute( "customHeight", "1" );
					writer.attribute( "r", String.valueOf( firstVisibleRow ) );

					// Only columns below the width count are read, null cells are skipped, and the
					// s attribute takes the box's value flags as the style index.
					for( int x = 0; x < columnWidths.length; x++ )
					{
						LayoutBox lb = row.getCell( x );
						if( lb != null ) {
							writer.startElement( "c" );
							writer.attribute( "r", XlsxTable.toColumnName( x ) + firstVisibleRow );
							writer.attribute( "s", String.valueOf( lb.getValueFlags() ) );
							switch( lb.getValueType() )
							{
								case 6: // plain value
									writer.startElement( "v" );
									// For a plain value the v element is always written, but it
									// stays empty when the text is blank.
									if( lb.getText().trim().length() != 0 ) { // do not put empty string to v element
										writer.writeText( String.valueOf( lb.getValue() ) );
									}
									writer.endElement();
									break;

								case 8: // boolean
									writer.attribute( "t", "b" );
									writer.startElement( "v" );
									// The value is cast to int, so 0 means false and 1 means true.
									writer.writeText( String.valueOf( (int)lb.getValue() ) ); // 0 for false, 1 for true
									writer.endElement();
									break;

								case 9:
								case 10:
								case 15: // numeric
									writer.attribute( "t", "n" );
									writer.startElement( "v" );
									writer.writeText( String.valueOf( lb.getValue() ) );
									writer.endElement();
									break;

								case 11: // rich text within a single <t> element
									ArrayList<Chunk> chunks = lb.getChunks();
									// Rich text without any text leaves the cell with no type and
									// no content, as an empty chunk list does for type 35.
									if( !TextBodyWriter.hasText( chunks ) ) {
										break;
									}

									writer.attribute( "t", "inlineStr" );
									writer.startElement( "is" );
									writer.startElement( "t" );
									TextBodyWriter.writeChunkText( chunks, writer );
									writer.endElement();
									writer.endElement();
									break;

								case 35: // inline rich text runs
									chunks = lb.getChunks();

									if( chunks == null || chunks.isEmpty() ) {
										break;
									}

									writer.attribute( "t", "inlineStr" );
									writer.startElement( "is" );
									InlineTextWriter.writeInlineText( chunks, writer );
									writer.endElement();
									break;
							}
							writer.endElement();   // c
						}
					}

					writer.endElement(); // row
				}
				writer.endElement(); //sheetData
			}

			// Merge cells and hyperlinks come from the table; without a table the rows stay empty
			// and none are written.
			if( xlsxTable != null ) {
				xlsxTable.writeMergeCells( writer );

				xlsxTable.writeHyperlinks( writer );
			}

			new PrintSetup( writer );//print

			// drawing and legacyDrawing
			if( writer.hasDrawing( sheetIndex ) ) {
				// rId2 matches the drawing relationship the relationships part writes.
				writer.emptyElement( "drawing" );
				writer.attribute( "r:id", "rId2" );
			}
			// Written whenever the table has a non-null extra cell list, the same test
			// WorkbookSheets uses to write comments, so rId4 points to the VML part.
			if( xlsxTable != null && writer.getTable( sheetIndex - 1 ).getExtraCells() != null ) {
				writer.emptyElement( "legacyDrawing" );
				writer.attribute( "r:id", "rId4" );
			}
		}
	}

}
