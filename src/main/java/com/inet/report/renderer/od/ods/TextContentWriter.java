package com.inet.report.renderer.od.ods;

import com.inet.error.ErrorCode;
import com.inet.lib.io.FastXmlUtf8Writer;

import java.io.IOException;

/**
 * Writes a range of a text either as a run of spaces or as characters with control characters filtered out. A single shared
 * instance is reused.
 */
public class TextContentWriter {

	/**
	 * Shared across all callers with no synchronization, so two writers using it at once would
	 * overwrite each other's text, start index and mode.
	 */
	private static TextContentWriter instance;

	static public TextContentWriter getInstance() {
		if (instance == null) {
			instance = new TextContentWriter();
		}
		// Every handed-out instance starts in none mode with start index 0; the text from the last
		// use is kept until setText replaces it.
		instance.reset();
		return instance;
	}

	private int startIndex;

	private int mode;

	private String text;

	void setText(String text) {
		this.text = text;
	}

	void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	void setSpaceMode() {
		mode = 1;
	}

	boolean isSpaceMode() {
		return mode == 1;
	}

	void setTextMode() {
		mode = 2;
	}

	boolean isTextMode() {
		return mode == 2;
	}

	boolean isNoneMode() {
		return mode == 0;
	}

	/**
	 * Writes the text from the start index up to the given end index. In space mode a space element with the count of spaces is
	 * written, in text mode the characters are written with control characters removed or replaced by a space.
	 * 
	 * @param writer
	 *            the XML writer
	 * @param endIndex
	 *            the end index in the text, exclusive
	 * @throws IOException
	 *             if writing fails
	 */
	void writeText(FastXmlUtf8Writer writer, int endIndex) throws IOException {
		if (mode == 1) {
			// text spaces
			try {
				writer.writeStartElement("text:s");
				// The count is the length of the range, e.g. start 4 and end 9 give text:c="5"; an
				// empty range gives "0".
				writer.writeAttribute("text:c", String.valueOf(endIndex - startIndex));
				writer.writeEndElement();
			} catch (IOException e) {
				throw ErrorCode.throwAny(e);
			}
		} else if (mode == 2) {
			// text
			StringBuilder filteredText = null;
			// Marks the first character not yet copied into filteredText; it moves past each
			// control character as that character is handled.
			int filteredOffset = startIndex;
			int index = startIndex;
			for (; index < endIndex; index++) {
				char ch = text.charAt(index);
				switch (ch) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					// \t nicht behandeln
					case 11:
					case 12:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31: {
						if (filteredText == null) {
							// Created only when the first control character appears, so text
							// without one is written as a plain substring with no extra copy.
							filteredText = new StringBuilder(endIndex * 2);
						}
						filteredText.append(text, filteredOffset, index);
						// Only NUL is dropped without a trace; tab, LF and CR do not reach this
						// branch and are written unchanged.
						if (ch > 0) {	// Werte größer 0 ersetzen wir durch space, damit der Text nicht direkt nebeneinander steht z.b. "a\fb" => "a b"
							filteredText.append(" ");
						}
						filteredOffset = index + 1;
					} // fallthrough
					default:
						break;
				}
			}
			// The tail after the last control character still has to be copied, or the end of the
			// range would be lost.
			if (filteredText != null) {
				filteredText.append(text, filteredOffset, endIndex);
				writer.writeCharacters(filteredText.toString());
			} else {
				writer.writeCharacters(text.substring(startIndex, endIndex));
			}
		}
	}

	public void reset() {
		mode = 0;
		startIndex = 0;
	}

}
