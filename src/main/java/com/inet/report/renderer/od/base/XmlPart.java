package com.inet.report.renderer.od.base;

import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Base implementation for the small XML parts of the archive, which are written with a streaming XML writer.
 */
public abstract class XmlPart {

	protected final ZipArchiveOutput archive;
	@Nonnull
	private final String entryName;
	@Nonnull
	private final String rootElement;

	protected XmlPart(@Nonnull ZipArchiveOutput archive, @Nonnull String entryName, @Nonnull String rootElement) {
		this.archive = archive;
		this.entryName = entryName;
		this.rootElement = rootElement;
	}

	/**
	 * Writes the archive entry. The root element is constructed here.
	 * {@link #writeContent(FastXmlUtf8Writer, DiskBufferedOutputStream)} is called to generate the data and
	 * fill the elements.
	 *
	 * @throws ReportException report exception
	 * @throws IOException io exception
	 */
	public void write() throws ReportException, IOException {
		// The entry stream is closed even when writeContent throws.
		try (DiskBufferedOutputStream out = archive.createEntry(entryName)) {
			FastXmlUtf8Writer xmlWriter = new FastXmlUtf8Writer(out);

			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement(rootElement);
			// Runs right after the root start tag, so subclasses add their root attributes here
			// before any child element. out gives access to the raw entry stream.
			writeContent(xmlWriter, out);
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
		}
	}

	protected abstract void writeContent(@Nonnull FastXmlUtf8Writer xmlWriter, @Nonnull DiskBufferedOutputStream out) throws ReportException, IOException;

}
