/*
 * Resolves text formatting through a chain of style nodes: each getter returns the node's own
 * value when set and otherwise asks its parent. A node built with a null parent is the root and
 * sets every attribute, which ends each walk there. Unset means a null fontName, a negative color,
 * a zero size or spacing, or a flag byte of 0. withoutStyle unlinks a node from the chain by its
 * key.
 */
package com.inet.report.layout;

final class FontStyle {

	/**
	 * Asked whenever an attribute here is unset; null only for the root.
	 */
	private FontStyle parent;

	private final short key;

	private String fontName;

	private int color = -1;

	private short fontSize;

	/** 0:unset 1:false 2:true */
	private byte bold;

	/** 0:unset 1:false 2:true */
	private byte italic;

	/** 0:unset 1:false 2:true */
	private byte underline;

	/** 0:unset 1:false 2:true */
	private byte strikeout;

	/** 0:unset 1:false 2:true */
	private byte hidden;

	/** 0:unset, positive value */
	private byte charSpacing;

	FontStyle(FontStyle parent, short key) {
		this.parent = parent;
		this.key = key;
		if (parent == null) {
			this.fontName = "SansSerif";
			this.color = 0;
			this.fontSize = 240;
			bold = 1;
			italic = 1;
			underline = 1;
			strikeout = 1;
			hidden = 1;
			charSpacing = 1;
		}
	}

	final String getFontName() {
		if (fontName != null) {
			return fontName;
		}
		return parent.getFontName();
	}

	final int getFontSize() {
		if (fontSize > 0) {
			return fontSize;
		}
		return parent.getFontSize();
	}

	final int getColor() {
		if (color >= 0) {
			return color;
		}
		return parent.getColor();
	}

	final boolean isBold() {
		if (bold > 0) {
			return bold == 2;
		}
		return parent.isBold();
	}

	final boolean isItalic() {
		if (italic > 0) {
			return italic == 2;
		}
		return parent.isItalic();
	}

	/**
	 * Bits: bold 1, italic 2, underline 4, strikeout 8; bold with underline gives 5.
	 */
	final int getStyleFlags() {
		return (isBold() ? 1 : 0) + (isItalic() ? 2 : 0) + (isUnderline() ? 4 : 0) + (isStrikeout() ? 8 : 0);
	}

	boolean isUnderline() {
		if (underline > 0) {
			return underline == 2;
		}
		return parent.isUnderline();
	}

	boolean isStrikeout() {
		if (strikeout > 0) {
			return strikeout == 2;
		}
		return parent.isStrikeout();
	}

	/**
	 * Returns <code>true</code> if text using this style shall be invisible.
	 * 
	 * @return <code>true</code> if text using this style shall be invisible.
	 */
	final boolean isHidden() {
		if (hidden > 0) {
			return hidden == 2;
		}
		return parent.isHidden();
	}

	final int getCharSpacing() {
		if (charSpacing > 0) {
			return charSpacing;
		}
		return parent.getCharSpacing();
	}

	void setFontName(String fontName) {
		this.fontName = fontName;
	}

	void setColor(int color) {
		this.color = color;
	}

	void setFontSize(int fontSize) {
		this.fontSize = (short) fontSize;
	}

	void setBold(boolean bold) {
		if (bold) {
			this.bold = 2;
		} else {
			this.bold = 1;
		}
	}

	void setItalic(boolean italic) {
		if (italic) {
			this.italic = 2;
		} else {
			this.italic = 1;
		}
	}

	void setUnderline(boolean underline) {
		if (underline) {
			this.underline = 2;
		} else {
			this.underline = 1;
		}
	}

	void setStrikeout(boolean strikeout) {
		if (strikeout) {
			this.strikeout = 2;
		} else {
			this.strikeout = 1;
		}
	}

	void setHidden(boolean hidden) {
		if (hidden) {
			this.hidden = 2;
		} else {
			this.hidden = 1;
		}
	}

	/**
	 * @param charSpacing the charSpacing to set
	 */
	void setCharSpacing(int charSpacing) {
		// Stored as a byte; zero or below means unset, so 0 lets the parent's spacing apply.
		this.charSpacing = (byte) charSpacing;
	}

	/**
	 * Returns the new chain head: a node with the key drops out, giving its parent (null for a
	 * matching root); otherwise the nearest matching ancestor is unlinked by rewriting parent.
	 * With C(3)→B(2)→A(1), withoutStyle(2) on C links C to A and returns C.
	 */
	FontStyle withoutStyle(short styleKey) {
		if (styleKey == key) {
			return parent;
		}
		if (parent != null) {
			parent = parent.withoutStyle(styleKey);
		}
		return this;
	}
}
