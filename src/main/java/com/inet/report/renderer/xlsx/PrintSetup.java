/*
 * Writes the printOptions, pageMargins and pageSetup elements of a worksheet from the writer's
 * page settings. It does so as soon as it is constructed, so it must be created at the point in
 * the sheet where these elements belong.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;
import com.inet.report.ReportProperties;

class PrintSetup {

	private XmlWriter writer;

	private PageSettings pageSettings;

	PrintSetup( XmlWriter writer ) throws ReportException {
		this.writer = writer;
		pageSettings = writer.getPageSettings();
		writePageSetup();
	}

	private void writePageSetup() throws ReportException {
		writer.emptyElement( "printOptions" );
		writer.attribute( "verticalCentered", "false" );
		writer.attribute( "horizontalCentered", "false" );
		writer.attribute( "gridLinesSet", "true" );
		writer.attribute( "gridLines", "false" );
		writer.attribute( "headings", "false" );

		// Margins are divided by 1440, e.g. 720 becomes 0.5, and SpreadsheetML reads these values
		// as inches. The header and footer margins are fixed at 0.
		writer.emptyElement( "pageMargins" );
		writer.attribute( "footer", "0" );
		writer.attribute( "header", "0" );
		writer.attribute( "bottom", String.valueOf( pageSettings.getBottomMargin() / 1440D ) );
		writer.attribute( "top", String.valueOf( pageSettings.getTopMargin() / 1440D ) );
		writer.attribute( "right", String.valueOf( pageSettings.getRightMargin() / 1440D ) );
		writer.attribute( "left", String.valueOf( pageSettings.getLeftMargin() / 1440D ) );

		writer.emptyElement( "pageSetup" );
		writer.attribute( "orientation", pageSettings.isLandscape() ? "landscape" : "portrait" );
		writer.attribute( "fitToWidth", "1" ); //"1" means fit to one wide page
		writer.attribute( "fitToHeight", "0" ); //"0" means automatic number of pages
		writer.attribute( "scale", "100" );
		// The paper size code is looked up from the paper width, height and orientation.
		int paperSize = ReportProperties.findPaperFormat( pageSettings.getPaperWidth(), pageSettings.getPaperHeight(), pageSettings.isLandscape() );
		writer.attribute( "paperSize", String.valueOf( paperSize ) );
	}
}
