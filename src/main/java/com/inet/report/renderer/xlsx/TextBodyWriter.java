package com.inet.report.renderer.xlsx;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.PlainTextLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.rtf.RtfColors;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Responsible for writing the <a:txBody> part of shapes.
 *
 */

class TextBodyWriter {

	/*****************
	 * CONSTRUCTOR
	 *****************/

	/**
	 * Initialize the TextBodyWriter object.
	 *
	 * @param shapeWidth Width of the new shape in 1/20 Point.
	 * @param textLineTop Offset of the text inside the shape.
	 * @param rotation the rotation of the text in degrees
	 * @param vertMode the vertical text mode
	 * @param writer the writer for the output
	 */

	TextBodyWriter( int shapeWidth, int textLineTop, int rotation, int vertMode, XmlWriter writer ) {

		this.boundX = shapeWidth;
		this.originX = textLineTop;
		this.writer = writer;

		// initializations
		this.langCode = writer.getLangCode( );
		this.localeCode = writer.getLocaleCode( );
		this.rotation = rotation;
		this.vertMode = vertMode;

		this.listKey = writer.getPageKey( );

		needsEmptyParagraph = true;
		inParagraph = false;
		endParaWritten = false;
		afterImage = false;

		runs = new ArrayList<>( );
		listLevel = 0;
		currentList = null;
		fieldName = null;
		fieldId = -1;
	}

	/*****************
	 * PUBLIC METHODS
	 *****************/

	/**
	 * Writes the text of the chunks.
	 *
	 * @param chunks the chunks which should generate text
	 * @param writer that should create the text
	 * @throws ReportException if an error occurs
	 */
	static void writeChunkText( ArrayList<Chunk> chunks, XmlWriter writer ) throws ReportException {
		// check if paragraph is valid
		if( chunks == null || chunks.isEmpty( ) ) {
			// Empty or null input still writes an empty text node, so the caller's element is
			// never left without content.
			writer.writeText( "" );
			return;
		}

		// initializations
		String text = "";
		boolean firstLine = false;
		boolean onlyLineBreak = false;

		for( Chunk chunk : chunks ) {
			switch( chunk.getChunkType( ) ) {
				// text
				case 1:
					// Chunk type 1 is text, 2 a line break, 3 a bullet, 4 a list tag, 5 an indent
					// and 6 an image. The same codes are used throughout this class.
					text += ( (TextChunk)chunk ).getText( );
					break;

					// line break
				case 2:
					LineBreakChunk lbChunk = (LineBreakChunk)chunk;

					// A soft wrap joins the lines with a space. A hard break on a line other than
					// the first adds "\n", plus a second "\n" when the line also had content.
					if( lbChunk.isWordWrapLineBreak( ) ) {
						text += " ";
					}
					else {
						firstLine = lbChunk.isFirstLine( );
						onlyLineBreak = lbChunk.isOnlyLineBreak( );

						if( !firstLine ) {
							text += "\n";
							if( !onlyLineBreak )
								text += "\n";
						}
					}
					break;

				default:
					break;
			}
		}

		// write chunk text as run text
		writer.writeText( text );

	}

	static boolean hasText( ArrayList<Chunk> chunks ) {
		// check if paragraph is valid
		if( chunks == null || chunks.isEmpty( ) ) {
			return false;
		}

		// initializations
		String text = "";

		for( Chunk chunk : chunks ) {
			switch( chunk.getChunkType( ) ) {
			// text
				case 1:
					// Whitespace-only text counts as no text.
					if( ( (TextChunk)chunk ).getText( ).trim( ).length( ) > 0 ) {
						return true;
					}
					break;
			}
		}

		return false;
	}

	boolean hasBullet( ) {
		for( ChunkRun run : runs ) {
			switch( run.chunk.getChunkType( ) ) {
				// bullet
				case 3:
					return true;
			}
		}

		return false;
	}

