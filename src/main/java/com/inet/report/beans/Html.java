package com.inet.report.beans;

import javax.swing.JEditorPane;

/**
 * Example java bean for rendering html content. Be aware that this class isn't compatible with
 * all headless configurations.
 */
@Deprecated
public class Html extends JEditorPane
{

  /**
   * Create new bean
   */
  @SuppressWarnings( "deprecation" )
  public Html()
  {
    //use a custom editor kit for html content
    setEditorKitForContentType( "text/html", new HtmlBeanEditorKit() );

    //show html text
    setContentType( "text/html" );

    //show text when no page is set
    if( getPage() == null )
    {
      setText( "Property 'page' not set" );
    }
  }
}
