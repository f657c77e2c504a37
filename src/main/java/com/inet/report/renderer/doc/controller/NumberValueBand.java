/*
 * Keeps a number together with its formatted text and adornment source. When written, it passes
 * them, with the font context and size held by TextValueCommand, to writeNumber of the
 * ValueLayout.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ValueAdornment;
import com.inet.report.renderer.doc.ValueLayout;

class NumberValueBand extends TextValueCommand {

	private final ValueAdornment adornmentSource;

	private final Number value;

	public NumberValueBand( Number value, String text, ValueAdornment adornmentSource, FontContext fontContext, int precalculatedWidth ) {
		super( text, fontContext, precalculatedWidth );
		this.value = value;
		this.adornmentSource = adornmentSource;
	}

	@Override
	void write( final ValueLayout writer ) throws ReportException {
		writer.writeNumber( value, getText(), adornmentSource, getFontContext(), getSize() );
	}
}