	boolean hasImage( ) {
		for( ChunkRun run : runs ) {
			switch( run.chunk.getChunkType( ) ) {
				// image
				case 6:
					return true;
			}
		}

		return false;
	}

	int getRotation( ) {
		return rotation;
	}

	/**
	 * Writes the collected chunks as text body of a shape.
	 *
	 * @param cellLeft horizontal position used for additional text boxes
	 * @param cellTop vertical position used for additional text boxes
	 * @throws ReportException if an error occurs
	 */
	void writeBody( int cellLeft, int cellTop ) throws ReportException {

		// Offsets and sizes in this writer are in 1/20 point and are multiplied by 635 to get EMU
		// (12700 EMU per point / 20), so 300 twips becomes 190500 EMU. Insets here are already
		// EMU: 12700 is 1 point and 6350 is half a point.
		writer.startElement( "xdr:txBody" );
		writer.emptyElement( "a:bodyPr" );
		writer.attribute( "lIns", "12700" );
		writer.attribute( "tIns", "6350" );
		writer.attribute( "rIns", "12700" );
		writer.attribute( "bIns", "0" );
		writer.attribute( "vertOverflow", "clip" );
		writer.attribute( "horzOverflow", "clip" );

		String vertAlign = "t";

		// The rot and vert attributes must be written before anchor, because vertAlign is only
		// final after this switch. For 270 degrees with a vertical mode the text is anchored at
		// the bottom ("b").
		if( rotation != 0 ) {
			String vert = "vert270";
			switch( rotation ) {
				case 90:
					if( vertMode == 2 ) {
						vertAlign = "t";
						// The rot value is in 60000ths of a degree: 60 * 60000 * 3 = 10800000,
						// which is 180 degrees. For 90 degrees with vertMode 2 this turns the
						// right-to-left vertical text upside down.
						writer.attribute( "rot", String.valueOf( 60 * 60000 * 3 ) );
						vert = "wordArtVertRtl";
					}
					else if( vertMode == 1 ) {
						vertAlign = "t";
						vert = "wordArtVert";
					}
					writer.attribute( "vert", vert );
					break;
				case 180:
					writer.attribute( "rot", String.valueOf( 60 * 60000 * 3 ) );
					break;
				case 270:
					vert = "vert";
					if( vertMode == 2 ) {
						vertAlign = "b";
						vert = "wordArtVertRtl";
					}
					else if( vertMode == 1 ) {
						vertAlign = "b";
						writer.attribute( "rot", String.valueOf( 60 * 60000 * 3 ) );
						vert = "wordArtVert";
					}
					writer.attribute( "vert", vert );
					break;

				default:
			}
		}
		writer.attribute( "wrap", "square" );
		writer.attribute( "rtlCol", "0" );
		writer.attribute( "anchor", vertAlign );
		writer.emptyElement( "a:lstStyle" );
		// Per-body state is reset here so each call starts clean. needsEmptyParagraph and
		// inParagraph keep their values from construction or from setInParagraph.
		firstLine = false;
		chunkFirst = false;
		chunkLast = false;
		endParaWritten = false;
		afterImage = false;

		for( ChunkRun run : runs ) {
			switch( run.chunk.getChunkType( ) ) {

				// text
				case 1:
					TextChunk tChunk = (TextChunk)run.chunk;

					applyFontOf( tChunk );

					chunkFirst = tChunk.isFirst( );
					chunkLast = tChunk.getIsLast( );

					// A first chunk that follows an image, or follows a paragraph that already
					// holds text, starts a separate text-box shape positioned at run.y. Outside a
					// paragraph the text goes into the current body.
					if( inParagraph && ( afterImage || ( !onlyLineBreak && !needsEmptyParagraph ) ) && chunkFirst ) {

						if( !onlyLineBreak && !afterImage ) {
							writer.endElement( ); // r
							writer.endElement( ); // p
						}

						afterImage = false;
						onlyLineBreak = true;

						// These values feed the a:off and a:ext of the extra text box. They are
						// derived from the cell position, the shape width and the current font
						// metrics.
						int textBoxLeft = ( cellLeft - boundX ) + originX;
						int textBoxBottom = cellTop - run.y + ascent + leading;
						int cx = boundX - originX;
						int hy = ascent + descent + leading;

						String x_pix = String.valueOf( cx * 635L );
						String y_pix = String.valueOf( (long)( ( run.y - hy ) * 635 ) );
						String cx_pix = String.valueOf( (long)( textBoxLeft * 635 ) );
						String cy_pix = String.valueOf( (long)( textBoxBottom * 635 ) );

						writer.startElement( "xdr:sp" );
						writer.attribute( "textlink", "" );
						writer.attribute( "macro", "" );
						writer.startElement( "xdr:nvSpPr" );
						writer.startElement( "xdr:cNvPr" );
						writer.attribute( "name", "text field " + writer.getShapeId( ) );
						writer.attribute( "id", String.valueOf( writer.getShapeId( ) ) );
						writer.endElement( );
						writer.emptyElement( "xdr:cNvSpPr" );
						writer.attribute( "txBox", "1" );
						writer.endElement( );
						writer.startElement( "xdr:spPr" );
						writer.startElement( "a:xfrm" );
						writer.emptyElement( "a:off" );
						writer.attribute( "x", x_pix );
						writer.attribute( "y", y_pix );
						writer.emptyElement( "a:ext" );
						writer.attribute( "cx", cx_pix );
						writer.attribute( "cy", cy_pix );
						writer.endElement( );
						writer.startElement( "a:prstGeom" );
						writer.attribute( "prst", XlsxShape.ShapeType.rect.name( ) );
						writer.emptyElement( "a:avLst" );
						writer.endElement( );
						writer.endElement( );
						writer.startElement( "xdr:txBody" );
						writer.emptyElement( "a:bodyPr" );
						writer.attribute( "vertOverflow", "clip" );
						writer.attribute( "horzOverflow", "clip" );
						writer.attribute( "wrap", "square" );
						writer.attribute( "rtlCol", "0" );
						writer.attribute( "anchor", "t" );
						writer.emptyElement( "a:lstStyle" );
					}

					// Only the first chunk of a line opens a:p and writes a:pPr. Later chunks of
					// the same line add runs to that paragraph, and the chunk flagged last closes
					// it.
					if( chunkFirst ) {
						// output paragraph tag (only for first Chunk)
						writer.startElement( "a:p" );

						writer.startElement( "a:pPr" );
						String algn = "l";
						switch( run.alignment ) {
							case 2:
								algn = "ctr";
								break;
							case 3:
								algn = "r";
								break;
							case 4:
								algn = "just"; // not supporting just low, med,
											   // high
								break;
						}
						writer.attribute( "algn", algn );

						// Indents of 300 twips (15 points) or less are ignored. A larger indent
						// becomes marL in EMU, e.g. 400 * 635 = 254000.
						if( indentWidth > 300 ) {
							writer.attribute( "marL", String.valueOf( indentWidth * 635 ) );
						}
						// Accumulated indent applies only to the next paragraph, so later lines do
						// not inherit it.
						indentWidth = 0;// reset to not include following lines

						if( bulletPending && currentBullet != null ) {
							writer.attribute( "lvl", String.valueOf( listLevel ) );
							// -190500 EMU is a 15 point hanging indent, so the bullet sits to the
							// left of the text margin.
							writer.attribute( "indent", String.valueOf( -190500 ) );
						}

						// a:lnSpc must come before the bullet elements inside a:pPr, because
						// DrawingML fixes the order of pPr children. Keep writeBullet after this
						// block.
						if( lineSpacing != 1.0 ) {
							// in 100ths of a point
							int lnSpcVal = (int)( lineSpacing * ( fontSize + ( leading * 5 ) ) );
							writer.startElement( "a:lnSpc" );
							writer.emptyElement( "a:spcPts" );
							writer.attribute( "val", String.valueOf( lnSpcVal ) );
							writer.endElement( ); // lnSpc
						}

						if( bulletPending && currentBullet != null ) {
							writeBullet( currentBullet, listLevel, color );
							currentBullet = null;
							bulletPending = false;
						}
						writer.endElement( ); // pPr
					}

					// begin run tag
					writer.startElement( "a:r" );
					writer.startElement( "a:rPr" );

					// attributes
					writer.attribute( "sz", String.valueOf( fontSize ) );
					if( bold )
						writer.attribute( "b", "1" );
					if( italic )
						writer.attribute( "i", "1" );
					if( underline )
						writer.attribute( "u", "sng" );
					if( strikethrough ) {
						writer.attribute( "strike", "sngStrike" );
						writer.attribute( "baseline", "0" );
					}
					writer.attribute( "lang", langCode );

					// The alpha and RGB parts of the ARGB colour are passed separately, so
					// transparency survives in the fill.
					int argb = color;
					int alpha = ColorUtils.getAlpha( argb );
					int rgb = argb & 0x00ffffff;
					ShapeStyles.writeSolidFill( rgb, alpha, writer );

					writer.emptyElement( "a:latin" );
					writer.attribute( "typeface", fontName );
					// Complex-script locales get an a:cs font entry; all others get an a:ea entry.
					// Either way the same typeface is used.
					if( isComplexScript( ) ) {
						writer.emptyElement( "a:cs" );
						writer.attribute( "charset", "1" );
						writer.attribute( "pitchFamily", "66" );
						writer.attribute( "typeface", fontName );
					}
					else {
						writer.emptyElement( "a:ea" );
						writer.attribute( "pitchFamily", "66" );
						writer.attribute( "typeface", fontName );
					}

					writer.endElement( ); // rPr

					String text = tChunk.getText( );
					endParaWritten = true;
					needsEmptyParagraph = false;

					// add text to text run
					writer.startElement( "a:t" );
					writer.writeText( text );
					writer.endElement( ); // t

					writer.endElement( ); // r

					if( chunkLast ) {
						// close paragraph
						writer.endElement( ); // p
					}
					chunkFirst = false;
					break;

				// line break
				case 2:
					// recover and remember line break settings
					lineBreak = (LineBreakChunk)run.chunk;

					// Spacing falls back to single for every line break unless this chunk
					// specifies otherwise.
					lineSpacing = 1;

					firstLine = lineBreak.isFirstLine( );
					wordWrap = lineBreak.isWordWrapLineBreak( );
					onlyLineBreak = lineBreak.isOnlyLineBreak( );
					wordWrapDiff = lineBreak.getWordWrapDiff( );

					int spacingAbsolute = lineBreak.getLineSpacingAbsolute( );
					// Integer.MIN_VALUE marks "no absolute spacing", so the relative factor is
					// used. A zero or negative absolute value keeps spacing at 1.
					if( spacingAbsolute == Integer.MIN_VALUE ) {
						lineSpacing = lineBreak.getLineSpacingRelative( );
					}
					else {
						if( spacingAbsolute > 0 ) {
							// This converts an absolute spacing in twips into a factor of the font
							// size in 100ths of a point. For example, 330 against 1100 gives 1.5.
							lineSpacing = ( spacingAbsolute * 5.0 ) / fontSize;
						}
					}

					// Soft wrap breaks produce no markup, because the text box wraps by itself.
					if( wordWrap ) {
						// linebreak for word wrapping
						break;
					}

					if( !onlyLineBreak && !inParagraph ) {
						writer.emptyElement( "a:p" );
					}

					// A bare line break between lines becomes an empty paragraph carrying the
					// current font size, so the blank line keeps its height.
					if( onlyLineBreak && !afterImage && !firstLine && !chunkFirst && !chunkLast ) {
						writer.startElement( "a:p" );
						writer.startElement( "a:endParaRPr" );
						writer.attribute( "sz", String.valueOf( fontSize ) );
						writer.endElement( ); // endParaRPr
						writer.endElement( ); // p
					}
					chunkLast = false;
					break;

				// bullet
				case 3:
					currentBullet = (BulletChunk)run.chunk;
					bulletType = currentBullet.getBulletType( );
					bulletPending = true;
					indentWidth = 0;

					// A bullet without a known list tries to continue a list registered with the
					// writer for the same width. If none is found, the bullet stays pending but no
					// level is taken from a list.
					if( currentList == null ) {
						currentList = writer.findList( boundX );
						if( currentList == null ) {
							if( BaseUtils.isWarning( ) ) {
								BaseUtils.warning( " New Page - bullets: List not found" );
							}
							break;
						}
						// determine level from position in existing
						// list
						listLevel = currentList.findLevelByPosition( run.x );
						// When the x position matches no recorded level, the bullet is placed at
						// level 1.
						if( listLevel == -1 ) {
							listLevel = 1;
						}
						inList = true;
					}
					else {
						// record new level in existing list
						currentList.recordBulletPosition( run.x, listLevel );
					}
					inList = true;
					break;

				// list
				case 4:
					ListChunk lChunk = (ListChunk)run.chunk;
					boolean beginningTag = lChunk.isBeginningTag( );
					// The end of a nested list closes the paragraph left open by the last bullet
					// line, unless that line was already closed or its bullet was never written.
					if( inList && !beginningTag && !chunkLast && !bulletPending ) {
						writer.endElement( ); // p
					}
					if( beginningTag ) {
						// beginning of a list tag
						if( currentList == null ) {
							listLevel = 0;
							currentList = writer.findList( boundX );
							if( currentList != null ) {
								// determine level from existing list
								if( currentList.getPage( ) != listKey ) {
									listLevel = currentList.getLastLevel( );
									if( listLevel == -1 ) {
										listLevel = 1;
									}
								}
								else {
									// this list was created during this
									// page, create new list
									currentList = null;
								}
							}
						}
						// increase list level, create list if level 1
						if( listLevel == 9 ) {
							// too many nested lists, skip chunks until
							// back at 9
							listSkip = true;
						}
						else if( listLevel < 0 ) {
							listSkip = true;
						}
						else {
							inList = true;
							listLevel++;
							// Level 1 means a fresh outermost list, which is registered with the
							// writer under this page key.
							if( listLevel == 1 ) {
								// create a new list
								currentList = writer.createList( boundX, listKey );
							}
							currentList.recordLevel( lChunk.getListType( ), listLevel );
						}
					}
					else {
						// end of a list tag
						inList = false;
						if( currentList == null ) {
							currentList = writer.findList( boundX );
							if( currentList == null ) {
								if( BaseUtils.isWarning( ) ) {
									BaseUtils.warning( " New Page - bullets: List not found" );
								}
								break;
							}
							// determine level from existing list
							listLevel = currentList.getLastLevel( );
							if( listLevel == -1 ) {
								listLevel = 1;
							}
							if( listLevel > 0 && !beginningTag && !chunkLast ) {
								writer.endElement( ); // p
							}
						}
						// decrease list level
						if( listSkip ) {
							listSkip = false;
						}
						else if( listLevel < 0 ) {
							if( listLevel < -1 ) {
								// too many ending list tags, skip chunks until back at 0
							}
							else {
								writer.endElement( ); // p
								listLevel -= 1;
								listSkip = true;
							}
						}
						else {
							listLevel -= 1;
							// When the outermost list ends, it is flagged and removed from the
							// writer, so later bodies cannot continue it.
							if( listLevel == 0 ) {
								currentList.setFlagged( true ); // flagged for deletion
								writer.getLists( ).remove( currentList );
								currentList = null;
							}
						}
					}
					break;

				// indent
				case 5:
					IndentChunk indentChunk = (IndentChunk)run.chunk;
					indentWidth += indentChunk.getWidth( );
					break;

				// image
				case 6:
					needsEmptyParagraph = false;
					ImageInfo imgInfo = writer.getImage( run.y );
					if( imgInfo == null ) {
						break;
					}

					Rectangle imgBounds = imgInfo.getBounds( );

					// Image bounds are in twips, like the other positions, and are converted to
					// EMU with the same factor of 635.
					String x_pix = String.valueOf( (long)( imgBounds.x * 635 ) );
					String y_pix = String.valueOf( (long)( imgBounds.y * 635 ) );
					String cx_pix = String.valueOf( (long)( imgBounds.width * 635 ) );
					String cy_pix = String.valueOf( (long)( imgBounds.height * 635 ) );

					// Before an image, any open run and paragraph are closed, because the picture
					// is written as a sibling xdr:pic. The empty a:p keeps the body from having no
					// paragraph.
					if( inParagraph ) {
						if( !endParaWritten && !afterImage ) {
							writer.startElement( "a:p" );
							writer.emptyElement( "a:endParaRPr" );
							writer.endElement( ); // a:p
						}
						if( !afterImage ) {
							writer.endElement( ); // a:r
							writer.endElement( ); // a:p finish the text body paragraph
										  // then write the image
						}

						endParaWritten = true;
					}

					afterImage = true;
					XlsxShape shape = new XlsxShape( writer );
					shape.setType( XlsxShape.ShapeType.image );
					shape.setImage( imgInfo );
					shape.setGroup( this );
					writer.startElement( "xdr:pic" );
					shape.writePicture( );

					//image content
					writer.startElement( "xdr:spPr" );
					writer.startElement( "a:xfrm" );
					writer.emptyElement( "a:off" );
					writer.attribute( "x", x_pix );
					writer.attribute( "y", y_pix );
					writer.emptyElement( "a:ext" );
					writer.attribute( "cx", cx_pix );
					writer.attribute( "cy", cy_pix );
					writer.endElement( );
					writer.startElement( "a:prstGeom" );
					writer.attribute( "prst", XlsxShape.ShapeType.rect.name( ) );
					writer.emptyElement( "a:avLst" );
					writer.endElement( ); // prstGeom
					writer.endElement( ); // spPr
					writer.endElement( ); // pic
					break;

				default:

					break;
			}
		}

		// With no runs at all, a single empty paragraph is still written, since a text body needs
		// at least one a:p.
		if( inParagraph || runs.isEmpty( ) ) {
			// close a:p for this text body run
			if( !endParaWritten ) {
				writer.startElement( "a:p" );
				writer.emptyElement( "a:endParaRPr" );
				writer.endElement( ); // a:p
			}

			if( !afterImage && !runs.isEmpty( ) ) {
				writer.endElement( );
			}

		}

		if( needsEmptyParagraph ) {// only empty paragraphs
			writer.startElement( "a:p" );
			writer.emptyElement( "a:endParaRPr" );
			writer.endElement( ); // a:p
		}

		// After an image the text body was already closed before the picture, so it must not be
		// closed twice.
		if( !afterImage ) {
			// close txBody tag
			writer.endElement( ); // txBody
		}
	}

