/*
 * Builds ordered lists of PatternPart entries from a time or date formatting spec and writes each
 * entry as an OpenDocument number-style element. createTimeParts and createDateParts only collect
 * parts: a field part for each enabled field, plus 1020 text parts for the separators between
 * fields. writeParts then turns the list into XML in list order. Subclasses call a create method
 * and pass its result to writeParts, so the order of the list is the order of the elements in the
 * written style.
 */
package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatting;
import com.inet.report.renderer.doc.TimeFormatting;
import com.inet.report.renderer.od.ods.DateFormatParser.PatternPart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Common functions for date and time formats.
 */
abstract class AbstractDateTimeFormat extends OdsFormatter {

	AbstractDateTimeFormat(OdsRenderContext renderContext, String id, Locale locale) {
		super(renderContext, id, locale);
	}

	/**
	 * The result is am-pm, hour, separator, minute, separator, second, am-pm, with any piece left
	 * out when the spec disables it. A type value other than 0 or 1 disables that field.
	 */
	protected List<PatternPart> createTimeParts(TimeFormatting timeFormatSpec) {
		List<PatternPart> result = new ArrayList<>();
		// Only a time base of 0 produces an am-pm part (1007). The am-pm order then decides
		// whether it goes first or last.
		boolean isAmPm = timeFormatSpec.getTimeBase() == 0;
		if (isAmPm && timeFormatSpec.getAmPmOrder() == 0) {
			result.add(new PatternPart(1007));
		}
		PatternPart hour = null;
		// Type 0 gives 1002 and type 1 gives 1001. writeParts writes 1002 as hours with style long
		// and 1001 as plain hours.
		switch (timeFormatSpec.getHourType()) {
			case 0:
				hour = new PatternPart(1002);
				break;
			case 1:
				hour = new PatternPart(1001);
				break;
		}
		if (hour != null) {
			result.add(hour);
		}
		PatternPart minute = null;
		switch (timeFormatSpec.getMinuteType()) {
			case 0:
				minute = new PatternPart(1004);
				break;
			case 1:
				minute = new PatternPart(1003);
				break;
		}
		// The hour-minute separator is added only when both fields exist. A null separator is left
		// out, but an empty string still becomes a text part.
		if (hour != null && minute != null) {
			String hourMinuteSeparator = timeFormatSpec.getHourMinuteSeparator();
			if (hourMinuteSeparator != null) {
				result.add(new PatternPart(1020, hourMinuteSeparator));
			}
		}
		if (minute != null) {
			result.add(minute);
		}
		// When there is no hour, the minute takes its place, so a minute-second separator still
		// follows it. Example: hour type 2, minute type 1, second type 0 gives [1003, separator,
		// 1006].
		if (hour == null) {
			hour = minute;
		}
		PatternPart second = null;
		switch (timeFormatSpec.getSecondType()) {
			case 0:
				second = new PatternPart(1006);
				break;
			case 1:
				second = new PatternPart(1005);
				break;
		}
		// If neither hour nor minute is present, hour is still null here, so a lone seconds field
		// gets no leading separator.
		if (hour != null && second != null) {
			String minuteSecondSeparator = timeFormatSpec.getMinuteSecondSeparator();
			if (minuteSecondSeparator != null) {
				result.add(new PatternPart(1020, minuteSecondSeparator));
			}
		}
		if (second != null) {
			result.add(second);
		}
		// Am-pm order 1 puts the marker last. Any other order value adds no am-pm part, even when
		// the time base is 0.
		if (isAmPm && timeFormatSpec.getAmPmOrder() == 1) {
			result.add(new PatternPart(1007));
		}
		return result;
	}

