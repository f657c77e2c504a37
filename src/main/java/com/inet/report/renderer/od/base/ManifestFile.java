package com.inet.report.renderer.od.base;

import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Write the META-INF/manifest.xml file.
 */
public class ManifestFile extends XmlPart {

	private boolean hasThumbnail;
	/**
	 * Maps contentLocation, or the generated path when none was given, to the archive path.
	 * Insertion order sets the manifest order, and the map size numbers new pictures.
	 */
	private final Map<@Nonnull String, @Nonnull String> pictures = new LinkedHashMap<>();
	@Nonnull
	private String rootMediaType;

	/**
	 * Creates a new ManifestFile instance.
	 *
	 * @param archive the {@link ZipArchiveOutput}
	 * @param mediaType the media type
	 */
	public ManifestFile(@Nonnull ZipArchiveOutput archive, @Nonnull String mediaType) {
		super(archive, "META-INF/manifest.xml", "manifest:manifest");
		this.rootMediaType = mediaType;
	}

	@Override
	protected void writeContent(@Nonnull FastXmlUtf8Writer xmlWriter, @Nonnull DiskBufferedOutputStream out)
			throws ReportException, IOException {
		// Root node attributes
		xmlWriter.writeAttribute("xmlns:manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0");
		xmlWriter.writeAttribute("manifest:version", "1.4");

		// The "/" entry carries the package media type. The five XML parts are always listed,
		// whatever else is present.
		writeFileEntry(xmlWriter, "/", rootMediaType);
		writeFileEntry(xmlWriter, "meta.xml", "text/xml");
		writeFileEntry(xmlWriter, "settings.xml", "text/xml");
		writeFileEntry(xmlWriter, "styles.xml", "text/xml");
		writeFileEntry(xmlWriter, "content.xml", "text/xml");

		// This only lists the thumbnail; nothing here writes the file.
		if (hasThumbnail) {
			writeFileEntry(xmlWriter, "Thumbnails/thumbnail.png", "image/png");
		}
		for (String fullPath : pictures.values()) {
			writeFileEntry(xmlWriter, fullPath, MimeTypes.getMimeType(fullPath));
		}
	}

	private static void writeFileEntry(@Nonnull FastXmlUtf8Writer xmlWriter, @Nonnull String fullPath, @Nonnull String mediaType)
			throws IOException {
		xmlWriter.writeEmptyElement("manifest:file-entry");
		xmlWriter.writeAttribute("manifest:full-path", fullPath);
		xmlWriter.writeAttribute("manifest:media-type", mediaType);
	}

	/**
	 * stores a picture in this package and updates the picture map
	 *
	 * @param contentLocation the map key if given or {@code null}
	 * @param mimeType the mime type of the encoded data
	 * @param encodedData the encoded data
	 * @return the path to be used in the document
	 * @throws IOException thr I/O exception
	 */
	public @Nonnull String addPicture(@Nullable String contentLocation, @Nonnull String mimeType, byte @Nonnull [] encodedData)
			throws IOException {
		String key = contentLocation;
		// A null contentLocation is never stored as a key, so every such call adds a new picture.
		String result = pictures.get(key);
		// A known contentLocation returns the stored path and ignores encodedData.
		if (result == null) {
			String ext = MimeTypes.getFileExtension(mimeType);
			// Numbered by map size, so the third picture becomes "Pictures/2.<ext>". Entries are
			// never removed, which keeps the paths unique.
			key = "Pictures/" + pictures.size() + "." + ext;
			if (contentLocation == null) {
				contentLocation = key;
			}
			pictures.put(contentLocation, key);
			result = key;
			try (DiskBufferedOutputStream out = archive.createEntry(key)) {
				out.write(encodedData);
			}
		}
		return result;
	}

	/**
	 * encodes an image and stores it as picture in this package
	 *
	 * @param contentLocation the map key if given or {@code null}
	 * @param img the image to encode as "image/png" mime type
	 * @return the path to be used in the document
	 * @throws IOException thr I/O exception
	 */
	public @Nonnull String addImage(@Nullable String contentLocation, @Nonnull BufferedImage img) throws IOException {

		try (FastByteArrayOutputStream out = new FastByteArrayOutputStream()) {
			// Always stored as PNG; the image is encoded before the lookup in addPicture.
			ImageIO.write(img, "png", out);
			return addPicture(contentLocation, "image/png", out.toByteArray());
		}
	}

	/**
	 * if set to {@code true} the "Thumbnails/thumbnail.png" is added to the file list.
	 *
	 * @param hasThumbnail {@code true} if a "Thumbnails/thumbnail.png" is used
	 */
	public void setThumbnail(boolean hasThumbnail) {
		this.hasThumbnail = hasThumbnail;
	}

}
