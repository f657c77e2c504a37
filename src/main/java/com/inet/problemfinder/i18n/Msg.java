package com.inet.problemfinder.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.Area;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.formula.FormulaEngine;

/**
 * The messages of the problem finder and the display names of the report parts in them. A key that
 * is not found is returned as it is.
 */
public class Msg {

  /**
   * One shared loader for all threads; the bundle is picked per call by locale.
   */
  private static final I18nMessages bundles = new I18nMessages( "com.inet.problemfinder.i18n.LanguageResources", Msg.class );

  /**
   * Gets the localized message of the key in the locale of the current thread.
   * 
   * @param msgID the key of the message
   * @param msgParameter the parameters to fill into the message
   * @return the message, or the key if there is none
   */
  public static String getMsg( String msgID, Object... msgParameter ) {
    // The locale comes from the current thread, so the same key may give different text on
    // different threads.
    Locale locale = ClientLocale.getThreadLocale();
    String s = msgID;
    try {
      ResourceBundle bundle = bundles.getBundle( locale );
      // Any failure, a missing bundle or a missing key, keeps the key as the message; this method
      // never throws from here.
      s = bundle.getString( s );
    } catch( Exception ex ) {
      // the key is the message
    }
    try {
      // The key is run through MessageFormat too, so braces and single quotes in it are treated as
      // pattern syntax. A malformed pattern leaves the text unformatted.
      s = MessageFormat.format( s, msgParameter );
    } catch( Exception ex ) {
      // unformatted
    }
    return s;
  }

  /**
   * The name of a field as it is shown to the user, e.g. {@literal {@Total}}.
   * 
   * @param field the field
   * @return the display name
   */
  public static String getFieldDisplayName( Field field ) {
    return field.getPlaceholderName();
  }

  /**
   * The name of an element as it is shown to the user: the field of a field element, else the kind
   * of the element.
   * 
   * @param element the element
   * @return the display name
   */
  public static String getElementDisplayName( Element element ) {
    // A field element without a field falls through to the name of its kind.
    if( element instanceof FieldElement && element.getField() != null ) {
      return getFieldDisplayName( element.getField() );
    }
    // The simple class name is the key; with no translation the class name itself is shown.
    return getMsg( element.getClass().getSimpleName() );
  }

  /**
   * The name of an area, e.g. "D" for the detail area.
   * 
   * @param area the area
   * @return the display name
   */
  public static String getAreaName( Area area ) {
    return area.getTypeAsString();
  }

  /**
   * The name of a section: the name of its area and, when the area has more than one section, the
   * name of the section in it.
   * 
   * @param section the section
   * @return the display name
   * @throws ReportException if the area of the section can not be read
   */
  public static String getSectionName( Section section ) throws ReportException {
    Area area = section.getParent();
    String name = getAreaName( area );
    // An area with a single section shows just the area name; only then is the section name added
    // in parentheses.
    if( area.getSectionCount() > 1 ) {
      name += "(" + section.getSectionNameByNumber( section.indexOf() ) + ")";
    }
    return name;
  }

  /**
   * The name of a value type as the formula language writes it, e.g. "Boolean".
   * 
   * @param valueType the value type
   * @return the name of the type
   */
  public static String getValueTypeString( int valueType ) {
    return FormulaEngine.getValueTypeString( valueType );
  }
}
