package com.inet.report.renderer.doc.controller;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.report.renderer.doc.layout.operations.LayoutOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Start of a band that calculates the row heights of the items up to the end of the band.
 */
public class RowHeightItem extends BandOperation {

	private final int bandY;

	private final List<LayoutItem> operations;

	@Nullable
	private final CellDistribution distribution;

	/**
	 * Cached row heights. Null until calculated, and reset() clears them.
	 */
	private int[] heights;

	private final boolean keepTogether;

	public RowHeightItem( int bandY, List<LayoutItem> list, @Nullable CellDistribution distribution, boolean keepTogether ) {
		this.bandY = bandY;
		this.operations = list;
		this.distribution = distribution;
		this.keepTogether = keepTogether;
	}

	@Override
	void apply( int index, @Nonnull FixedLayout filter ) throws ReportException {
		// Heights are calculated once and reused until reset() is called.
		if( heights == null ) {
			calcHeights( index );
		}


		filter.startBand( bandY, heights );
	}

	public int getBandY() {
		return bandY;
	}

	public int computeHeight() {
		// lastIndexOf uses equals. If this item is not in the list the index is -1, and get
		// throws.
		return calcHeights( operations.lastIndexOf( this ) );
	}

	private int calcHeights( int startIndex ) {
		//start at the start band
		List<LayoutItem> filteredOperations = new ArrayList<>();
		LayoutItem command;
		// Collects this item and everything up to and including EndBand.INSTANCE. Without a
		// following EndBand, get throws IndexOutOfBoundsException.
		do {
			command = operations.get( startIndex++ );
			filteredOperations.add( command );
		} while( command != EndBand.INSTANCE );

		LayoutOperation operation = new LayoutOperation(distribution, keepTogether);

		// Also fills the cache, so apply() after computeHeight() does not calculate again.
		heights = operation.computeLayout( filteredOperations );

		int totalHeight = 0;
		for( int h : heights ) {
			totalHeight += h;
		}
		if( BaseUtils.isDebug() ) {
			BaseUtils.debug( "StartBand.calcHeight():" + totalHeight );
		}
		return totalHeight;
	}

	void reset() {
		heights = null;
	}

	@Override
	public @Nonnull String toString() {
		return "StartBand[y:" + bandY + '-' + ( heights != null ? Arrays.toString( heights ) : "[]" ) + ']';
	}

	/**
	 * The offset of the row band: the band layout takes the positions of the items relative to it.
	 * @return the top of the row band
	 */
	public int getRowHeight() {
		return bandY;
	}
}
