/*
 * Formats only the time of day of a Date, built by hand from hours, minutes and seconds with
 * configurable separators, padding and AM/PM markers; parsing is not supported. Both constructors
 * fill the same settings and pass the three part types through normalizeTypes, so each type ends
 * up as 0, 1 or 2. format loads the date into the inherited calendar, and appendTime then reads
 * its fields in a fixed order: leading marker, hours, minutes, seconds, trailing marker.
 */
package com.inet.report.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import com.inet.report.renderer.doc.TimeFormatSpec;

public class TimeFormat extends DateFormat {

    /**
     * 0 selects 12-hour output with AM/PM markers; any other value prints HOUR_OF_DAY and no
     * marker.
     */
    private final int     timeBase;

    /**
     * Only read in 12-hour mode: 0 puts the marker before the time, 1 after it, any other value
     * drops it.
     */
    private final int     amPmOrder;

    /**
     * Not final because normalizeTypes sets the three type fields after the other fields: 0 pads
     * to two digits, 1 uses no fixed width, 2 omits the part.
     */
    private int           hourType;

    private int           minuteType;

    private int           secondType;

    private final String  hourMinuteSeparator;

    private final String  minuteSecondSeparator;

    private final String  amString;

    private final String  pmString;

    private final char    padChar;

    /**
     * @param timeBase 12 or 24 hour mode
     * @param amPmOrder am/pm position at the beginning or end
     * @param hourType 0=2 digits, 1=1 digits, other=omitted
     * @param minuteType 0=2 digits, 1=1 digits, other=omitted
     * @param secondType 0=2 digits, 1=1 digits, other=omitted
     * @param hourMinuteSeparator separator between hours and minutes
     * @param minuteSecondSeparator separator between minutes and seconds
     * @param amString string for am
     * @param pmString string for pm
     * @param padChar char to pad with to 2 digits
     */
    public TimeFormat(int timeBase, int amPmOrder, int hourType, int minuteType, int secondType,
            String hourMinuteSeparator, String minuteSecondSeparator, String amString, String pmString,
            char padChar) {

        // The inherited DateFormat calendar must exist before format is called; format reuses this
        // one instance for every date, so calls on one TimeFormat must not overlap.
        calendar = new GregorianCalendar();
        this.timeBase = timeBase;
        this.amPmOrder = amPmOrder;
        this.hourMinuteSeparator = hourMinuteSeparator;
        this.minuteSecondSeparator = minuteSecondSeparator;
        this.amString = amString;
        this.pmString = pmString;
        this.padChar = padChar;

        normalizeTypes(hourType, minuteType, secondType);
    }

    /**
     * Takes the same settings from a TimeFormatSpec; only padChar is passed separately.
     */
    public TimeFormat(TimeFormatSpec def, char padChar) {
        calendar = new GregorianCalendar();
        this.timeBase = def.getTimeBase();
        this.amPmOrder = def.getAmPmOrder();
        this.hourMinuteSeparator = def.getHourMinuteSeparator();
        this.minuteSecondSeparator = def.getMinuteSecondSeparator();
        this.amString = def.getAmString();
        this.pmString = def.getPmString();
        this.padChar = padChar;

        normalizeTypes(def.getHourType(), def.getMinuteType(), def.getSecondType());
    }

    /**
     * Keeps 0 or 1 and maps every other value to 2, e.g. -1 and 5 both become 2; appendTime relies
     * on 2 meaning the part is omitted.
     */
    private void normalizeTypes(int hourType, int minuteType, int secondType) {
        switch (hourType) {
            case 0:
            case 1:
                this.hourType = hourType;
                break;
            default:
                this.hourType = 2;
                break;
        }
        switch (minuteType) {
            case 0:
            case 1:
                this.minuteType = minuteType;
                break;
            default:
                this.minuteType = 2;
                break;
        }
        switch (secondType) {
            case 0:
            case 1:
                this.secondType = secondType;
                break;
            default:
                this.secondType = 2;
                break;
        }
    }

    private StringBuffer appendTime(Calendar cal, StringBuffer appendBuffer) {

        if (timeBase == 0 && amPmOrder == 0) {
            switch (cal.get(Calendar.AM_PM)) {
                case Calendar.AM:
                    appendBuffer.append(amString);
                    break;
                case Calendar.PM:
                    appendBuffer.append(pmString);
                    break;
            }
        }

        // In 12-hour mode Calendar.HOUR runs from 0 to 11, so 0 is shown as 12: 00:30 gives 12 and
        // 13:05 gives 1; otherwise HOUR_OF_DAY gives 0 to 23.
        int hours = timeBase == 0 ? (cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)) : cal
                .get(Calendar.HOUR_OF_DAY);

        switch (hourType) {
            case 0:
                FormatFactory.appendDigits(appendBuffer, hours, 2, padChar);
                break;
            case 1:
                FormatFactory.appendDigits(appendBuffer, hours, 0, padChar);
                break;
        }
        // The hour-minute separator follows the hours whenever minutes or seconds come later, so
        // hours plus seconds with minutes omitted still get it, e.g. "9:7" with ":" for hour 9,
        // second 7.
        if (hourType < 2) {
            if (minuteType < 2 || secondType < 2) {
                appendBuffer.append(hourMinuteSeparator);
            }
        }
        switch (minuteType) {
            case 0:
                FormatFactory.appendDigits(appendBuffer, cal.get(Calendar.MINUTE), 2, padChar);
                break;
            case 1:
                FormatFactory.appendDigits(appendBuffer, cal.get(Calendar.MINUTE), 0, padChar);
                break;
        }
        // The minute-second separator needs both parts shown, so hours and minutes alone end
        // without a trailing separator, e.g. "09:05".
        if (minuteType < 2) {
            if (secondType < 2) {
                appendBuffer.append(minuteSecondSeparator);
            }
        }
        switch (secondType) {
            case 0:
                FormatFactory.appendDigits(appendBuffer, cal.get(Calendar.SECOND), 2, padChar);
                break;
            case 1:
                FormatFactory.appendDigits(appendBuffer, cal.get(Calendar.SECOND), 0, padChar);
                break;
        }
        if (timeBase == 0 && amPmOrder == 1) {
            switch (cal.get(Calendar.AM_PM)) {
                case Calendar.AM:
                    appendBuffer.append(amString);
                    break;
                case Calendar.PM:
                    appendBuffer.append(pmString);
                    break;
            }
        }
        return appendBuffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer format(Date date, StringBuffer appendBuffer, FieldPosition fp) {
        // Any failure, such as a null date reaching setTime, is written into the buffer as text in
        // parentheses instead of being thrown.
        try {
            calendar.setTime(date);
            return appendTime(calendar, appendBuffer);
        } catch (Exception e) {
            return appendBuffer.append("(" + e + ")");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date parse(String source, ParsePosition pos) {
        // Parsing is not implemented, so every parse call on this format throws.
        throw new UnsupportedOperationException();
    }

}
