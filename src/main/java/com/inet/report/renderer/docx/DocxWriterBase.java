package com.inet.report.renderer.docx;

import com.inet.report.encode.EmfCanvas;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.docx.files.AppProperties;
import com.inet.report.renderer.docx.files.CoreProperties;
import com.inet.report.renderer.docx.files.DocumentWriter2;
import com.inet.report.renderer.docx.files.MediaPart;
import com.inet.report.renderer.docx.files.NumberingWriter;
import com.inet.report.renderer.docx.files.RelationsPart;
import com.inet.report.renderer.docx.files.SettingsPart;
import com.inet.report.renderer.docx.files.StylesPart;
import com.inet.report.renderer.docx.files.ThemePart;
import com.inet.report.renderer.docx.models.DocumentProperties;
import com.inet.report.renderer.docx.models.Hyperlink;
import com.inet.report.renderer.docx.models.TableModel;
import com.inet.report.renderer.docx.models.TextBox.TextRotation;
import com.inet.report.renderer.docx.writers.DocxRenderContext;
import com.inet.report.util.zip.ZipArchiveOutput;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Owns the DOCX parts in the archive. The part fields are null until startReport creates them, and
 * finishReport finishes them.
 */
public abstract class DocxWriterBase implements Layout {

	private final ZipArchiveOutput zipArchive;

	/**
	 * The first startPage writes no page break.
	 */
	private boolean firstPage = true;

	StylesPart stylesPart;

	DocumentWriter2 documentPart;

	SettingsPart settingsPart;
	NumberingWriter fontTablePart;

	MediaPart mediaPart;
	RelationsPart relationsPart;

	DocxRenderContext contentWriter;

	/**
	 * At most one EMF canvas exists at a time; it is reset by clearImageCanvas.
	 */
	private EmfCanvas imageCanvas;

	private PageLayout pageLayout;

	public DocxWriterBase( @Nonnull ZipArchiveOutput zipArchive)
	{
		this.zipArchive = zipArchive;
	}

	public void startReport(@Nonnull PageLayout pageLayout) throws IOException
	{
		this.pageLayout = pageLayout;

		this.stylesPart = StylesPart.create( zipArchive );
		this.settingsPart = SettingsPart.create( zipArchive );
		this.fontTablePart = NumberingWriter.create( zipArchive );
		this.mediaPart = MediaPart.create( zipArchive );
		this.relationsPart = RelationsPart.create( zipArchive );

		// The render context must exist before the document part, because it is passed into it.
		this.contentWriter = new DocxRenderContext(mediaPart, relationsPart);
		this.documentPart = DocumentWriter2.create( zipArchive, pageLayout, contentWriter );
		
		ThemePart.create( zipArchive );
	}
	
	/**
	 * @return the size of this doc or {@code null} if unknown
	 */
	public PageLayout getPageLayout()
	{
		return pageLayout;
	}

	/**
	 * @param docProps the document properties
	 * @param appName the application name
	 * @throws IOException if writing fails
	 */
	public void finishReport(@Nonnull DocumentProperties docProps, @Nonnull String appName) throws IOException
	{
		CoreProperties.writeCoreProperties( docProps, zipArchive );
		AppProperties.writeAppProperties( appName, zipArchive );

		stylesPart.finish();
		documentPart.finish();

		settingsPart.finish();
		fontTablePart.finish();
		mediaPart.finish();

		relationsPart.finish();
	}

	/**
	 * A page break is written only before the second and later pages.
	 */
	public void startPage() throws IOException {
		if(this.firstPage)
		{
			this.firstPage = false;
		}
		else
		{
			documentPart.nextPage();
		}
	}

	EmfCanvas createImageCanvas( int width, int height )
	{
		// An existing canvas is reused, and the requested width and height are then ignored.
		if( this.imageCanvas == null )
		{
			this.imageCanvas = new EmfCanvas( width, height, false );
		}

		return this.imageCanvas;
	}

	/**
	 * @return the recorded image data or <code>null</code>
	 */
	byte @Nullable [] getImageBytes()
	{
		// Null when no canvas has been created since the last clear.
		return this.imageCanvas == null ? null : this.imageCanvas.getData();
	}

	void clearImageCanvas()
	{
		this.imageCanvas = null;
	}

	/**
	 * @param url hyperlink (web page or file)
	 * @param tooltip tooltip of link
	 * @param currentTable Current table or <code>null</code> if no table is active.
	 * @return hyperlink
	 */
	protected Hyperlink createHyperlink( @Nullable String url, @Nullable String tooltip, @Nullable TableModel currentTable )
	{
		Hyperlink hyperLink = Hyperlink.of( url, tooltip );

		// The table's hyperlink is used only when url and tooltip yield no hyperlink.
		if( hyperLink == null && currentTable != null )
		{
			// fall back to the hyperlink of the current table
			hyperLink = currentTable.getOwner();
		}
		return hyperLink;
	}


	/**
	 * Finds right rotation value for LS constants
	 *
	 * @param rotation LS constant
	 * @return direction
	 */
	protected TextRotation toRotationType( int rotation )
	{
		// The mapping is mirrored: 90 gives ROTATE_270 and 270 gives ROTATE_90. Any other value,
		// including negative ones, gives no rotation.
		if( rotation == 90 )
		{
			return TextRotation.ROTATE_270;
		}
		if( rotation == 180 )
		{
			return TextRotation.ROTATE_180;
		}
		if( rotation == 270 )
		{
			return TextRotation.ROTATE_90;
		}
		return TextRotation.NO_ROTATION;
	}

	/**
	 * Generates correct horizontal alignment for write commands from draw commands
	 *
	 * @param align horizontal draw command alignment
	 * @return text alignment
	 */
	protected int convertDefaultAlignIfNeeded( int align )
	{
		// 0 is mapped to 1; all other values are returned unchanged.
		if( align == 0 )
		{
			return 1;
		}
		return align;
	}

	/**
	 * Each call creates a new independent buffer. Strings are stored as UTF-8.
	 */
	protected DocxRenderContext.XmlWriter createWriterForMemoryStream()
	{
		MemoryStream stream = new MemoryStream();

		return new DocxRenderContext.XmlWriter()
		{
			@Override
			public void writeString( String xmlString ) throws IOException {
				stream.writeUTF8( xmlString );
			}
			
			@Override
			public OutputStream getOutputStream() {
				return stream;
			}

			@Override
			public int getSize()
			{
				return stream.size();
			}
		};
	}

}