	public void setInParagraph( boolean inParagraph ) {
		this.inParagraph = inParagraph;
	}

	public boolean getInParagraph( ) {
		return inParagraph;
	}

	/*****************
	 * PRIVATE METHODS
	 *****************/

	/**
	 * Collect font information from the TextChunk. Of particular note it looks
	 * at the attribute bit set to determine the styling of the font. We use
	 * that bit set to determine the bold and italic attributes.
	 *
	 * @param textChunk
	 */

	private void applyFontOf( TextChunk textChunk ) {

		FontLayout fontLayout = textChunk.getFontLayout( );
		ascent = fontLayout.getAscent( );
		descent = fontLayout.getDescent( );
		leading = fontLayout.getLeading( );

		FontContext fontContext = textChunk.getFontContext( );
		fontName = fontLayout.getName( );
		fontName = XlsxFont.resolveFontName( fontName );
		color = RtfColors.toArgb( fontContext.getColor( ) );

		int ccStyle = fontContext.getCcStyle( );
		bold = ( ccStyle & 1 ) != 0;
		italic = ( ccStyle & 2 ) != 0;

		fontSize = fontLayout.getSizePoints( ) * 100;

		underline = fontContext.isUnderline( );
		strikethrough = fontContext.isStrikethrough( );
	}

