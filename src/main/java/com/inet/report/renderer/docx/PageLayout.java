/*
 * Holds the page width, height, orientation flag and four margins, all set once in the
 * constructor. DocxWriterBase passes it to the document part, and DocxLayout uses its width and
 * height for EMF graphics.
 */
package com.inet.report.renderer.docx;

/**
 * Holds the setting for the page
 */
public class PageLayout {

	private final int width;

	private final int height;

	/**
	 * Stored separately from width and height; the constructor does not check that they agree.
	 */
	private final boolean landscape;

	private final int marginLeft;

	private final int marginRight;

	private final int marginTop;

	private final int marginBottom;


	public PageLayout( int width, int height, boolean landscape, int marginLeft, int marginRight, int marginTop, int marginBottom )
	{
		this.width = width;
		this.height = height;
		this.landscape = landscape;
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.marginTop = marginTop;
		this.marginBottom = marginBottom;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public boolean isLandscape()
	{
		return landscape;
	}

	public int getMarginLeft()
	{
		return marginLeft;
	}

	public int getMarginRight()
	{
		return marginRight;
	}

	public int getMarginTop()
	{
		return marginTop;
	}

	public int getMarginBottom()
	{
		return marginBottom;
	}

}
