package com.inet.report.renderer.od.base;

import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes the settings.xml part of the archive.
 */
public class SettingsPart extends XmlPart {

	/**
	 * Create a Settings writer
	 *
	 * @param archive the archive output used to create the file entries
	 */
	public SettingsPart(@Nonnull ZipArchiveOutput archive) {
		// The archive entry and root element names are fixed here.
		super(archive, "settings.xml", "office:document-settings");
	}

	/**
	 * Writes only the namespace declarations and the version, matching 1.4 in the manifest and
	 * meta. The root gets no child elements, so the file carries no settings.
	 */
	@Override
	public void writeContent(@Nonnull FastXmlUtf8Writer xmlWriter, @Nonnull DiskBufferedOutputStream out)
			throws ReportException, IOException {
		// Root node attributes
		xmlWriter.writeAttribute("xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
		xmlWriter.writeAttribute("xmlns:config", "urn:oasis:names:tc:opendocument:xmlns:config:1.0");
		xmlWriter.writeAttribute("xmlns:ooo", "http://openoffice.org/2004/office");
		xmlWriter.writeAttribute("office:version", "1.4");

	}
}
