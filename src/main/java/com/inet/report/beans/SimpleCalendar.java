/*
 * Paints a one-month calendar as an AWT component. It draws a title bar with the month and year, a
 * row of abbreviated weekday names, and a six-row grid of day numbers, with the day of the date
 * property highlighted. Each paint first rebuilds the calendar and formatters from the component
 * locale and the date, then draws the title and hands over to drawDays. drawDays fills
 * weekdayCodes through getWeekdayNames before it uses them to place day 1. When the component is
 * too short for the grid, only the title is drawn, showing the full long-format date. Setters only
 * store values, so changes show on the next paint.
 */
package com.inet.report.beans;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SimpleCalendar extends Component {
  private GregorianCalendar calendar = new GregorianCalendar();
  private SimpleDateFormat simpleFormat = new SimpleDateFormat();
  /**
   * Holds the Calendar.DAY_OF_WEEK codes in column order; it is filled by getWeekdayNames and read
   * by drawDays only after that call.
   */
  private int[] weekdayCodes = new int[7];
  private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
  private int cellWidth, cellHeight;
  private Font cellFont;

  private Date date = new Date(System.currentTimeMillis());
  private Color titleBackground = new Color(0, 0, 128);
  private Color titleFontColor = Color.white;
  private Color selectedFontColor = Color.black;
  private Color selectedBackground = Color.orange;
  private float cellFontSize = 12f;
  private boolean drawGrid = true;

  /**
   * Component.getLocale throws when neither the component nor a parent has a locale; the
   * field-initializer calendar and formatters in the default locale then stay in use.
   */
  private void init() {
    Locale loc = null;
    try {
      loc = getLocale();
    } catch (Throwable t) {// ignore
    }
    if (loc != null) {
      calendar = new GregorianCalendar(loc);
      simpleFormat = new SimpleDateFormat("yyyy", loc);
      dateFormat = DateFormat.getDateInstance(DateFormat.LONG, loc);
    }
    calendar.setTime(date);
  }

  @Override
  public void paint(Graphics g) {
    init();

    int w = getWidth();
    int h = getHeight();
    Font font = getFont();
    cellFont = font.deriveFont(getCellFontSize());
    // Title height is the font size truncated to an int plus 8 pixels of padding, so a 12pt font
    // gives 20.
    int tempTitleHeight = (int)font.getSize2D()+8;

    // With a 12pt font, anything under 40 pixels high gets only the title, which holds the long
    // date instead of the month and year.
    if (h < tempTitleHeight+20) {
      g.setColor(getTitleBackground());
      g.fillRect(0, 0, w, tempTitleHeight);
      g.setColor(titleFontColor);
      g.setFont(font);
      g.drawString(dateFormat.format(calendar.getTime()), 3, tempTitleHeight-centerOffset(font, tempTitleHeight) );
      return;
    }

    Date d = new Date(calendar.getTimeInMillis());
    simpleFormat.applyPattern("MMMM");
    String month = simpleFormat.format(d);
    simpleFormat.applyPattern("yyyy");
    String year = simpleFormat.format(d);

    g.setColor(getTitleBackground());
    g.fillRect(0, 0, w, tempTitleHeight);
    g.setColor(titleFontColor);
    g.setFont(font);
    g.drawString(month, 3, tempTitleHeight-centerOffset(font, tempTitleHeight) );
    g.drawString(year, w-stringWidth(font, year)-3, tempTitleHeight-centerOffset(font, tempTitleHeight));

    drawDays(g, tempTitleHeight);
  }

  private Color backgroundOrWhite() {
    Color bc = getBackground();
    return bc==null?Color.white:bc;
  }

  private void drawDays(Graphics graphics, int tempTitleHeight) {
    graphics.setColor(backgroundOrWhite());
    graphics.fillRect(0, tempTitleHeight, getWidth(),
    		getHeight()-tempTitleHeight);

    int rows = getWeekRowCount()+1; //Title
    graphics.setColor(Color.black);

    // The six week rows and the weekday header share the area below the title; with height 160 and
    // title 20, 140/7 gives 20 per row, and any remainder is left at the bottom.
    cellHeight = (getHeight()-tempTitleHeight)/rows;
    cellWidth = (getWidth())/7;

    // This call must come before the column search below, because it fills weekdayCodes.
    String[] tage = getWeekdayNames();
    int y = tempTitleHeight+cellHeight;
    graphics.setFont(cellFont);
    graphics.setColor(getForeground());

    int off = centerOffset(cellFont, cellHeight);
    for (int i=0;i<tage.length;i++) {
      int x = i*cellWidth;
      graphics.drawString(tage[i], x+centeredX(cellFont, cellWidth, tage[i]),
         y-off);
    }

    // Jetzt zeichnen
    int hoehe = tempTitleHeight+cellHeight*2;

    // A clone is used so that moving to day 1 leaves calendar on the selected day, which is read
    // just after.
    Calendar tmp = (Calendar)calendar.clone();
    tmp.set(Calendar.DAY_OF_MONTH, 1);
    int maxDayOfMonth = tmp.getActualMaximum(Calendar.DAY_OF_MONTH );
    //first element
    int dayOfWeek = tmp.get(Calendar.DAY_OF_WEEK);
    int selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
    int selectElement = 0;
    // Finds the column of day 1; with Monday as first day and a month starting on Wednesday,
    // selectElement ends at 2.
    for (int i = 0; i < weekdayCodes.length; i++) {
      if (weekdayCodes[i]==dayOfWeek)
        break;
      selectElement++;
    }
    int line = 0;
    for (int i=0;i<maxDayOfMonth;i++) {
      // Day text is drawn on the baseline at the bottom of its row, so the highlight's top is one
      // cellHeight above; the extra pixel covers the grid lines.
      if (selectedDay == i+1) {
        graphics.setColor(getSelectedBackground());
        graphics.fillRect((cellWidth*selectElement),hoehe+(cellHeight*(line-1)),
                          cellWidth+1, cellHeight+1);
        graphics.setColor(getSelectedFontColor());
      } else {
    	  graphics.setColor(getForeground());
      }
      String strDay = i+1+"";
      graphics.drawString(strDay, cellWidth*selectElement+
    	  		centeredX(cellFont, cellWidth, strDay),
    		  hoehe + cellHeight*line-centerOffset(cellFont, cellHeight));
      // Wrapping at 7 moves the next day to column 0 of the following row.
      selectElement++;
      selectElement %= 7;
      if (selectElement==0)
        line++;
    }

    int lineTop = hoehe-2*cellHeight;
    if (isDrawGrid()) {
	    // Seven horizontal lines mark the top of the header row and of each week row; the outer
	    // border lines below close the bottom and sides.
	    for (int i=0;i<rows;i++) {
	      graphics.drawLine(0, lineTop+i*cellHeight,
	                        getWidth()-1, lineTop+i*cellHeight);
	    }
	    for (int i=1;i<7;i++) {
	      graphics.drawLine(i*cellWidth, lineTop, i*cellWidth,
	                        getHeight()-1);
	    }
	    graphics.drawLine(getWidth()-1, 0, getWidth()-1, getHeight()-1);
	    graphics.drawLine(0, 0, 0, getHeight()-1);
	    graphics.drawLine(0, 0, getWidth()-1, 0);
	    graphics.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1);
    }
  }

  /**
   * Glyph height is estimated as three quarters of the font size; size 12 gives 9, and a 20-pixel
   * cell yields offset 5, which is subtracted from the baseline. Text taller than the cell gets 0.
   */
  private int centerOffset(Font font, int height) {
    int size = (int)font.getSize2D();
    int fontHeight = size-(size/4);
    if (fontHeight>height)
      return 0;
    return (height-fontHeight)/2;
  }

  /**
   * The extra 1 keeps text clear of the left grid line; text wider than the cell starts at the
   * cell's left edge.
   */
  private int centeredX(Font font, int width, String text) {
    int sw = stringWidth(font, text);
    if (sw > width)
      return 0;
    return (width-sw)/2 + 1;
  }

  private int stringWidth(Font font, String text) {
    FontMetrics metrics = getFontMetrics(font);
    return metrics.stringWidth(text);
  }

  /**
   * Sets a clone to the locale's first weekday, then steps one day at a time seven times,
   * recording the "EEE" abbreviation and the DAY_OF_WEEK code for each column.
   */
  private String[] getWeekdayNames() {
    String[] result = new String[7];
    int first = calendar.getFirstDayOfWeek();
    Calendar tmp = (Calendar)calendar.clone();
    tmp.set(Calendar.DAY_OF_WEEK, first);
    for (int i=0;i<7;i++) {
      simpleFormat.applyPattern("EEE");
      result[i] = simpleFormat.format(tmp.getTime());
      weekdayCodes[i] = tmp.get(Calendar.DAY_OF_WEEK);
      tmp.add(Calendar.DAY_OF_WEEK, 1);
    }
    return result;
  }

  /**
   * Six rows fit every month: 31 days starting in the last column need 1 + 5 rows.
   */
  private int getWeekRowCount() {
    return 6;
  }

  //Property
  public float getCellFontSize() {
    return cellFontSize;
  }
  public void setCellFontSize(float size) {
    cellFontSize = size;
  }
  public Color getTitleBackground() {
    return titleBackground;
  }
  public void setTitleBackground(Color color) {
    titleBackground = color;
  }
  public boolean isDrawGrid() {
    return drawGrid;
  }
  public void setDrawGrid(boolean b) {
    drawGrid = b;
  }
  public Color getSelectedBackground() {
    return selectedBackground;
  }
  public void setSelectedBackground(Color color) {
    selectedBackground = color;
  }
  public Color getSelectedFontColor() {
    return selectedFontColor;
  }
  public void setSelectedFontColor(Color color) {
    selectedFontColor = color;
  }
  public Date getDate() {
    return date;
  }
  public void setDate(Date date) {
    this.date = date;
  }
  public Color getTitleFontColor() {
    return titleFontColor;
  }
  public void setTitleFontColor(Color color) {
    titleFontColor = color;
  }
}
