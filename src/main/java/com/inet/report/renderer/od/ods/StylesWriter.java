/*
 * Writes the styles.xml part of a spreadsheet package. It adds namespace declarations, the
 * declared font faces, a fixed set of default, currency and cell styles, and the supplied named
 * and object styles. It then adds a single page layout and a master page that refers to it.
 * Callers must set the font faces, named styles and object styles before writeContent runs,
 * because it iterates each collection directly. setPageLayout supplies the page size, margins and
 * orientation. Without that call they stay 0 and false.
 */
package com.inet.report.renderer.od.ods;

import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.base.XmlPart;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * File:styles.xml contains all spreadsheet, object, and data style definitions (styles that are used by the content) for all
 * sheets in a document.
 */
class StylesWriter extends XmlPart {

	/**
	 * Page size and margin values are stored raw and passed through ColorBlend.convertTwips and
	 * formatLength only when writeContent writes them.
	 */
	private int pageWidth;

	private int pageHeight;

	private int marginTop;

	private int marginLeft;

	private int marginBottom;

	private int marginRight;

	/**
	 * Only true adds a print-orientation attribute. False leaves the orientation out entirely.
	 */
	private boolean landscape;

	/**
	 * Each named style writes its own definition inside office:styles, after the fixed built-in
	 * styles.
	 */
	private Collection<OdsStyle> namedStyles;

	/**
	 * These are written right after the named styles, in the same office:styles element.
	 */
	private Collection<OdsStyle> objectStyles;

	/**
	 * Each entry writes a declaration into office:font-face-decls, the first child written under
	 * the root.
	 */
	private Collection<OdsStyle> fontFaces;

