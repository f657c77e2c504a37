package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Base class of the layout items of a band layout.
 */
public abstract class BandOperation implements LayoutItem {
	/**
	 * Final, so every band operation reports BandLayout and subclasses cannot change it.
	 */
	@Override
	public final @Nonnull LayoutType layoutKind() {
		return LayoutType.BandLayout;
	}

	/**
	 * Applies this command on the subsequent layout filter.
	 *
	 * @param index The position of this command in the operation list
	 * @param filter The next layout filter in the pipe chain
	 * @throws ReportException If errors occured in the next layout filter during the painting
	 */
	abstract void apply( int index, @Nonnull FixedLayout filter ) throws ReportException;
}
