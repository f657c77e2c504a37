package com.inet.report.layout;

/**
 * Callback called for every text run added
 */
public interface LayoutCallback {

	/**
	 * Add a text chunk to the report.
	 * @param x x position
	 * @param y y position
	 * @param width run width
	 * @param height run height
	 * @param str string to draw
	 * @param fontFace font name
	 */
	public void addRun(int x, int y, int width, int height, String str, String fontFace);

}
