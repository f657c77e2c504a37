package com.inet.report.renderer.docx;

import com.inet.lib.util.ColorUtils;

import java.awt.Rectangle;

/**
 * Class contains some useful methods used in docx writer and document creation
 *
 */
public class DocxUtils {

	/**
	 * Converts LS constants to EMU values, which is 635 * LS value
	 *
	 * @param value LS constant (twips)
	 * @return EMU value
	 */
	public static int twipsToEmu( int value )
	{
		// For example, 1440 twips gives 914400 EMU. Values above 3381863 twips overflow int.
		return value * 635;
	}

	/**
	 * Transforms RGB color to their representing HTML color string (hex-encoded)
	 *
	 * Note: the alpha channel is ignored.
	 *
	 * @param rgb -color value RGB
	 * @return 6digit hex color without leading #
	 */
	public static String toHexColor( int rgb )
	{
		int r = ColorUtils.getRed( rgb );
		int g = ColorUtils.getGreen( rgb );
		int b = ColorUtils.getBlue( rgb );

		// Uppercase hex; for example, 0xFF8000 gives "FF8000".
		return String.format( "%02X%02X%02X", r, g, b );
	}

	/**
	 * converts 8bit alpha value to OOXML percent variant
	 *
	 * @param rgb -color value RGB
	 * @return percent
	 */
	public static int alphaToPercent( int rgb )
	{
		// Truncated; for example, alpha 128 gives 50 and 255 gives 100.
		return (int)( ColorUtils.getAlpha( rgb ) / 255f * 100 );
	}

	/**
	 * Creates a crop definition in percent values of the target area
	 *
	 * @param target Object area, which is <code>=</code> full
	 * @param visible Visible or expected area
	 * @return normalized crop values
	 */
	public static CropInsets computeCrop( Rectangle target, Rectangle visible )
	{
		// TOP + BOTTOM
		int relTop = 0;
		int relBottom = 0;

		// A visible area at least as tall as the target gives no vertical crop. A zero target
		// height yields an infinite or NaN ratio, which also gives no crop.
		double vWeight = visible.getHeight() / target.getHeight();
		if( vWeight < 1 )
		{
			if( visible.y == target.y )
			{
				// parallel upper lines
				relBottom = 100 - (int)( vWeight * 100 );
			}
			else if( ( visible.y + visible.height ) == ( target.y + target.height ) )
			{
				relTop = 100 - (int)( vWeight * 100 );
			}
			else
			{
				// For example, target y=0 h=200 with visible y=20 h=100 gives top 10 and bottom
				// 40.
				relTop = (int)( ( visible.getY() - target.getY() ) / target.getHeight() * 100 );
				relBottom = (int)( ( ( target.y + target.height ) - ( visible.y + visible.height ) ) / target.getHeight() * 100 );
			}
		}

		// LEFT + RIGHT
		int relLeft = 0;
		int relRight = 0;

		double hWeight = visible.getWidth() / target.getWidth();
		// Same rules as the vertical case, applied to x and width.
		if( hWeight < 1 )
		{
			if( visible.x == target.x )
			{
				// parallel left lines
				relRight = 100 - (int)( hWeight * 100 );
			}
			else if( ( visible.x + visible.width ) == ( target.x + target.width ) )
			{
				relLeft = 100 - (int)( hWeight * 100 );
			}
			else
			{
				relLeft = (int)( ( visible.getX() - target.getX() ) / target.getWidth() * 100 );
				relRight = (int)( ( ( target.x + target.width ) - ( visible.x + visible.width ) ) / target.getWidth() * 100 );
			}
		}

		return new CropInsets( relTop, relBottom, relLeft, relRight );
	}

	public static class CropInsets
	{

		/** distance in percent from 0 to 100 */
		private final int top;

		/** distance in percent from 0 to 100 */
		private final int bottom;

		/** distance in percent from 0 to 100 */
		private final int left;

		/** distance in percent from 0 to 100 */
		private final int right;

		public CropInsets( int top, int bottom, int left, int right )
		{
			this.top = top;
			this.bottom = bottom;
			this.left = left;
			this.right = right;
		}

		public int getTop()
		{
			return top;
		}

		public int getBottom()
		{
			return bottom;
		}

		public int getLeft()
		{
			return left;
		}

		public int getRight()
		{
			return right;
		}
	}
}