	private ArrayList<ChunkRun> runs;

	private int boundX;
	private int originX; // cell indent

	// General Properties
	private XmlWriter writer;
	private boolean inParagraph; // If last text cell printed ended at line break
								 // or not; used to prevent newline at
								 // paragraph end
// Text Formatting
	private String fontName = "Arial";

	private int color;

	private int fontSize = 11 * 100;
	private int ascent;
	private int descent;
	private int leading;

	private boolean bold;
	private boolean italic;
	private boolean underline;
	private boolean strikethrough;

	private boolean chunkFirst = false; // the first Chunk of the line
	private boolean chunkLast = false; // Last Chunk of the line
	private LineBreakChunk lineBreak = null; // line break information

	private boolean firstLine = false;
	private boolean wordWrap = false;
	private boolean onlyLineBreak = false; // does not contain text
	private String wordWrapDiff = "";

	private double lineSpacing = 1;

	private boolean needsEmptyParagraph; // if paragraph is empty (does not
										 // contain another type of chunk)
	private boolean endParaWritten;
	private boolean afterImage;
	private boolean listSkip = false; // skip until reaching the last ending list
	// chunk if there are too many beginning
	// list chunks (size too large)
	private boolean inList = false; // inside a list
	private int listLevel;
	private boolean bulletPending = false; // true if the next Chunk (text) to
	// draw needs to have a bullet in front of
	// it
	private int indentWidth; // Accumulated width of indent chunks

