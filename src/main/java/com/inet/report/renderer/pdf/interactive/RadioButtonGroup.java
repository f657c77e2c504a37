package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.CheckboxBackgroundPainter;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.TransparencyGroup;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A group of radio buttons, its children are the single buttons.
 */
public class RadioButtonGroup extends WidgetContext {

	/**
	 * This counter is shared by all groups and numbers the default names, for example "radiobut0".
	 */
	private static int radioCount = 0;

	/**
	 * The group has one cache, so every button in it shares the same two placeholder objects.
	 */
	private AppearanceCache stateAppearances = new AppearanceCache();

	/**
	 * The new group.
	 * 
	 * @param pdfContext the current context of the pdf writer
	 * @param options options for the widget
	 * @param parent parent widget
	 * @param fieldName can be null.
	 */
	public RadioButtonGroup(PdfContext pdfContext, String[] options, WidgetContext parent, String fieldName) {
		super(pdfContext, options, Kind.RADIOBUTTONS, fieldName != null ? fieldName
				: Kind.RADIOBUTTONS.getAlternateName() + radioCount++, FieldFlags
				.flagsFor(Kind.RADIOBUTTONS), parent);
	}

	/** Layout the group of radio buttons as a set */
	@Override
	public void layout(double x, double y, double width, double height, Adornment adornments, FontContext metrics) {

		List<FieldType> fields = getChildren();
		int size = 0;
		if (fields != null) {
			size = fields.size();
		}
		// A group without children lays out nothing and leaves every appearance unset.
		if (size == 0) {
			return;
		}

		/**
		 * SPLITTING THE BUTTONS INTO A NUMBER THAT WILL FIT.
		 */
		// the height is multiplied by 20 to match the units of the line height
		int fieldsPerPageDueToHeight = unscaleByFont((int) height * 20, metrics);
		// height is truncated before scaling. For example, height 30.7 gives 600, and with a line
		// height of 240 that means 2 buttons fit.
		if (fieldsPerPageDueToHeight < size) {
			// Clearing the sublist removes the extra children from the group itself, so they are
			// also left out of /Kids.
			List<FieldType> subList = fields.subList(fieldsPerPageDueToHeight, size);
			subList.clear();
			size = fieldsPerPageDueToHeight;
			// After clearing, the child list must hold exactly the number of buttons that fit.
			if (fields.size() != size) {
				throw new IllegalStateException("--->size<---");
			}
		}

		/**
		 * The layout of the items.
		 */

		double subheight = (height) / size;

		// Each button is 12 by 12 and centred in its row of height/size. For example, height 60
		// with 2 buttons puts the second one's lower edge at y-51.
		double w = 12.0, h = 12.0;
		for (int i = 0; i < size; i++) {
			PdfAnnotation annot = getDocument().getObjectRegistry().newShapeAnnotation(x + 12.0, y - subheight * i - subheight / 2.0 - h / 2.0, w, h, adornments, metrics);

			// Option i names the on state of button i, so there must be at least as many options
			// as buttons.
			String value = getOptions()[i];
			// These are the boolean annotations are set on the annot box.
			Annotation normalAnnots = getDocument().getObjectRegistry().newAction(value, 2, "N");

			TransparencyGroup an0 = stateAppearances.getOrCreate(AppearanceCache.AppearanceState.NORMAL_ON, () -> getDocument().getObjectRegistry().newTextAnnotation("On", w, h, adornments, metrics));
			// The painter is set again on the shared placeholder for every button.
			an0.setPainter(new CheckboxBackgroundPainter());
			TransparencyGroup an1 = stateAppearances.getOrCreate(AppearanceCache.AppearanceState.NORMAL_OFF, () -> getDocument().getObjectRegistry().newTextAnnotation("Off", w, h, adornments, metrics));
			an1.setPainter(new CheckboxBackgroundPainter());

			// Adds the boolean on or off to the appearance.

			normalAnnots.addAnnotation(an0);
			normalAnnots.addAnnotation(an1);
			annot.addAppearance(normalAnnots);

			//bounds for the radio button
			annot.setBounds(new Rectangle2D.Double(x + 36, y - subheight * i, width - 48, subheight));

			// Each annotation goes to the child at the same index as its option.
			fields.get(i).setAppearance(annot);
		}
	}

	@Override
	protected void writeDictBody(MemoryStream stream) {
		super.writeDictBody(stream);
        // The group always writes /TU, whether or not a struct parent is set.
        stream.writeASCII("/TU(" + escapeLiteral(getFieldName()) + ")");
        stream.write('\n');
	}

	/**
	 * Escapes backslashes and parentheses for use inside a PDF literal string.
	 * @param text the text
	 * @return the escaped text
	 */
	private static String escapeLiteral(String text) {
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Returns a different group Key for the default writeDictBody */
	@Override
	protected String getChildrenKey() {
		// Radio groups list their buttons under /Kids instead of /Fields.
		return "/Kids[";
	}

	/** Returns true, for use with toggling */
	@Override
	public boolean hasStates() {
		return true;
	}

    /** Multiplies the given value by the line height of the font */
	public static int scaleByFont(int i, FontContext wc) {
		// This is the inverse of unscaleByFont and uses the same minimum line height.
		return i * getLineHeight(wc);
	}

	/** Divides the given value by the line height of the font */
	private static int unscaleByFont(int i, FontContext wc) {
		// Integer division truncates, so a value below one line height gives 0.
		return i / getLineHeight(wc);
	}

	/**
	 * Get the line height of the font, at least 240
	 *
	 * @param wc the font context
	 * @return the line height
	 */
	private static int getLineHeight(FontContext wc) {
        FontLayout fm = wc.getFontLayout();
        // The minimum of 240 keeps the divisor in unscaleByFont from ever being 0.
        return Math.max(fm.getAscent() + fm.getDescent() + fm.getLeading(), 240);
    }

}
