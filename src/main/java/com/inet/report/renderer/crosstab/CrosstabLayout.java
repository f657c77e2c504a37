package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.ElementHelper;
import com.inet.report.FormulaContextProvider;
import com.inet.report.GroupedRowSource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportUtils;
import com.inet.report.Section;
import com.inet.report.crosstab.CrosstabRenderData;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.BorderMath;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.RenderSession;

/**
 * Lays out a crosstab.
 */
public class CrosstabLayout {

	/**
	 * Lays out as many crosstab rows as fit and returns their summed pixel height. The processor
	 * stays in the state between calls until the crosstab is finished.
	 */
	public int layoutRows( CrossTabState crossTabState, int firstRowHeight, FormulaContextProvider formulaContextProvider, CrossTabProcessorFactory processorFactory ) throws ReportException {
		CrossTab ct = crossTabState.getCrossTab();
		RenderSession session = RenderSession.getCurrent();

		// The current provider and its row position are saved so the finally block can restore
		// them after the crosstab source has replaced the provider.
		GroupedRowSource provider = session.getDataProvider( formulaContextProvider );
		int rowPosition = provider.getRowSource().getRowPosition();
		try {
			// create the render data from the cross tab
			CrosstabRenderData crosstabSource = crossTabState.getCrosstabSource();
			session.setDataProvider( crosstabSource );
			CrossTabProcessor crosstabRenderer = crossTabState.getCrosstabRenderer();
			// A processor is created only on the first call. Later calls continue the same
			// processor where the previous part stopped.
			if( crosstabRenderer == null ) {
				crosstabRenderer = processorFactory.createProcessor( crossTabState );
				crossTabState.setCrosstabRenderer( crosstabRenderer );
				crosstabRenderer.setContext( crosstabSource.getLayoutInfo( crossTabState ) );
			}

			// start at the element position or behind its border
			int xPos;
			if( (crosstabRenderer.isAtFirstColumn() && !crossTabState.isHeaderRendered()) || crossTabState.isHeaderRepeat() ) {
				xPos = ct.getX();
			} else {
				xPos = BorderMath.getLeftBorder( ct );
			}
			int yPos;
			if( crosstabRenderer.isAtFirstRow() && !crossTabState.isFooterRendered() ) {
				yPos = ct.getY();
			} else {
				yPos = BorderMath.getTopBorder( ct );
				// When starting at the top border instead of the element's y, the available height
				// grows by the difference, so the bottom limit stays the same.
				firstRowHeight += ct.getY() - yPos;
			}
			boolean wrap = ct.getOptions().getWrapEnabled();
			int paddedPosition = ((Section)ct.getParent()).getY();
			// The first column part stores the height and the absolute y (section y plus yPos).
			// Later column parts reuse both, so they line up with the first part.
			if( crosstabRenderer.isAtFirstColumn() ) {
				// at first layout call store the first row height
				crossTabState.setRowIndex( firstRowHeight );
				crossTabState.setColumnIndex( paddedPosition + yPos );
			} else if( !crosstabRenderer.isAtFirstRow() || crosstabRenderer.hasOverflow() || !wrap ) {
				firstRowHeight = crossTabState.getRowIndex();
				yPos = crossTabState.getColumnIndex() - paddedPosition;
			}
			int yPosition = yPos;
			// calculate the maximum width of the crosstab
			int maxWidth = ReportUtils.getComponentWidth( (Section)ct.getParent() ) - xPos;
			int rowPixelHeight = 0;
			boolean hasOutput = false;
			boolean doRepeat;
			//repeat
			do {
				int maxHeight = firstRowHeight - BorderMath.getBottomBorder( ct );
				int rowHeight = 0;
				// layout the current row
				int currentRowIndex = crosstabRenderer.layoutTable( xPos, yPos, maxWidth, maxHeight );

				if( currentRowIndex > 0 ) {
					hasOutput = true;
					// add the row to the overall height
					rowHeight = currentRowIndex + yPosition;
					rowPixelHeight += rowHeight;
				}
				// continue with the next part below while it still fits
				doRepeat = wrap && firstRowHeight - rowHeight >= currentRowIndex && crosstabRenderer.isAtFirstRow() && !crosstabRenderer.hasWideError() && !crosstabRenderer.hasHeightError();
				if( doRepeat ) {
					firstRowHeight -= rowHeight;
					yPos += rowHeight;
				}
			} while( doRepeat );
			// With no output, the first width or height error marks the header or footer as
			// rendered, so the next call starts behind the border. A second error of the same kind
			// throws CrosstabTooLarge.
			if( !hasOutput ) {
				// set the wide / height error for not printed row(s)
				if( crosstabRenderer.hasWideError() ) {
					if( crossTabState.isHeaderRendered() ) {
						// already repeated header - do not repeat it again
						throw ReportExceptionFactory.createReportException( ReportErrorCode.CrosstabTooLarge );
					}
					crossTabState.setHeaderRendered( true );
				}
				if( crosstabRenderer.hasHeightError() ) {
					if( crossTabState.isFooterRendered() ) {
						// already repeated footer - do not repeat it again
						throw ReportExceptionFactory.createReportException( ReportErrorCode.CrosstabTooLarge );
					}
					crossTabState.setFooterRendered( true );
				}
			}
			final boolean rowFinished = crosstabRenderer.isFinished();
			ElementHelper.setCrossTabEnabled( ct, rowFinished );
			// Clearing the processor makes the next call start a new one.
			if( rowFinished ) {
				crossTabState.setCrosstabRenderer( null );
			}
			return rowPixelHeight;
		} finally {
			// reset the RowSource to the original state.
			session.setDataProvider( provider );
			provider.getRowSource().setRowPosition( rowPosition );
		}
	}
}