	private int bulletType = 0;

	private BulletList currentList;

	private String localeCode;

	private String langCode;

	private BulletChunk currentBullet;

	private int listKey = -1;
	private int rotation;
	private int vertMode;

	class ChunkRun {
		private Chunk chunk;
		private int x; // horizontal position, used for list levels
		private int y; // vertical position, used for images and text boxes
		private int alignment;

		/**
		 * @return the chunk
		 */
		Chunk getChunk( ) {
			return chunk;
		}

		/**
		 * @return the alignment
		 */
		int getAlignment( ) {
			return alignment;
		}

		/**
		 * @return the y
		 */
		int getY( ) {
			return y;
		}
	}

	private String label;
	private String fieldName;
	private int fieldId;

	void addChunk( Chunk chunk, int x, int y, int alignment ) {
		ChunkRun chunkRun = new ChunkRun( );
		chunkRun.chunk = chunk;
		chunkRun.x = x;
		chunkRun.y = y;
		chunkRun.alignment = alignment;
		runs.add( chunkRun );
	}

	public @Nonnull
	ArrayList<ChunkRun> getRuns( ) {
		return runs;
	}

	/**
	 * @param fieldName the fieldName to set
	 */
	void setFieldName( String fieldName ) {
		this.fieldName = fieldName;
		if( fieldName != null && fieldName.trim( ).length( ) != 0 && writer != null ) {
			// Only non-blank names are registered. Otherwise fieldId stays at -1.
			fieldId = writer.registerField( fieldName, writer.getPageKey( ) );
		}
	}