	/**
	 * styles.xml acts as a part of an XML document. It is declared as an XML document, which contains a top element
	 * <office:document-styles>.
	 * 
	 * @param zip
	 *            The zip to write.
	 */
	StylesWriter(@Nonnull ZipArchiveOutput zip) {
		// The first argument is the archive that receives the entry, the second is the entry name,
		// and the third is the root element whose content writeContent supplies.
		super(zip, "styles.xml", "office:document-styles");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeContent(@Nonnull FastXmlUtf8Writer writer, @Nonnull DiskBufferedOutputStream xmlBuffer) throws ReportException,
																																							 IOException {
		// These attributes land on the root element, so they must be written before any child
		// element is started.
		writer.writeAttribute("xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
		writer.writeAttribute("xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0");
		writer.writeAttribute("xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0");
		writer.writeAttribute("xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0");
		writer.writeAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
		writer.writeAttribute("xmlns:number", "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0");
		writer.writeAttribute("xmlns:svg", "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0");
		writer.writeAttribute("office:version", "1.4");

		// The font-face block is always written, even when the collection is empty, and comes
		// before office:styles.
		writer.writeStartElement("office:font-face-decls");
		for (OdsStyle fontFace : fontFaces) {
			fontFace.writeDeclaration(writer);
		}
		writer.writeEndElement();

		writer.writeStartElement("office:styles");

		// This is the table-cell default that every cell style without its own value falls back
		// to.
		writer.writeStartElement("style:default-style");
		writer.writeAttribute("style:family", "table-cell");

		writer.writeStartElement("style:table-cell-properties");
		writer.writeAttribute("style:decimal-places", "2");
		writer.writeEndElement();

		writer.writeStartElement("style:paragraph-properties");
		writer.writeAttribute("style:tab-stop-distance", "1.25cm");
		writer.writeEndElement();

		writer.writeStartElement("style:text-properties");
		writer.writeAttribute("style:font-name", "Arial");
		writer.writeAttribute("fo:language", "de");
		writer.writeAttribute("fo:country", "DE");
		writer.writeAttribute("style:font-name-asian", "Lucida Sans Unicode");
		writer.writeAttribute("style:language-asian", "zh");
		writer.writeAttribute("style:country-asian", "CN");
		writer.writeAttribute("style:font-name-complex", "Tahoma");
		writer.writeAttribute("style:language-complex", "hi");
		writer.writeAttribute("style:country-complex", "IN");
		writer.writeEndElement(); // text-properties

		writer.writeEndElement(); // default-style

		//TODO: auch für andere Währungen erstellen
		writer.writeStartElement("number:number-style");
		// N0 is a plain integer number style with at least one digit.
		writer.writeAttribute("style:name", "N0");

			writer.writeStartElement("number:number");
			writer.writeAttribute("number:min-integer-digits", "1");
			writer.writeEndElement();
		
		writer.writeEndElement();

		// N106P0 is the positive currency form: two decimals, grouping, an empty text element and
		// a euro symbol. It is marked volatile, and N106 reaches it only through its map.
		writer.writeStartElement("number:currency-style");
		writer.writeAttribute("style:name", "N106P0");
		writer.writeAttribute("style:volatile", "true");

			writer.writeStartElement("number:number");
			writer.writeAttribute("number:decimal-places", "2");
			writer.writeAttribute("number:min-integer-digits", "1");
			writer.writeAttribute("number:grouping", "true");
			writer.writeEndElement();

			writer.writeEmptyElement("number:text");

			writer.writeStartElement("number:currency-symbol");
			writer.writeAttribute("number:language", "de");
			writer.writeAttribute("number:country", "DE");
			writer.writeCharacters("\u20AC");
			writer.writeEndElement();

		writer.writeEndElement();

		// N106 is the negative form: red text, a leading minus and the same number layout. Its map
		// switches to N106P0 when value() >= 0, so only negative values use the red form.
		writer.writeStartElement("number:currency-style");
		writer.writeAttribute("style:name", "N106");

			writer.writeStartElement("style:text-properties");
			writer.writeAttribute("fo:color", "#ff0000");
			writer.writeEndElement();

			writer.writeStartElement("number:text");
			writer.writeCharacters("-");
			writer.writeEndElement();

			writer.writeStartElement("number:number");
			writer.writeAttribute("number:decimal-places", "2");
			writer.writeAttribute("number:min-integer-digits", "1");
			writer.writeAttribute("number:grouping", "true");
			writer.writeEndElement();

			writer.writeEmptyElement("number:text");

			writer.writeStartElement("number:currency-symbol");
			writer.writeAttribute("number:language", "de");
			writer.writeAttribute("number:country", "DE");
			writer.writeCharacters("\u20AC");
			writer.writeEndElement();

			// The map entry comes after the style's content elements and names N106P0, which must
			// already be defined above.
			writer.writeStartElement("style:map");
			writer.writeAttribute("style:condition", "value()>=0");
			writer.writeAttribute("style:apply-style-name", "N106P0");
			writer.writeEndElement();

		writer.writeEndElement();

		// The cell styles form a parent chain. Result and Heading inherit from Default, Result2
		// from Result (adding data style N106), and Heading1 from Heading.
		writer.writeStartElement("style:style");
		writer.writeAttribute("style:name", "Default");
		writer.writeAttribute("style:family", "table-cell");
		
		writer.writeStartElement("style:text-properties");
		writer.writeAttribute("style:font-name-asian", "SimSun");
		writer.writeEndElement(); 
		
		writer.writeEndElement();
		
		writer.writeStartElement("style:style");
		writer.writeAttribute("style:name", "Result");
		writer.writeAttribute("style:family", "table-cell");
		writer.writeAttribute("style:parent-style-name", "Default");

			writer.writeStartElement("style:text-properties");
			writer.writeAttribute("fo:font-style", "italic");
			writer.writeAttribute("style:text-underline-style", "solid");
			writer.writeAttribute("style:text-underline-width", "auto");
			writer.writeAttribute("style:text-underline-color", "font-color");
			writer.writeAttribute("fo:font-weight", "bold");
			writer.writeEndElement();

		writer.writeEndElement();

		writer.writeStartElement("style:style");
		writer.writeAttribute("style:name", "Result2");
		writer.writeAttribute("style:family", "table-cell");
		writer.writeAttribute("style:parent-style-name", "Result");
		writer.writeAttribute("style:data-style-name", "N106");

		writer.writeEndElement();

		writer.writeStartElement("style:style");
		writer.writeAttribute("style:name", "Heading");
		writer.writeAttribute("style:family", "table-cell");
		writer.writeAttribute("style:parent-style-name", "Default");

			writer.writeStartElement("style:table-cell-properties");
			writer.writeAttribute("style:text-align-source", "fix");
			writer.writeAttribute("style:repeat-content", "false");
			writer.writeEndElement();

			writer.writeStartElement("style:paragraph-properties");
			writer.writeAttribute("fo:text-align", "center");
			writer.writeEndElement();

			writer.writeStartElement("style:text-properties");
			writer.writeAttribute("fo:font-size", "16pt");
			writer.writeAttribute("fo:font-style", "italic");
			writer.writeAttribute("fo:font-weight", "bold");
			writer.writeEndElement();

		writer.writeEndElement();

		writer.writeStartElement("style:style");
		// Heading1 only adds a 90-degree rotation. It takes alignment, size and weight from
		// Heading.
		writer.writeAttribute("style:name", "Heading1");
		writer.writeAttribute("style:family", "table-cell");
		writer.writeAttribute("style:parent-style-name", "Heading");

			writer.writeStartElement("style:table-cell-properties");
			writer.writeAttribute("style:rotation-angle", "90");
			writer.writeEndElement();

		writer.writeEndElement();

		// Named styles are written before object styles. Both come after the built-in styles and
		// before the marker, inside office:styles.
		for (OdsStyle style : namedStyles) {
			 style.writeDefinition(writer);
		}
		
		for (OdsStyle style : objectStyles) {
			style.writeDefinition(writer);
		}

		//TODO: Diese Markerdefinition nur schreiben wenn sie gebraucht wird
		writer.writeStartElement("draw:marker");
		// The marker is written on every call, whether or not any style refers to it.
		writer.writeAttribute("draw:display-name", "Linienende 1");
		writer.writeAttribute("draw:name", "Linienende_20_1");
		writer.writeAttribute("svg:viewBox", "0 0 20 30");
		writer.writeAttribute("svg:d", "m10 0-10 30h20z");
		writer.writeEndElement();

		// This closes office:styles. The page layout that follows belongs to
		// office:automatic-styles.
		writer.writeEndElement();

		writer.writeStartElement("office:automatic-styles");

			writer.writeStartElement("style:page-layout"); //STYLE:PAGELAYOUT-Definition
			// The name Mpm1 must match the page-layout-name of the master page below, which is how
			// the master page finds its size and margins.
			writer.writeAttribute("style:name", "Mpm1");

					writer.writeStartElement("style:page-layout-properties"); //STYLE:PAGELAYOUTPROPERTIES-Definition
					// Each value goes through convertTwips and then formatLength. Width and height
					// come first, then top, bottom, left and right margins.
					writer.writeAttribute("fo:page-width", com.inet.report.renderer.od.ColorBlend.formatLength(com.inet.report.renderer.od.ColorBlend.convertTwips(pageWidth)));
					writer.writeAttribute("fo:page-height", com.inet.report.renderer.od.ColorBlend.formatLength(com.inet.report.renderer.od.ColorBlend.convertTwips(pageHeight)));
					writer.writeAttribute("fo:margin-top", com.inet.report.renderer.od.ColorBlend.formatLength(com.inet.report.renderer.od.ColorBlend.convertTwips(marginTop)));
					writer.writeAttribute("fo:margin-bottom", com.inet.report.renderer.od.ColorBlend.formatLength(com.inet.report.renderer.od.ColorBlend.convertTwips(marginBottom)));
					writer.writeAttribute("fo:margin-left", com.inet.report.renderer.od.ColorBlend.formatLength(com.inet.report.renderer.od.ColorBlend.convertTwips(marginLeft)));
					writer.writeAttribute("fo:margin-right", com.inet.report.renderer.od.ColorBlend.formatLength(com.inet.report.renderer.od.ColorBlend.convertTwips(marginRight)));
					if (landscape) {
						writer.writeAttribute("style:print-orientation", "landscape");
					}
					// The writing mode is always left-to-right, top-to-bottom, whatever the
					// orientation.
					writer.writeAttribute("style:writing-mode", "lr-tb");
					writer.writeEndElement();

		writer.writeEndElement(); //</style:page-layout>

		writer.writeEndElement(); //</office:automatic-styles>

		// The master page Default uses layout Mpm1 and turns off headers and footers on both left
		// and right pages.
		writer.writeStartElement("office:master-styles");
		writer.writeStartElement("style:master-page");
		writer.writeAttribute("style:name", "Default");
		writer.writeAttribute("style:page-layout-name", "Mpm1");

		// Each display attribute is written right after its empty element and so belongs to that
		// element.
		writer.writeEmptyElement("style:header");
		writer.writeAttribute("style:display", "false");
		writer.writeEmptyElement("style:header-left");
		writer.writeAttribute("style:display", "false");
		writer.writeEmptyElement("style:footer");
		writer.writeAttribute("style:display", "false");
		writer.writeEmptyElement("style:footer-left");
		writer.writeAttribute("style:display", "false");

		// These close style:master-page and then office:master-styles, in that order.
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * The collection is kept by reference and read only when writeContent iterates it.
	 */
	void setFontFaces(Collection<OdsStyle> fontFaces) {
		this.fontFaces = fontFaces;
	}

	void setNamedStyles(Collection<OdsStyle> namedStyles) {
		this.namedStyles = namedStyles;
	}
	
	void setObjectStyles(Collection<OdsStyle> objectStyles) {
		this.objectStyles = objectStyles;
	}	

	/**
	 * The parameter order (width, height, landscape, top, left, bottom, right) differs from the
	 * field order, so callers must follow this signature.
	 */
	void setPageLayout(int pageWidth, int pageHeight, boolean landscape, int marginTop, int marginLeft, int marginBottom,
					   int marginRight) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.landscape = landscape;
		this.marginTop = marginTop;
		this.marginLeft = marginLeft;
		this.marginBottom = marginBottom;
		this.marginRight = marginRight;
	}
}
