package com.inet.report.renderer.factur.model;

import com.inet.annotations.InternalApi;

/**
 * Zugferd definition states that each new profile includes all elements and capabilities from lower profiles.
 */
@InternalApi
public enum ProfileLevel {

  /** Minimal profile. Can be used for example for invoice, request and collective invoicing */
  MINIMUM( 1, "minimum", "urn:factur-x.eu:1p0:minimum" ), //
  /** Profile for less complex invoices */
  BASIC_WL( 2, "basicwl", "urn:factur-x.eu:1p0:basicwl" ), //
  /** Profile for less complex invoices */
  BASIC( 3, "basic", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic" ), //
  /** Profile for invoices according to EN16931 */
  COMFORT( 4, "en16931", "urn:cen.eu:en16931:2017" ), //
 /** Profile for invoices that has special extensions. Ask the associates about this profile level */
  EXTENDED( 5, "extended", "urn:cen.eu:en16931:2017#conformant#urn:factur-x.eu:1p0:extended" ), //
  /** Profile activates a technical interoperability component and which is based on the Core Invoice Usage Specification Release 3.0 of the Pan-European Public Procurement Online project (PEPPOL) */
  PEPPOL( 6, "peppol", "urn:cen.eu:en16931:2017#compliant#urn:fdc:peppol.eu:2017:poacc:billing:3.0" );

  /** a arbitrary weight for comparing */
  public final int level;

  /** the name of the profile's property file */
  public final String propertyFileName;

  /** the specification identifier of the profile */
  public final String specIdentifier;

  /**
   * The level value is only a weight for ordering; a higher level includes all elements of the
   * lower ones, so MINIMUM (1) is below COMFORT (4).
   */
  private ProfileLevel( int level, String propertyFileName, String specIdentifier ) {
    // Compare profiles by this value rather than by ordinal so that the order stays independent of
    // the declaration order.
    this.level = level;
    // Base name of the property file that holds the model data of this profile.
    this.propertyFileName = propertyFileName;
    // Identifier of the specification that this profile conforms to.
    this.specIdentifier = specIdentifier;
  }

}
