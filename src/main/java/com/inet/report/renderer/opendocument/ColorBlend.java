package com.inet.report.renderer.opendocument;

import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Static helpers that turn measures, colors and dates into OpenDocument strings. Color ints keep
 * red in the low byte and an inverted alpha in the top byte.
 */
public final class ColorBlend {

	/**
	 * Doubles every single quote and wraps the name in single quotes when it holds a quote, dot or
	 * space. So "it's" becomes "'it''s'" and "a.b" becomes "'a.b'"; any other name is returned
	 * unchanged.
	 */
	public static @Nonnull String quoteName(@Nonnull String name) {
		boolean quote = false;
		// Walking backwards keeps the indices still to visit valid after a quote is inserted at i.
		for (int i = name.length() - 1; i >= 0; i--) {
			switch (name.charAt(i)) {
				case '\'':
					name = name.substring(0, i) + "'" + name.substring(i);
					quote = true;
					break;
				case '.':
				case ' ':
					quote = true;
					break;
			}
		}
		if (quote) {
			name = "'" + name + "'";
		}
		return name;
	}

	/**
	 * @param transform
	 * @return the java.awt.geom.AffineTransform formatted as "matrix(...)" with the six values separated by spaces; the
	 *         translation values are given in cm
	 */
	public static String toMatrixString(AffineTransform transform) {
		StringBuilder values = new StringBuilder();
		double[] matrix = new double[6];
		transform.getMatrix(matrix);
		for (int i = 0; i < matrix.length; i++) {
			double value = matrix[i];
			// the first four values are plain numbers, the last two are the translation
			if (i < 4) {
				values.append(formatNumber(value));
			} else {
				if (value != 0) {
					// Only the translation values are scaled; for example 567 is written as
					// "15.0cm".
					value = scaleTo15ths(value);
				}
				values.append(formatCm(value));
			}
			if (i < matrix.length - 1) {
				values.append(" ");  // joining symbol
			}
		}
		return "matrix(" + values.toString() + ")";
	}

	/**
	 * Math.rint rounds half to even. Example: 2.71828 becomes 2718.28, then 2718, then 2.718.
	 */
	public static double round3(double value) {
		value *= 1000;
		value = Math.rint(value);
		value /= 1000;
		return value;
	}

	public static @Nonnull String intToString(int value) {
		return String.valueOf(value);
	}

	public static @Nonnull String formatNumber(double value) {
		// Double.toString keeps a trailing ".0" on whole values ("2.0") and uses exponent notation
		// from 10^7 upwards.
		return String.valueOf(round3(value));
	}

	public static @Nonnull String formatFloat(float value) {
		return formatNumber(value);
	}

	public static @Nonnull String formatCm(double value) {
		return formatNumber(value) + "cm";
	}

	public static @Nonnull String formatCmFloat(float value) {
		return formatCm(value);
	}

	public static String formatTwipsCm(float value) {
		// There are 567 twips per cm, so 1134 twips gives "2.0cm".
		return roundFloat3(twipsToCmFloat(value)) + "cm";
	}

	public static @Nonnull String formatScaledCm(double value) {
		return round3(scaleTo15ths(value)) + "cm";
	}

	public static @Nonnull String formatScaledCmFloat(float value) {
		return formatScaledCm(value);
	}

	public static float roundFloat3(float value) {
		return (float) round3(value);
	}

	public static String toThousandths(double value) {
		// For example 0.5 gives "500"; the int cast truncates any leftover fraction towards zero.
		return String.valueOf((int) round3(value * 1000));
	}

	public static @Nonnull String formatPoints(float value) {
		// Whole values drop the ".0": 12f gives "12pt", while 10.5f gives "10.5pt".
		if (value == (int) value) {
			return ((int) value) + "pt";
		} else {
			return value + "pt";
		}
	}

	public static @Nonnull String formatPercentInt(int value) {
		return value + "%";
	}

	public static @Nonnull String formatPercent(float value) {
		return value + "%";
	}

