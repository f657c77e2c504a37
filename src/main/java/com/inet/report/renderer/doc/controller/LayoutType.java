package com.inet.report.renderer.doc.controller;

/**
 * The kind of layout a layout item belongs to.
 */
enum LayoutType {
	DocumentWriter,
	Layout,
	FixedLayout,
	StyledLayout,
	PaintedLayout,
	EditableLayout,
	ValueLayout,
	HtmlLayout,
	TableLayout,
	BandLayout,
	StructureWriter,
	ComponentLayout,
	Marker
}