	/**
	 * Day of week (before or after), prefix, then the three date fields in the spec's order with
	 * two inner separators, then suffix. Separators that are null or empty are always skipped.
	 */
	protected List<PatternPart> createDateParts(DateFormatting dateFormatSpec) {
		List<PatternPart> result = new ArrayList<>();

		int dayOfWeekType = dateFormatSpec.getDayOfWeekType();
		int dayOfWeekPosition = dateFormatSpec.getDayOfWeekPosition();

		// Day of week: before
		if (dayOfWeekPosition == 0 && dayOfWeekType != 2) {
			// A day-of-week type of 2 turns off the weekday, and its separator with it, in both
			// positions.
			addDayOfWeek(result, dateFormatSpec);
			String daySeparator = dateFormatSpec.getDayOfWeekSeparator();
			if (daySeparator != null && !daySeparator.isEmpty()) {
				result.add(new PatternPart(1020, daySeparator));
			}
		}

		// prefix separator
		String prefixSeparator = dateFormatSpec.getDatePrefixSeparator();
		String firstSeparator = dateFormatSpec.getDateFirstSeparator();
		String secondSeparator = dateFormatSpec.getDateSecondSeparator();
		String suffixSeparator = dateFormatSpec.getDateSuffixSeparator();
		// The prefix is added before the first date field whatever the date order is.
		if (prefixSeparator != null && !prefixSeparator.isEmpty()) {
			result.add(new PatternPart(1020, prefixSeparator));
		}

		// Order 0 is year-month-day, 1 is day-month-year and 2 is month-day-year. Any other value
		// adds no date fields.
		int order = dateFormatSpec.getDateOrder();
		// year, month, day
		if (order == 0) {
			// add first separator
			if (addYear(result, dateFormatSpec)) {
				// A separator is added only after a field was actually added, which is why the add
				// methods return a boolean.
				if (firstSeparator != null && !firstSeparator.isEmpty()) {
					result.add(new PatternPart(1020, firstSeparator));
				}
			}
			// add second separator
			if (addMonth(result, dateFormatSpec)) {
				if (secondSeparator != null && !secondSeparator.isEmpty()) {
					result.add(new PatternPart(1020, secondSeparator));
				}
			}
			// suffix separator will be added after all options
			addDay(result, dateFormatSpec);
		} else if (order == 1) {
			// day, month, year
			// add first separator
			if (addDay(result, dateFormatSpec)) {
				if (firstSeparator != null && !firstSeparator.isEmpty()) {
					result.add(new PatternPart(1020, firstSeparator));
				}
			}
			// add second separator
			if (addMonth(result, dateFormatSpec)) {
				if (secondSeparator != null && !secondSeparator.isEmpty()) {
					result.add(new PatternPart(1020, secondSeparator));
				}
			}
			// suffix separator will be added after all options
			addYear(result, dateFormatSpec);
		} else if (order == 2) {
			// month, day, year
			if (addMonth(result, dateFormatSpec)) {
				if (firstSeparator != null && !firstSeparator.isEmpty()) {
					result.add(new PatternPart(1020, firstSeparator));
				}
			}
			if (addDay(result, dateFormatSpec)) {
				if (secondSeparator != null && !secondSeparator.isEmpty()) {
					result.add(new PatternPart(1020, secondSeparator));
				}
			}
			addYear(result, dateFormatSpec);
		}
		// remove last separator before suffix
		if (result.size() > 0 && result.getLast().getType() == 1020) {
			// This drops a dangling separator left when the last field is disabled. Example: order
			// 0 with day type 2 leaves [year, sep1, month, sep2], and sep2 is removed before the
			// suffix is added.
			result.removeLast();
		}
		// add suffix separator
		if (suffixSeparator != null && !suffixSeparator.isEmpty()) {
			// The suffix follows the last date field, so in the "after" case it comes before the
			// weekday separator.
			result.add(new PatternPart(1020, suffixSeparator));
		}
		// Day of week: after
		if (dayOfWeekPosition == 1 && dayOfWeekType != 2) {
			// In the "after" position the separator comes before the weekday, the mirror image of
			// the "before" case.
			String daySeparator = dateFormatSpec.getDayOfWeekSeparator();
			if (daySeparator != null && !daySeparator.isEmpty()) {
				result.add(new PatternPart(1020, daySeparator));
			}
			addDayOfWeek(result, dateFormatSpec);
		}

		return result;
	}

	/**
	 * Enclosure 1, 2 and 3 wrap the weekday in round, angle or square brackets, written as text
	 * parts. Any other value adds no brackets.
	 */
	private void addDayOfWeek(List<PatternPart> result, DateFormatting dateFormatSpec) {
		int dayEnclosure = dateFormatSpec.getDayOfWeekEnclosure();
		if (dayEnclosure == 1) {
			result.add(new PatternPart(1020, "("));
		} else if (dayEnclosure == 2) {
			result.add(new PatternPart(1020, "<"));
		} else if (dayEnclosure == 3) {
			result.add(new PatternPart(1020, "["));
		}
		int dayType = dateFormatSpec.getDayOfWeekType();
		// Type 0 adds the short weekday part 1010, type 1 the long weekday part 1011.
		if (dayType == 0) {
			result.add(new PatternPart(1010));
		} else if (dayType == 1) {
			result.add(new PatternPart(1011));
		}
		// The closing bracket is chosen from the same enclosure value, so the pair always matches.
		// It is added even when the weekday type adds no part.
		if (dayEnclosure == 1) {
			result.add(new PatternPart(1020, ")"));
		} else if (dayEnclosure == 2) {
			result.add(new PatternPart(1020, ">"));
		} else if (dayEnclosure == 3) {
			result.add(new PatternPart(1020, "]"));
		}
	}