	/**
	 * @return the fieldName
	 */
	public String getFieldName( ) {
		return fieldName;
	}

	/**
	 * @return the field id
	 */
	public int getFieldId( ) {
		return fieldId;
	}

	/**
	 * checks if the local code is a complex script
	 *
	 * @return true if the code match a complex script
	 */
	private boolean isComplexScript( ) {
		// The match is exact and case-sensitive, and covers these five codes only.
		if( localeCode.equals( "ar" ) || localeCode.equals( "he" ) || localeCode.equals( "hi" ) || localeCode.equals( "mn" ) || localeCode.equals( "th" ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Generates bullets
	 *
	 */
	void writeBullet( BulletChunk bullet, int listLevel, int defaultTextColor ) throws ReportException {
		// bullet color
		int bulletColor = RtfColors.toArgb( bullet.getFontContext( ).getColor( ) );
		// A bullet colour is written only when it differs from the text colour. Otherwise the
		// bullet follows the text.
		if( bulletColor != defaultTextColor ) {
			int alpha = ColorUtils.getAlpha( bulletColor );
			int rgb = bulletColor & 0x00ffffff;
			writer.startElement( "a:buClr" );
			writer.startElement( "a:srgbClr" );
			writer.attribute( "val", ShapeStyles.colorToHex( rgb ) );
			if( alpha != 255 ) {
				writer.emptyElement( "a:alpha" );
				// Alpha is truncated to a whole percent and scaled to thousandths: 128 -> 50.19 ->
				// 50 -> 50000.
				writer.attribute( "val", String.valueOf( (int)( ( alpha / (double)255 ) * 100 ) * 1000 ) );
			}
			writer.endElement( ); // srgbClr
			writer.endElement( ); // buClr
		}

		// bullet type
		int bullet_type_em = PlainTextLayout.getBasicBulletType( bullet.getBulletType( ) );

		if( isAutoNumType( bullet_type_em ) ) {
			// autoNumber
			writer.emptyElement( "a:buAutoNum" );
			// startAt is omitted for the alphabetic types 3 and 4 and for values of 0 or less, so
			// numbering then starts at the default.
			if( bullet_type_em != 3 && bullet_type_em != 4 && bullet.getValue( ) > 0 ) {
				writer.attribute( "startAt", String.valueOf( bullet.getValue( ) ) );
			}
			switch( bullet_type_em ) {
				case 0:
					writer.attribute( "type", "arabicPeriod" );
					break;
				case 1:
					writer.attribute( "type", "romanUcPeriod" );
					break;
				case 2:
					writer.attribute( "type", "romanLcPeriod" );
					break;
				case 3:
					writer.attribute( "type", "alphaUcPeriod" );
					break;
				case 4:
					writer.attribute( "type", "alphaLcPeriod" );
					break;
			}
		}
		else {
			// characters
			switch( bullet_type_em ) {
				case -2:
					writer.emptyElement( "a:buFont" );
					writer.attribute( "charset", "2" );
					writer.attribute( "pitchFamily", "2" );
					writer.attribute( "typeface", "Wingdings" );
					writer.emptyElement( "a:buChar" );
					// The character is interpreted in the Wingdings font set just above, so it
					// must stay paired with that buFont.
					writer.attribute( "char", "§" );
					break;
				case 18:
					writer.emptyElement( "a:buFont" );
					writer.attribute( "charset", "0" );
					writer.attribute( "pitchFamily", "49" );
					writer.attribute( "typeface", "Courier New" );
					writer.emptyElement( "a:buChar" );
					writer.attribute( "char", "o" );
					break;
				default:
					writer.emptyElement( "a:buFont" );
					writer.attribute( "charset", "0" );
					writer.attribute( "pitchFamily", "34" );
					writer.attribute( "typeface", "Arial" );
					writer.emptyElement( "a:buChar" );
					writer.attribute( "char", "•" );
					break;
			}

		}
	}

	public void setLabel( @Nullable String label ) {
		this.label = label;
	}

	/**
	 * @return label of text
	 */
	public @Nullable
	String getLabel( ) {
		return label;
	}

	/**
	 * Determines if the given type is one that is placed in a a:buAutoNum tag.
	 *
	 * @param basic_attribute The basic bullet type
	 * @return True if the bullet should be written as a:buAutoNum tag, false for a a:buChar/a:buFont pair
	 */
	private static boolean isAutoNumType( int basic_attribute ) {
		switch( basic_attribute ) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				return true;
			default:
				return false;
		}
	}

}
