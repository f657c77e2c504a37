/*
 * Describes the calendar component to JavaBeans introspection. It supplies a bean descriptor with
 * name and display texts, descriptors with readable display names for seven editable properties,
 * and a 16x16 color icon. Builder tools that find this class next to the bean use these
 * descriptors instead of ones derived by reflection.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

public class SimpleCalendarBeanInfo extends SimpleBeanInfo {
  /**
   * All descriptors and the icon lookup are resolved against this class.
   */
  private static Class beanClass = SimpleCalendar.class;

  public SimpleCalendarBeanInfo() {
  }

  public BeanDescriptor getBeanDescriptor() {
    BeanDescriptor bd = new BeanDescriptor(beanClass);
    bd.setName("com.inet.report.beans.SimpleCalendar");
    bd.setDisplayName("Example calendar bean");
    bd.setShortDescription("A simple calendar showing one month with highlighted date");
    return bd;
  }

  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // The descriptor finds the is/get and set accessors from the capitalized name, e.g.
      // "drawGrid" resolves to isDrawGrid and setDrawGrid; a missing accessor throws
      // IntrospectionException.
      PropertyDescriptor _date = new PropertyDescriptor("date", beanClass);
      _date.setDisplayName("Date to show");
      PropertyDescriptor _titleBackground = new PropertyDescriptor("titleBackground", beanClass);
      _titleBackground.setDisplayName("Background color of title");
      PropertyDescriptor _titleFontColor = new PropertyDescriptor("titleFontColor", beanClass);
      _titleFontColor.setDisplayName("Font color of title");
      PropertyDescriptor _selectedFontColor = new PropertyDescriptor("selectedFontColor", beanClass);
      _selectedFontColor.setDisplayName("Font color of the highlighted day");
      PropertyDescriptor _selectedBackground = new PropertyDescriptor("selectedBackground", beanClass);
      _selectedBackground.setDisplayName("Background color of the highlighted day");
      PropertyDescriptor _cellFontSize = new PropertyDescriptor("cellFontSize", beanClass);
      _cellFontSize.setDisplayName("Font size in pixels of the cells (days)");
      PropertyDescriptor _drawGrid = new PropertyDescriptor("drawGrid", beanClass);
      _drawGrid.setDisplayName("Draw the grid");

      PropertyDescriptor[] pds = new PropertyDescriptor[] {_date, _titleBackground, _titleFontColor,
          _selectedFontColor, _selectedBackground, _cellFontSize, _drawGrid};
      return pds;
    }
    catch (IntrospectionException e) {
      // The checked exception is rethrown as an Error because getPropertyDescriptors cannot
      // declare it.
      throw new Error(e.toString());
    }
  }

  public java.awt.Image getIcon(int iconKind) {
    switch (iconKind) {
      case BeanInfo.ICON_COLOR_16x16:
        // getResource resolves calendar.gif relative to the bean's package. Every other icon kind
        // returns null, which tells the tool that no icon exists.
        return new ImageIcon(beanClass.getResource("calendar.gif")).getImage();
      default:
        return null;
    }
  } 
}