	/**
	 * Returns false, and adds nothing, for any year type other than 0 (1016, short) or 1 (1017,
	 * long).
	 */
	private boolean addYear(List<PatternPart> parts, DateFormatting spec) {
		switch (spec.getYearType()) {
			case 0:
				parts.add(new PatternPart(1016));
				break;
			case 1:
				parts.add(new PatternPart(1017));
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Per writeParts: 0 is numeric, 1 is numeric long, 2 is textual, 3 is textual long. Any other
	 * type adds nothing and returns false.
	 */
	private boolean addMonth(List<PatternPart> parts, DateFormatting spec) {
		switch (spec.getMonthType()) {
			case 0:
				parts.add(new PatternPart(1012));
				break;
			case 1:
				parts.add(new PatternPart(1013));
				break;
			case 2:
				parts.add(new PatternPart(1014));
				break;
			case 3:
				parts.add(new PatternPart(1015));
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Day type 0 gives 1008 (plain day) and type 1 gives 1009 (long day). Other values add nothing
	 * and return false.
	 */
	private boolean addDay(List<PatternPart> parts, DateFormatting spec) {
		switch (spec.getDayType()) {
			case 0:
				parts.add(new PatternPart(1008));
				break;
			case 1:
				parts.add(new PatternPart(1009));
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Writes the parts in list order. Each field code becomes one number element, and the long or
	 * textual variants add number:style or number:textual attributes.
	 */
	protected void writeParts(@Nonnull FastXmlUtf8Writer writer,
														List<PatternPart> parts) throws ReportException, IOException {
		for (PatternPart part : parts) {
			int type = part.getType();
			String text = part.getText();
			// A type with no matching case writes nothing and is skipped without an error.
			switch (type) {
				case 1007:
					writer.writeEmptyElement("number:am-pm");
					break;
				case 1009:
					writer.writeStartElement("number:day");
					writer.writeAttribute("number:style", "long");
					writer.writeEndElement();
					break;
				case 1008:
					writer.writeEmptyElement("number:day");
					break;
				case 1002:
					writer.writeStartElement("number:hours");
					writer.writeAttribute("number:style", "long");
					writer.writeEndElement();
					break;
				case 1001:
					writer.writeEmptyElement("number:hours");
					break;
				case 1010:
					writer.writeEmptyElement("number:day-of-week");
					break;
				case 1011:
					writer.writeStartElement("number:day-of-week");
					writer.writeAttribute("number:style", "long");
					writer.writeEndElement();
					break;
				case 1013:
					writer.writeStartElement("number:month");
					writer.writeAttribute("number:style", "long");
					writer.writeEndElement();
					break;
				case 1012:
					writer.writeEmptyElement("number:month");
					break;
				case 1014:
					writer.writeStartElement("number:month");
					writer.writeAttribute("number:textual", "true");
					writer.writeEndElement();
					break;
				case 1015:
					writer.writeStartElement("number:month");
					writer.writeAttribute("number:style", "long");
					writer.writeAttribute("number:textual", "true");
					writer.writeEndElement();
					break;
				case 1006:
					writer.writeStartElement("number:seconds");
					writer.writeAttribute("number:style", "long");
					writer.writeEndElement();
					break;
				case 1005:
					writer.writeEmptyElement("number:seconds");
					break;
				case 1004:
					writer.writeStartElement("number:minutes");
					writer.writeAttribute("number:style", "long");
					writer.writeEndElement();
					break;
				case 1003:
					writer.writeEmptyElement("number:minutes");
					break;
				case 1017:
					writer.writeStartElement("number:year");
					writer.writeAttribute("number:style", "long");
					writer.writeEndElement();
					break;
				case 1016:
					writer.writeEmptyElement("number:year");
					break;
				case 1018:
					writer.writeEmptyElement("number:era");
					break;
				case 1019:
					writer.writeStartElement("number:era");
					writer.writeAttribute("number:style", "long");
					writer.writeEndElement();
					break;
				case 1020:
					// Separator and bracket parts carry their string in getText. The other types
					// ignore the text.
					writeText(writer, text);
					break;
			}
		}
	}

	/**
	 * Wraps the text in its own number:text element, so each separator becomes one literal in the
	 * style.
	 */
	protected void writeText(@Nonnull FastXmlUtf8Writer writer, String text) throws ReportException, IOException {
		writer.writeStartElement("number:text");
		writer.writeCharacters(text);
		writer.writeEndElement();
	}
}