	/**
	 * @param rgb the color to convert
	 * @return the color converted
	 */
	public static @Nonnull String toHexColor(int rgb) {
		// -1 has every bit set, including an inverted alpha of 0xFF, so it means fully transparent
		// and is written as a keyword.
		if (rgb == -1) {
			return "transparent";
		} else {
			int blue = rgb & 0xFF;
			int green = (rgb & 0xFF00) >> 8;
			int red = (rgb & 0xFF0000) >> 16;
			// alpha is ignored
			MemoryStream out = new MemoryStream(7);  // 6 hex digit and the heading #
			// The low byte forms the first two hex digits, so a value from toRgbInt(Color.RED)
			// starts with the red pair.
			out.writeByte('#');
			out.writeByteAsHexString(blue & 0xFF);
			out.writeByteAsHexString(green & 0xFF);
			out.writeByteAsHexString(red & 0xFF);
			return out.toString();
		}
	}

	public static int toRgbInt(Color color) {
		int blue = color.getBlue();
		int green = color.getGreen();
		int red = color.getRed();
		// alpha is ignored
		return red + (green << 8) + (blue << 16);
	}

	public static float alphaOf(int argbColor) {
		// The top byte holds inverted alpha: 0x00 gives 1.0 and 0xFF gives 0.0.
		return (~(argbColor >> 24) & 0xFF) / 255.0f;
	}

	@SuppressWarnings("boxing")
	public static int blendColors(int colorBack, int colorFront) {
		// -1 is the transparent marker, so the other color is returned unchanged.
		if (colorFront == -1) {
			return colorBack;
		} else if (colorBack == -1) {
			return colorFront;
		}
		final float alphaBack = alphaOf(colorBack);
		final float alphaFront = alphaOf(colorFront);
		// the front color is composited over the back color
		final float alpha = alphaFront + alphaBack * (1f - alphaFront);
		final int nAlpha = Math.round(255 * (1f - alpha)); // invert for file format
		final int red = Math.round((((colorFront & 0xFF) * alphaFront + (colorBack & 0xFF) * alphaBack * (1f - alphaFront)) / alpha));
		final int green = Math.round(((((colorFront & 0xFF00) >> 8) * alphaFront + ((colorBack & 0xFF00) >> 8) * alphaBack * (1f - alphaFront)) / alpha));
		final int blue = Math.round(((((colorFront & 0xFF0000) >> 16) * alphaFront + ((colorBack & 0xFF0000) >> 16) * alphaBack * (1f - alphaFront)) / alpha));
		// Packed in the same layout as toRgbInt, with the inverted alpha in the top byte.
		return red + (green << 8) + (blue << 16) + (nAlpha << 24);
	}

	/**
	 * Shades a color by the given percentage: each channel keeps (100 - percent) percent of its
	 * value, so 0 returns the color unchanged and 100 gives black. The transparent marker -1 and
	 * the top byte (inverted alpha) are kept.
	 *
	 * @param percent the share to darken, 0 to 100
	 * @param color the color to shade
	 * @return the shaded color
	 */
	public static int blend(int percent, int color) {
		if (color == -1) {
			return color;
		}
		int keep = 100 - Math.max(0, Math.min(100, percent));
		int red = (color & 0xFF) * keep / 100;
		int green = ((color >> 8) & 0xFF) * keep / 100;
		int blue = ((color >> 16) & 0xFF) * keep / 100;
		return (color & 0xFF000000) | red | (green << 8) | (blue << 16);
	}

	public static double twipsToCm(double twips) {
		// 567 twips make one cm.
		return twips / 567;
	}

	public static float twipsToCmFloat(float twips) {
		return (float) twipsToCm(twips);
	}

	public static double scaleTo15ths(double cm) {
		// Example: 567 gives 15.0.
		return cm * 15 / 567.0;
	}

	public static double scale15Over20(double cm) {
		// Example: 20 gives 15.0.
		return cm * 15 / 20.0;
	}

	public static @Nonnull String formatTwipsCmString(final float twips) {
		return roundFloat3(twipsToCmFloat(twips)) + "cm";
	}

	public static float fromScaledUnits(float px) {
		return px / 15;
	}

	public static @Nonnull String formatIsoDate(Date date) {
		Instant time = date.toInstant();
		// Uses the JVM default time zone and writes no offset, so one instant prints differently
		// on hosts in other zones.
		LocalDateTime t = LocalDateTime.ofInstant(time, ZoneId.systemDefault());
		return t.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}

}
