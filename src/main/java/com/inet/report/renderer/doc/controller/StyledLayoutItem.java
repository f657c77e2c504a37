/*
 * A layout item that, when written, only asks the StyledLayout to repeat its group headers.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledLayout;

public class StyledLayoutItem extends StyledLayoutCommand {

	@Override
	void write( StyledLayout layout ) throws ReportException {
		layout.repeatGroupHeaders();
	}
}
