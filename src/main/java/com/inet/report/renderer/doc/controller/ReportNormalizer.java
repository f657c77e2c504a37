/*
 * Snaps the positions and sizes in every section of a report to the nearest multiple of 15,
 * working on the report objects in place. Lines, boxes and plain elements get their y, height and
 * element index rounded. Each section then grows to cover its rounded elements. Cross tabs instead
 * get their y, cell Y margins, grid line widths and header heights rounded.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.ParameterApplier;
import com.inet.report.ReportBase;
import com.inet.report.ReportUtils;
import com.inet.report.Section;

import java.util.ArrayList;

/**
 * Normalize section and element sizes to a multiple of 15.
 */
public class ReportNormalizer {

	/**
	 * Normalize section and element sizes to a multiple of 15.
	 *
	 * @param reportBase the report base
	 */
	static void normalize( ReportBase reportBase ) {
		ArrayList<Section> sections = reportBase.getSections();
		for (Section section : sections) {
			roundSection( section );
		}
	}

	private static void roundSection( Section section ) {
		int height = 0;
		boolean hasMultiBandElements = false;
		int elementCount = section.getReportElementsCount();
		for( int i = 0; i < elementCount; i++ ) {
			Element element = section.getReportElement( i );
			switch( element.getType() ) {
				case 37: // line
				case 38: // box
					// A line or box also rounds its y2 and then falls through into the default
					// case, which rounds its y and index as well.
					AbstractLineElement abstractLineElement = (AbstractLineElement)element;
					abstractLineElement.setY2( round( abstractLineElement.getY2() ) );
					hasMultiBandElements = abstractLineElement.isMultiSectionElement();

				default:
					final int y = roundY( element );
					// The height of a multi-section line or box is not rounded, and it does not
					// count toward the section height.
					if( !hasMultiBandElements ) {
						int h = round( element.getHeight() );
						if( h >= 0 ) {
							element.setHeight( h );
							height = Math.max( height, y + h );
						}
						else {
							// Only inputs of -23 or less round below zero; they are logged and
							// left as they are.
							BaseUtils.error( "Element height < 0: " + h + " - " + element );
						}
					}
					int index = ParameterApplier.getElementIndex( element );
					ParameterApplier.setElementIndex( element, round( index ) );
					break;
				case 49: // cross tab
					roundCrossTab( (CrossTab)element );
					break;
			}
		}
		// The section grows to hold its lowest rounded element. Example: an element at y 20 with
		// height 100 becomes 15 and 105, bottom 120; section height 110 rounds to 105, so 120 is
		// set.
		section.setHeight( Math.max( height, round( section.getHeight() ) ) );
	}

	private static int roundY( Element element ) {
		int y = round( element.getY() );
		if( y >= 0 ) {
			element.setY( y );
		}
		else {
			BaseUtils.error( "Element y < 0: " + y + " - " + element );
		}
		return y;
	}

	/**
	 * Adding 7 before the integer division rounds to the nearest multiple of 15: 22 gives 15, 23
	 * gives 30. Division truncates toward zero, so -10 gives 0.
	 */
	private static int round( int t ) {
		t = t + 7;
		t /= 15;
		t *= 15;
		return t;
	}

	private static void roundCrossTab( CrossTab ct ) {
		// All the rounding of the cross tab happens between these two setCrossTabEnabled calls.
		ReportUtils.setCrossTabEnabled( ct, true );
		roundY( ct );
		CrossTabOptions options = ct.getOptions();
		options.setCellMarginsY( round( options.getCellMarginsY() ) );
		CrossTabGridLineFormat[] cf = ct.getCrossTabGridLineFormat();
		for( int i = 0; i < cf.length; i++ ) {
			CrossTabGridLineFormat grid = cf[i];
			grid.width = round( grid.width );
		}

		roundHeaders( ct.getRows() );
		roundHeaders( ct.getColumns() );
		ReportUtils.setCrossTabEnabled( ct, false );
	}

	private static void roundHeaders( CrossTabHeaderList list ) {
		for( int i = 0; i < list.size(); i++ ) {
			CrossTabHeader head = list.get( i );
			// A header uses its field element, or its text when it has no field element.
			Element element = head.getFieldElement();
			if( element == null ) {
				element = head.getText();
			}
			int h = round( element.getHeight() );
			if( h >= 0 ) {
				element.setHeight( h );
			}
		}
	}

}
