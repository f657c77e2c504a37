package com.inet.report.renderer.factur.model;

import com.inet.annotations.InternalApi;

/**
 * A 4 tuple namepace inside the model including identifier string. The most important is the namespace URI not the
 * namespace qualified name that must not be used. However those SAX/DOM parsers might "fix" the namespaces in some
 * strange way and either write the prefix or the namespace uri as the prefix.
 */
@InternalApi
public interface Namespace {

  /**
   * @return the url as string. Used in all parsers.
   */
  public String getNamespaceURI();

  /**
   * Qualified name is part of the namespace concept of parser {@link org.w3c.dom.Element#getNodeName()} etc, but should
   * not be used here as documents and parsers might compile the output differently.
   * 
   * @return the qualified name or null
   */
  public String getQualifiedName();

  /**
   * @return an identifier (only used for debugging and profile switch) for this namespace
   */
  public String getIdentifier();
}
