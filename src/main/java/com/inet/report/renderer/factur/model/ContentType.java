package com.inet.report.renderer.factur.model;

import com.inet.annotations.InternalApi;

import java.util.List;

/**
 * ContentType of a node or attribute
 */
@InternalApi
public interface ContentType {

  /**
   * Implementations must override this method.
   *
   * @return the name of the type
   */
  String getName();

  /**
   * Return /token / - Classes inheriting from ContentType should override this method to always return true. They
   * should override it when they base on another token type to return true for that type. <quote> Tokens have the
   * same value space as their {base type definition}, but different lexical and {value constraint} spaces. The value
   * space of a token is the set of strings that match the Nmtoken grammar after they have been normalized according to
   * the rule {white space} is "collapse". (This rule is different from {white space} is "replace" (the default for
   * string and other built-in datatypes) in that it strips leading and trailing whitespace and collapses contiguous
   * sequences of whitespace characters to single space (#x20) characters.) A lexical representation is a string that
   * matches the Nm Token grammar. </quote>
   *
   * @return true in cases of hierarchies
   */
  boolean isToken();

  /**
   * The current java type that is used to represent the value of this ContentType
   * 
   * @return the java Class, Double, Integer, BigDecimal, MonthDay, Date, ... or an enum type
   */
  Class<?> getRepresentation();

  /**
   * If the underlying representation of the value is a String, then this Methods acts like an registry that maps the
   * search value to a display value. Not null for example for enum types.
   * 
   * @return the list of all possible values. In case of enum types the values are usually defined by UnText
   *         (EFactur.Text..Unit.xml..)
   * @see #getValueDisplayName(String)
   */
  List<String> getValidValues();

  /**
   * Registry function that maps for the search value to a display value. If there is no mapping, return null. Only used
   * if getRepresentation()==String.class
   *
   * @param value the value to map
   * @return null or the display name
   * @see #getValidValues()
   */
  String getValueDisplayName( String value );

}
